/*
 * Offers a choice between two post editors for one blog and replaces itself with the chosen one.
 * Both routes carry the blog id, URI-encoded once at the top.
 */
package ru.calneria.app.ui.blogs.create

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ru.calneria.app.ui.AppIcon
import ru.calneria.app.ui.AppIcons

/** Новый пост: выбор редактора — простой текст или визуальный редактор. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogPostCreateScreen(blogId: String, navController: NavController) {
    // Encoding keeps an id containing '/' or '?' inside one route segment.
    val id = Uri.encode(blogId)
    // The chooser leaves the back stack when an editor opens, so back returns to the blog.
    fun open(route: String) = navController.navigate(route) {
        // popUpTo matches the registered route pattern, placeholder included, not the filled-in
        // route, so this string must match the chooser's route declaration exactly.
        popUpTo("blog_post_create/{blog_id}") { inclusive = true }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новая запись") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { AppIcon(AppIcons.ArrowBack, "Назад") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { open("blog_post_plain_text/$id") }, modifier = Modifier.fillMaxWidth()) { Text("Простой текст") }
            OutlinedButton(onClick = { open("blog_post_editor/$id") }, modifier = Modifier.fillMaxWidth()) { Text("Визуальный редактор") }
        }
    }
}
