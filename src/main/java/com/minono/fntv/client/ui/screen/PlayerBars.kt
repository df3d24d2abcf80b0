/*
 * Draws the player's top and bottom bars over the video. The bars hold no playback state of their
 * own. They read the player, the loaded play info and the settings passed in, and they report
 * every choice through callbacks to the caller, which owns the real state. Menus are built from
 * BarMenu and MenuItem. Each control forwards its hover to a callback, so the caller can keep the
 * bars shown while the pointer rests on one. The seek drag, the speed label and the volume level
 * are the only local states.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.minono.fntv.client.Platform
import com.minono.fntv.client.data.model.PlayingInfoCache
import com.minono.fntv.client.data.model.SubtitleSettings
import com.minono.fntv.client.data.model.response.AudioStream
import com.minono.fntv.client.data.model.response.EpisodeListResponse
import com.minono.fntv.client.data.model.response.QualityResponse
import com.minono.fntv.client.data.model.response.SubtitleStream
import com.minono.fntv.client.ui.providable.IsoTagData
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState
import org.openani.mediamp.togglePause

/**
 * Reports true on pointer enter and false on exit; nothing is reported until the pointer first
 * crosses the element.
 */
private fun Modifier.hover(onChange: (Boolean) -> Unit) =
    onPointerEvent(PointerEventType.Enter) { onChange(true) }.onPointerEvent(PointerEventType.Exit) { onChange(false) }

/** A bar button that opens a menu; it counts as hovered while the pointer is on it or the menu is open. */
@Composable
private fun BarMenu(label: String, onHoverChange: (Boolean) -> Unit = {}, items: @Composable ColumnScope.(close: () -> Unit) -> Unit) {
    var open by remember { mutableStateOf(false) }
    var inside by remember { mutableStateOf(false) }
    // Keyed on the combined flag, so the callback runs once at first composition with false and
    // after that only when the flag flips. Moving from the button into the open menu keeps it
    // true.
    LaunchedEffect(open || inside) { onHoverChange(open || inside) }
    Box(Modifier.hover { inside = it }) {
        TextButton({ open = true }) { Text(label, color = Color.White) }
        // Each item builder gets a close action that just clears open; a click outside the menu
        // clears it too.
        DropdownMenu(open, { open = false }) { items { open = false } }
    }
}

/**
 * A selected entry is marked by a check before its text, not by styling; when trailing is given it
 * is drawn at the item's end.
 */
@Composable
private fun MenuItem(text: String, selected: Boolean = false, trailing: @Composable (() -> Unit)? = null, onClick: () -> Unit) =
    DropdownMenuItem({ Text(if (selected) "✓ $text" else text) }, onClick, trailingIcon = trailing)

/**
 * Drops milliseconds and splits the whole seconds into hours, minutes and seconds, with hours not
 * wrapped. For example, 3,725,000 ms is 3725 s and shows as 1:02:05.
 */
private fun formatTime(millis: Long) = (millis / 1000).let { "%d:%02d:%02d".format(it / 3600, it / 60 % 60, it % 60) }

/**
 * Sets white as the content color for every icon and text inside, over a gradient from translucent
 * black at the top to transparent.
 */
@Composable
fun PlayerTopBar(
    mediaTitle: String,
    subhead: String,
    isEpisode: Boolean,
    onBack: () -> Unit,
    mediaPlayer: MediampPlayer,
    windowState: WindowState,
    platform: Platform,
) = CompositionLocalProvider(LocalContentColor provides Color.White) {
    Row(
        Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color(0xAA000000), Color.Transparent))).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        Column(Modifier.weight(1f)) {
            Text(mediaTitle)
            if (isEpisode) Text(subhead)
        }
        // The toggle only switches between Fullscreen and Floating. A maximized window therefore
        // goes to Fullscreen and comes back Floating.
        val fullscreen = windowState.placement == WindowPlacement.Fullscreen
        IconButton({ windowState.placement = if (fullscreen) WindowPlacement.Floating else WindowPlacement.Fullscreen }) {
            Icon(if (fullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, if (fullscreen) "退出全屏" else "全屏")
        }
    }
}

/**
 * Lays out the progress slider above a row of controls, anchored to the bottom of the full-size
 * box. videoProgress is a fraction from 0 to 1 of totalDuration, which is in milliseconds.
 */
@Composable
fun PlayerBottomBar(
    mediaPlayer: MediampPlayer,
    playerManager: PlayerManager,
    currentPlayState: PlaybackState,
    videoProgress: Float,
    totalDuration: Long,
    playingInfoCache: PlayingInfoCache?,
    isoTagData: IsoTagData,
    lastVolume: Float,
    onProgressBarHoverChange: (Boolean) -> Unit,
    onPlayerMouseMove: () -> Unit,
    onSeek: (Float) -> Unit,
    onSpeedControlHoverChange: (Boolean) -> Unit,
    onVolumeControlHoverChange: (Boolean) -> Unit,
    onQualityControlHoverChange: (Boolean) -> Unit,
    onQualitySelect: (QualityResponse) -> Unit,
    onAudioSelect: (AudioStream) -> Unit,
    subtitleSettings: SubtitleSettings,
    onSubtitleSettingsChange: (SubtitleSettings) -> Unit,
    onSubtitleSelect: (SubtitleStream?) -> Unit,
    onOpenSubtitleSearchDialog: () -> Unit,
    onOpenAddNasSubtitleDialog: () -> Unit,
    onUploadSubtitle: () -> Unit,
    onSubtitleControlHoverChange: (Boolean) -> Unit,
    onSettingsMenuHoverChange: (Boolean) -> Unit,
    onDeleteSubtitle: (SubtitleStream) -> Unit,
    onLastVolumeChange: (Float) -> Unit,
    onAspectRatioChange: (String) -> Unit,
    episodeList: List<EpisodeListResponse>,
    currentItemGuid: String,
    onPlayEpisode: (EpisodeListResponse) -> Unit,
    isAutoPlay: Boolean,
    onAutoPlayChange: (Boolean) -> Unit,
    onEpisodeControlHoverChange: (Boolean) -> Unit,
    nextEpisode: EpisodeListResponse?,
    onNextEpisode: () -> Unit,
    isNextEpisodeHovered: Boolean,
    onNextEpisodeHoverChange: (Boolean) -> Unit,
) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        // Any pointer move over the bar is reported through onPlayerMouseMove, in addition to the
        // hover reports of single controls.
        Column(
            Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
                .padding(16.dp, 8.dp).onPointerEvent(PointerEventType.Move) { onPlayerMouseMove() }
        ) {
            // Holds the thumb position during a drag. While it is non-null the slider ignores
            // videoProgress, so the ticking position cannot pull the thumb back mid-drag.
            var seeking by remember { mutableStateOf<Float?>(null) }
            // On release, the drag value goes to onSeek once as a fraction of the duration, and
            // the slider then follows videoProgress again. A release without a drag sends nothing.
            Slider(
                seeking ?: videoProgress, { seeking = it }, Modifier.hover(onProgressBarHoverChange),
                onValueChangeFinished = { seeking?.let(onSeek); seeking = null }
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                val playing = currentPlayState == PlaybackState.PLAYING
                // Disabled while playEpisode has the loading flag set, so pause cannot be toggled
                // while an item is loading.
                IconButton({ mediaPlayer.togglePause() }, enabled = !playerManager.playerState.isLoading) {
                    Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, if (playing) "暂停" else "播放")
                }
                // Shown only when the caller has a next episode; its title appears only while the
                // caller reports the button as hovered.
                if (nextEpisode != null) {
                    IconButton(onNextEpisode, Modifier.hover(onNextEpisodeHoverChange)) { Icon(Icons.Default.SkipNext, "下一集") }
                    if (isNextEpisodeHovered) Text(nextEpisode.title)
                }
                // Elapsed time is the progress fraction times the duration. With 0.5 and 7,200,000
                // ms the label reads 1:00:00 / 2:00:00.
                Text("${formatTime((videoProgress * totalDuration).toLong())} / ${formatTime(totalDuration)}")
                // The tags take all spare width, which pushes the menus to the right end of the
                // row.
                Text(isoTagData.tags.joinToString(" "), Modifier.weight(1f).padding(start = 16.dp))
                // Seeded once from the player and then changed only by this menu, which sets the
                // player and the label together. The label uses the Float's text, so 1f shows as
                // 1.0x.
                var speed by remember { mutableStateOf(mediaPlayer.speed) }
                BarMenu("${speed}x", onSpeedControlHoverChange) { close ->
                    listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach {
                        MenuItem("${it}x", it == speed) { mediaPlayer.speed = it; speed = it; close() }
                    }
                }
                // With no play info the quality, audio and subtitle menus list no streams, though
                // the subtitle menu keeps its fixed entries.
                val info = playingInfoCache?.playInfo
                // The label is the current resolution, or 画质 before one is known; the entry equal
                // to currentQuality gets the check.
                BarMenu(playingInfoCache?.currentQuality?.resolution ?: "画质", onQualityControlHoverChange) { close ->
                    info?.qualities?.forEach { MenuItem(it.resolution, it == playingInfoCache.currentQuality) { onQualitySelect(it); close() } }
                }
                BarMenu("音轨", onQualityControlHoverChange) { close ->
                    info?.audioStreams?.forEach { MenuItem(it.title) { onAudioSelect(it); close() } }
                }
                BarMenu(playingInfoCache?.currentSubtitleStream?.title ?: "字幕", onSubtitleControlHoverChange) { close ->
                    MenuItem("关闭", playingInfoCache?.currentSubtitleStream == null) { onSubtitleSelect(null); close() }
                    // A stream is checked when its guid matches the current one. Only streams with
                    // isExternal equal to 1 get a delete icon, which reports the stream and then
                    // closes the menu.
                    info?.subtitleStreams?.forEach { stream ->
                        val delete: @Composable () -> Unit = { IconButton({ onDeleteSubtitle(stream); close() }) { Icon(Icons.Default.Delete, "删除字幕") } }
                        MenuItem(stream.title, stream.guid == playingInfoCache.currentSubtitleStream?.guid, delete.takeIf { stream.isExternal == 1 }) {
                            onSubtitleSelect(stream)
                            close()
                        }
                    }
                    HorizontalDivider()
                    MenuItem("上传字幕") { close(); onUploadSubtitle() }
                    MenuItem("搜索字幕") { close(); onOpenSubtitleSearchDialog() }
                    MenuItem("添加 NAS 字幕") { close(); onOpenAddNasSubtitleDialog() }
                }
                // The episode menu and the auto-play switch appear only when an episode list is
                // loaded. PlayerHost leaves that list empty for an item without a parent.
                if (episodeList.isNotEmpty()) {
                    BarMenu("选集", onEpisodeControlHoverChange) { close ->
                        episodeList.forEach { MenuItem(it.title, it.guid == currentItemGuid) { onPlayEpisode(it); close() } }
                    }
                    Text("自动连播")
                    Switch(isAutoPlay, onAutoPlayChange)
                }
                // Aspect ratios go out as w:h text, which PlayerHost splits on the colon. The
                // subtitle entries below do not close the menu, so size and position can be
                // stepped several times in a row.
                BarMenu("设置", onSettingsMenuHoverChange) { close ->
                    listOf("16:9", "4:3", "21:9").forEach { MenuItem("画面比例 $it") { onAspectRatioChange(it); close() } }
                    HorizontalDivider()
                    // Each press builds a new settings copy for the caller: a size of 24 becomes
                    // 20 here or 28 on plus, and the offset moves by 20 per press.
                    MenuItem("字幕大小 ${subtitleSettings.fontSize} −") { onSubtitleSettingsChange(subtitleSettings.copy(fontSize = subtitleSettings.fontSize - 4)) }
                    MenuItem("字幕大小 ${subtitleSettings.fontSize} +") { onSubtitleSettingsChange(subtitleSettings.copy(fontSize = subtitleSettings.fontSize + 4)) }
                    MenuItem("字幕位置 ${subtitleSettings.bottomOffset} ↓") { onSubtitleSettingsChange(subtitleSettings.copy(bottomOffset = subtitleSettings.bottomOffset - 20)) }
                    MenuItem("字幕位置 ${subtitleSettings.bottomOffset} ↑") { onSubtitleSettingsChange(subtitleSettings.copy(bottomOffset = subtitleSettings.bottomOffset + 20)) }
                }
                // Hovering anywhere over the icon or the slider counts as hovering one control.
                Row(Modifier.hover(onVolumeControlHoverChange), verticalAlignment = Alignment.CenterVertically) {
                    // The local level is seeded once from the player. setVolume keeps the local
                    // level and the player in step, and both the icon and the slider read it.
                    var volume by remember { mutableStateOf(mediaPlayer.volume) }
                    val setVolume = { v: Float -> volume = v; mediaPlayer.volume = v }
                    // Mute keeps the volume as lastVolume, and unmute restores it.
                    IconButton({ if (volume > 0f) { onLastVolumeChange(volume); setVolume(0f) } else setVolume(lastVolume) }) {
                        Icon(if (volume > 0f) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff, if (volume > 0f) "静音" else "取消静音")
                    }
                    // The slider uses the default 0 to 1 range, so dragging it to the left end
                    // mutes without saving lastVolume.
                    Slider(volume, setVolume, Modifier.width(100.dp))
                }
            }
        }
    }
}
