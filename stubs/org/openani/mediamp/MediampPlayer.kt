// Stand-in for the mediamp video player (org.openani.mediamp), which no registry here serves. A
// player is a renderer, so this one draws no video: it keeps the player's state for real (the media
// set, playing or paused, a position that advances with time while playing and moves on seek, and
// the end of the media).
package org.openani.mediamp

import kotlinx.coroutines.flow.MutableStateFlow

enum class PlaybackState { CREATED, READY, PLAYING, PAUSED, PAUSED_BUFFERING, FINISHED, ERROR }

class MediampPlayer(private val clock: () -> Long = System::currentTimeMillis) {
    val playbackState = MutableStateFlow(PlaybackState.CREATED)
    var mediaUrl: String? = null
        private set
    var durationMillis = 0L
        private set
    var speed = 1f
        set(value) { basePosition = currentPositionMillis; since = clock(); field = value }
    var volume = 1f
    private var basePosition = 0L
    private var since = 0L

    /**
     * In this stub the end of media is only noticed when this getter is read while playing, unlike
     * a real player, which reaches FINISHED on its own.
     */
    val currentPositionMillis: Long
        get() {
            val playing = playbackState.value == PlaybackState.PLAYING
            val position = if (playing) basePosition + ((clock() - since) * speed).toLong() else basePosition
            if (playing && position >= durationMillis) {
                basePosition = durationMillis
                playbackState.value = PlaybackState.FINISHED
            }
            return position.coerceAtMost(durationMillis)
        }

    fun setMedia(url: String, durationMillis: Long, startMillis: Long = 0) {
        mediaUrl = url
        this.durationMillis = durationMillis
        basePosition = startMillis.coerceIn(0, durationMillis)
        playbackState.value = PlaybackState.READY
    }

    fun resume() {
        if (mediaUrl == null) return
        if (playbackState.value == PlaybackState.FINISHED) basePosition = 0
        since = clock()
        playbackState.value = PlaybackState.PLAYING
    }

    fun pause() {
        if (playbackState.value != PlaybackState.PLAYING) return
        basePosition = currentPositionMillis
        playbackState.value = PlaybackState.PAUSED
    }

    fun seekTo(positionMillis: Long) {
        basePosition = positionMillis.coerceIn(0, durationMillis)
        since = clock()
        if (playbackState.value == PlaybackState.FINISHED) playbackState.value = PlaybackState.PAUSED
    }

    fun stop() {
        mediaUrl = null
        basePosition = 0
        playbackState.value = PlaybackState.CREATED
    }
}

fun MediampPlayer.togglePause() = if (playbackState.value == PlaybackState.PLAYING) pause() else resume()
