/*
 * Builds a settings row with an optional pill that shows the latest known version, followed by a
 * button that starts an update check and opens the update dialog. Both state holders come from the
 * caller. The pill only reads latestVersion and the button only writes showUpdateDialog, so
 * showing the dialog is up to whoever watches that flag.
 */
package com.minono.fntv.client.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

import com.minono.fntv.client.data.constants.Colors
import com.minono.fntv.client.manager.UpdateInfo
import com.minono.fntv.client.viewmodel.UpdateViewModel

import io.github.composefluent.FluentTheme
import io.github.composefluent.component.Button
import io.github.composefluent.component.Text

private class SettingsUpdateRow(
    private val updateViewModel: UpdateViewModel,
    private val latestVersion: State<UpdateInfo?>,
    private val showUpdateDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While no UpdateInfo is known the pill is left out entirely, and the button then
            // follows the 8 dp spacer alone.
            if (latestVersion.value != null) {
                // Padding before the background gives an outer gap of 8 dp, and padding after it
                // forms the inner margins of the accent capsule. RoundedCornerShape(50) rounds at
                // 50 percent, so both ends are fully round.
                Row(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .background(
                            Colors.accentColorDefault,
                            RoundedCornerShape(50)
                        )
                        .padding(horizontal = 8.dp, vertical = 1.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // State.value cannot be smart-cast after the outer null check, so let reads it
                    // again and renders only a non-null version.
                    latestVersion.value?.let { info ->
                        Text(
                            text = info.version,
                            modifier = Modifier.padding(start = 2.dp),
                            color = Color.White,
                            style = FluentTheme.typography.bodyStrong
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // The click starts the check with true and raises the dialog flag at once, without
            // waiting for the check's result.
            Button(
                onClick = {
                    updateViewModel.checkForUpdate(true)
                    showUpdateDialog.value = true
                },
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                content = { Text("检查更新") }
            )
        }
    }
}
