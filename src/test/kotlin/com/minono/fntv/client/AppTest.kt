package com.minono.fntv.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import com.minono.fntv.client.data.store.Store
import com.minono.fntv.client.manager.LoginStateManager
import com.minono.fntv.client.ui.component.common.ComponentNavigator
import com.minono.fntv.client.ui.screen.SettingsScreen
import fnserver.FnServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** The jobs of the screens, composed inside the start's own providers against the server's stand-in. */
class AppTest {
    @get:Rule
    val rule = createComposeRule()

    companion object {
        lateinit var server: FnServer

        @BeforeClass
        @JvmStatic
        fun start() {
            server = FnServer()
            LoginStateManager.login("http://localhost:${server.port}", "admin", "admin")
            startKoin { modules(appModule) }
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            stopKoin()
            server.stop()
        }
    }

    /** As a window does, a ViewModelStoreOwner holds the screens' view models. */
    private fun show(content: @Composable () -> Unit) = rule.setContent {
        val owner = object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { AppTheme(Store(), content) }
    }

    @Test
    fun settingsScreenShowsItsCards() {
        show { SettingsScreen(ComponentNavigator()) }
        rule.onNodeWithText("设置").assertExists()
        rule.onNodeWithText("跟随系统深色").assertExists()
        rule.onNodeWithText("家庭影院").performScrollTo().assertExists()
    }
}
