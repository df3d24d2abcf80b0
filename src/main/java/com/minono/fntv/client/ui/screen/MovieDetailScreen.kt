/*
 * Shows one item's detail page and hands the item to the player. movieDetailItem wraps the screen
 * in a ComponentItem for navigation. MovieDetailScreen loads the item by guid into a state that
 * the body reads. Its play button writes the guid into playerItemGuid, the shared state that names
 * the item the player window plays. Load errors go to a toast host drawn over the list.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.minono.fntv.client.data.model.response.ItemResponse
import com.minono.fntv.client.data.network.FnApi
import com.minono.fntv.client.ui.component.common.BackButton
import com.minono.fntv.client.ui.component.common.ComponentItem
import com.minono.fntv.client.ui.component.common.ComponentNavigator
import com.minono.fntv.client.ui.component.common.MediaMoreFlyout
import com.minono.fntv.client.ui.component.common.ToastHost
import com.minono.fntv.client.ui.component.common.ToastManager
import com.minono.fntv.client.ui.providable.LocalStore
import com.minono.fntv.client.viewmodel.UiState
import com.minono.fntv.client.viewmodel.loadUiState

/**
 * Builds the entry from the title, the literal "detail" and the guid; the screen itself is
 * composed from the lambda.
 */
fun movieDetailItem(guid: String, title: String, navigator: ComponentNavigator) =
    ComponentItem(title, "detail", guid) { MovieDetailScreen(guid, navigator) }

/** The detail page of one item: its header, play, and the more menu. */
@Composable
fun MovieDetailScreen(guid: String, navigator: ComponentNavigator) {
    val store = LocalStore.current
    val toastManager = remember { ToastManager() }
    // Keyed on guid, so opening another item starts from null again instead of showing the
    // previous item's data.
    val itemData = remember(guid) { mutableStateOf<ItemResponse?>(null) }
    // Reruns when guid changes and cancels any load still running. Success fills itemData, Error
    // shows the server message in a toast, and any other state leaves the page as it is.
    LaunchedEffect(guid) {
        when (val state = loadUiState { FnApi.get<ItemResponse>("/item/$guid") }) {
            is UiState.Success -> itemData.value = state.data
            is UiState.Error -> toastManager.showToast("获取详情失败, cause: ${state.message}", 1, 10000L)
            else -> {}
        }
    }
    BoxWithConstraints {
        // maxHeight.value is the box height as a plain number of dp, passed together with the
        // loaded item, which stays null until the load succeeds.
        val body = MovieDetailBodyItem(maxHeight.value, itemData.value, store)
        LazyColumn {
            item { with(body) { invoke() } }
            item {
                Row(Modifier.padding(48.dp, 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only writes the guid into playerItemGuid; nothing in this screen starts
                    // playback directly.
                    Button(onClick = { playerItemGuid.value = guid }) {
                        Icon(Icons.Default.PlayArrow, null)
                        Text("播放")
                    }
                    MediaMoreFlyout { onClick ->
                        IconButton(onClick = onClick) { Icon(Icons.Default.MoreHoriz, "更多") }
                    }
                }
            }
        }
        // Drawn after the list so it stays on top while the list scrolls.
        BackButton(navigator, Modifier, Color.White, false)
        ToastHost(toastManager, Modifier.align(Alignment.BottomCenter))
    }
}
