/*
 * Drives the app's update flow as a state machine that screens observe through status.
 * checkForUpdate asks UpdateManager for the newest fitting release and moves status from Checking
 * to Available or UpToDate, and it may start downloadUpdate at once. downloadUpdate streams the
 * release into a .part file on the IO dispatcher, publishing Downloading progress, and renames
 * that file to the final name before reporting Downloaded. Only one download Job is kept, so a new
 * download or cancelDownload cancels the previous one. latestVersion keeps the last release found,
 * so cancelling can fall back to Available, while skipVersion clears it.
 */
package com.minono.fntv.client.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.minono.fntv.client.BuildConfig
import com.minono.fntv.client.data.network.FnApi
import com.minono.fntv.client.data.store.AppSettingsStore
import com.minono.fntv.client.manager.UpdateInfo
import com.minono.fntv.client.manager.UpdateManager
import java.awt.Desktop
import java.io.File
import java.io.IOException
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Each value is one step a screen can show; Failed carries the release only when downloading or
 * installing it failed, and a failed check leaves it null.
 */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data object UpToDate : UpdateStatus
    data class Available(val info: UpdateInfo) : UpdateStatus
    data class Downloading(val info: UpdateInfo, val progress: Float) : UpdateStatus
    data class Downloaded(val info: UpdateInfo, val file: File) : UpdateStatus
    data class Failed(val message: String, val info: UpdateInfo? = null) : UpdateStatus
}

class UpdateViewModel : ViewModel() {
    val status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val latestVersion = MutableStateFlow<UpdateInfo?>(null)
    /**
     * The running download, kept so that a second downloadUpdate or a cancelDownload can cancel
     * it.
     */
    private var download: Job? = null

    /** Looks for a newer release; only a forced check offers a skipped version. */
    fun checkForUpdate(force: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        status.value = UpdateStatus.Checking
        runCatching {
            UpdateManager.pickUpdate(
                UpdateManager.fetchReleases(), BuildConfig.APP_VERSION,
                AppSettingsStore.includePrerelease, AppSettingsStore.skippedVersion, force
            )
        }.onSuccess { info ->
            latestVersion.value = info
            status.value = info?.let { UpdateStatus.Available(it) } ?: UpdateStatus.UpToDate
            // Auto-download never forces, so a file already on disk from an earlier run is
            // reported as Downloaded without being fetched again.
            if (info != null && AppSettingsStore.autoDownloadUpdates) downloadUpdate(info, false)
        }.onFailure { status.value = UpdateStatus.Failed(it.message ?: it.toString()) }
    }

    /** Downloads the release's file into the program's folder; a finished file is kept unless forced. */
    fun downloadUpdate(info: UpdateInfo, force: Boolean) {
        download?.cancel()
        download = viewModelScope.launch(Dispatchers.IO) {
            val file = UpdateManager.fileOf(info)
            // Bytes land in the .part file first, so the final file only appears once it is
            // complete; the existence check below relies on that.
            val part = File(file.path + ".part")
            if (file.exists() && !force) {
                status.value = UpdateStatus.Downloaded(info, file)
                return@launch
            }
            status.value = UpdateStatus.Downloading(info, 0f)
            try {
                val response = FnApi.stream(UpdateManager.downloadUrl(info, AppSettingsStore.githubResourceProxyUrl))
                if (response.statusCode() != 200) throw IOException("HTTP ${response.statusCode()}")
                // Content-Length may be missing, giving -1, and progress then stays at 0 instead
                // of dividing by it; with it, 1,572,864 of 3,145,728 bytes gives 0.5.
                val length = response.headers().firstValueAsLong("Content-Length").orElse(-1)
                UpdateManager.folder.mkdirs()
                response.body().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            // Checks for cancellation after each read; a cancelled job throws
                            // CancellationException here, and the catch then deletes the partial
                            // file without reporting Failed.
                            ensureActive()
                            output.write(buffer, 0, n)
                            done += n
                            status.value = UpdateStatus.Downloading(info, if (length > 0) done.toFloat() / length else 0f)
                        }
                    }
                }
                // Any older final file is removed first, so the rename can take its name.
                file.delete()
                part.renameTo(file)
                status.value = UpdateStatus.Downloaded(info, file)
            } catch (e: Exception) {
                part.delete()
                // Cancellation is not treated as a failure, because cancelDownload has already set
                // the status it wants.
                if (e !is kotlinx.coroutines.CancellationException) status.value = UpdateStatus.Failed(e.message ?: e.toString(), info)
            }
        }
    }

    fun cancelDownload() {
        download?.cancel()
        // The job's catch leaves status alone on cancellation, so this value is the one that
        // stays.
        status.value = latestVersion.value?.let { UpdateStatus.Available(it) } ?: UpdateStatus.Idle
    }

    /** Hands the downloaded file to the desktop's opener, then quits so that it can be installed. */
    fun installUpdate(info: UpdateInfo) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                throw IOException("此系统没有可打开安装包的程序")
            }
            Desktop.getDesktop().open(UpdateManager.fileOf(info))
            // exitProcess does not return, so the catch only sees failures of the support check or
            // of open.
            exitProcess(0)
        } catch (e: Exception) {
            status.value = UpdateStatus.Failed(e.message ?: e.toString(), info)
        }
    }

    fun skipVersion(version: String) {
        AppSettingsStore.skippedVersion = version
        // Clearing latestVersion makes a later cancelDownload fall back to Idle rather than offer
        // the skipped release.
        latestVersion.value = null
        status.value = UpdateStatus.Idle
    }

    fun deleteUpdate(info: UpdateInfo) {
        UpdateManager.fileOf(info).delete()
        // Back to Available, so the same release can be downloaded again.
        status.value = UpdateStatus.Available(info)
    }
}
