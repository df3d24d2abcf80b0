/*
 * Shared UI building blocks: the screen stack, a back button, toasts, and thin wrappers over
 * Material text and icons. ComponentNavigator holds the stack as Compose state, so pushing or
 * popping recomposes the window that shows its top. ToastManager holds at most one toast;
 * ToastHost shows it and clears it after its duration.
 */
package com.minono.fntv.client.ui.component.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** One screen of the app: its name, its group and what it shows. */
class ComponentItem(val name: String, val group: String, val description: String, val content: @Composable () -> Unit)

/** The app's navigation: a stack of screens, of which the latest shows. */
class ComponentNavigator {
    /**
     * A snapshot state list, so changes recompose every reader of the stack.
     */
    val backStack = mutableStateListOf<ComponentItem>()
    /**
     * Null only when the stack is empty; main pushes the library at start.
     */
    val latestBackStack: ComponentItem? get() = backStack.lastOrNull()

    /**
     * Does no duplicate check, so opening the same screen twice stacks two entries.
     */
    fun navigate(item: ComponentItem) {
        backStack.add(item)
    }

    fun navigateUp() {
        // The bottom screen is never removed, so navigateUp on the library does nothing.
        if (backStack.size > 1) backStack.removeLast()
    }
}

/**
 * Pops one screen through navigateUp, and the label is optional.
 */
@Composable
fun BackButton(navigator: ComponentNavigator, modifier: Modifier, color: Color, showLabel: Boolean) =
    TextButton(onClick = { navigator.navigateUp() }, modifier = modifier.padding(8.dp)) {
        // The same text serves as the icon's content description.
        androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = color)
        if (showLabel) androidx.compose.material3.Text("返回", color = color)
    }

/**
 * type selects the colors in ToastHost; durationMillis is how long it shows.
 */
data class Toast(val message: String, val type: Int, val durationMillis: Long)

/** Holds the toast on show; type 1 is an error. */
class ToastManager {
    /**
     * A new toast replaces the one on show.
     */
    var toast by mutableStateOf<Toast?>(null)

    /**
     * Type 1 uses the error colors, and any other type uses the inverse surface colors.
     */
    fun showToast(message: String, type: Int, durationMillis: Long) {
        toast = Toast(message, type, durationMillis)
    }
}

@Composable
fun ToastHost(manager: ToastManager, modifier: Modifier) {
    // Returns without drawing anything when no toast is set.
    val toast = manager.toast ?: return
    // Keyed on the toast, so a different toast restarts the timer; when the delay ends, the toast
    // is cleared.
    LaunchedEffect(toast) {
        delay(toast.durationMillis)
        manager.toast = null
    }
    // Drawn in the bottom center, 96 dp above the edge.
    Box(modifier.padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
        val colors = MaterialTheme.colorScheme
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (toast.type == 1) colors.errorContainer else colors.inverseSurface,
            contentColor = if (toast.type == 1) colors.onErrorContainer else colors.inverseOnSurface
        ) { androidx.compose.material3.Text(toast.message, Modifier.padding(16.dp, 10.dp)) }
    }
}

@Composable
fun ImgLoadingProgressRing(modifier: Modifier) = CircularProgressIndicator(modifier)

/** Text whose size follows the global scale. */
@Composable
fun Text(text: String, scaleFactor: Float) =
    androidx.compose.material3.Text(text, fontSize = LocalTextStyle.current.fontSize * scaleFactor)

/**
 * Forwards to the Material icon with its default tint.
 */
@Composable
fun Icon(imageVector: ImageVector, description: String?) = androidx.compose.material3.Icon(imageVector, description)

/**
 * Short names for two default Material icons.
 */
object FIcons {
    val Edit = Icons.Default.Edit
    val SelectAll = Icons.Default.SelectAll
}
