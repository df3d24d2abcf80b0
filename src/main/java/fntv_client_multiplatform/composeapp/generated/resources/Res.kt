// Written by hand: with Maven no Gradle plugin generates this accessor of the composeResources folder.
@file:OptIn(InternalResourceApi::class)

package fntv_client_multiplatform.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

object Res {
    object drawable
}

/**
 * Offset and size of -1 read the whole file. The path must match where composeResources are packed
 * into the jar.
 */
val Res.drawable.github_logo by lazy {
    DrawableResource(
        "drawable:github_logo",
        setOf(ResourceItem(setOf(), "composeResources/fntv_client_multiplatform.composeapp.generated.resources/drawable/github_logo.png", -1, -1))
    )
}
