/*
 * The media library screen, opened first by main. It loads the item list once per entry and draws
 * a title row with a settings button, a poster grid sized to the width, and a toast overlay. The
 * poster marks send their toggles through the two view models. Results come back on the view
 * models' merged result flows and are routed to the callbacks kept in pendingCallbacks, and
 * failures raise an error toast.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.minono.fntv.client.data.model.response.ItemListQueryResponse
import com.minono.fntv.client.data.network.FnApi
import com.minono.fntv.client.ui.component.common.ComponentItem
import com.minono.fntv.client.ui.component.common.ComponentNavigator
import com.minono.fntv.client.ui.component.common.ToastHost
import com.minono.fntv.client.ui.component.common.ToastManager
import com.minono.fntv.client.viewmodel.FavoriteViewModel
import com.minono.fntv.client.viewmodel.UiState
import com.minono.fntv.client.viewmodel.WatchedViewModel
import com.minono.fntv.client.viewmodel.loadUiState
import kotlinx.coroutines.flow.merge
import org.koin.compose.viewmodel.koinViewModel

/**
 * Builds a fresh entry, and a fresh screen, on each call.
 */
fun mediaDbItem(navigator: ComponentNavigator) = ComponentItem("媒体库", "library", "媒体库的海报墙") { MediaDbScreen(navigator) }

/** The media library: loads the item list and shows it as a poster grid. */
@Composable
fun MediaDbScreen(navigator: ComponentNavigator) {
    // Koin supplies these view models, which are registered in main's appModule.
    val favoriteViewModel = koinViewModel<FavoriteViewModel>()
    val watchedViewModel = koinViewModel<WatchedViewModel>()
    val toastManager = remember { ToastManager() }
    // Starts in the loading state until the list request finishes.
    val itemListUiState = remember { mutableStateOf<UiState<ItemListQueryResponse>>(UiState.Loading) }
    // Maps a result key to the callback waiting for it; it is passed to MediaDbScreenContent so
    // that toggles can add their callbacks.
    val pendingCallbacks = remember { mutableStateOf(mapOf<String, (Boolean) -> Unit>()) }
    val gridState = rememberLazyGridState()
    // Only the top screen is composed, so coming back from another screen loads the list again.
    LaunchedEffect(Unit) { itemListUiState.value = loadUiState { FnApi.get<ItemListQueryResponse>("/item/list") } }
    LaunchedEffect(Unit) {
        // Each toggle's result goes to the callback kept for its mark and guid, which is then dropped.
        merge(favoriteViewModel.results, watchedViewModel.results).collect { (key, success) ->
            pendingCallbacks.value[key]?.invoke(success)
            // Removed after the call, so each callback runs at most once.
            pendingCallbacks.value -= key
            // A failure shows an error toast for 3 seconds even when no callback was waiting for
            // that key.
            if (!success) toastManager.showToast("操作失败", 1, 3000L)
        }
    }
    Box {
        Column {
            // 32 dp of padding on the sides and 16 dp at the top and bottom.
            Row(Modifier.padding(32.dp, 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("媒体库", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                // Pushes a new settings entry on each click.
                IconButton(onClick = { navigator.navigate(ComponentItem("设置", "settings", "设置") { SettingsScreen(navigator) }) }) {
                    Icon(Icons.Default.Settings, "设置")
                }
            }
            BoxWithConstraints {
                // Allows 200 dp per column after 64 dp of side space: for example, 1280 dp gives
                // (1280 - 64) / 200 = 6.08, which is 6 columns. Widths under 264 dp still get 1
                // column.
                val spanCount = ((maxWidth.value - 64) / 200).toInt().coerceAtLeast(1)
                // The call returns a composable function, which is invoked at once inside these
                // constraints.
                MediaDbScreenContent(
                    spanCount, 16.dp, gridState, 320.dp, favoriteViewModel, watchedViewModel,
                    navigator, toastManager, itemListUiState, pendingCallbacks
                )()
            }
        }
        // Placed after the column in the Box, so the toast draws above the grid.
        ToastHost(toastManager, Modifier.fillMaxSize())
    }
}
