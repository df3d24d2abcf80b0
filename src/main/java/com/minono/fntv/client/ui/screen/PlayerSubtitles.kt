/*
 * Draws the current subtitle cue over the video and holds the subtitle dialogs.
 * PlayerOverlaySubtitleContent reads the cue list and the time from states each time it composes,
 * so it redraws as they change. PlayerDialogs shows a pick dialog for search results or for
 * subtitle files on the NAS, and a delete confirmation. Picking posts the choice for the playing
 * file and then hands that file's guid to the refresh callback.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.minono.fntv.client.data.model.PlayingInfoCache
import com.minono.fntv.client.data.model.SubtitleSettings
import com.minono.fntv.client.data.model.response.SubtitleStream
import com.minono.fntv.client.data.network.FnApi
import com.minono.fntv.client.utils.SubtitleCue
import com.minono.fntv.client.utils.textAt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Draws the cues shown at the render time over the video, as the subtitle settings say. */
class PlayerOverlaySubtitleContent(
    private val cues: State<List<SubtitleCue>>,
    private val renderTime: State<Long>,
    private val settings: State<SubtitleSettings>,
    private val position: State<Long>,
) {
    /**
     * Takes the enclosing box scope so the text can be aligned to the box's bottom center.
     */
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) = with(boxWithConstraintsScope) {
        // A render time of 0 or less falls back to the playback position; PlayerHost sets both to
        // the same value on each tick.
        val text = cues.value.textAt(renderTime.value.takeIf { it > 0 } ?: position.value)
        // With empty text nothing is drawn, not even a blank line.
        if (text.isNotEmpty()) {
            // The bottom offset is read as dp and the font size as sp, both from the settings; the
            // shadow keeps white text readable on light frames.
            Text(
                text,
                Modifier.align(Alignment.BottomCenter).padding(bottom = settings.value.bottomOffset.dp),
                style = TextStyle(Color.White, settings.value.fontSize.sp, textAlign = TextAlign.Center, shadow = Shadow(Color.Black, blurRadius = 4f)),
            )
        }
    }
}

/** One found or listed subtitle: what the server adds to a file by its source. */
data class SubtitleSource(val source: String = "", val title: String = "")

/** Lists what load gives and adds the picked one to the playing file; the list of streams then refreshes. */
@Composable
private fun SubtitlePickDialog(title: String, cache: PlayingInfoCache?, onDismiss: () -> Unit, refresh: (String) -> Unit, load: () -> List<SubtitleSource>) {
    val scope = rememberCoroutineScope()
    /**
     * Runs load once on the IO dispatcher. The state is null while load runs and a Result after
     * it, so an exception shows as an error line in the dialog.
     */
    val found by produceState<Result<List<SubtitleSource>>?>(null) { value = withContext(Dispatchers.IO) { runCatching(load) } }
    AlertDialog(onDismiss, { TextButton(onDismiss) { Text("关闭") } }, title = { Text(title) }, text = {
        Column {
            // Until the load finishes, the column shows only the spinner.
            val list = found ?: return@Column CircularProgressIndicator()
            list.onFailure { Text("出错了: ${it.message}") }
            list.getOrNull()?.forEach { found ->
                Text(found.title, Modifier.clickable {
                    // Without a playing file there is nothing to add the subtitle to, so the click
                    // does nothing.
                    val fileGuid = cache?.currentFileStream?.guid ?: return@clickable
                    scope.launch {
                        // The result of the add call is not checked; the list refreshes and the
                        // dialog closes after the call either way.
                        withContext(Dispatchers.IO) { runCatching { FnApi.send("POST", "/subtitle/add", mapOf("fileGuid" to fileGuid, "source" to found.source)) } }
                        refresh(fileGuid)
                        onDismiss()
                    }
                }.padding(8.dp))
            }
        }
    })
}

@Composable
fun PlayerDialogs(
    showSubtitleSearchDialog: Boolean,
    onDismissSubtitleSearchDialog: () -> Unit,
    showAddNasSubtitleDialog: Boolean,
    onDismissAddNasSubtitleDialog: () -> Unit,
    showDeleteSubtitleDialog: Boolean,
    onDismissDeleteSubtitleDialog: () -> Unit,
    playingInfoCache: PlayingInfoCache?,
    subtitleToDelete: SubtitleStream?,
    onConfirmDeleteSubtitle: () -> Unit,
    refreshSubtitleList: (String) -> Unit,
) {
    if (showSubtitleSearchDialog) {
        SubtitlePickDialog("搜索字幕", playingInfoCache, onDismissSubtitleSearchDialog, refreshSubtitleList) {
            // The element type comes from the lambda's List<SubtitleSource> return type, so search
            // results parse straight into sources.
            FnApi.get("/subtitle/search/${playingInfoCache?.itemGuid}")
        }
    }
    if (showAddNasSubtitleDialog) {
        SubtitlePickDialog("添加 NAS 字幕", playingInfoCache, onDismissAddNasSubtitleDialog, refreshSubtitleList) {
            // Keeps names whose text after the last dot is one of five subtitle extensions,
            // compared case-sensitively: movie.srt stays and movie.SRT does not. Each kept path
            // serves as both source and title.
            FnApi.get<List<String>>("/files").filter { it.substringAfterLast('.') in listOf("ass", "srt", "vtt", "sub", "ssa") }
                .map { SubtitleSource(it, it) }
        }
    }
    // Shown only when a stream has also been chosen; confirm deletes first and then closes.
    if (showDeleteSubtitleDialog && subtitleToDelete != null) {
        AlertDialog(
            onDismissDeleteSubtitleDialog,
            { TextButton({ onConfirmDeleteSubtitle(); onDismissDeleteSubtitleDialog() }) { Text("删除") } },
            dismissButton = { TextButton(onDismissDeleteSubtitleDialog) { Text("取消") } },
            title = { Text("删除字幕") },
            text = { Text("确定删除 ${subtitleToDelete.title}？") },
        )
    }
}
