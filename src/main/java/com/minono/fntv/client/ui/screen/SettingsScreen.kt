/*
 * Builds the settings page from a column of cards in four groups: appearance, updates, about and
 * account. Appearance values are read from and written to the store taken from LocalStore, so a
 * change takes effect as soon as a control changes. Update preferences are copied into local state
 * keyed by the user id and written through to AppSettingsStore on each edit. The update view model
 * feeds both the check-update button and UpdateDialog, and the showUpdateDialog flag ties them
 * together.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.minono.fntv.client.BuildConfig
import com.minono.fntv.client.ClientInfo
import com.minono.fntv.client.data.store.AppSettingsStore
import com.minono.fntv.client.data.store.UserInfoMemoryCache
import com.minono.fntv.client.manager.LoginStateManager
import com.minono.fntv.client.ui.component.common.BackButton
import com.minono.fntv.client.ui.component.common.ComponentItem
import com.minono.fntv.client.ui.component.common.ComponentNavigator
import com.minono.fntv.client.ui.component.common.dialog.UpdateDialog
import com.minono.fntv.client.ui.providable.LocalStore
import com.minono.fntv.client.viewmodel.LogoutViewModel
import com.minono.fntv.client.viewmodel.UpdateViewModel
import io.github.composefluent.FluentTheme
import io.github.composefluent.component.Button
import io.github.composefluent.component.CardExpanderItem
import io.github.composefluent.component.ComboBox
import io.github.composefluent.component.Expander
import io.github.composefluent.component.Icon
import io.github.composefluent.component.ScrollbarContainer
import io.github.composefluent.component.Switcher
import io.github.composefluent.component.Text
import io.github.composefluent.component.TextField
import io.github.composefluent.component.rememberScrollbarAdapter
import io.github.composefluent.icons.Icons
import io.github.composefluent.icons.regular.ArrowDownload
import io.github.composefluent.icons.regular.ArrowSync
import io.github.composefluent.icons.regular.Beaker
import io.github.composefluent.icons.regular.Cloud
import io.github.composefluent.icons.regular.DarkTheme
import io.github.composefluent.icons.regular.Document
import io.github.composefluent.icons.regular.History
import io.github.composefluent.icons.regular.Person
import io.github.composefluent.icons.regular.SignOut
import io.github.composefluent.icons.regular.WeatherMoon
import io.github.composefluent.icons.regular.ZoomIn
import org.koin.compose.viewmodel.koinViewModel

/**
 * Built from three strings and a composable body that centers one text label in a full-width
 * column padded by 16dp.
 */
private val testComponent = ComponentItem(
    "Test Component",
    "settings",
    "Test Component with some settings like scale fraction and dark theme",
) {
    // Centering applies on both axes, because vertical arrangement and horizontal alignment are
    // both set to center.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    ) {
        Text("Test Component")
    }
}

@Composable
fun SettingsScreen(navigator: ComponentNavigator) {
    // Both view models come from Koin. Logout is delegated to LoginStateManager, while
    // UpdateViewModel drives the update card and the dialog.
    val logoutViewModel = koinViewModel<LogoutViewModel>()
    val updateViewModel = koinViewModel<UpdateViewModel>()
    // Both flows are collected as state, so any new status or version from the view model
    // recomposes the dialog and the check-update button.
    val updateStatus by updateViewModel.status.collectAsState()
    val latestVersion by updateViewModel.latestVersion.collectAsState()
    // 状态与交互
    val userInfo by UserInfoMemoryCache.userInfo.collectAsState()
    // Falls back to a constant key when no user info is loaded, so the remember calls below still
    // have a stable key.
    val userId = userInfo?.guid ?: ""
    // Keyed by userId, so when the signed-in user changes, these three values are re-read from
    // AppSettingsStore. Otherwise the local copy is kept and every edit also writes through to the
    // store.
    var proxyUrl by remember(userId) { mutableStateOf(AppSettingsStore.githubResourceProxyUrl) }
    var includePrerelease by remember(userId) { mutableStateOf(AppSettingsStore.includePrerelease) }
    var autoDownloadUpdates by remember(userId) { mutableStateOf(AppSettingsStore.autoDownloadUpdates) }
    
    val scrollState = rememberScrollState()
    val uriHandler = LocalUriHandler.current
    val focusManager = LocalFocusManager.current
    // Plain remember, not rememberSaveable, so the dialog starts closed again if this state is
    // recreated.
    var showUpdateDialog by remember { mutableStateOf(false) }
    
        // The dialog is always composed and told through showUpdateDialog whether to show.
        // Download and install keep it open, so it keeps reflecting updateStatus. Skip, cancel,
        // delete, dismiss and ignore all clear the flag, and skip, cancel and delete also call the
        // matching view model action first.
        UpdateDialog(
            updateStatus = updateStatus,
            showUpdateDialog = showUpdateDialog,
            onDownload = { version, force -> updateViewModel.downloadUpdate(version, force) },
            onInstall = { version -> updateViewModel.installUpdate(version) },
            onSkip = { info ->
                updateViewModel.skipVersion(info.version)
                showUpdateDialog = false
            },
            onCancel = { updateViewModel.cancelDownload(); showUpdateDialog = false },
            onDelete = { version ->
                updateViewModel.deleteUpdate(version)
                showUpdateDialog = false
            },
            onDismiss = { showUpdateDialog = false },
            onIgnore = { showUpdateDialog = false }
        )

    // 点击空白处清除输入焦点
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { focusManager.clearFocus() }
        )
    ) {
        // The back button is drawn in the theme's primary text color. It is the first child, so it
        // stays above the scrolling area.
        BackButton(navigator, Modifier, FluentTheme.colors.text.text.primary, false)
        Text(
            "设置",
            Modifier.alignHorizontalSpace(),
            style = FluentTheme.typography.title
        )
        // The scrollbar and the inner verticalScroll share one scrollState, so the scrollbar
        // tracks the card list. Sharing that state is what keeps them in sync.
        ScrollbarContainer(adapter = rememberScrollbarAdapter(scrollState)) {
            // Read inside the container, so every appearance control below talks to the same store
            // instance.
            val store = LocalStore.current
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.verticalScroll(scrollState).alignHorizontalSpace().padding(top = 8.dp)
                    .padding(bottom = 24.dp)
            ) {

                // 外观设置组
                Header("外观")
                
                // Read once per composition. The switch below writes to the store, and the next
                // read of this value shows or hides the dark mode card.
                val isFollowSystem = store.isFollowingSystemTheme()
                
                // 0. 跟随系统外观
                CardExpanderItem(
                    heading = { Text("跟随系统深色") },
                    caption = { Text("打开后将根据系统的深色模式设置自动切换应用外观") },
                    icon = { Icon(Icons.Default.DarkTheme, null) },
                    trailing = {
                        Switcher(
                            checked = isFollowSystem,
                            onCheckStateChange = { useSystemTheme ->
                                store.setFollowingSystemTheme(useSystemTheme)
                            }
                        )
                    }
                )
                
                // 1. 深色模式
                AnimatedVisibility(
                    visible = !isFollowSystem,
                    enter = fadeIn() + expandVertically(expandFrom = Alignment.Top),
                    exit = fadeOut() + shrinkVertically(shrinkTowards = Alignment.Top)
                ) {
                    // The manual dark mode card is only shown while the app does not follow the
                    // system, because the store value is written directly from this switch.
                    CardExpanderItem(
                        heading = { Text("深色模式") },
                        caption = { Text("打开后将开启深色模式") },
                        icon = { Icon(Icons.Default.WeatherMoon, null) },
                        trailing = {
                            Switcher(
                                checked = store.isDarkMode,
                                onCheckStateChange = {
                                    store.isDarkMode = it
                                },
                            )
                        }
                    )
                }

                // 2. 全局缩放比例
                CardExpanderItem(
                    heading = { Text("全局缩放比例") },
                    caption = { Text("调整应用的整体大小比例") },
                    icon = { Icon(Icons.Default.ZoomIn, null) },
                    trailing = {
                        val scaleOptions = listOf(1f, 1.2f, 1.4f, 1.6f, 1.8f, 2f)
                        ComboBox(
                            header = null,
                            placeholder = null,
                            selected = scaleOptions.indexOf(store.fontScale).takeIf { it >= 0 },
                            items = scaleOptions.map { "${(it * 100).toInt()}%" },
                            onSelectionChange = { index, _ ->
                                store.fontScale = scaleOptions[index]
                            }
                        )
                    }
                )

                // 更新设置组
                Header("更新")

                // 3. GitHub 资源代理 (ProxyUrl)
                CardExpanderItem(
                    heading = { Text("GitHub 资源代理") },
                    icon = { Icon(Icons.Default.Cloud, null) },
                    caption = { Text("将 GitHub 下载链接套用于代理前缀以加速或绕开站点") },
                    trailing = {
                        TextField(
                            value = proxyUrl,
                            onValueChange = {
                                proxyUrl = it
                                AppSettingsStore.githubResourceProxyUrl = it
                            },
                            modifier = Modifier.width(260.dp),
                            placeholder = {
                                Text("https://ghproxy.com/", modifier = Modifier.padding(horizontal = 8.dp))
                            }
                        )
                    },
                )
                
                // 4. 包含 Beta/RC 版本 (IncludePrerelease)
                CardExpanderItem(
                    heading = { Text("包含 Beta/RC 版本") },
                    caption = { Text("检查更新时允许检测开发版/候选版本") },
                    icon = { Icon(Icons.Default.Beaker, null) },
                    trailing = {
                        Switcher(
                            checked = includePrerelease,
                            onCheckStateChange = {
                                includePrerelease = it
                                AppSettingsStore.includePrerelease = it
                                updateViewModel.checkForUpdate(true)
                            }
                        )
                    },
                )
                
                // 5. 自动更新下载 (AutoDownloadUpdates)
                CardExpanderItem(
                    heading = { Text("自动下载更新") },
                    caption = { Text("检测到新版本后自动下载安装包") },
                    icon = { Icon(Icons.Default.ArrowDownload, null) },
                    trailing = {
                        Switcher(
                            checked = autoDownloadUpdates,
                            onCheckStateChange = {
                                autoDownloadUpdates = it
                                AppSettingsStore.autoDownloadUpdates = it
                            }
                        )
                    },
                )
                
                // 6. 重新检测
                CardExpanderItem(
                    heading = { Text("检查更新") },
                    caption = { Text("手动检查更新") },
                    icon = { Icon(Icons.Default.ArrowSync, null) },
                    trailing = {
                        val latest = latestVersion
                        if (latest != null) {
                            Button(onClick = { showUpdateDialog = true }) { Text("查看 ${latest.version}") }
                        } else {
                            Button(onClick = { updateViewModel.checkForUpdate(true) }) { Text("重新检测") }
                        }
                    },
                )

                // 关于设置组
                Header("关于")
                
                // 7. 当前版本 (CurrentVersion)
                CardExpanderItem(
                    heading = { Text("${ClientInfo.APP_NAME} 版本") },
                    icon = { Icon(Icons.Default.History, null) },
                    caption = { Text(BuildConfig.APP_VERSION) },
                    trailing = {
                        Button(onClick = { uriHandler.openUri("https://code.example/client/releases") }) {
                            Text("更新日志")
                        }
                    },
                )

                // 8. 开源许可 (Licenses)
                CardExpanderItem(
                    heading = { Text("开源许可") },
                    icon = { Icon(Icons.Default.Document, null) },
                    caption = { Text("本软件遵循 GPL v3 协议") },
                )
                
                // 账号设置组
                // Each Header adds 16dp above and 4dp below on top of the column's 4dp spacing.
                Header("账号")
                // The name falls back from nickname to name to a fixed placeholder. It follows the
                // collected userInfo, so it changes when the cache changes.
                CardExpanderItem(
                    heading = { Text(userInfo?.nickname ?: userInfo?.name ?: "未知用户") },
                    icon = { Icon(Icons.Default.Person, null) },
                    caption = { Text("当前账号") },
                )
                
                // The whole card is the click target. Sign-out is passed to LoginStateManager
                // along with the view model, and the critical color marks it as destructive.
                CardExpanderItem(
                    onClick = { LoginStateManager.logout(logoutViewModel) },
                    heading = { Text("退出登录", color = FluentTheme.colors.system.critical) },
                    icon = { Icon(Icons.Default.SignOut, null, tint = FluentTheme.colors.system.critical) },
                    caption = { Text("注销当前账号") },
                )
            }
        }
    }
}

/**
 * Fills the parent, then centers its child with 32dp of padding on each side, caps the content at
 * 1000dp and fills up to that cap. On a 1400dp parent the content is 1000dp wide and centered. On
 * a 600dp parent it is 600 − 64 = 536dp.
 */
fun Modifier.alignHorizontalSpace(): Modifier {
    return then(
        Modifier.fillMaxWidth()
            .wrapContentWidth(Alignment.CenterHorizontally)
            .padding(horizontal = 32.dp)
            .widthIn(max = 1000.dp)
            .fillMaxWidth()
    )
}

/**
 * The 16dp top padding splits groups visually on top of the column's 4dp spacing.
 */
@Composable
private fun Header(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = FluentTheme.typography.bodyStrong
    )
}

/**
 * Gives the library Expander its own expanded state. The call below passes an expanded argument
 * this wrapper does not declare, so it resolves to the imported Expander rather than calling
 * itself.
 */
@Composable
private fun Expander(
    heading: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = FluentTheme.shapes.control,
    icon: @Composable () -> Unit = {},
    caption: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
    expandContent: @Composable ColumnScope.() -> Unit = {},
) {
    // rememberSaveable keeps the open or closed state across saved-state restoration. Each wrapper
    // instance starts collapsed.
    var expanded by rememberSaveable { mutableStateOf(false) }

    Expander(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        heading = heading,
        modifier = modifier,
        enabled = enabled,
        interactionSource = interactionSource,
        shape = shape,
        icon = icon,
        caption = caption,
        trailing = trailing,
        expandContent = expandContent,
    )
}
