package com.minono.fntv.client.data.model.request

/** A request that changes the playing session on the server (its audio or subtitle stream). */
data class MediaPRequest(
    val api: String,
    val session: String,
    val playLink: String,
    val subtitleIndex: Int? = null,
    val position: Int = 0,
    val audioTranscode: Boolean = false,
    val audioEncoder: String? = null,
    val audioChannels: Int? = null,
    val audioIndex: Int? = null,
)
