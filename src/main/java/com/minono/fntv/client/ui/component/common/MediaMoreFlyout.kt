/*
 * Builds the more-options menu for a media item as a Fluent menu flyout: three edit entries that
 * only hide the menu, a separator, then the multi-version entry, which also forwards to the
 * optional callback. The caller draws the trigger and gets back a toggle, so the caller never
 * holds the open state. That flag is shared between the trigger and each item's handler. The
 * labels are sized by the store's font scale.
 */
package com.minono.fntv.client.ui.component.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.minono.fntv.client.ui.providable.LocalStore
import io.github.composefluent.component.FlyoutPlacement
import io.github.composefluent.component.MenuFlyoutContainer
import io.github.composefluent.component.MenuFlyoutItem
import io.github.composefluent.component.MenuFlyoutSeparator

/**
 * Wraps the caller's trigger in a menu flyout and passes it a callback that toggles the menu.
 * Every item closes the menu when picked; 管理多版本 then calls onManageVersionsClick, when there is
 * one.
 */
@Composable
fun MediaMoreFlyout(
    onManageVersionsClick: (() -> Unit)? = null,
    content: @Composable (onClick: () -> Unit) -> Unit
) {
    // Read once per composition and passed to every item's Text, so all four labels scale by the
    // same factor. They follow a change in LocalStore only when this composable recomposes.
    val scaleFactor = LocalStore.current.fontScale
    // The flyout prefers to sit below the trigger, aligned to its end edge, and adaptivePlacement
    // lets it move when that space is short. The three edit entries only set the shared flag to
    // false. The multi-version entry sets it first and then calls the callback, which is skipped
    // when null. The trigger's lambda flips the same flag, so a second press closes an open menu.
    MenuFlyoutContainer(
        flyout = {
            MenuFlyoutItem(
                text = { Text("编辑标题", scaleFactor = scaleFactor) },
                icon = { Icon(FIcons.Edit, "编辑标题") },
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                onClick = { isFlyoutVisible = false }
            )
            MenuFlyoutItem(
                text = { Text("编辑简介", scaleFactor = scaleFactor) },
                icon = { Icon(FIcons.Edit, "编辑简介") },
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                onClick = { isFlyoutVisible = false }
            )
            MenuFlyoutItem(
                text = { Text("编辑图片", scaleFactor = scaleFactor) },
                icon = { Icon(FIcons.Edit, "编辑图片") },
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                onClick = { isFlyoutVisible = false }
            )
            MenuFlyoutSeparator(modifier = Modifier.padding(horizontal = 1.dp))
            MenuFlyoutItem(
                text = { Text("管理多版本", scaleFactor = scaleFactor) },
                icon = { Icon(FIcons.SelectAll, "管理多版本") },
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                onClick = {
                    isFlyoutVisible = false
                    onManageVersionsClick?.invoke()
                }
            )
        },
        placement = FlyoutPlacement.BottomAlignedEnd,
        adaptivePlacement = true,
        content = {
            Box(
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}),
                contentAlignment = Alignment.TopStart
            ) {
                // The trigger toggles the flyout open and closed
                content({ isFlyoutVisible = !isFlyoutVisible })
            }
        }
    )
}
