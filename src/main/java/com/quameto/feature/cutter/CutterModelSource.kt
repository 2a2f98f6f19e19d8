/*
 * Origin of a cutter model: the central FENIX360 catalog or a local entry.
 */
package com.quameto.feature.cutter

enum class CutterModelSource {
    FENIX360,
    LOCAL,
}
