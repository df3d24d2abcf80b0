package com.minono.fntv.client.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.minono.fntv.client.data.model.PlayInfo
import com.minono.fntv.client.data.model.PlayingInfoCache
import com.minono.fntv.client.data.model.request.MediaPRequest
import com.minono.fntv.client.data.network.FnApi
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}

/** Runs a server call off the main thread, even one sent as its screen closes; a failure is logged and reported as false. */
fun ViewModel.io(onDone: suspend (Boolean) -> Unit = {}, call: suspend () -> Unit) = viewModelScope.launch(Dispatchers.IO, CoroutineStart.ATOMIC) {
    val ok = runCatching { call() }.onFailure { Logger.w("server call failed: ${it.message}") }.isSuccess
    withContext(Dispatchers.Main) { onDone(ok) }
}

/** Sets one mark of an item on the server; each result is the mark and guid ("favorite:m1") and whether the server took it. */
open class ToggleViewModel(private val mark: String) : ViewModel() {
    /**
     * With no collector, an emitted result is lost, as there is no replay. The buffer lets emit go
     * on while up to 16 results wait for a slow collector.
     */
    val results = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 16)

    protected fun toggle(guid: String, current: Boolean) =
        io({ results.emit("$mark:$guid" to it) }) { FnApi.send("POST", "/item/$mark", mapOf("guid" to guid, "value" to !current)) }
}

class FavoriteViewModel : ToggleViewModel("favorite") {
    fun toggleFavorite(guid: String, current: Boolean) = toggle(guid, current)
}

class WatchedViewModel : ToggleViewModel("watched") {
    fun toggleWatched(guid: String, current: Boolean) = toggle(guid, current)
}

class LogoutViewModel : ViewModel() {
    fun logout(onDone: () -> Unit) = io({ onDone() }) { FnApi.send("POST", "/logout") }
}

class PlayerViewModel : ViewModel() {
    val playingInfoCache = MutableStateFlow<PlayingInfoCache?>(null)

    fun updatePlayingInfo(cache: PlayingInfoCache) {
        playingInfoCache.value = cache
    }

    /** Loads what the server has to play an item and makes it the playing one. */
    fun load(guid: String): PlayInfo = FnApi.get<PlayInfo>("/play/info/$guid").also {
        // The first quality is the one played. It is null when the server lists none.
        updatePlayingInfo(PlayingInfoCache(it.itemGuid, it.playLink, it.fileStream, it.qualities.firstOrNull(), playInfo = it))
    }
}

class PlayPlayViewModel : ViewModel() {
    /** The play link of an item at one quality. */
    fun playLink(guid: String, resolution: String): String =
        FnApi.post<Map<String, String>>("/play/play", mapOf("guid" to guid, "resolution" to resolution)).getValue("playLink")
}

class PlayRecordViewModel : ViewModel() {
    fun record(itemGuid: String, position: Int, onDone: (Boolean) -> Unit = {}) =
        io({ onDone(it) }) { FnApi.send("POST", "/play/record", mapOf("itemGuid" to itemGuid, "position" to position)) }
}

class MediaPViewModel : ViewModel() {
    fun resetAudio(request: MediaPRequest) = io { FnApi.send("POST", "/mediap", request) }

    /**
     * Same endpoint as resetAudio; the request alone decides what changes.
     */
    fun resetSubtitle(request: MediaPRequest) = io { FnApi.send("POST", "/mediap", request) }
}

/** Each change of a file's subtitles reports that file's guid once the server has made it. */
open class SubtitleChangeViewModel : ViewModel() {
    val changed = MutableSharedFlow<String>(extraBufferCapacity = 4)
}

class SubtitleUploadViewModel : SubtitleChangeViewModel() {
    fun uploadSubtitle(mediaGuid: String, bytes: ByteArray, fileName: String) =
        io({ if (it) changed.emit(mediaGuid) }) {
            // The name is URL-encoded; mediaGuid goes into the query as it is.
            FnApi.send("POST", "/subtitle/upload?fileGuid=$mediaGuid&name=" + java.net.URLEncoder.encode(fileName, "UTF-8"), bytes)
        }
}

class SubtitleDeleteViewModel : SubtitleChangeViewModel() {
    fun deleteSubtitle(guid: String) =
        io { changed.emit(FnApi.post<Map<String, String>>("/subtitle/delete", mapOf("guid" to guid)).getValue("fileGuid")) }
}

/** Runs a load off the main thread and tells its outcome as a UiState. */
suspend fun <T> loadUiState(call: () -> T): UiState<T> = withContext(Dispatchers.IO) {
    // Some exceptions have no message, so their toString stands in for it.
    runCatching(call).fold({ UiState.Success(it) }, { UiState.Error(it.message ?: it.toString()) })
}
