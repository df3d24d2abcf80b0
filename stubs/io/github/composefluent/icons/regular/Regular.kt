// Stand-in for the Fluent regular icons: each is the Material icon of the same meaning.
package io.github.composefluent.icons.regular

import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.ZoomIn
import io.github.composefluent.icons.Icons
import androidx.compose.material.icons.Icons as M

/**
 * Each icon here is a Material glyph, so it looks unlike the Fluent library's regular icon of that
 * name. Only the meaning matches.
 */
val Icons.Default.ArrowDownload get() = M.Default.Download
val Icons.Default.ArrowSync get() = M.Default.Sync
val Icons.Default.Beaker get() = M.Default.Science
val Icons.Default.Cloud get() = M.Default.Cloud
val Icons.Default.DarkTheme get() = M.Default.DarkMode
val Icons.Default.Document get() = M.Default.Description
val Icons.Default.History get() = M.Default.History
val Icons.Default.Person get() = M.Default.Person
val Icons.Default.SignOut get() = M.AutoMirrored.Default.Logout
val Icons.Default.WeatherMoon get() = M.Default.Bedtime
val Icons.Default.ZoomIn get() = M.Default.ZoomIn
