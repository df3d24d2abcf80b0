// Stand-in for the Fluent design library's components (io.github.composefluent), which no registry
// here serves: each is handed on to the Material3 component that does the same work.
package io.github.composefluent.component

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle

@Composable
fun Text(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified, style: TextStyle = LocalTextStyle.current) =
    androidx.compose.material3.Text(text, modifier, color, style = style)

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, tint: Color = LocalContentColor.current) =
    androidx.compose.material3.Icon(imageVector, contentDescription, tint = tint)

@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    androidx.compose.material3.Button(onClick, modifier, content = content)

@Composable
fun Switcher(checked: Boolean, onCheckStateChange: (Boolean) -> Unit) = Switch(checked, onCheckStateChange)

@Composable
fun TextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: @Composable () -> Unit = {}) =
    OutlinedTextField(value, onValueChange, modifier, placeholder = placeholder, singleLine = true)

@Composable
fun CardExpanderItem(
    heading: @Composable () -> Unit,
    caption: @Composable () -> Unit = {},
    icon: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
    onClick: (() -> Unit)? = null,
) = OutlinedCard {
    ListItem(
        headlineContent = heading, supportingContent = caption, leadingContent = icon, trailingContent = trailing,
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    )
}

@Composable
fun Expander(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    heading: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape? = null,
    icon: @Composable () -> Unit = {},
    caption: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
    expandContent: @Composable ColumnScope.() -> Unit = {},
) = OutlinedCard(modifier, shape = shape ?: androidx.compose.material3.CardDefaults.outlinedShape) {
    ListItem(
        headlineContent = heading, supportingContent = caption, leadingContent = icon, trailingContent = trailing,
        modifier = Modifier.clickable(interactionSource, null, enabled) { onExpandedChange(!expanded) }
    )
    if (expanded) Column(content = expandContent)
}

@Composable
fun ComboBox(header: String?, placeholder: String?, selected: Int?, items: List<String>, onSelectionChange: (Int, String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // The header serves only as a fallback button label, used when nothing is selected and no
        // placeholder is given. The Fluent library shows the header as a label above the box
        // instead.
        TextButton(onClick = { open = true }) { Text(selected?.let { items[it] } ?: placeholder ?: header ?: "") }
        DropdownMenu(open, { open = false }) {
            items.forEachIndexed { index, item ->
                DropdownMenuItem({ Text(item) }, { open = false; onSelectionChange(index, item) })
            }
        }
    }
}

@Composable
fun rememberScrollbarAdapter(scrollState: ScrollState): ScrollbarAdapter =
    androidx.compose.foundation.rememberScrollbarAdapter(scrollState)

@Composable
fun ScrollbarContainer(adapter: ScrollbarAdapter, content: @Composable BoxScope.() -> Unit) = Box {
    content()
    VerticalScrollbar(adapter, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
}

/**
 * This stub has only one placement. The Fluent library offers several flyout placements.
 */
enum class FlyoutPlacement { BottomAlignedEnd }

class MenuFlyoutScope {
    var isFlyoutVisible by mutableStateOf(false)
}

/**
 * The placement and adaptivePlacement arguments are ignored, so the menu opens wherever
 * Material3's DropdownMenu puts it. The Fluent library positions the flyout according to them.
 */
@Composable
fun MenuFlyoutContainer(
    flyout: @Composable MenuFlyoutScope.() -> Unit,
    placement: FlyoutPlacement,
    adaptivePlacement: Boolean,
    content: @Composable MenuFlyoutScope.() -> Unit,
) {
    val scope = remember { MenuFlyoutScope() }
    Box {
        scope.content()
        DropdownMenu(scope.isFlyoutVisible, { scope.isFlyoutVisible = false }) { scope.flyout() }
    }
}

@Composable
fun MenuFlyoutItem(text: @Composable () -> Unit, icon: @Composable () -> Unit, modifier: Modifier, onClick: () -> Unit) =
    DropdownMenuItem(text, onClick, modifier, leadingIcon = icon)

@Composable
fun MenuFlyoutSeparator(modifier: Modifier) = HorizontalDivider(modifier)
