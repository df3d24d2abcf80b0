package com.minono.fntv.client.utils

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import co.touchlab.kermit.Logger
import com.minono.fntv.client.data.network.FnApi
import java.awt.FileDialog
import java.io.File

data class SubtitleCue(val startMillis: Long, val endMillis: Long, val text: String)

/** Reads 01:02:03,450 (SRT), 01:02:03.450 or 02:03.450 (WebVTT) as milliseconds. */
fun parseCueTime(time: String): Long {
    /**
     * Example: "01:02:03,450" gives minutes 1*60+2 = 62, then (62*60+3)*1000+450 = 3,723,450 ms.
     * Any part that is not a number throws NumberFormatException.
     */
    val parts = time.trim().split(":")
    val seconds = parts.last().split(',', '.')
    val minutes = parts.dropLast(1).fold(0L) { total, part -> total * 60 + part.toLong() }
    /**
     * The fraction is padded or cut to three digits, so ".5" counts as 500 ms and ".4567" as 456
     * ms. With no fraction, it counts as 0.
     */
    return (minutes * 60 + seconds[0].toLong()) * 1000 + seconds.getOrElse(1) { "0" }.padEnd(3, '0').take(3).toLong()
}

/** The cues of an SRT or WebVTT text, in time order, without their markup. */
fun parseSubtitle(text: String): List<SubtitleCue> = text.replace("\r", "").split(Regex("\n\\s*\n")).mapNotNull { block ->
    val lines = block.trim('\n').lines()
    // Blocks with no "-->" line are dropped, such as the WEBVTT header or an empty text. Lines
    // above the timing line, such as the SRT index, are not part of the text.
    val timing = lines.indexOfFirst { "-->" in it }
    if (timing < 0) return@mapNotNull null
    val (start, end) = lines[timing].split("-->")
    // Only the first word after "-->" is read, so WebVTT settings such as "align:start" are
    // dropped. Text within angle brackets is removed.
    SubtitleCue(parseCueTime(start), parseCueTime(end.trim().substringBefore(' ')), lines.drop(timing + 1).joinToString("\n").replace(Regex("<[^>]*>"), ""))
}.sortedBy { it.startMillis }

/** The text of every cue shown at a time. */
fun List<SubtitleCue>.textAt(timeMillis: Long) = filter { timeMillis >= it.startMillis && timeMillis < it.endMillis }.joinToString("\n") { it.text }

/** The cues of one subtitle stream as the server serves it; after a seek, resetCue hands on those from that position on. */
class HlsSubtitleUtil(private val subtitleGuid: String, private val cuesState: MutableState<List<SubtitleCue>>) {
    private var cues = emptyList<SubtitleCue>()

    fun load() {
        cues = parseSubtitle(String(FnApi.send("GET", "/subtitle/text/$subtitleGuid")))
        cuesState.value = cues
    }

    fun resetCue(reason: String, positionMillis: Double) {
        Logger.i("subtitle cues reset ($reason) at $positionMillis ms")
        // A cue is kept while it ends after the position, so one that started before the seek and
        // still runs is handed on.
        cuesState.value = cues.filter { it.endMillis > positionMillis }
    }
}

/** Asks for one file with one of the extensions; null when the chooser is cancelled. */
fun chooseFile(frameWindowScope: FrameWindowScope, extensions: Array<String>, title: String): File? {
    val dialog = FileDialog(frameWindowScope.window, title, FileDialog.LOAD)
    // Only the text after the last dot is compared, in lower case, so extensions must be given
    // lower-case and without the dot.
    dialog.setFilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in extensions }
    // A FileDialog is modal, so this returns once the chooser is closed.
    dialog.isVisible = true
    return dialog.file?.let { File(dialog.directory, it) }
}
