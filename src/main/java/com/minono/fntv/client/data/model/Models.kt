/*
 * Data classes for the signed-in user and for playback: what the server returns for an item to
 * play, what is currently playing, and the subtitle display settings. Their default values let
 * Jackson build them when fields are absent.
 */
package com.minono.fntv.client.data.model

import com.minono.fntv.client.data.model.response.AudioStream
import com.minono.fntv.client.data.model.response.QualityResponse
import com.minono.fntv.client.data.model.response.SubtitleStream

/**
 * Only guid is always present; name and nickname stay null when the server omits them.
 */
data class UserInfo(val guid: String = "", val name: String? = null, val nickname: String? = null)

/**
 * Wraps the guid of the file being played.
 */
data class FileStream(val guid: String = "")

/** What the server answers for one item to play: its link and the streams of its file. */
data class PlayInfo(
    val itemGuid: String = "",
    val playLink: String = "",
    val duration: Long = 0,
    val position: Long = 0,
    val fileStream: FileStream = FileStream(),
    val qualities: List<QualityResponse> = emptyList(),
    val audioStreams: List<AudioStream> = emptyList(),
    val subtitleStreams: List<SubtitleStream> = emptyList(),
    val parentGuid: String? = null,
)

/**
 * The current playback: the item, the link in use, the chosen file, quality and subtitle streams,
 * and the PlayInfo they were picked from. Unlike in PlayInfo, the link here may be null.
 */
data class PlayingInfoCache(
    val itemGuid: String,
    val playLink: String?,
    val currentFileStream: FileStream,
    val currentQuality: QualityResponse? = null,
    val currentSubtitleStream: SubtitleStream? = null,
    val previousSubtitle: SubtitleStream? = null,
    val playInfo: PlayInfo = PlayInfo(),
)

/**
 * Defaults to a font size of 28 and a bottom offset of 60.
 */
data class SubtitleSettings(val fontSize: Int = 28, val bottomOffset: Int = 60)

