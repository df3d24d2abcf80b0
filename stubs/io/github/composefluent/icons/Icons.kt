// Stand-in for the Fluent icon set (io.github.composefluent.icons), which no registry here serves;
// each icon in icons.regular is handed on to the Material icon of the same meaning.
package io.github.composefluent.icons

object Icons {
    object Default
}
