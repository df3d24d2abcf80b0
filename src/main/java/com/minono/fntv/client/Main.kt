/*
 * Signs in from settings before any window opens, then starts Koin with the app's view models and
 * runs the Compose application. While the login flag is true, the main window shows the top screen
 * of a navigator that starts on the media library, wrapped in AppTheme, and a second player window
 * appears whenever playerItemGuid holds a guid. AppTheme turns the shared Store into the Material
 * theme: dark or light colors, and a typography with every style scaled by the store's font scale.
 * When the flag turns false, the application ends and the process exits.
 */
package com.minono.fntv.client

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.minono.fntv.client.data.constants.Colors
import com.minono.fntv.client.data.store.Store
import com.minono.fntv.client.manager.LoginStateManager
import com.minono.fntv.client.ui.component.common.ComponentNavigator
import com.minono.fntv.client.ui.providable.AppTypography
import com.minono.fntv.client.ui.providable.LocalStore
import com.minono.fntv.client.ui.providable.LocalTypography
import com.minono.fntv.client.ui.screen.PlayerWindow
import com.minono.fntv.client.ui.screen.mediaDbItem
import com.minono.fntv.client.ui.screen.playerItemGuid
import com.minono.fntv.client.viewmodel.FavoriteViewModel
import com.minono.fntv.client.viewmodel.LogoutViewModel
import com.minono.fntv.client.viewmodel.MediaPViewModel
import com.minono.fntv.client.viewmodel.PlayPlayViewModel
import com.minono.fntv.client.viewmodel.PlayRecordViewModel
import com.minono.fntv.client.viewmodel.PlayerViewModel
import com.minono.fntv.client.viewmodel.SubtitleDeleteViewModel
import com.minono.fntv.client.viewmodel.SubtitleUploadViewModel
import com.minono.fntv.client.viewmodel.UpdateViewModel
import com.minono.fntv.client.viewmodel.WatchedViewModel
import kotlin.system.exitProcess
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.context.startKoin
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/**
 * Registers each view model with Koin so screens can get them through koinViewModel; Koin throws
 * when a screen asks for a view model that is not defined here.
 */
val appModule = module {
    viewModelOf(::FavoriteViewModel)
    viewModelOf(::WatchedViewModel)
    viewModelOf(::LogoutViewModel)
    viewModelOf(::UpdateViewModel)
    viewModelOf(::PlayerViewModel)
    viewModelOf(::PlayPlayViewModel)
    viewModelOf(::PlayRecordViewModel)
    viewModelOf(::MediaPViewModel)
    viewModelOf(::SubtitleUploadViewModel)
    viewModelOf(::SubtitleDeleteViewModel)
}

/**
 * Login must finish before startKoin and the window, so main blocks on the network first.
 */
fun main() {
    try {
        // The server, user and password come from the fntv.server, fntv.user and fntv.password
        // properties or their environment variables, and the server falls back to localhost on
        // port 5666.
        LoginStateManager.login(setting("fntv.server", "http://localhost:5666"), setting("fntv.user", ""), setting("fntv.password", ""))
    } catch (e: Exception) {
        // Any exception from login, including the server's refusal reason, is printed, and the
        // process exits with status 1 before any UI exists.
        System.err.println("登录失败: ${e.message}")
        exitProcess(1)
    }
    startKoin { modules(appModule) }
    application {
        // Collected as state so the application block recomposes when logout sets the flag to
        // false and then takes the else branch.
        val loggedIn by LoginStateManager.isLoggedIn.collectAsState()
        if (loggedIn) {
            // Remembered so the theme settings and the back stack outlive recompositions of the
            // application block.
            val store = remember { Store() }
            // The media library is pushed once, when the navigator is first remembered, and it
            // stays at the stack's bottom because navigateUp never removes the last screen.
            val navigator = remember { ComponentNavigator().apply { navigate(mediaDbItem(this)) } }
            // Closing this window exits the whole application, including the player window.
            Window(::exitApplication, rememberWindowState(width = 1280.dp, height = 800.dp), title = ClientInfo.APP_NAME) {
                val updateViewModel = koinViewModel<UpdateViewModel>()
                // Keyed on Unit, the update check runs once when the window first composes and
                // does not run again on recomposition.
                LaunchedEffect(Unit) { updateViewModel.checkForUpdate(false) }
                // Only the top of the back stack is composed, so screens below it leave
                // composition and lose their remembered state until they are on top again.
                AppTheme(store) { navigator.latestBackStack?.content?.invoke() }
            }
            // Clearing playerItemGuid in the close callback removes the player window in the next
            // recomposition.
            playerItemGuid.value?.let { PlayerWindow(it, store) { playerItemGuid.value = null } }
        } else {
            // Reached after logout clears the flag; this ends the application so that control
            // reaches exitProcess below.
            exitApplication()
        }
    }
    // application returns only after exitApplication, and the process then exits with status 0.
    exitProcess(0)
}

/**
 * Scales size and line height together: for example, a 14 sp style with a 20 sp line height
 * becomes 21 sp over 30 sp at scale 1.5.
 */
private fun TextStyle.scaled(scale: Float) = copy(fontSize = fontSize * scale, lineHeight = lineHeight * scale)

/** The start's providers: the store behind LocalStore, and the theme taken from it (dark mode, global scale). */
@Composable
fun AppTheme(store: Store, content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    // Written in SideEffect, after each successful composition, so that isDarkMode sees the system
    // mode whenever the store follows the system.
    SideEffect { store.systemDark = systemDark }
    val scale = store.fontScale
    // Every style of the default Material typography is rebuilt from fontScale on each
    // composition; because fontScale is Compose state, changing it recomposes this theme.
    val typography = with(Typography()) {
        Typography(
            displayLarge.scaled(scale), displayMedium.scaled(scale), displaySmall.scaled(scale),
            headlineLarge.scaled(scale), headlineMedium.scaled(scale), headlineSmall.scaled(scale),
            titleLarge.scaled(scale), titleMedium.scaled(scale), titleSmall.scaled(scale),
            bodyLarge.scaled(scale), bodyMedium.scaled(scale), bodySmall.scaled(scale),
            labelLarge.scaled(scale), labelMedium.scaled(scale), labelSmall.scaled(scale),
        )
    }
    // Both schemes share the accent color and use the background color for surfaces too; toggling
    // the store's choice or the system mode switches the scheme because both are state.
    val colors = if (store.isDarkMode) {
        darkColorScheme(primary = Colors.accentColorDefault, background = Colors.backgroundColorDark, surface = Colors.backgroundColorDark)
    } else {
        lightColorScheme(primary = Colors.accentColorDefault, background = Colors.backgroundColorLight, surface = Colors.backgroundColorLight)
    }
    MaterialTheme(colors, typography = typography) {
        // Screens read the store through LocalStore and the scaled display style through
        // LocalTypography, and the scaled body style becomes the default text style.
        CompositionLocalProvider(
            LocalStore provides store,
            LocalTypography provides AppTypography(typography.displayMedium),
            LocalTextStyle provides typography.bodyMedium,
        ) { Surface(Modifier.fillMaxSize(), content = content) }
    }
}
