/*
 * Renders the blog creation form as a view of the view model's state: name, description, loading
 * and error are all collected from it, and every edit is sent back through its setters instead of
 * being held locally. Submitting gives create a callback that pops this screen, and create decides
 * when to call it.
 */
package ru.calneria.app.ui.blogs.create_blog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

/** Создание блога: название и описание; после создания экран закрывается. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateBlogScreen(navController: NavController, vm: CreateBlogViewModel = viewModel()) {
    val name by vm.name.collectAsStateWithLifecycle()
    val description by vm.description.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = CreateBlogTitleLambda,
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = CreateBlogBackIconLambda) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // onValueChange forwards each keystroke, and the field shows the new text only after
            // the view model's name flow emits it.
            OutlinedTextField(
                value = name,
                onValueChange = vm::setName,
                label = CreateBlogNameLabelLambda,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = description,
                onValueChange = vm::setDescription,
                label = CreateBlogDescriptionLabelLambda,
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
            // A null error shows nothing; any message appears just above the button.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is disabled and relabelled while loading is true, so further taps cannot
            // start a second create until loading is cleared.
            Button(
                onClick = { vm.create { navController.popBackStack() } },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (loading) "Создание…" else "Создать") }
        }
    }
}
