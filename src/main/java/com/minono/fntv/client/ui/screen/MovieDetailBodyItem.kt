/*
 * Draws the top of a movie detail list: a backdrop half the window tall, a gradient that fades it
 * into the theme background, and a logo or title at the bottom-left. Everything sits in one Box,
 * so the order of declaration is the paint order: backdrop, then gradient, then logo or title.
 * Both images load through Coil from the base URL from AccountDataCache, a fixed image API path
 * and the item's path, and send the store's image headers.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.PlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Precision
import coil3.size.Size
import com.minono.fntv.client.data.constants.Colors
import com.minono.fntv.client.data.model.response.ItemResponse
import com.minono.fntv.client.data.store.AccountDataCache
import com.minono.fntv.client.data.store.Store
import com.minono.fntv.client.ui.providable.LocalTypography

/**
 * itemData may be null, and then no backdrop is drawn. The store supplies the image headers and
 * the dark mode flag.
 */
class MovieDetailBodyItem(
    private val windowHeight: Float,
    private val itemData: ItemResponse?,
    private val store: Store,
) {
    /**
     * As an operator extension on LazyItemScope, an instance can be called like a function inside
     * a lazy list item. Half of windowHeight is used as dp, so a windowHeight of 1080 gives a
     * section 540.dp tall.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(
            modifier = Modifier
                .height((windowHeight / 2).dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter
        ) {
            itemData?.let {
                // Uses the poster path when the backdrop path is null or blank.
                val backdropsImg = if (it.backdrops.isNullOrBlank()) it.posters else it.backdrops
                // Size.ORIGINAL decodes at the image's own resolution rather than at the box
                // bounds, and Crop fills the whole width and height and trims the overflow.
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(PlatformContext.INSTANCE)
                        .data(AccountDataCache.getFnOfficialBaseUrl() + "/v/api/v1/sys/img" + backdropsImg)
                        .httpHeaders(store.getFnImgHeaders())
                        .crossfade(true)
                        .size(Size.ORIGINAL)
                        .build(),
                    contentDescription = it.title,
                    modifier = Modifier
                        .height((windowHeight / 2).dp)
                        .fillMaxWidth(),
                    loading = {},
                    error = {},
                    contentScale = ContentScale.Crop,
                    filterQuality = FilterQuality.High,
                )
            }
            // 底部渐变遮罩
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            0.45f to Color.Transparent,
                            1f to if (store.isDarkMode) Colors.backgroundColorDark else Colors.backgroundColorLight
                        )
                    )
            )
            // A logo path takes the image branch; the title text shows when the data is null or
            // the logo is null or blank.
            if (itemData != null && !itemData.logos.isNullOrBlank()) {
                // Starts at 90.dp. remember keeps the value across recompositions, and the write
                // in onSuccess recomposes the logo at its new height.
                val imageHeight = remember { mutableStateOf(90.dp) }
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(PlatformContext.INSTANCE)
                        .data(AccountDataCache.getFnOfficialBaseUrl() + "/v/api/v1/sys/img" + itemData.logos)
                        .httpHeaders(store.getFnImgHeaders())
                        .crossfade(true)
                        .precision(Precision.EXACT)
                        .build(),
                    contentDescription = itemData.title,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .height(imageHeight.value)
                        .padding(start = 48.dp),
                    loading = {},
                    error = {},
                    contentScale = ContentScale.FillHeight,
                    filterQuality = FilterQuality.High,
                    onSuccess = { state ->
                        val drawable = state.result.image
                        // You can get the accurate dimensions from the drawable
                        imageHeight.value = 90.dp
                        val width = drawable.width
                        val height = drawable.height
                        val imageRatio = width.toDouble() / height.toDouble()
                        val actualWidth = 90 * imageRatio
                        if (actualWidth > 0 && actualWidth < 280) {
                            // The check estimates the width at a height of 90. A 400x200 image
                            // gives ratio 2 and width 180, which is under 280, so the logo grows
                            // to 150.dp. An 800x200 image gives 360 and stays at 90.dp. A zero
                            // height gives an infinite or NaN ratio, which fails the check and
                            // keeps 90.dp.
                            imageHeight.value = 150.dp
                        }
                    }
                )
            } else {
                // Padding on both sides keeps a long title off the edges. When itemData is null,
                // an empty string is shown.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 48.dp, end = 48.dp)
                ) {
                    // The size, weight and line height passed here take precedence over the
                    // matching values in LocalTypography's title style. Text past two lines ends
                    // in an ellipsis.
                    Text(
                        text = itemData?.title ?: "",
                        color = Color.White,
                        fontSize = 60.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 80.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = LocalTypography.current.title,
                    )
                }
            }
        }
    }
}
