/*
 * Shows a media list as a grid of posters with a fixed number of columns, or shows a toast when
 * loading the list fails. MediaDbScreenContent is a composable function object. Its constructor
 * takes the layout values, the view models, the navigator and the shared state, and invoke reads
 * the current list state each time it recomposes. When a poster's favorite or watched toggle
 * fires, the poster's result callback is first stored in pendingCallbacks under a key made of a
 * prefix and the guid. Only then is the matching view model asked to toggle.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.minono.fntv.client.data.convertor.convertToScrollRowItemData
import com.minono.fntv.client.data.model.response.ItemListQueryResponse
import com.minono.fntv.client.ui.component.common.ComponentNavigator
import com.minono.fntv.client.ui.component.common.MoviePoster
import com.minono.fntv.client.ui.component.common.ToastManager
import com.minono.fntv.client.viewmodel.FavoriteViewModel
import com.minono.fntv.client.viewmodel.UiState
import com.minono.fntv.client.viewmodel.WatchedViewModel

class MediaDbScreenContent(
    private val spanCount: Int,
    private val spacing: Dp,
    private val gridState: LazyGridState,
    private val posterHeight: Dp,
    private val favoriteViewModel: FavoriteViewModel,
    private val watchedViewModel: WatchedViewModel,
    private val navigator: ComponentNavigator,
    private val toastManager: ToastManager,
    private val itemListUiState: State<UiState<ItemListQueryResponse>>,
    private val pendingCallbacks: MutableState<Map<String, (Boolean) -> Unit>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading itemListUiState.value here subscribes this composition to it, so a change of
        // state recomposes this block. Any state other than Success or Error draws nothing.
        when (val uiState = itemListUiState.value) {
            is UiState.Success -> {
                // The list is shown in its given order. An empty list gives an empty grid rather
                // than a message.
                val mediaItems = uiState.data.list

                // Grid View
                LazyVerticalGrid(
                    columns = GridCells.Fixed(spanCount),
                    state = gridState,
                    verticalArrangement = Arrangement.spacedBy(spacing),
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    modifier = Modifier.padding(start = 32.dp, end = 32.dp, bottom = 16.dp)
                ) {
                    // No key is passed, so grid items are identified by position.
                    items(mediaItems) { mediaItem ->
                            val convertData = mediaItem.convertToScrollRowItemData()
                            // The box height comes from the constructor's posterHeight, while the
                            // poster receives its own width and height from the converted data.
                            // The poster fills the box's height and is centred in it.
                            Box(
                                modifier = Modifier.height(posterHeight).fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                // Each toggle lambda is remembered per view model, so it survives
                                // recomposition until that view model instance changes.
                                MoviePoster(
                                    modifier = Modifier.fillMaxHeight(),
                                    title = convertData.title,
                                    subtitle = convertData.subtitle,
                                    rating = convertData.score,
                                    imageUrl = convertData.posterImg,
                                    isFavourite = convertData.isFavourite,
                                    isWatched = convertData.isAlreadyWatched,
                                    resolutions = convertData.resolutions,
                                    guid = convertData.guid,
                                    onFavoriteToggle = remember(favoriteViewModel) {
                                        { guid, currentFavoriteState, resultCallback ->
                                            // Keep the callback until the toggle result arrives
                                            pendingCallbacks.value = pendingCallbacks.value + ("favorite:$guid" to resultCallback)
                                            // Adding a pair returns a new map, and assigning it
                                            // gives MutableState a new value. A second toggle on
                                            // the same guid before its result arrives replaces the
                                            // earlier callback.
                                            favoriteViewModel.toggleFavorite(guid, currentFavoriteState)
                                        }
                                    },
                                    onWatchedToggle = remember(watchedViewModel) {
                                        { guid, currentWatchedState, resultCallback ->
                                            // Keep the callback until the toggle result arrives
                                            pendingCallbacks.value = pendingCallbacks.value + ("watched:$guid" to resultCallback)
                                            // The watched: prefix keeps this entry separate from
                                            // the favorite: entry for the same guid.
                                            watchedViewModel.toggleWatched(guid, currentWatchedState)
                                        }
                                    },
                                    posterWidth = convertData.posterWidth,
                                    posterHeight = convertData.posterHeight,
                                    status = convertData.status,
                                    navigator = navigator,
                                    type = convertData.type,
                                )
                            }
                    }
                }
            }

            is UiState.Error -> LaunchedEffect(uiState) {
                // Keying the effect on uiState shows the toast once per error state instead of on
                // every recomposition. An error state that is not equal to the previous one shows
                // the toast again.
                toastManager.showToast(
                    "获取媒体列表失败, cause: ${uiState.message}",
                    1,
                    10000L
                )
            }

            else -> {}
        }
    }

}
