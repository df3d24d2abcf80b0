// Stand-in for the Fluent design library (io.github.composefluent), which no registry here serves:
// its theme values are handed on to Material3's.
package io.github.composefluent

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

class FluentColors(primary: Color, val system: SystemColors) {
    val text = TextColors(TextColor(primary))
}
class TextColors(val text: TextColor)
class TextColor(val primary: Color)
class SystemColors(val critical: Color)
class FluentTypography(val title: TextStyle, val bodyStrong: TextStyle)
class FluentShapes(val control: Shape)

object FluentTheme {
    /**
     * The colors are read from the Material3 color scheme. The Fluent library's theme carries its
     * own Fluent palette instead.
     */
    val colors: FluentColors
        @Composable get() = FluentColors(MaterialTheme.colorScheme.onBackground, SystemColors(MaterialTheme.colorScheme.error))
    val typography: FluentTypography
        @Composable get() = FluentTypography(MaterialTheme.typography.headlineMedium, MaterialTheme.typography.titleSmall)
    val shapes: FluentShapes
        @Composable get() = FluentShapes(RoundedCornerShape(4.dp))
}
