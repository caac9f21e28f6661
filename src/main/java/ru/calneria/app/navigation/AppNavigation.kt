/*
 * Builds the app's root Compose UI and decides what the user sees first: a permissions onboarding
 * gate, then a PIN or biometric lock when a stored session exists, then a Scaffold holding the
 * bottom navigation bar and a NavHost with the app's string routes. A one-shot effect runs before
 * the lock check, so push warm-up, handing the saved token to TransportManager, starting the
 * transport and starting polling all happen while the lock screen is still up. Once the lock is
 * passed, two effects turn outside events into navigation: incoming calls from CallRouter and
 * pending deep links into chats. Many routes carry path or query arguments, and each destination
 * receives the shared NavController to navigate onward or pop back.
 */
package ru.calneria.app.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import java.net.URLEncoder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.calneria.app.DeepLinkTarget
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.push.PushService
import ru.calneria.app.service.PollingService
import ru.calneria.app.transport.ConnectionState
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.auth.BiometricLockScreen
import ru.calneria.app.ui.auth.PinLockScreen
import ru.calneria.app.ui.calls.CallRouter
import ru.calneria.app.ui.chats.ChatListViewModel
import ru.calneria.app.ui.onboarding.PermissionsOnboardingScreen
import ru.calneria.app.ui.onboarding.isOnboardingPending
import ru.calneria.app.ui.contacts.FriendsScreen
import ru.calneria.app.ui.folders.FoldersListScreen
import ru.calneria.app.ui.settings.AppSettingsScreen
import ru.calneria.app.ui.settings.BlockedContactsScreen
import ru.calneria.app.ui.settings.ConnectedDevicesScreen
import ru.calneria.app.ui.settings.KeyRecoveryScreen
import ru.calneria.app.ui.settings.NetworkAndPermissionsScreen
import ru.calneria.app.ui.settings.ProfilePrivacyScreen
import ru.calneria.app.ui.settings.SlowModeScreen
import ru.calneria.app.ui.settings.UpdatesScreen
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.PinProtection
import ru.calneria.app.util.SecurityMethod

/**
 * Tabs of the bottom bar, in display order from left to right; each route string must equal a
 * composable route registered in the NavHost below, because selection is decided by exact string
 * equality with the current route.
 */
internal val bottomNavItems = listOf(
    BottomNavItem("chatList", "Чаты", Icons.AutoMirrored.Filled.Chat),
    BottomNavItem("favorites", "Избранное", Icons.Default.Star),
    BottomNavItem("blog_feed", "Блоги", Icons.AutoMirrored.Filled.Article),
    BottomNavItem("business", "Бизнес", Icons.Default.Business),
    BottomNavItem("settings", "Настройки", Icons.Default.Settings),
)

// Нижняя панель показывается только на экранах из bottomNavItems
private val screensWithBottomBar = bottomNavItems.map { it.route }.toSet()

/** Корневая навигация: онбординг разрешений, блокировка PIN/биометрией, затем граф экранов. */
@Composable
fun AppNavigation(pendingDeepLink: MutableState<DeepLinkTarget?>? = null) {
    // One controller for the whole graph; the call listener, the deep-link handler, the bottom bar
    // and every destination all navigate through this same instance.
    val navController = rememberNavController()
    // The Activity-level context is captured once here and handed to repositories, services and
    // several destinations further down.
    val context = LocalContext.current
    // Supplies login state, the session token, the user id and logout to this function, and is
    // also passed into the profile and settings destinations.
    val authRepo = AuthRepository(context)
    // The pending check runs only on first composition because of remember; onDone flips the flag,
    // and the recomposition then continues past the gate below.
    var showPermOnboarding by remember { mutableStateOf(isOnboardingPending(context)) }

    // While onboarding is shown, nothing after this return is composed, so the startup effect, the
    // lock screens and the NavHost all wait until onDone is called.
    if (showPermOnboarding) {
        PermissionsOnboardingScreen(onDone = { showPermOnboarding = false })
        return
    }

    // The login state is read once; later changes come only from the lock screens' logout
    // callbacks, which set this to "login" so the NavHost starts on the login screen.
    var startDestination by remember {
        // Example: with a stored session the graph opens on "chatList"; without one it opens on
        // "login".
        mutableStateOf(if (authRepo.isLoggedIn()) "chatList" else "login")
    }
    var sessionChecked by remember { mutableStateOf(true) }

    // Определяем начальный экран блокировки:
    // "none" = показываем app immediately, "pin" / "biometric" = блокировка
    var lockMode by remember {
        // Computed once from the stored security method, but only for a logged-in user; a user
        // without a session is never locked.
        mutableStateOf(
            if (authRepo.isLoggedIn()) {
                // Example: method "pin" with PinProtection disabled gives "none"; "biometric"
                // gives "biometric" with no second check; any other stored value gives "none".
                when (SecurityMethod.load(context)) {
                    "pin" -> if (PinProtection.isEnabled(context)) "pin" else "none"
                    "biometric" -> "biometric"
                    else -> "none"
                }
            } else "none"
        )
    }

    // Keyed on Unit, so this runs once while this part of the composition stays; because it sits
    // before the lock checks, the transport starts even while a PIN or biometric screen is
    // showing.
    LaunchedEffect(Unit) {
        // Прогрев транспорта и push2 (WarmStart.kt); с сессией или без — push2 начнёт будить после входа.
        MainScope().launch { warmStart(context) }
        // Everything below needs a stored session; a logged-out user only gets the warm-up
        // launched above.
        if (authRepo.isLoggedIn()) {
            // Стартуем транспорт в фоне — НЕ блокируем UI
            val savedToken = authRepo.getSessionToken()
            if (savedToken != null) {
                // Assigned synchronously, before the coroutine below is launched, so the token and
                // user id are already set by the time TransportManager.start runs.
                TransportManager.savedToken = savedToken
                TransportManager.savedUserId = authRepo.getUserId()
            }
            // MainScope is not tied to this effect, so the start and the refresh keep running even
            // if this composable leaves the composition.
            MainScope().launch {
                // ChatListViewModel.triggerRefresh is called only after this call returns.
                TransportManager.start(context)
                // The chat list may have loaded before the connection came: it loads again now.
                ChatListViewModel.triggerRefresh()
            }
            // Start PollingService
            try {
                // startService can throw, for example when the platform refuses to start a
                // background service; the failure is swallowed so the UI continues without
                // polling.
                context.startService(Intent(context, PollingService::class.java))
            } catch (_: Exception) {
            }
            // Subscribe to the saved user's push topic
            try {
                // Like the service start above, any exception here is dropped so a push setup
                // failure never stops the UI from loading.
                PushService.startIfTopicSaved(context)
            } catch (_: Exception) {
            }
            sessionChecked = true
        }
    }

    // While the flag is false, a blank full-screen Box stands in for the whole UI, including the
    // lock screens and the graph.
    if (!sessionChecked) {
        // fillMaxSize keeps the blank placeholder covering the window instead of collapsing to
        // zero size.
        Box(modifier = Modifier.fillMaxSize())
        return
    }

    // Если нужен PIN → показываем PinLockScreen вместо графа
    if (lockMode == "pin") {
        // The token returned on unlock replaces TransportManager.savedToken, then lockMode "none"
        // lets the next recomposition reach the graph.
        PinLockScreen(
            onUnlocked = { token ->
                TransportManager.savedToken = token
                lockMode = "none"
            },
            onForgotPin = {
                authRepo.logout()
                PinProtection.clear(context)
                SecurityMethod.save(context, "none")
                lockMode = "none"
                startDestination = "login"
            },
        )
        // Nothing below is composed while locked: no call listener, no deep-link handling, no
        // NavHost. A pending deep link stays in its MutableState and is handled once unlock lets
        // composition reach its effect.
        return
    }
    // Biometric mode only depends on the stored method; onUnlocked just clears the lock, while
    // onLogout also clears the session and resets the method before sending the user to "login".
    if (lockMode == "biometric") {
        BiometricLockScreen(
            onUnlocked = {
                lockMode = "none"
            },
            onLogout = {
                authRepo.logout()
                SecurityMethod.save(context, "none")
                lockMode = "none"
                startDestination = "login"
            },
        )
        // Same gating as the PIN case: the calls, deep links and screens below start only after
        // the biometric screen reports unlock or logout.
        return
    }

    // Глобальный слушатель входящих звонков из CallRouter: переход на экран звонка.
    val incoming by CallRouter.incomingCall.collectAsState()
    // A null value does nothing; a non-null value starts one navigation to the call screen.
    LaunchedEffect(incoming) {
        incoming?.let { inc ->
            // On a cold start this runs before the NavHost below has set its graph; wait for it.
            navController.currentBackStackEntryFlow.first()
            // Logged under the "NAV" tag with the call id and flags, so the navigation trace can
            // be matched against call events.
            DebugLog.add(
                "NAV",
                "incoming call → navigating to call/${inc.callId} video=${inc.isVideo} autoAccept=${inc.autoAccept}",
            )
            // Example: callId "c7", caller "Anna B", video on, no auto-accept gives
            // "call/c7/Anna%20B/true?isVideo=true&autoAccept=false"; the caller name is
            // URI-encoded so a "/" or "?" in it cannot split the path.
            navController.navigate(
                "call/${inc.callId}/${Uri.encode(inc.callerName)}/true?" +
                    "isVideo=${inc.isVideo}&autoAccept=${inc.autoAccept}",
            ) {
                // Popping up to and including the call route pattern removes any call screen
                // already on the stack, so a second incoming call replaces the first rather than
                // stacking on top of it.
                popUpTo("call/{callId}/{peerName}/{isIncoming}?isVideo={isVideo}&autoAccept={autoAccept}") {
                    inclusive = true
                }
                // launchSingleTop stops a second copy of the call screen from being pushed when it
                // is already on top.
                launchSingleTop = true
            }
            // CallRouter.consumed() runs only after navigate has been called, so the call is
            // handed to the router only once the screen has been requested.
            CallRouter.consumed()
        }
    }

    // currentBackStackEntryAsState recomposes this function on each navigation, which keeps the
    // bottom bar's visibility and selected tab in step with the current screen.
    val backStackEntry = navController.currentBackStackEntryAsState()
    // The value is the route pattern, such as "chat/{chatId}/{chatName}/{chatType}?focus={focus}",
    // not the filled-in path; it is null until the graph has its first entry.
    val currentRoute = backStackEntry.value?.destination?.route

    // Обработка pending deep-link: открываем чат и сбрасываем цель.
    LaunchedEffect(pendingDeepLink?.value) {
        // Exits when no state holder was passed or when it holds null; because the effect is keyed
        // on the value, clearing it below restarts the effect and it ends here.
        val target = pendingDeepLink?.value ?: return@LaunchedEffect
        // An empty chat name falls back to "Чат" so the path segment is never empty, which would
        // break route matching.
        val chatName = target.chatName.ifEmpty { "Чат" }
        // Example: "Team A/B" is encoded as "Team%20A%2FB" and stays one path segment.
        val nameEncoded = Uri.encode(chatName)
        // As in the call listener, a cold start waits here until the NavHost has set its graph.
        navController.currentBackStackEntryFlow.first()
        // On a cold start the transport is still connecting in the background, and the chat loads
        // its messages once, when it opens: it opens once connected.
        TransportManager.transport.connectionState.first { it == ConnectionState.CONNECTED }
        // No focus query is added, so the chat destination receives focus "" from its default.
        navController.navigate("chat/${target.chatId}/$nameEncoded/${target.chatType}")
        // Cleared only after navigating; if the effect is cancelled earlier (new key or leaving
        // composition), the target is kept and the effect tries again.
        pendingDeepLink.value = null
    }

    // paddingValues from the Scaffold is applied to the NavHost so screens are not drawn under the
    // bottom bar.
    Scaffold(
        bottomBar = {
            if (currentRoute in screensWithBottomBar) {
                // A null route before the first entry, or any route outside the tab set such as a
                // chat screen, hides the bar.
                NavigationBar {
                    // One item per tab, so adding a tab to bottomNavItems is enough to show it
                    // here.
                    bottomNavItems.forEach { item ->
                        val selected = currentRoute == item.route
                        // Selection is exact string equality, so a screen pushed from a tab (for
                        // example a chat opened from the chat list) hides the bar rather than
                        // highlighting a tab.
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                if (!selected) {
                                    // Tapping the already selected tab does nothing; other taps
                                    // switch tabs with the options below.
                                    navController.navigate(item.route) {
                                        // findStartDestination resolves the graph's real start
                                        // destination id, which is "chatList" or "login" depending
                                        // on how the graph was started; the stack is cleared down
                                        // to it and the popped tab's state is saved.
                                        popUpTo(navController.graph.findStartDestination().id) {
                                            saveState = true
                                        }
                                        // launchSingleTop keeps repeated taps from pushing the
                                        // same tab twice.
                                        launchSingleTop = true
                                        // Combined with saveState above, returning to a tab
                                        // restores its saved back stack and screen state instead
                                        // of creating a fresh one.
                                        restoreState = true
                                    }
                                }
                            },
                            icon = { Icon(item.icon, contentDescription = item.label) },
                            label = { Text(item.label) },
                        )
                    }
                }
            }
        },
    ) { paddingValues ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.padding(paddingValues),
        ) {
            // The login screen is called directly with the entry, context and controller, unlike
            // most routes below.
            composable("login") { LoginDestination(it, context, navController) }
            // Most destinations follow this pattern: a factory is called with its dependencies,
            // and the returned value is invoked with the AnimatedContentScope receiver and the
            // back stack entry.
            composable("register") { RegisterComposable(context, navController)(this, it) }
            // The current route is passed down with null turned into "" so the chat list never
            // receives null before the first entry exists.
            composable("chatList") { ChatListDestination(currentRoute.orEmpty(), context, navController)(this, it) }
            // Search has no arguments; its screen gets only the controller.
            composable("search") { SearchRoute(navController)(this, it) }

            // Экраны нижней навигации
            composable("favorites") { FavoritesRoute(navController)(this, it) }
            // Лента блогов; переходы в «Мои блоги» и «Создать блог».
            composable("blog_feed") { entry ->
                BlogFeedDestination(navController)(this, entry)
            }
            // Reached from the blog feed; it has no route arguments.
            composable("my_blogs") { entry ->
                MyBlogsDestination(navController)(this, entry)
            }
            // Blog creation route without arguments; the screen gets only the controller.
            composable("blog_create") { entry ->
                CreateBlogDestination(navController)(this, entry)
            }
            // Argument-free blog route; everything the screen needs comes from the controller.
            composable("blog_bored") { entry ->
                BlogBoredComposable(navController)(this, entry)
            }
            // post_id is a required path segment, read as a String.
            composable(
                route = "blog_post/{post_id}",
                arguments = listOf(navArgument("post_id") { type = NavType.StringType }),
            ) { entry ->
                BlogPostRoute(navController)(this, entry)
            }
            // Создание и редактирование постов
            composable(
                route = "blog_post_create/{blog_id}",
                arguments = listOf(navArgument("blog_id") { type = NavType.StringType }),
            ) { entry ->
                BlogPostCreateDestination(navController)(this, entry)
            }
            // blog_id is required; without the post_id query the argument reads as "" rather than
            // null.
            composable(
                route = "blog_post_plain_text/{blog_id}?post_id={post_id}",
                arguments = listOf(
                    navArgument("blog_id") { type = NavType.StringType },
                    navArgument("post_id") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { entry ->
                PlainTextModeRoute(navController)(this, entry)
            }
            // Same argument shape as the plain text route: blog_id in the path, post_id as an
            // optional query defaulting to "".
            composable(
                route = "blog_post_editor/{blog_id}?post_id={post_id}",
                arguments = listOf(
                    navArgument("blog_id") { type = NavType.StringType },
                    navArgument("post_id") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { entry ->
                MobileEditorEntry(navController)(this, entry)
            }
            // Blog settings are keyed only by blog_id.
            composable(
                route = "blog_settings/{blog_id}",
                arguments = listOf(navArgument("blog_id") { type = NavType.StringType }),
            ) { entry ->
                BlogSettingsComposable(navController)(this, entry)
            }
            // Opens one blog by its blog_id path segment.
            composable(
                route = "blog_view/{blog_id}",
                arguments = listOf(navArgument("blog_id") { type = NavType.StringType }),
            ) { entry ->
                BlogComposable(navController)(this, entry)
            }
            // Интересы пользователя и мастер интересов блога
            composable("interests_user") { InterestsUserComposable(navController)(this, it) }
            // Here the entry is named backStackEntry; it shadows the outer backStackEntry state
            // inside this lambda only.
            composable(
                route = "blog_interests_picker/{blog_id}",
                arguments = listOf(navArgument("blog_id") { type = NavType.StringType }),
            ) { backStackEntry -> InterestsBlogComposable(navController)(this, backStackEntry) }
            // Онбординг интересов
            composable("interests_onboarding") { InterestsOnboardingDestination(navController)(this, it) }
            // Список организаций пользователя
            composable("business") {
                // Unlike most business routes, this destination also receives the context captured
                // at the top of the function.
                BusinessDestination(navController, context)(this, it)
            }
            // Справочник участников
            composable(
                route = "bizDirectory/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "Организация" },
                ),
            ) {
                // The directory is the only business route here whose orgName default is
                // "Организация" besides announcements; the module routes below default to "".
                DirectoryDestination(navController)(this, it)
            }
            // Объявления
            composable(
                route = "bizAnnouncements/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "Организация" },
                ),
            ) {
                // Same arguments and defaults as the directory route: orgId required, orgName
                // defaulting to "Организация".
                AnnouncementsDestination(navController)(this, it)
            }
            // Модули бизнеса
            composable(
                route = "bizTasks/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Business module routes from here on share the orgId/orgName path shape, with
                // orgName defaulting to "".
                TasksRoute(navController)(this, it)
            }
            // bizDocs uses the same orgId/orgName pair, with orgName defaulting to "".
            composable(
                route = "bizDocs/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { entry ->
                DocsRoute(navController)(this, entry)
            }
            // Список документов
            composable(
                route = "docsList?orgId={orgId}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) { entry ->
                DocsListComposable(navController)(this, entry)
            }
            // A single document is addressed only by docId; no organization argument is passed.
            composable(
                route = "docView/{docId}",
                arguments = listOf(
                    navArgument("docId") { type = NavType.StringType },
                ),
            ) { entry ->
                DocViewerComposable(navController)(this, entry)
            }
            // История версий документа: список, сравнение, просмотр, откат
            composable(
                route = "docVersions/{docId}",
                arguments = listOf(navArgument("docId") { type = NavType.StringType }),
            ) { entry ->
                ru.calneria.app.ui.docs.versions.DocVersionsScreen(
                    docId = entry.arguments?.getString("docId").orEmpty(),
                    onBack = { navController.popBackStack() },
                )
            }
            // Корзина документов
            composable(
                route = "docsTrash?orgId={orgId}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) { entry ->
                DocsTrashComposable(navController)(this, entry)
            }
            // История действий по документу
            composable(
                route = "docLog/{docId}",
                arguments = listOf(
                    navArgument("docId") { type = NavType.StringType },
                ),
            ) { entry ->
                DocLogComposable(navController)(this, entry)
            }
            // Аудит всех документов организации
            composable(
                route = "orgDocsAudit/{orgId}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                ),
            ) { entry ->
                OrgDocsAuditComposable(navController)(this, entry)
            }
            // Vacancies share the orgId/orgName path pair with orgName defaulting to "".
            composable(
                route = "bizVacancies/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                VacanciesRoute(navController)(this, it)
            }
            // Requests share the orgId/orgName path pair with orgName defaulting to "".
            composable(
                route = "bizRequests/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                RequestsRoute(navController)(this, it)
            }
            // Модуль заявок: исполнение, категории, таймеры, аналитика
            composable(
                route = "bizRequestsV3/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                ru.calneria.app.ui.business.requests.RequestsModuleScreen(
                    orgId = backStackEntry.arguments?.getString("orgId") ?: "",
                    orgName = backStackEntry.arguments?.getString("orgName") ?: "",
                    onBack = { navController.popBackStack() },
                )
            }
            // Список заявок обзора
            composable(
                route = "bizOverviewEntry/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Same orgId/orgName pair as the other business modules.
                OverviewEntryRoute(navController)(this, it)
            }
            composable(
                route = "bizOverview/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Same argument pair as the overview entry route.
                OverviewMainRoute(navController)(this, it)
            }
            // A single overview request is addressed only by requestId, with no organization in
            // the path.
            composable(
                route = "bizOverviewRequest/{requestId}",
                arguments = listOf(
                    navArgument("requestId") { type = NavType.StringType },
                ),
            ) {
                // The screen reads requestId from the entry it is given.
                OverviewRequestDestination(navController)(this, it)
            }
            // Organization security, settings, staff, departments, roles, work calendar and
            // applications all share the orgId/orgName path with orgName defaulting to "".
            composable(
                route = "bizSecurity/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Each destination in this group receives only the controller and reads its org
                // arguments from the entry.
                OrgSecurityDestination(navController)(this, it)
            }
            composable(
                route = "bizSettings/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Settings destination for the organization in the path.
                OrgSettingsDestination(navController)(this, it)
            }
            composable(
                route = "bizStaff/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Staff destination for the organization in the path.
                OrgStaffDestination(navController)(this, it)
            }
            composable(
                route = "bizDepartments/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Departments destination for the organization in the path.
                OrgDepartmentsDestination(navController)(this, it)
            }
            composable(
                route = "bizRoles/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Roles destination for the organization in the path.
                OrgRolesDestination(navController)(this, it)
            }
            composable(
                route = "bizWorkCalendar/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Work calendar destination for the organization in the path.
                WorkCalendarDestination(navController)(this, it)
            }
            // The route string is passed positionally here instead of as route =; the arguments
            // are the same orgId/orgName pair.
            composable("bizWorkCalendarHolidays/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Holidays of the work calendar for the organization in the path.
                WorkCalendarHolidaysDestination(navController)(this, it)
            }
            composable(
                route = "bizApplications/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                // Applications destination for the organization in the path.
                OrgApplicationsDestination(navController)(this, it)
            }
            // Создание вакансии и задачи
            composable(
                route = "createVacancy/{orgId}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                ),
            ) {
                // Creation routes carry only orgId; no organization name is passed.
                CreateVacancyComposable(navController)(this, it)
            }
            composable(
                route = "createTask/{orgId}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                ),
            ) {
                // Task creation is keyed by orgId alone.
                CreateTaskComposable(navController)(this, it)
            }
            // Создание организации и дочерней организации
            composable("createOrg") {
                // Creating a top-level organization needs no arguments.
                CreateOrgComposable(navController)(this, it)
            }
            // The child organization is created under parentOrgId from the path.
            composable(
                route = "createSubsidiary/{parentOrgId}",
                arguments = listOf(
                    navArgument("parentOrgId") { type = NavType.StringType },
                ),
            ) {
                // The screen reads parentOrgId from the entry.
                CreateChildOrgComposable(navController)(this, it)
            }

            // Example: "chat/42/Team%20A/group" gives chatId "42", chatName "Team A", chatType
            // "group" and focus ""; the deep-link handler above builds paths of this form.
            composable(
                route = "chat/{chatId}/{chatName}/{chatType}?focus={focus}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                    navArgument("chatName") { type = NavType.StringType; defaultValue = "Чат" },
                    navArgument("chatType") { type = NavType.StringType; defaultValue = "direct" },
                    navArgument("focus") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                ChatRoute(navController, context)(this, backStackEntry)
            }
            // Forward a message to another chat
            composable(
                route = "forwardMessage/{sourceChatId}/{messageId}",
                arguments = listOf(
                    navArgument("sourceChatId") { type = NavType.StringType },
                    navArgument("messageId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                ForwardMessageRoute(navController)(this, backStackEntry)
            }

            // Profile view (someone else's profile)
            composable(
                route = "profileView/{userId}/{displayName}",
                arguments = listOf(
                    navArgument("userId") { type = NavType.StringType },
                    navArgument("displayName") { type = NavType.StringType; defaultValue = "Пользователь" },
                ),
            ) { backStackEntry -> ProfileViewRoute(navController)(this, backStackEntry) }

            // Chat info screen
            composable(
                route = "chatInfo/{chatId}/{chatName}/{chatType}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                    navArgument("chatName") { type = NavType.StringType; defaultValue = "Чат" },
                    navArgument("chatType") { type = NavType.StringType; defaultValue = "direct" },
                ),
            ) { backStackEntry ->
                ChatInfoDestination(navController)(this, backStackEntry)
            }

            // Chat settings; необязательные query-параметры initialTab / anchorSection / chatName.
            composable(
                route = "chatSettings/{chatId}?initialTab={initialTab}&anchorSection={anchorSection}&chatName={chatName}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                    navArgument("initialTab") { type = NavType.StringType; defaultValue = "" },
                    navArgument("anchorSection") { type = NavType.StringType; defaultValue = "" },
                    navArgument("chatName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                ChatSettingsDestination(navController)(this, backStackEntry)
            }

            // Настройка связки каналов.
            composable(
                route = "bundleSettings/{chatId}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                BundleSettingsDestination(navController)(this, backStackEntry)
            }

            // Видимость связанного канала.
            composable(
                route = "pairedVisibility/{pairedChatId}/{mainChatId}",
                arguments = listOf(
                    navArgument("pairedChatId") { type = NavType.StringType },
                    navArgument("mainChatId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                PrivatePairedVisibilityDestination(navController)(this, backStackEntry)
            }

            // Список invite-ссылок канала.
            composable(
                route = "inviteLinks/{chatId}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                InviteLinksDestination(navController)(this, backStackEntry)
            }
            // Очередь заявок на вступление.
            composable(
                route = "joinRequests/{chatId}/{chatName}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                    navArgument("chatName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                JoinRequestsDestination(navController)(this, backStackEntry)
            }
            // Форма подачи заявки на вступление.
            composable(
                route = "submitJoinRequest/{chatId}/{chatName}/{privacyMode}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                    navArgument("chatName") { type = NavType.StringType; defaultValue = "" },
                    navArgument("privacyMode") {
                        // privacyMode is a third path segment read as a String.
                        type = NavType.StringType
                        // Used when the argument has no supplied value.
                        defaultValue = "public_moderated"
                    },
                ),
            ) { backStackEntry ->
                SubmitJoinRequestDestination(navController)(this, backStackEntry)
            }

            // Список ролей чата.
            composable(
                route = "chatRoles/{chatId}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                RolesListDestination(navController)(this, backStackEntry)
            }
            // Список тем канала.
            composable(
                route = "chatTopics/{chatId}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                TopicManagementDestination(navController)(this, backStackEntry)
            }

            // Статистика темы.
            composable(
                route = "topicStats/{sourceTopicId}",
                arguments = listOf(
                    navArgument("sourceTopicId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                TopicStatsDestination(navController)(this, backStackEntry)
            }

            // Исходящие подписки канала.
            composable(
                route = "outgoingSubscriptions/{chatId}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                OutgoingSubscriptionsDestination(navController)(this, backStackEntry)
            }

            // Входящие подписки канала.
            composable(
                route = "incomingSubscriptions/{chatId}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                IncomingSubscriptionsDestination(navController)(this, backStackEntry)
            }
            // Редактор роли (create / edit).
            composable(
                route = "chatRoleEditor/{chatId}?roleId={roleId}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                    navArgument("roleId") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                RoleEditorDestination(navController)(this, backStackEntry)
            }

            // Журнал действий админов.
            composable(
                route = "chatAdminLog/{chatId}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                AdminLogDestination(navController)(this, backStackEntry)
            }

            // Список забаненных в чате.
            composable(
                route = "chatBans/{chatId}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                BansListDestination(navController)(this, backStackEntry)
            }

            // Список замученных в чате.
            composable(
                route = "chatMutes/{chatId}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                AppNavigationMutesList(navController)(this, backStackEntry)
            }

            // Менеджер паков стикеров.
            composable("stickerPackManager") { AppNavigationStickerPackManager(navController)(this, it) }

            // PIN профиля.
            composable("profilePin") { AppNavigationProfilePin(navController)(this, it) }

            // Галерея медиа чата (по вкладкам).
            composable(
                route = "mediaGallery/{chatId}/{mediaType}?cn={cn}&ct={ct}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                    navArgument("mediaType") {
                        // mediaType picks the gallery tab from the path.
                        type = NavType.StringType
                        // "images" is the fallback tab; cn and ct below are optional queries
                        // defaulting to "" and "direct".
                        defaultValue = "images"
                    },
                    navArgument("cn") { type = NavType.StringType; defaultValue = "" },
                    navArgument("ct") { type = NavType.StringType; defaultValue = "direct" },
                ),
            ) { backStackEntry ->
                AppNavigationMediaGallery(navController)(this, backStackEntry)
            }

            // Profile
            // Logout goes through AuthRepository.logout, which clears the stored session.
            composable("profile") { AppNavigationAccountProfile(navController, context, authRepo)(this, it) }
            // No arguments; the resume screen gets only the controller.
            composable("resumes") {
                AppNavigationResume(navController)(this, it)
            }
            // Moderation
            composable("moderation") {
                // No arguments; the moderation screen gets only the controller.
                AppNavigationModeration(navController)(this, it)
            }
            // Same logout path as the profile screen; every row opens its screen.
            composable("settings") { AppNavigationSettings(context, authRepo, navController)(this, it) }
            // Also opened from the app settings screen through its interactions callback.
            composable("interactions_settings") { InteractionsSettingsRoute(navController)(this, it) }
            // Платные подписки.
            composable("paid_subscriptions") { entry ->
                PaidSubscriptionsRoute(navController)(this, entry)
            }
            // Settings of the favorites tab, without arguments.
            composable("favoritesSettings") { FavoritesSettingsRoute(navController)(this, it) }
            // Contact groups
            composable("contactGroups") { ContactGroupsRoute(navController)(this, it) }
            // Contacts list
            composable("contacts") { ContactsRoute(navController)(this, it) }
            // Друзья и заявки в друзья
            composable("friends") { FriendsScreen(onBack = { navController.popBackStack() }) }
            // Contact detail
            composable(
                route = "contactDetail/{userId}/{name}",
                arguments = listOf(
                    navArgument("userId") { type = NavType.StringType },
                    navArgument("name") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { ContactDetailRoute(navController)(this, it) }
            // Email notifications
            composable("emailNotifications") { EmailNotificationsRoute(navController)(this, it) }
            // Key recovery / export / reset
            composable("keyRecovery") {
                // Recovery is per organization: the user's first one, "" when there is none.
                val orgId = remember { mutableStateOf<String?>(null) }
                // Guards the screen: until loadOrganizations sets this to true, the destination
                // composes nothing.
                val orgLoaded = remember { mutableStateOf(false) }
                // Keyed on Unit, so the organizations load once per visit to this destination;
                // both state holders are filled in by loadOrganizations.
                LaunchedEffect(Unit) { loadOrganizations(orgId, orgLoaded) }
                // A null orgId after loading is passed on as "".
                if (orgLoaded.value) {
                    // Back simply pops this destination.
                    KeyRecoveryScreen(orgId = orgId.value ?: "", onBack = { navController.popBackStack() })
                }
            }
            // Updates check
            composable("updates") {
                // Back simply pops this destination.
                UpdatesScreen(onBackClick = { navController.popBackStack() })
            }
            // Инструкция по разрешениям
            composable("permissionsHelp") {
                // The same screen used as the startup gate, with forceShow = true, and onDone pops
                // back instead of clearing a startup flag; "networkAndPermissions" opens this
                // route.
                PermissionsOnboardingScreen(onDone = { navController.popBackStack() }, forceShow = true)
            }
            // Список разрешений
            composable("permissionsList") {
                // Identical to "permissionsHelp": same screen, same forceShow and the same pop on
                // done.
                PermissionsOnboardingScreen(onDone = { navController.popBackStack() }, forceShow = true)
            }
            // Slow mode
            composable("slowMode") {
                // Back simply pops this destination.
                SlowModeScreen(onBack = { navController.popBackStack() })
            }
            // App settings
            composable("appSettings") {
                // Each callback navigates to a route registered in this graph:
                // "interactions_settings", "profilePin", "profilePrivacy", "notificationSettings"
                // and "connectedDevices".
                AppSettingsScreen(
                    onBackClick = { navController.popBackStack() },
                    onOpenInteractionsSettings = {
                        navController.navigate("interactions_settings")
                    },
                    onOpenProfilePin = { navController.navigate("profilePin") },
                    onOpenProfilePrivacy = { navController.navigate("profilePrivacy") },
                    onOpenNotificationSettings = { navController.navigate("notificationSettings") },
                    onOpenConnectedDevices = { navController.navigate("connectedDevices") },
                )
            }
            // Сеть и разрешения
            composable("networkAndPermissions") {
                // Opens "proxySettings" and "permissionsHelp", both registered in this graph.
                NetworkAndPermissionsScreen(
                    onBackClick = { navController.popBackStack() },
                    onOpenProxySettings = { navController.navigate("proxySettings") },
                    onOpenPermissions = { navController.navigate("permissionsHelp") },
                )
            }
            // Подключённые устройства
            composable("connectedDevices") {
                // Reachable from app settings; back pops it.
                ConnectedDevicesScreen(onBack = { navController.popBackStack() })
            }
            // Чёрный список
            composable("blockedContacts") {
                // Back simply pops this destination.
                BlockedContactsScreen(onBack = { navController.popBackStack() })
            }
            // Приватность профиля
            composable("profilePrivacy") {
                // Reachable from app settings; back pops it.
                ProfilePrivacyScreen(onBack = { navController.popBackStack() })
            }
            // Folders list
            composable("foldersList") {
                // Editing passes the folder id URI-encoded as the folderId query; creating passes
                // an empty folderId, which the editor sees as "".
                FoldersListScreen(
                    onBackClick = { navController.popBackStack() },
                    onFolderEdit = { folderId ->
                        navController.navigate("folderEditor?folderId=${Uri.encode(folderId)}")
                    },
                    onCreateNew = { navController.navigate("folderEditor?folderId=") },
                )
            }
            // Folder editor
            composable(
                route = "folderEditor?folderId={folderId}",
                arguments = listOf(navArgument("folderId") {
                    // The default makes "folderEditor" with no query behave the same as an empty
                    // folderId.
                    type = NavType.StringType; defaultValue = ""
                }),
            ) { FolderEditorEntry(navController)(this, it) }
            // Папки контента
            composable("content_folders") { ContentFoldersEntry(navController)(this, it) }
            // folder_id is a required path segment.
            composable(
                route = "content_folder/{folder_id}",
                arguments = listOf(navArgument("folder_id") {
                    // Typed as a String with no default.
                    type = NavType.StringType
                }),
            ) { backStackEntry -> ContentFolderFeedEntry(navController)(this, backStackEntry) }
            // isIncoming, isVideo and autoAccept are BoolType, so the "true"/"false" text in the
            // path and query is parsed into booleans; the call listener above relies on this
            // pattern in its popUpTo.
            composable(
                route = "call/{callId}/{peerName}/{isIncoming}?isVideo={isVideo}&autoAccept={autoAccept}",
                arguments = listOf(
                    navArgument("callId") { type = NavType.StringType },
                    navArgument("peerName") { type = NavType.StringType; defaultValue = "" },
                    navArgument("isIncoming") { type = NavType.BoolType; defaultValue = false },
                    navArgument("isVideo") { type = NavType.BoolType; defaultValue = false },
                    navArgument("autoAccept") { type = NavType.BoolType; defaultValue = false },
                ),
            ) { entry ->
                CallEntry(navController)(this, entry)
            }
            // Proxy settings
            composable("proxySettings") {
                // Reached from "networkAndPermissions".
                ProxySettingsEntry(navController)(this, it)
            }

            // Настройки звонков
            composable("callSettings") {
                // No arguments; the call settings screen gets only the controller.
                CallSettingsEntry(navController)(this, it)
            }

            // Приватность медиа.
            composable("mediaPrivacy") {
                // No arguments; the media privacy screen gets only the controller.
                MediaPrivacyEntry(navController)(this, it)
            }
            // Настройки уведомлений.
            composable("notificationSettings") {
                // Also opened from app settings.
                NotificationSettingsEntry(navController)(this, it)
            }
            // Приглашения в организации.
            composable("orgInvites") {
                // No arguments; the invitations screen gets only the controller.
                OrgInvitesEntry(navController)(this, it)
            }
            // Закреплённые сообщения.
            composable(
                route = "pinnedMessages/{chatId}",
                arguments = listOf(navArgument("chatId") { type = NavType.StringType }),
            ) { backStackEntry ->
                PinnedMessagesEntry(navController)(this, backStackEntry)
            }
            // Заглушка «будет доступно позже»
            composable("desktopOnly") {
                // Shows a fixed placeholder and no back callback; leaving relies on the system
                // back action.
                ComingSoonStub()
            }
            // Обращения в поддержку (тикеты + создание)
            composable("support_tickets") { entry ->
                SupportTicketsEntry(navController)(this, entry)
            }
            // ticket_id is a required path segment.
            composable(
                route = "support_ticket/{ticket_id}",
                arguments = listOf(navArgument("ticket_id") { type = NavType.StringType }),
            ) { entry ->
                SupportTicketEntry(navController)(this, entry)
            }
            // All three queries default to "", so "support_create" alone opens an empty form.
            composable(
                route = "support_create?category={category}&subject_kind={subject_kind}&subject_id={subject_id}",
                arguments = listOf(
                    navArgument("category") { type = NavType.StringType; defaultValue = "" },
                    navArgument("subject_kind") { type = NavType.StringType; defaultValue = "" },
                    navArgument("subject_id") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { entry ->
                SupportCreateTicketComposable(navController)(this, entry)
            }
        }
    }
}

/**
 * Centered placeholder for the "desktopOnly" route: a faded construction icon above a fixed
 * message, with no actions.
 */
@Composable
private fun ComingSoonStub() {
    // Fills the screen and centers its content both ways.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Stacks the icon above the text, centered horizontally.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is decorative, so it has no content description; the onSurfaceVariant color
            // at half alpha keeps it muted.
            Icon(
                Icons.Default.Construction,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            )
            // Fixed 16 dp gap between the icon and the text.
            Spacer(Modifier.height(16.dp))
            // Text uses the same color at 0.7 alpha, so it reads stronger than the icon.
            Text(
                "Будет доступно в следующих обновлениях",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
