/*
 * Shapes of the server's JSON answers. Every field has a default, so Jackson fills in absent
 * fields, and FnApi's mapper skips unknown ones.
 */
package com.minono.fntv.client.data.model.response

/**
 * An answer without a list gives an empty list, not null.
 */
data class ItemListQueryResponse(val list: List<ItemResponse> = emptyList())

/**
 * An item whose type is absent counts as "Movie"; the nullable fields are mapped to empty strings
 * by convertToScrollRowItemData.
 */
data class ItemResponse(
    val guid: String = "",
    val title: String = "",
    val type: String = "Movie",
    val subtitle: String? = null,
    val score: Double? = null,
    val posters: String? = null,
    val backdrops: String? = null,
    val logos: String? = null,
    val resolutions: List<String> = emptyList(),
    val isFavourite: Boolean = false,
    val isWatched: Boolean = false,
    val status: String? = null,
)

data class AudioStream(val index: Int = 0, val title: String = "")

data class QualityResponse(val resolution: String = "", val bitrate: Int = 0)

/**
 * isExternal is kept as an Int flag, as sent, and is not a Boolean.
 */
data class SubtitleStream(val guid: String = "", val index: Int = 0, val isExternal: Int = 0, val title: String = "")

data class EpisodeListResponse(val guid: String = "", val title: String = "", val episodeNumber: Int = 0)
