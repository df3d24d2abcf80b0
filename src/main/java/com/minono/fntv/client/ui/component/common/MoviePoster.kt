/*
 * Draws one library item as a clickable card: a poster image loaded from the server with the
 * account's headers, a rating badge, favourite and watched buttons, a tag line, and the title and
 * subtitle below. The two marks live in local state seeded from the parameters. A toggle passes
 * the item's guid, the mark's current value and a result callback to the caller, and the mark
 * flips only when that callback gets true. A click anywhere else pushes the item's detail screen
 * onto the navigator.
 */
package com.minono.fntv.client.ui.component.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import com.minono.fntv.client.ui.providable.LocalStore
import com.minono.fntv.client.ui.screen.movieDetailItem

/**
 * One poster of the grid. A click opens the item's detail; the favourite and watched marks ask
 * their toggle and change only when the result callback reports success.
 */
@Composable
fun MoviePoster(
    modifier: Modifier,
    title: String,
    subtitle: String,
    rating: String,
    imageUrl: String,
    isFavourite: Boolean,
    isWatched: Boolean,
    resolutions: List<String>,
    guid: String,
    onFavoriteToggle: (String, Boolean, (Boolean) -> Unit) -> Unit,
    onWatchedToggle: (String, Boolean, (Boolean) -> Unit) -> Unit,
    posterWidth: Int,
    posterHeight: Int,
    status: String,
    navigator: ComponentNavigator,
    type: String,
) {
    // Keyed on guid and isFavourite, so a new value from the caller, or another item in this slot,
    // resets the local mark.
    var favourite by remember(guid, isFavourite) { mutableStateOf(isFavourite) }
    var watched by remember(guid, isWatched) { mutableStateOf(isWatched) }
    // Read for the image headers, which carry the account token.
    val store = LocalStore.current
    // Shared by the rating badge and the tag line: a translucent dark background with small
    // padding.
    val badge = Modifier.background(Color(0xAA000000), RoundedCornerShape(4.dp)).padding(4.dp, 1.dp)
    // Each click pushes a new detail screen, even if the same item is already open.
    Column(modifier.clickable { navigator.navigate(movieDetailItem(guid, title, navigator)) }) {
        // Takes the column's remaining height; a 2 by 3 poster gives an aspect ratio of about
        // 0.667.
        Box(Modifier.weight(1f).aspectRatio(posterWidth.toFloat() / posterHeight).clip(RoundedCornerShape(8.dp))) {
            // The request is remembered per image URL, so its headers hold the token from when it
            // was first built.
            AsyncImage(
                remember(imageUrl) { ImageRequest.Builder(coil3.PlatformContext.INSTANCE).data(imageUrl).httpHeaders(store.getFnImgHeaders()).build() },
                title, Modifier.matchParentSize(), contentScale = ContentScale.Crop
            )
            // Shown only when a rating exists; the convertor gives "" when there is no score.
            if (rating.isNotEmpty()) Text(rating, badge.align(Alignment.TopStart), Color(0xFFFFC83D))
            Row(Modifier.align(Alignment.TopEnd)) {
                val colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White)
                // Passes the mark before the change: for example, a mark that is false stays false
                // until the callback reports true, and then it becomes true.
                IconButton({ onFavoriteToggle(guid, favourite) { if (it) favourite = !favourite } }, colors = colors) {
                    androidx.compose.material3.Icon(if (favourite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, if (favourite) "已收藏" else "收藏")
                }
                // Works the same way for the watched mark.
                IconButton({ onWatchedToggle(guid, watched) { if (it) watched = !watched } }, colors = colors) {
                    androidx.compose.material3.Icon(if (watched) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked, if (watched) "已观看" else "标为已观看")
                }
            }
            // Empty parts are dropped: for example, type "Movie", no status and resolution "4K"
            // give "Movie · 4K".
            Text(listOf(type, status, *resolutions.toTypedArray()).filter { it.isNotEmpty() }.joinToString(" · "), badge.align(Alignment.BottomStart), Color.White)
        }
        // Long titles end with an ellipsis after one line.
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
        // Also limited to one line.
        Text(subtitle, maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
}
