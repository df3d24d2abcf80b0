/*
 * Turns one library item from the server into what a poster shows, replacing missing strings with
 * empty ones and building the poster image's address on the signed-in server.
 */
package com.minono.fntv.client.data.convertor

import com.minono.fntv.client.data.model.response.ItemResponse
import com.minono.fntv.client.data.store.AccountDataCache

/** What a poster shows of one item of the library. */
data class ScrollRowItemData(
    val title: String,
    val subtitle: String,
    val score: String,
    val posterImg: String,
    val isFavourite: Boolean,
    val isAlreadyWatched: Boolean,
    val resolutions: List<String>,
    val guid: String,
    val posterWidth: Int,
    val posterHeight: Int,
    val status: String,
    val type: String,
)

/**
 * The score is formatted to one decimal in the default locale, so 8.36 becomes "8.4" and a missing
 * score becomes "". The 2 by 3 size gives MoviePoster an aspect ratio of two thirds. A missing
 * posters value leaves the image endpoint path without a suffix.
 */
fun ItemResponse.convertToScrollRowItemData() = ScrollRowItemData(
    title = title,
    subtitle = subtitle ?: "",
    score = score?.let { "%.1f".format(it) } ?: "",
    posterImg = AccountDataCache.getFnOfficialBaseUrl() + "/v/api/v1/sys/img" + (posters ?: ""),
    isFavourite = isFavourite,
    isAlreadyWatched = isWatched,
    resolutions = resolutions,
    guid = guid,
    posterWidth = 2,
    posterHeight = 3,
    status = status ?: "",
    type = type,
)
