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
import kotlinx.coroutines.launch
import ru.calneria.app.DeepLinkTarget
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.push.PushService
import ru.calneria.app.service.PollingService
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.auth.BiometricLockScreen
import ru.calneria.app.ui.auth.PinLockScreen
import ru.calneria.app.ui.calls.CallRouter
import ru.calneria.app.ui.onboarding.PermissionsOnboardingScreen
import ru.calneria.app.ui.onboarding.isOnboardingPending
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.PinProtection
import ru.calneria.app.util.SecurityMethod

/**
 * The order here is the order of tabs in the bar. Each route must be an argument-free route
 * registered in the NavHost. Both the bar's visibility and its selected tab compare these strings
 * with the current destination's route template.
 */
private val bottomNavItems = listOf(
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
    val navController = rememberNavController()
    val context = LocalContext.current
    val authRepo = AuthRepository(context)
    // Read once on first composition and kept across recompositions. While it is true, the
    // function returns right after the onboarding screen, so none of the state below is created
    // yet. startDestination and lockMode are computed only after onDone flips this to false.
    var showPermOnboarding by remember { mutableStateOf(isOnboardingPending(context)) }

    if (showPermOnboarding) {
        PermissionsOnboardingScreen(onDone = { showPermOnboarding = false })
        return
    }

    // Chosen on first composition: "chatList" for a logged-in user, "login" otherwise. The lock
    // screens' logout callbacks switch it to "login", and NavHost is then built with that start
    // destination.
    var startDestination by remember {
        mutableStateOf(if (authRepo.isLoggedIn()) "chatList" else "login")
    }
    // Starts as true, so the graph below is composed immediately and is not held back while the
    // background start-up runs.
    var sessionChecked by remember { mutableStateOf(true) }

    // Определяем начальный экран блокировки:
    // "none" = показываем app immediately, "pin" / "biometric" = блокировка
    var lockMode by remember {
        // Only a logged-in user is ever locked. "pin" is honoured only while PinProtection is
        // enabled and otherwise falls back to "none". "biometric" always locks. Any other stored
        // value means no lock.
        mutableStateOf(
            if (authRepo.isLoggedIn()) {
                when (SecurityMethod.load(context)) {
                    "pin" -> if (PinProtection.isEnabled(context)) "pin" else "none"
                    "biometric" -> "biometric"
                    else -> "none"
                }
            } else "none"
        )
    }

    // Runs once for as long as this point of the composition stays alive. It sits after the
    // onboarding return, so nothing network-related starts until permissions onboarding is
    // finished. It also sits before the lock checks, so the transport, polling and push start even
    // while the PIN or biometric screen is showing.
    LaunchedEffect(Unit) {
        if (authRepo.isLoggedIn()) {
            // Стартуем транспорт в фоне — НЕ блокируем UI
            val savedToken = authRepo.sessionToken
            if (savedToken != null) {
                // The saved token and user id are handed over before start is launched, so the
                // transport begins with the stored session. When no token is saved, start runs
                // without one.
                TransportManager.setSavedToken(savedToken)
                TransportManager.setSavedUserId(authRepo.userId)
            }
            // Launched in MainScope rather than in the effect's own scope. Starting the transport
            // therefore does not hold up the rest of this block, and it is not cancelled when this
            // effect leaves the composition.
            MainScope().launch {
                TransportManager.start(context)
            }
            // Start PollingService
            try {
                // startService can throw, for example when the platform refuses to start a service
                // from the background. The exception is swallowed so a polling failure neither
                // stops the push subscription below nor crashes the composition.
                context.startService(Intent(context, PollingService::class.java))
            } catch (_: Exception) {
            }
            // Subscribe to the saved user's push topic
            try {
                // Any failure here is ignored as well, so push setup can never block the graph
                // from appearing.
                PushService.startIfTopicSaved(context)
            } catch (_: Exception) {
            }
            sessionChecked = true
        }
    }

    if (!sessionChecked) {
        Box(modifier = Modifier.fillMaxSize())
        return
    }

    // Если нужен PIN → показываем PinLockScreen вместо графа
    if (lockMode == "pin") {
        // Replaces the whole navigation graph until unlocked. On unlock, the token returned by the
        // PIN screen is handed to TransportManager before the lock is dropped. Forgetting the PIN
        // logs out, clears the PIN and stores "none" as the method, so the next launch is not
        // locked. It also switches the start destination to "login".
        PinLockScreen(
            onUnlocked = { token ->
                TransportManager.setSavedToken(token)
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
        // Returning here keeps the call listener, the deep-link handler and the graph out of the
        // composition while the app is locked.
        return
    }
    if (lockMode == "biometric") {
        // Same shape as the PIN lock, with two differences. Unlocking passes no token. Logging out
        // leaves PinProtection as it is and only resets the stored method to "none" before sending
        // the user to "login".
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
        return
    }

    // Глобальный слушатель входящих звонков из CallRouter: переход на экран звонка.
    val incoming by CallRouter.incomingCall.collectAsState()
    // This listener is composed only after both lock screens have returned. A call that arrives
    // while the app is locked stays in CallRouter.incomingCall, and navigation happens right after
    // unlock, because collectAsState starts from the flow's current value. The effect is keyed on
    // the call object, so every new incoming value restarts it.
    LaunchedEffect(incoming) {
        incoming?.let { inc ->
            DebugLog.add(
                "NAV",
                "incoming call → navigating to call/${inc.callId} video=${inc.isVideo} autoAccept=${inc.autoAccept}",
            )
            // Builds the concrete call route. The caller name is percent-encoded so a slash or
            // question mark in it cannot split the path, and isIncoming is always true here.
            // Example: callId "c7", name "Иван", audio only, no auto-accept gives
            // "call/c7/%D0%98%D0%B2%D0%B0%D0%BD/true?isVideo=false&autoAccept=false".
            navController.navigate(
                "call/${inc.callId}/${URLEncoder.encode(inc.callerName, "UTF-8")}/true?" +
                    "isVideo=${inc.isVideo}&autoAccept=${inc.autoAccept}",
            ) {
                // The pattern given to popUpTo has to stay character-for-character equal to the
                // call route registered in the NavHost, because popUpTo matches on the route
                // template. With inclusive set, any call screen already on the stack is removed,
                // so a second incoming call replaces the first call screen instead of stacking on
                // top of it.
                popUpTo("call/{callId}/{peerName}/{isIncoming}?isVideo={isVideo}&autoAccept={autoAccept}") {
                    inclusive = true
                }
                launchSingleTop = true
            }
            // The call is marked consumed only after navigate has been issued. This clears the
            // router's value, so a later recomposition does not open the call screen a second
            // time.
            CallRouter.consumed()
        }
    }

    // destination.route holds the registered template, such as
    // "chat/{chatId}/{chatName}/{chatType}?focus={focus}", not the filled-in path. Comparisons
    // against it can therefore only match routes without arguments.
    val backStackEntry = navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry.value?.destination?.route

    // Обработка pending deep-link: открываем чат и сбрасываем цель.
    LaunchedEffect(pendingDeepLink?.value) {
        // Without a holder or a target there is nothing to open.
        val target = pendingDeepLink?.value ?: return@LaunchedEffect
        // An empty chat name falls back to "Чат" so the name segment of the chat route is never
        // empty.
        val chatName = target.chatName.ifEmpty { "Чат" }
        // Encoded so a slash or question mark in the name stays inside one path segment.
        val nameEncoded = URLEncoder.encode(chatName, "UTF-8")
        navController.navigate("chat/${target.chatId}/$nameEncoded/${target.chatType}")
        // Cleared after navigating so the same target does not open a second copy of the chat. The
        // effect is keyed on the target, so a new deep link relaunches it. Like the call listener,
        // it only runs once the app is unlocked.
        pendingDeepLink.value = null
    }

    Scaffold(
        bottomBar = {
            if (currentRoute in screensWithBottomBar) {
                // Rendered only when the current route is one of the tab routes. All other screens
                // are shown without the bar.
                NavigationBar {
                    bottomNavItems.forEach { item ->
                        val selected = currentRoute == item.route
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                if (!selected) {
                                    // Reselecting the active tab does nothing. Switching tabs pops
                                    // everything above the graph's start destination while saving
                                    // its state, and restoreState brings back the saved stack of
                                    // the tab being entered. Each tab therefore keeps its own
                                    // history, and launchSingleTop prevents a second copy of the
                                    // tab on top.
                                    navController.navigate(item.route) {
                                        popUpTo(navController.graph.findStartDestination().id) {
                                            saveState = true
                                        }
                                        launchSingleTop = true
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
            // On success the login entry is popped inclusively, so back from the chat list leaves
            // the app instead of returning to the form. Registration on the next line follows the
            // same rule.
            composable("login") { LoginScreen(AuthRepository(context)) { navController.navigate("chatList") { popUpTo("login") { inclusive = true } } } }
            composable("register") { RegisterScreen(AuthRepository(context)) { navController.navigate("chatList") { popUpTo("register") { inclusive = true } } }; }
            composable("chatList") { ChatListScreen(navController, AuthRepository(context), currentRoute) }
            composable("search") { SearchScreen(
                { chatId, chatName, chatType -> navController.navigate("chat/$chatId/$chatName/$chatType") },
                { authorId, displayName ->
                    val encodedName = Uri.encode(displayName.ifBlank { "Пользователь" })
                    navController.navigate("profileView/$authorId/$encodedName")
                },
                { _ -> navController.navigate("interests_user") },
                { blogId -> navController.navigate("blog_view/$blogId") },
            ) }

            // Экраны нижней навигации
            composable("favorites") {
                FavoritesScreen(
                    onMessageClick = { chatId, chatName, chatType, _, _, _, _ ->
                        navController.navigate("chat/$chatId/$chatName/$chatType")
                    },
                )
            }
            // Лента блогов; переходы в «Мои блоги» и «Создать блог».
            composable("blog_feed") {
                // The blog tab is rendered by BlogEditorScreen. Its bored-post and regular-post
                // callbacks both open the same blog_post route, with the id encoded.
                ru.calneria.app.ui.blog.BlogEditorScreen(
                    onOpenBlogList = { navController.navigate("my_blogs") },
                    onOpenCreateBlog = { navController.navigate("blog_create") },
                    onOpenBoredPost = { postId ->
                        navController.navigate("blog_post/${Uri.encode(postId)}")
                    },
                    onOpenPost = { postId ->
                        navController.navigate("blog_post/${Uri.encode(postId)}")
                    },
                    onOpenBlog = { blogId ->
                        navController.navigate("blog_view/${Uri.encode(blogId)}")
                    },
                )
            }
            composable("my_blogs") {
                ru.calneria.app.ui.blog.MyBlogsScreen(
                    onBack = { navController.popBackStack() },
                    onOpenBlog = { blog ->
                        navController.navigate("blog_view/${Uri.encode(blog.id)}")
                    },
                    onCreateBlog = { navController.navigate("blog_create") },
                    onMigrateBlogger = { },
                )
            }
            composable("blog_create") {
                ru.calneria.app.ui.blog.CreateBlogScreen(
                    onBack = { navController.popBackStack() },
                    onCreated = { navController.popBackStack() },
                )
            }
            composable("blog_bored") {
                ru.calneria.app.ui.blog.BoredBlogScreen(
                    onBack = { navController.popBackStack() },
                    onOpenPost = { postId ->
                        navController.navigate("blog_post/${Uri.encode(postId)}")
                    },
                    onOpenAuthor = { authorId, displayName ->
                        navController.navigate(
                            "profileView/${Uri.encode(authorId)}/${Uri.encode(displayName)}",
                        )
                    },
                )
            }
            // Every caller encodes the post id with Uri.encode before placing it in the path.
            composable(
                route = "blog_post/{post_id}",
                arguments = listOf(navArgument("post_id") { type = NavType.StringType }),
            ) { backStackEntry ->
                val postId = backStackEntry.arguments?.getString("post_id").orEmpty()
                // A missing post_id reaches the screen as an empty string, not null. The editor
                // callbacks add "?post_id" only when the id is non-blank. For example, blogId "b1"
                // with editPostId "p 2" gives "blog_post_plain_text/b1?post_id=p%202". A null or
                // blank id gives "blog_post_plain_text/b1", and the editor then gets its default
                // of "" and opens in create mode.
                ru.calneria.app.ui.blog.BlogPostScreen(
                    postId = postId,
                    onBack = { navController.popBackStack() },
                    onOpenAuthorProfile = { authorId, displayName ->
                        navController.navigate(
                            "profileView/${Uri.encode(authorId)}/${Uri.encode(displayName)}",
                        )
                    },
                    onOpenPlainEditor = { blogId, editPostId ->
                        navController.navigate(
                            "blog_post_plain_text/${Uri.encode(blogId)}" +
                                if (editPostId.isNullOrBlank()) "" else "?post_id=${Uri.encode(editPostId)}",
                        )
                    },
                    onOpenMdEditor = { blogId, editPostId ->
                        navController.navigate(
                            "blog_post_editor/${Uri.encode(blogId)}" +
                                if (editPostId.isNullOrBlank()) "" else "?post_id=${Uri.encode(editPostId)}",
                        )
                    },
                )
            }
            // Создание и редактирование постов
            composable(
                route = "blog_post_create/{blog_id}",
                arguments = listOf(navArgument("blog_id") { type = NavType.StringType }),
            ) { backStackEntry ->
                val blogId = backStackEntry.arguments?.getString("blog_id").orEmpty()
                // This route always edits a new post, so postId is fixed to null. Both editor
                // switches follow the same optional post_id rule as on the post screen.
                ru.calneria.app.ui.blog.CreatePostScreen(
                    blogId = blogId,
                    postId = null,
                    onBack = { navController.popBackStack() },
                    onSaved = { _ -> navController.popBackStack() },
                    onOpenPlainEditor = { bId, editPostId ->
                        navController.navigate(
                            "blog_post_plain_text/${Uri.encode(bId)}" +
                                if (editPostId.isNullOrBlank()) "" else "?post_id=${Uri.encode(editPostId)}",
                        )
                    },
                    onOpenMdEditor = { bId, editPostId ->
                        navController.navigate(
                            "blog_post_editor/${Uri.encode(bId)}" +
                                if (editPostId.isNullOrBlank()) "" else "?post_id=${Uri.encode(editPostId)}",
                        )
                    },
                    onOpenGallery = { },
                )
            }
            // blog_id is required. post_id is an optional query argument that defaults to "" and
            // is turned into null below.
            composable(
                route = "blog_post_plain_text/{blog_id}?post_id={post_id}",
                arguments = listOf(
                    navArgument("blog_id") { type = NavType.StringType },
                    navArgument("post_id") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                val blogId = backStackEntry.arguments?.getString("blog_id").orEmpty()
                val postId = backStackEntry.arguments?.getString("post_id").orEmpty()
                // onOpenPlainEditor is null because this is already the plain-text editor, so only
                // the switch to the Markdown editor is offered.
                ru.calneria.app.ui.blog.CreatePostScreen(
                    blogId = blogId,
                    postId = postId.takeIf { it.isNotBlank() },
                    onBack = { navController.popBackStack() },
                    onSaved = { _ -> navController.popBackStack() },
                    onOpenPlainEditor = null,
                    onOpenMdEditor = { bId, editPostId ->
                        navController.navigate(
                            "blog_post_editor/${Uri.encode(bId)}" +
                                if (editPostId.isNullOrBlank()) "" else "?post_id=${Uri.encode(editPostId)}",
                        )
                    },
                    onOpenGallery = { },
                )
            }
            composable(
                route = "blog_post_editor/{blog_id}?post_id={post_id}",
                arguments = listOf(
                    navArgument("blog_id") { type = NavType.StringType },
                    navArgument("post_id") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                val blogId = backStackEntry.arguments?.getString("blog_id").orEmpty()
                val postId = backStackEntry.arguments?.getString("post_id").orEmpty()
                // Same argument rules as the plain-text route: a blank post_id means a new post.
                ru.calneria.app.ui.blog.MarkdownEditorScreen(
                    blogId = blogId,
                    postId = postId.takeIf { it.isNotBlank() },
                    onBack = { navController.popBackStack() },
                    onSaved = { _ -> navController.popBackStack() },
                )
            }
            composable(
                route = "blog_settings/{blog_id}",
                arguments = listOf(navArgument("blog_id") { type = NavType.StringType }),
            ) { backStackEntry ->
                val blogId = backStackEntry.arguments?.getString("blog_id").orEmpty()
                // The blog id is re-encoded whenever it is placed into a follow-up route.
                ru.calneria.app.ui.blog.BlogSettingsScreen(
                    blogId = blogId,
                    onBack = { navController.popBackStack() },
                    onCreateBlog = { navController.navigate("blog_create") },
                    onMigrateBlogger = { },
                    onChangeInterests = { navController.navigate("blog_interests_picker/${Uri.encode(blogId)}") },
                    onLeftBlog = {
                        // После удаления блога — вернуться в список блогов.
                        navController.navigate("my_blogs") {
                            // Pops back to blog_feed but keeps that entry, so the stack ends as
                            // blog_feed followed by my_blogs. launchSingleTop prevents a duplicate
                            // my_blogs on top.
                            popUpTo("blog_feed") { inclusive = false }
                            launchSingleTop = true
                        }
                    },
                )
            }
            composable(
                route = "blog_view/{blog_id}",
                arguments = listOf(navArgument("blog_id") { type = NavType.StringType }),
            ) { backStackEntry ->
                val blogId = backStackEntry.arguments?.getString("blog_id").orEmpty()
                ru.calneria.app.ui.blog.BlogViewScreen(
                    blogId = blogId,
                    onBack = { navController.popBackStack() },
                    onOpenPost = { postId ->
                        navController.navigate("blog_post/${Uri.encode(postId)}")
                    },
                    onOpenSettings = { navController.navigate("blog_settings/${Uri.encode(blogId)}") },
                    onCreatePost = { navController.navigate("blog_post_create/${Uri.encode(blogId)}") },
                    onEditPost = { postId ->
                        navController.navigate("blog_post_editor/${Uri.encode(blogId)}?post_id=${Uri.encode(postId)}")
                    },
                )
            }
            // Интересы пользователя и мастер интересов блога
            composable("interests_user") {
                ru.calneria.app.ui.interests.UserInterestsScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "blog_interests_picker/{blog_id}",
                arguments = listOf(navArgument("blog_id") { type = NavType.StringType }),
            ) { backStackEntry ->
                val blogId = backStackEntry.arguments?.getString("blog_id").orEmpty()
                ru.calneria.app.ui.interests.BlogInterestsWizardScreen(
                    blogId = blogId,
                    onBack = { navController.popBackStack() },
                    onSkipOrDone = { navController.popBackStack() },
                )
            }
            // Онбординг интересов
            composable("interests_onboarding") {
                // Finishing and skipping behave the same way. The onboarding entry is removed and
                // replaced by blog_feed, so back never returns to onboarding.
                ru.calneria.app.ui.interests.InterestsOnboardingScreen(
                    onDone = {
                        // После onboarding — вернуться в Блоги
                        navController.navigate("blog_feed") {
                            popUpTo("interests_onboarding") { inclusive = true }
                        }
                    },
                    onSkip = {
                        navController.navigate("blog_feed") {
                            popUpTo("interests_onboarding") { inclusive = true }
                        }
                    },
                )
            }
            // Список организаций пользователя
            composable("business") {
                // Features that are not ready only show a long toast naming the feature and the
                // org id. Departments and subsidiaries both open createSubsidiary with the parent
                // id. orgName is encoded in every route, while orgId is inserted as it is.
                ru.calneria.app.ui.business.BusinessListScreen(
                    onBack = { navController.popBackStack() },
                    onCreateOrganization = { navController.navigate("createOrg") },
                    onOpenPlaceholder = { orgId, featureLabel ->
                        android.widget.Toast.makeText(
                            context,
                            "«$featureLabel» для $orgId появится в следующих обновлениях.",
                            android.widget.Toast.LENGTH_LONG,
                        ).show()
                    },
                    onOpenDirectory = { orgId, orgName ->
                        navController.navigate("bizDirectory/$orgId/${Uri.encode(orgName)}")
                    },
                    onOpenAnnouncements = { orgId, orgName ->
                        navController.navigate("bizAnnouncements/$orgId/${Uri.encode(orgName)}")
                    },
                    onOpenTasks = { orgId, orgName ->
                        navController.navigate("bizTasks/$orgId/${Uri.encode(orgName)}")
                    },
                    onOpenDocs = { orgId, orgName ->
                        navController.navigate("bizDocs/$orgId/${Uri.encode(orgName)}")
                    },
                    onOpenVacancies = { orgId, orgName ->
                        navController.navigate("bizVacancies/$orgId/${Uri.encode(orgName)}")
                    },
                    onOpenRequests = { orgId, orgName ->
                        navController.navigate("bizRequests/$orgId/${Uri.encode(orgName)}")
                    },
                    onOpenOverviewEntry = { orgId, orgName ->
                        navController.navigate("bizOverviewEntry/$orgId/${Uri.encode(orgName)}")
                    },
                    onOpenOverviewRequest = { requestId ->
                        navController.navigate("bizOverviewRequest/$requestId")
                    },
                    onOpenSecurity = { orgId, orgName ->
                        navController.navigate("bizSecurity/$orgId/${Uri.encode(orgName)}")
                    },
                    onOpenCalendar = { orgId, orgName ->
                        navController.navigate("bizWorkCalendar/$orgId/${Uri.encode(orgName)}")
                    },
                    onOpenCreateDepartment = { parentOrgId ->
                        // Создание суборга как department — через тот же createSubsidiary
                        navController.navigate("createSubsidiary/$parentOrgId")
                    },
                    onOpenCreateSubsidiary = { parentOrgId ->
                        navController.navigate("createSubsidiary/$parentOrgId")
                    },
                )
            }
            // Справочник участников
            composable(
                route = "bizDirectory/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "Организация" },
                ),
            ) {
                ru.calneria.app.business.DirectoryScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            // Объявления
            composable(
                route = "bizAnnouncements/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "Организация" },
                ),
            ) {
                ru.calneria.app.business.AnnouncementsScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            // Модули бизнеса
            composable(
                route = "bizTasks/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                val orgId = backStackEntry.arguments?.getString("orgId")
                    ?: return@composable
                // Reached only when orgId is present. Otherwise this destination renders nothing.
                ru.calneria.app.business.TasksScreen(
                    orgId = orgId,
                    onBack = { navController.popBackStack() },
                    onCreateTask = { organizationId ->
                        navController.navigate("createTask/$organizationId")
                    },
                )
            }
            composable(
                route = "bizDocs/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ru.calneria.app.business.DocsListScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            // Список документов
            composable(
                route = "docsList?orgId={orgId}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) {
                // orgId here is an optional query argument that is null when absent. The document
                // id is encoded before opening docView.
                ru.calneria.app.ui.docs.DocsListScreen(
                    onBack = { navController.popBackStack() },
                    onOpenDoc = { docId ->
                        navController.navigate("docView/${Uri.encode(docId)}")
                    },
                )
            }
            // The callers encode docId. A missing id leaves the destination empty.
            composable(
                route = "docView/{docId}",
                arguments = listOf(
                    navArgument("docId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val docId = backStackEntry.arguments?.getString("docId")
                    ?: return@composable
                ru.calneria.app.ui.docs.DocViewScreen(
                    docId = docId,
                    onBack = { navController.popBackStack() },
                    onOpenLog = {
                        navController.navigate("docLog/${Uri.encode(docId)}")
                    },
                )
            }
            // Корзина документов
            composable(
                route = "docsTrash?orgId={orgId}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) {
                ru.calneria.app.ui.docs.DocsTrashScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            // История действий по документу
            composable(
                route = "docLog/{docId}",
                arguments = listOf(
                    navArgument("docId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val docId = backStackEntry.arguments?.getString("docId") ?: return@composable
                ru.calneria.app.ui.docs.DocAuditScreen(
                    docId = docId,
                    onBack = { navController.popBackStack() },
                )
            }
            // Аудит всех документов организации
            composable(
                route = "orgDocsAudit/{orgId}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val orgId = backStackEntry.arguments?.getString("orgId") ?: return@composable
                ru.calneria.app.ui.docs.OrgDocsAuditScreen(
                    orgId = orgId,
                    onBack = { navController.popBackStack() },
                    onOpenDocLog = { docId ->
                        navController.navigate("docLog/${Uri.encode(docId)}")
                    },
                )
            }
            composable(
                route = "bizVacancies/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                val orgId = backStackEntry.arguments?.getString("orgId")
                    ?: return@composable
                ru.calneria.app.business.VacanciesScreen(
                    orgId = orgId,
                    onBack = { navController.popBackStack() },
                    onCreateVacancy = { organizationId ->
                        navController.navigate("createVacancy/$organizationId")
                    },
                )
            }
            composable(
                route = "bizRequests/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ru.calneria.app.business.RequestsScreen(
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
                ru.calneria.app.business.OverviewRequestsScreen(
                    onBack = { navController.popBackStack() },
                    onOpenRequest = { requestId ->
                        navController.navigate("bizOverviewRequest/$requestId")
                    },
                )
            }
            // bizOverview and bizOverviewEntry render the same screen with the same request
            // callback.
            composable(
                route = "bizOverview/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ru.calneria.app.business.OverviewRequestsScreen(
                    onBack = { navController.popBackStack() },
                    onOpenRequest = { requestId ->
                        navController.navigate("bizOverviewRequest/$requestId")
                    },
                )
            }
            composable(
                route = "bizOverviewRequest/{requestId}",
                arguments = listOf(
                    navArgument("requestId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val requestId = backStackEntry.arguments?.getString("requestId")
                    ?: return@composable
                ru.calneria.app.business.OverviewRequestViewScreen(
                    requestId = requestId,
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "bizSecurity/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ru.calneria.app.business.SecurityPoliciesScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "bizSettings/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ru.calneria.app.business.OrgSettingsScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "bizStaff/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ru.calneria.app.business.StaffScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "bizDepartments/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ru.calneria.app.business.DepartmentsScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "bizRoles/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ru.calneria.app.business.RolesManagementScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "bizWorkCalendar/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                val orgName = backStackEntry.arguments?.getString("orgName").orEmpty()
                // The holidays route takes the org id supplied by the calendar screen and reuses
                // this entry's orgName, encoded again. orgName falls back to "" when absent.
                ru.calneria.app.business.WorkCalendarScreen(
                    onBack = { navController.popBackStack() },
                    onManageHolidays = {
                        navController.navigate("bizWorkCalendarHolidays/$it/${Uri.encode(orgName)}")
                    },
                )
            }
            composable("bizWorkCalendarHolidays/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ru.calneria.app.business.HolidaysScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "bizApplications/{orgId}/{orgName}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                    navArgument("orgName") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ru.calneria.app.business.ApplicationsScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            // Создание вакансии и задачи
            composable(
                route = "createVacancy/{orgId}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val orgId = backStackEntry.arguments?.getString("orgId") ?: return@composable
                ru.calneria.app.business.CreateVacancyScreen(
                    orgId = orgId,
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "createTask/{orgId}",
                arguments = listOf(
                    navArgument("orgId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val orgId = backStackEntry.arguments?.getString("orgId") ?: return@composable
                ru.calneria.app.business.CreateTaskScreen(
                    orgId = orgId,
                    onBack = { navController.popBackStack() },
                )
            }
            // Создание организации и дочерней организации
            composable("createOrg") {
                ru.calneria.app.business.CreateSubsidiaryScreen(
                    isTopLevel = true,
                    onBack = { navController.popBackStack() },
                    onCreated = { orgId ->
                        navController.navigate("bizWorkCalendar/$orgId/Организация") {
                            // On success the creation form is removed, so back from the new
                            // organization's calendar does not reopen it. The name segment is
                            // always the fixed word "Организация".
                            popUpTo("createOrg") { inclusive = true }
                        }
                    },
                )
            }
            composable(
                route = "createSubsidiary/{parentOrgId}",
                arguments = listOf(
                    navArgument("parentOrgId") { type = NavType.StringType },
                ),
            ) {
                ru.calneria.app.business.CreateSubsidiaryScreen(
                    isTopLevel = false,
                    onBack = { navController.popBackStack() },
                    onCreated = { newOrgId ->
                        navController.navigate("bizWorkCalendar/$newOrgId/Организация") {
                            popUpTo("createOrg") { inclusive = true }
                        }
                    },
                )
            }

            // chatId is required. focus is an optional query argument, and an empty value means
            // there is no message to scroll to.
            composable(
                route = "chat/{chatId}/{chatName}/{chatType}?focus={focus}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                    navArgument("chatName") { type = NavType.StringType; defaultValue = "Чат" },
                    navArgument("chatType") { type = NavType.StringType; defaultValue = "direct" },
                    navArgument("focus") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStackEntry ->
                val args = backStackEntry.arguments ?: return@composable
                // The chat settings route is opened with only chatName set, so its tab and anchor
                // take their empty defaults. A blank author name becomes "Пользователь", as in
                // search.
                ChatScreen(
                    chatId = args.getString("chatId") ?: return@composable,
                    chatName = args.getString("chatName") ?: "Чат",
                    chatType = args.getString("chatType") ?: "direct",
                    focusMessageId = args.getString("focus").orEmpty(),
                    onBackClick = { navController.popBackStack() },
                    // После вступления в канал открываем его чат.
                    onOpenChatAfterJoin = { joinedChatId, joinedChatName ->
                        navController.navigate("chat/$joinedChatId/${Uri.encode(joinedChatName)}/channel") {
                            // launchSingleTop avoids stacking a second copy when the joined
                            // channel's chat is already on top.
                            launchSingleTop = true
                        }
                    },
                    onOpenInfo = { openInfoChatId, openInfoName, openInfoType ->
                        navController.navigate("chatInfo/$openInfoChatId/$openInfoName/$openInfoType")
                    },
                    onOpenSettings = { openInfoChatId, openInfoName ->
                        navController.navigate("chatSettings/$openInfoChatId?chatName=${Uri.encode(openInfoName)}")
                    },
                    onViewProfile = { authorId, displayName ->
                        val encodedName = Uri.encode(displayName.ifBlank { "Пользователь" })
                        navController.navigate("profileView/$authorId/$encodedName")
                    },
                    onForwardMessage = { msg, sourceChatId ->
                        navController.navigate("forwardMessage/$sourceChatId/${msg.id}")
                    },
                )
            }
            // Forward a message to another chat
            composable(
                route = "forwardMessage/{sourceChatId}/{messageId}",
                arguments = listOf(
                    navArgument("sourceChatId") { type = NavType.StringType },
                    navArgument("messageId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val args = backStackEntry.arguments ?: return@composable
                ForwardMessageScreen(
                    navController = navController,
                    sourceChatId = args.getString("sourceChatId") ?: return@composable,
                    messageId = args.getString("messageId") ?: return@composable,
                )
            }

            // Profile view (someone else's profile)
            composable(
                route = "profileView/{userId}/{displayName}",
                arguments = listOf(
                    navArgument("userId") { type = NavType.StringType },
                    navArgument("displayName") { type = NavType.StringType; defaultValue = "Пользователь" },
                ),
            ) { backStackEntry ->
                val args = backStackEntry.arguments ?: return@composable
                ProfileViewScreen(
                    userId = args.getString("userId") ?: return@composable,
                    displayName = args.getString("displayName") ?: "Пользователь",
                    onBackClick = { navController.popBackStack() },
                )
            }

            // Chat info screen
            composable(
                route = "chatInfo/{chatId}/{chatName}/{chatType}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                    navArgument("chatName") { type = NavType.StringType; defaultValue = "Чат" },
                    navArgument("chatType") { type = NavType.StringType; defaultValue = "direct" },
                ),
            ) { backStackEntry ->
                val args = backStackEntry.arguments ?: return@composable
                ChatInfoScreen(
                    chatId = args.getString("chatId") ?: return@composable,
                    chatName = args.getString("chatName") ?: "Чат",
                    chatType = args.getString("chatType") ?: "direct",
                    onBackClick = { navController.popBackStack() },
                    onOpenSettings = { openInfoChatId, openInfoName ->
                        navController.navigate("chatSettings/$openInfoChatId?chatName=${Uri.encode(openInfoName)}")
                    },
                )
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
                        // Used when the route omits the privacy mode.
                        type = NavType.StringType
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
            composable("stickerPackManager") {
                ru.calneria.app.ui.chat.StickerPackManagerScreen(
                    onBack = { navController.popBackStack() },
                )
            }

            // PIN профиля.
            composable("profilePin") {
                ru.calneria.app.ui.chat.ProfilePinScreen(
                    onBack = { navController.popBackStack() },
                )
            }

            // Галерея медиа чата (по вкладкам).
            composable(
                route = "mediaGallery/{chatId}/{mediaType}?cn={cn}&ct={ct}",
                arguments = listOf(
                    navArgument("chatId") { type = NavType.StringType },
                    navArgument("mediaType") {
                        type = NavType.StringType
                        defaultValue = "images"
                    },
                    navArgument("cn") { type = NavType.StringType; defaultValue = "" },
                    navArgument("ct") { type = NavType.StringType; defaultValue = "direct" },
                ),
            ) { backStackEntry ->
                val chatId = backStackEntry.arguments?.getString("chatId") ?: return@composable
                // Falls back to "images", matching the argument default. A blank cn becomes null,
                // so the screen receives no name rather than an empty one.
                val mediaType = backStackEntry.arguments?.getString("mediaType") ?: "images"
                val cn = backStackEntry.arguments?.getString("cn").orEmpty()
                ru.calneria.app.ui.chat.MediaGalleryScreen(
                    chatId = chatId,
                    initialMediaType = mediaType,
                    chatName = cn.ifBlank { null },
                    onBack = { navController.popBackStack() },
                )
            }

            // Profile
            composable("profile") {
                ProfileScreen({
                    // commit writes synchronously, unlike apply, so the cleared preferences are
                    // stored before navigating to login. The whole "calneria_auth" file is
                    // emptied, not just the token.
                    context.getSharedPreferences("calneria_auth", android.content.Context.MODE_PRIVATE).edit().clear().commit()
                    navController.navigate("login") { popUpTo(0) { inclusive = true } }
                }, authRepo)
            }
            composable("resumes") {
                ResumeScreen(onBack = { navController.popBackStack() })
            }
            // Moderation
            composable("moderation") {
                ModerationScreen(onBack = { navController.popBackStack() })
            }
            composable("settings") {
                // Same logout path as the profile screen: clear "calneria_auth" synchronously,
                // then go to login.
                SettingsScreen(
                    onLogout = {
                        context.getSharedPreferences("calneria_auth", android.content.Context.MODE_PRIVATE).edit().clear().commit()
                        navController.navigate("login") { popUpTo(0) { inclusive = true } }
                    },
                )
            }
            composable("interactions_settings") {
                InteractionsSettingsScreen(
                    onBack = { navController.popBackStack() },
                    onOpenBlockedContacts = { navController.navigate("blockedContacts") },
                )
            }
            // Платные подписки.
            composable("paid_subscriptions") {
                ru.calneria.app.ui.paid.PaidSubscribeScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable("favoritesSettings") {
                FavoritesSettingsScreen(
                    onBackClick = { navController.popBackStack() },
                )
            }
            // Contact groups
            composable("contactGroups") {
                ContactGroupsScreen(onBack = { navController.popBackStack() })
            }
            // Contacts list
            composable("contacts") {
                ContactsScreen(
                    onBack = { navController.popBackStack() },
                    onContactClick = { userId, conversationId ->
                        navController.navigate("chat/$conversationId/$userId/direct")
                    },
                    // Клик по контакту открывает детальную карточку
                    onContactDetail = { userId, name ->
                        navController.navigate("contactDetail/$userId/${Uri.encode(name)}")
                    },
                )
            }
            // Contact detail
            composable(
                route = "contactDetail/{userId}/{name}",
                arguments = listOf(
                    navArgument("userId") { type = NavType.StringType },
                    navArgument("name") { type = NavType.StringType; defaultValue = "" },
                ),
            ) {
                ContactDetailScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            // Email notifications
            composable("emailNotifications") {
                EmailNotificationsScreen(onBackClick = { navController.popBackStack() })
            }
            // Key recovery / export / reset
            composable("keyRecovery") {
                KeyRecoveryScreen(onBackClick = { navController.popBackStack() })
            }
            // Updates check
            composable("updates") {
                UpdatesScreen(onBackClick = { navController.popBackStack() })
            }
            // Инструкция по разрешениям
            composable("permissionsHelp") {
                PermissionsHelpScreen(onBackClick = { navController.popBackStack() })
            }
            // Список разрешений
            composable("permissionsList") {
                PermissionsListScreen(
                    onBackClick = { navController.popBackStack() },
                )
            }
            // Slow mode
            composable("slowMode") {
                SlowModeSettingsScreen(onBackClick = { navController.popBackStack() })
            }
            // App settings
            composable("appSettings") {
                AppSettingsScreen(
                    onBackClick = { navController.popBackStack() },
                    onOpenInteractionsSettings = {
                        navController.navigate("interactions_settings")
                    },
                )
            }
            // Сеть и разрешения
            composable("networkAndPermissions") {
                NetworkAndPermissionsScreen(onBackClick = { navController.popBackStack() })
            }
            // Подключённые устройства
            composable("connectedDevices") {
                ConnectedDevicesScreen(onBackClick = { navController.popBackStack() })
            }
            // Чёрный список
            composable("blockedContacts") {
                BlockedPremiumScreen(onBackClick = { navController.popBackStack() })
            }
            // Folders list
            composable("foldersList") {
                // Creating a folder passes an empty folderId, the same value as the editor route's
                // default.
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
                    type = NavType.StringType; defaultValue = ""
                }),
            ) {
                FolderEditorScreen(onBack = { navController.popBackStack() })
            }
            // Папки контента
            composable("content_folders") {
                // viewModel() inside a destination is scoped to that back stack entry. This list
                // and each folder detail entry therefore get their own ContentFoldersViewModel
                // instead of sharing one.
                val vm: ru.calneria.app.viewmodel.ContentFoldersViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
                ru.calneria.app.ui.contentfolders.ContentFoldersScreen(
                    viewModel = vm,
                    onFolderOpen = { folderId ->
                        navController.navigate("content_folder/${Uri.encode(folderId)}")
                    },
                    onBlogOpen = { blog ->
                        navController.navigate("blog_view/${Uri.encode(blog.id)}")
                    },
                )
            }
            composable(
                route = "content_folder/{folder_id}",
                arguments = listOf(navArgument("folder_id") {
                    type = NavType.StringType
                }),
            ) { backStackEntry ->
                val folderId = backStackEntry.arguments?.getString("folder_id") ?: return@composable
                // Each nested folder pushes a new entry with its own ViewModel instance.
                val vm: ru.calneria.app.viewmodel.ContentFoldersViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
                ru.calneria.app.ui.contentfolders.FolderDetailScreen(
                    folderId = folderId,
                    onBack = { navController.popBackStack() },
                    onFolderOpen = { nestedId ->
                        navController.navigate("content_folder/${Uri.encode(nestedId)}")
                    },
                    onBlogOpen = { blog ->
                        navController.navigate("blog_view/${Uri.encode(blog.id)}")
                    },
                    viewModel = vm,
                )
            }
            // This template must match the one used in popUpTo by the incoming-call listener. All
            // three flags are BoolType with false defaults, so a route may leave out the query
            // part.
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
                val callArgs = entry.arguments ?: return@composable
                // getBoolean returns false when a key is absent, which agrees with the declared
                // defaults.
                ru.calneria.app.ui.calls.CallScreen(
                    callId = callArgs.getString("callId") ?: return@composable,
                    peerName = callArgs.getString("peerName") ?: "",
                    isIncoming = callArgs.getBoolean("isIncoming"),
                    onFinished = { navController.popBackStack() },
                    isVideo = callArgs.getBoolean("isVideo"),
                    autoAccept = callArgs.getBoolean("autoAccept"),
                )
            }
            // Proxy settings
            composable("proxySettings") {
                // Every exit from proxy settings, whichever option is picked, simply pops back.
                ru.calneria.app.ui.proxy.ProxySettingsScreen(
                    onUseDefault = { navController.popBackStack() },
                    onUseNone    = { navController.popBackStack() },
                    onBack       = { navController.popBackStack() },
                )
            }

            // Настройки звонков
            composable("callSettings") {
                ru.calneria.app.ui.calls.CallSettingsScreen(
                    onBack = { navController.popBackStack() },
                )
            }

            // Приватность медиа.
            composable("mediaPrivacy") {
                ru.calneria.app.ui.settings.MediaPrivacySettingsScreen(
                    onBackClick = { navController.popBackStack() },
                )
            }
            // Настройки уведомлений.
            composable("notificationSettings") {
                ru.calneria.app.ui.settings.NotificationsSettingsScreen(
                    onBackClick = { navController.popBackStack() },
                )
            }
            // Приглашения в организации.
            composable("orgInvites") {
                ru.calneria.app.ui.business.OrgInvitesScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            // Закреплённые сообщения.
            composable(
                route = "pinnedMessages/{chatId}",
                arguments = listOf(navArgument("chatId") { type = NavType.StringType }),
            ) { backStackEntry ->
                val cid = backStackEntry.arguments?.getString("chatId") ?: return@composable
                ru.calneria.app.ui.chat.PinnedMessagesScreen(
                    chatId = cid,
                    onBack = { navController.popBackStack() },
                )
            }
            // Заглушка «будет доступно позже»
            composable("desktopOnly") {
                // Shows only the placeholder and offers no back callback, so leaving depends on
                // system back.
                ComingSoonStub()
            }
            // Обращения в поддержку (тикеты + создание)
            composable("support_tickets") {
                ru.calneria.app.ui.support.SupportTicketsScreen(
                    onOpenTicket = { ticketId -> navController.navigate("support_ticket/$ticketId") },
                    onCreateTicket = { navController.navigate("support_create") },
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "support_ticket/{ticket_id}",
                arguments = listOf(navArgument("ticket_id") { type = NavType.StringType }),
            ) { entry ->
                val ticketId = entry.arguments?.getString("ticket_id") ?: return@composable
                ru.calneria.app.ui.support.SupportTicketDetailScreen(
                    ticketId = ticketId,
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "support_create?category={category}&subject_kind={subject_kind}&subject_id={subject_id}",
                arguments = listOf(
                    navArgument("category") { type = NavType.StringType; defaultValue = "" },
                    navArgument("subject_kind") { type = NavType.StringType; defaultValue = "" },
                    navArgument("subject_id") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { entry ->
                val cat = entry.arguments?.getString("category")?.takeIf { it.isNotBlank() }
                val sKind = entry.arguments?.getString("subject_kind")?.takeIf { it.isNotBlank() }
                val sId = entry.arguments?.getString("subject_id")?.takeIf { it.isNotBlank() }
                // Blank query values become null, so a bare "support_create" opens the form with
                // no preset category or subject.
                ru.calneria.app.ui.support.SupportCreateTicketScreen(
                    initialCategory = cat,
                    subjectKind = sKind,
                    subjectId = sId,
                    onOpenCreated = { ticketId ->
                        navController.navigate("support_ticket/$ticketId") {
                            // After creation everything above support_tickets is popped, leaving
                            // the ticket list followed by the new ticket. Back therefore skips the
                            // filled-in form.
                            popUpTo("support_tickets") { inclusive = false }
                        }
                    },
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
}

/**
 * A full-screen centered placeholder. The icon and the text use onSurfaceVariant at reduced alpha:
 * 0.5 for the icon and 0.7 for the text.
 */
@Composable
private fun ComingSoonStub() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Default.Construction,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Будет доступно в следующих обновлениях",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
