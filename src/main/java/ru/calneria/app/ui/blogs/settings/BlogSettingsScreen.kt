/*
 * Renders the owner-only settings form for one blog on top of BlogSettingsViewModel, which holds
 * the loaded blog, save flags, errors and the ban list. The form fields live in local Compose
 * state. They are seeded from the blog once per blog id and then edited locally. Each section's
 * button passes the current field values to its own save method on the view model. Confirmations
 * for enabling promotion and for deleting the blog are dialogs driven by local flags, and a
 * completed delete navigates to the user's blog list.
 */
package ru.calneria.app.ui.blogs.settings

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.calneria.app.transport.TransportManager

/** Настройки блога для владельца: профиль, умолчания постов, цена, промо, темы, баны, удаление. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogSettingsScreen(blogId: String, navController: NavController) {
    // The key ties one view model instance to each blog id, so settings for another blog get their
    // own state. The factory passes the saved user id, or an empty string when none is saved.
    val vm: BlogSettingsViewModel = viewModel(
        key = "blog_settings_$blogId",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                BlogSettingsViewModel(blogId, TransportManager.savedUserId.orEmpty()) as T
        },
    )
    // Each view model flow is collected here, so any change to it recomposes the screen.
    val blog by vm.blog.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val forbidden by vm.forbidden.collectAsState()
    val notFound by vm.notFound.collectAsState()
    val adminMarks by vm.adminMarks.collectAsState()
    val bans by vm.bans.collectAsState()
    val priceError by vm.priceError.collectAsState()
    val promoError by vm.promoError.collectAsState()
    val deleted by vm.deleted.collectAsState()
    // These four are kept as State objects because they are passed on to the button label helpers,
    // which read them there.
    val profileSaving = vm.profileSaving.collectAsState()
    val defaultsSaving = vm.defaultsSaving.collectAsState()
    val priceSaving = vm.priceSaving.collectAsState()
    val deleting = vm.deleting.collectAsState()

    // Local form state: remember keeps it across recompositions, but it is recreated with the
    // composition, after which the effect below seeds it again from the blog.
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf("") }
    val coverUrl = remember { mutableStateOf("") }
    val comments = remember { mutableStateOf(true) }
    val toc = remember { mutableStateOf(false) }
    val notifications = remember { mutableStateOf(true) }
    val priceRub = remember { mutableStateOf("") }
    val promoOn = remember { mutableStateOf(false) }
    val promoConfirmShown = remember { mutableStateOf(false) }
    val deleteConfirm = remember { mutableStateOf(false) }
    val bansExpanded = remember { mutableStateOf(false) }

    // The form is seeded once per loaded blog, so typing is not overwritten by saves.
    LaunchedEffect(blog?.id) {
        // While blog is null the effect exits; it runs again once the id becomes non-null.
        val b = blog ?: return@LaunchedEffect
        name.value = b.name
        description.value = b.description.orEmpty()
        avatarUrl.value = b.avatarUrl.orEmpty()
        coverUrl.value = b.coverUrl.orEmpty()
        comments.value = b.defaultCommentsEnabled
        toc.value = b.defaultTocEnabled
        notifications.value = b.subscriberNotificationsFree
        // Kopecks are shown as whole roubles by integer division, e.g. 49950 becomes 499 and the
        // 50 kopecks are dropped; a null price leaves the field empty.
        priceRub.value = b.paidSubscriptionPriceKopecks?.let { (it / 100).toString() }.orEmpty()
        promoOn.value = b.crossBlogPromoEnabled
    }
    // Keyed on deleted, so the navigation below runs when the flag turns true.
    LaunchedEffect(deleted) {
        // Goes to my_blogs, popping the back stack down to blog_feed while keeping blog_feed;
        // launchSingleTop avoids stacking a second my_blogs entry.
        if (deleted) navController.navigate("my_blogs") {
            popUpTo("blog_feed") { inclusive = false }
            launchSingleTop = true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-1`,
                navigationIcon = { BackNavigationIcon(navController)() },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The order matters. The spinner appears only while no blog is loaded yet, so a reload
            // keeps the form visible, and notFound is checked before forbidden.
            when {
                loading && blog == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                notFound -> Text("Блог не найден.", modifier = Modifier.align(Alignment.Center))
                forbidden -> Text("Доступ только владельцу блога.", modifier = Modifier.align(Alignment.Center))
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The general error appears above the form; price and promo errors appear next
                    // to their own sections.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    OutlinedTextField(name.value, { name.value = it }, label = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-3`, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(description.value, { description.value = it }, label = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-4`, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(avatarUrl.value, { avatarUrl.value = it }, label = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-5`, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(coverUrl.value, { coverUrl.value = it }, label = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-6`, modifier = Modifier.fillMaxWidth())
                    // Disabled while a profile save is running, so the button cannot start a
                    // second save until the first finishes.
                    Button(
                        onClick = { vm.saveProfile(name.value, description.value, avatarUrl.value, coverUrl.value) },
                        enabled = !profileSaving.value,
                        content = { ProfileSaveLabel(profileSaving)(this) },
                    )

                    Text("Новые посты", style = MaterialTheme.typography.titleMedium)
                    // These switches change only local state; nothing is sent until the button
                    // below is pressed.
                    SwitchRow("Комментарии включены", comments.value) { comments.value = it }
                    SwitchRow("Оглавление", toc.value) { toc.value = it }
                    SwitchRow("Уведомлять подписчиков", notifications.value) { notifications.value = it }
                    Button(
                        onClick = { vm.saveDefaults(comments.value, toc.value, notifications.value) },
                        enabled = !defaultsSaving.value,
                        content = { DefaultsSaveLabel(defaultsSaving)(this) },
                    )

                    Text("Платная подписка, ₽ в месяц (пусто — бесплатно)", style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(
                        value = priceRub.value,
                        onValueChange = { v -> priceRub.value = v.filter { it.isDigit() }.take(7) },
                        placeholder = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-7`,
                        singleLine = true,
                    )
                    priceError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The value is passed in roubles, and null for an empty field.
                    Button(
                        onClick = { vm.savePaidPrice(priceRub.value.toLongOrNull()) },
                        enabled = !priceSaving.value,
                        content = { PriceSaveLabel(priceSaving)(this) },
                    )

                    // Turning promotion on only opens the confirmation dialog and does not change
                    // the switch here. Turning it off flips the switch at once and calls setPromo,
                    // whose callback turns the switch back on when ok is false.
                    SwitchRow("Промо в других блогах", promoOn.value) { on ->
                        if (on) promoConfirmShown.value = true
                        else {
                            promoOn.value = false
                            vm.setPromo(false) { ok -> if (!ok) promoOn.value = true }
                        }
                    }
                    promoError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                    // Moderation marks are only displayed on this screen.
                    if (adminMarks.isNotEmpty()) Text("Метки модерации: " + adminMarks.joinToString(", "))
                    // The blog id is URI-encoded so that characters such as a slash do not break
                    // the route.
                    OutlinedButton(
                        onClick = { navController.navigate("blog_interests_picker/${Uri.encode(blogId)}") },
                        content = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-12`,
                    )

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the title take the free width, pushing the buttons to
                        // the end of the row.
                        Text("Баны (${bans.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        // Bans are fetched only through this button; the count in the title
                        // reflects whatever list the view model currently holds.
                        TextButton(onClick = { vm.loadBans() }, content = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-13`)
                        // Expanding is local UI state and does not load anything.
                        IconButton(onClick = { bansExpanded.value = !bansExpanded.value }, content = { SectionToggleIcon(bansExpanded)() })
                    }
                    if (bansExpanded.value) {
                        // The height is capped because a LazyColumn cannot take unbounded height
                        // inside the vertically scrolling Column.
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                            // Rows are keyed by ban id, and LazyColumn requires those keys to be
                            // unique within the list.
                            items(
                                count = bans.size,
                                key = { bans[it].id },
                                contentType = BansContentTypeFunction(BansNullContentType, bans),
                                itemContent = { i -> BanItemContent(bans, vm)(this, i) },
                            )
                        }
                    }

                    // This only asks for confirmation; the delete call is made from the dialog
                    // below.
                    OutlinedButton(
                        onClick = { deleteConfirm.value = true },
                        enabled = !deleting.value,
                        content = { DeleteButtonLabel(deleting)(this) },
                    )
                }
            }
        }
    }

    // The dialogs sit outside the Scaffold body, so they show whichever branch of the body is
    // displayed.
    if (promoConfirmShown.value) {
        AlertDialog(
            onDismissRequest = { promoConfirmShown.value = false },
            title = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-10`,
            text = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-11`,
            confirmButton = { PromoButton(vm, promoConfirmShown, promoOn)() },
            dismissButton = {
                TextButton(onClick = { promoConfirmShown.value = false }, content = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-9`)
            },
        )
    }
    if (deleteConfirm.value) {
        // Confirming closes the dialog before starting the delete; the deleting flag then disables
        // the delete button until the delete finishes.
        AlertDialog(
            onDismissRequest = { deleteConfirm.value = false },
            title = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-17`,
            text = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-18`,
            confirmButton = {
                TextButton(
                    onClick = { deleteConfirm.value = false; vm.deleteBlog() },
                    content = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-15`,
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirm.value = false }, content = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-16`)
            },
        )
    }
}

/**
 * The label takes the remaining width, so the switch sits at the end of the row.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Строка бана: кто, причина и срок, кнопка «Разбанить». */
@Composable
internal fun BanRowItem(b: BlogSettingsViewModel.BanRow, onUnban: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(b.bannedUserId.take(8))
            // Reason and expiry are joined with a dot, and expiresAt is cut to its first ten
            // characters; with neither present the line is empty.
            Text(
                listOfNotNull(b.reason, b.expiresAt?.let { "до " + it.take(10) }).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        TextButton(onClick = onUnban, content = `ComposableSingletons$BlogSettingsScreenKt`.`lambda-14`)
    }
}
