/*
 * Draws one AlertDialog for the current update status, or nothing when the dialog is hidden. Each
 * status gets its title, body and buttons, and each button only reports the user's choice through
 * its callback, passing the release it is about. The status itself is changed elsewhere, which
 * redraws the dialog into its next state.
 */
package com.minono.fntv.client.ui.component.common.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.minono.fntv.client.manager.UpdateInfo
import com.minono.fntv.client.viewmodel.UpdateStatus

/** The update dialog: what the update check or the download is at, with what can be done there. */
@Composable
fun UpdateDialog(
    updateStatus: UpdateStatus,
    showUpdateDialog: Boolean,
    onDownload: (UpdateInfo, Boolean) -> Unit,
    onInstall: (UpdateInfo) -> Unit,
    onSkip: (UpdateInfo) -> Unit,
    onCancel: () -> Unit,
    onDelete: (UpdateInfo) -> Unit,
    onDismiss: () -> Unit,
    onIgnore: () -> Unit,
) {
    // Hidden dialogs draw nothing, whatever the status.
    if (!showUpdateDialog) return
    // The close button, which calls onDismiss; it is reused by several states.
    val close = @Composable { TextButton(onDismiss) { Text("关闭") } }
    // Clicking outside or pressing back also calls onDismiss.
    val dialog = @Composable { title: String, body: @Composable () -> Unit, confirm: @Composable () -> Unit, dismiss: @Composable () -> Unit ->
        AlertDialog(onDismiss, confirm, dismissButton = dismiss, title = { Text(title) }, text = body)
    }
    when (updateStatus) {
        // Idle shows the same checking text and progress bar as Checking, with only the close
        // button.
        UpdateStatus.Idle, UpdateStatus.Checking -> dialog("正在检查更新…", { LinearProgressIndicator() }, close, {})
        // Only the close button is offered here.
        UpdateStatus.UpToDate -> dialog("已是最新版本", {}, close, {})
        is UpdateStatus.Available -> dialog(
            "发现新版本 ${updateStatus.info.version}",
            { Text(updateStatus.info.notes) },
            { TextButton({ onDownload(updateStatus.info, false) }) { Text("下载") } },
            {
                // Skip passes the release so the caller can remember its version.
                TextButton({ onSkip(updateStatus.info) }) { Text("跳过") }
                // Ignore takes no release, unlike skip.
                TextButton(onIgnore) { Text("忽略") }
            },
        )
        is UpdateStatus.Downloading -> dialog(
            "正在下载 ${updateStatus.info.version}",
            {
                // Progress is a fraction from 0 to 1.
                Column {
                    // Passed as a lambda, so the bar reads the progress while it draws.
                    LinearProgressIndicator({ updateStatus.progress })
                    // Truncated: for example, 0.437 shows as 43%.
                    Text("${(updateStatus.progress * 100).toInt()}%")
                }
            },
            { TextButton(onCancel) { Text("取消") } },
            {},
        )
        is UpdateStatus.Downloaded -> dialog(
            "${updateStatus.info.version} 已下载",
            { Text(updateStatus.file.path) },
            { TextButton({ onInstall(updateStatus.info) }) { Text("安装") } },
            { TextButton({ onDelete(updateStatus.info) }) { Text("删除") } },
        )
        is UpdateStatus.Failed -> dialog(
            "更新失败",
            { Text(updateStatus.message) },
            { updateStatus.info?.let { TextButton({ onDownload(it, true) }) { Text("重试") } } ?: close() },
            { if (updateStatus.info != null) close() },
        )
    }
}
