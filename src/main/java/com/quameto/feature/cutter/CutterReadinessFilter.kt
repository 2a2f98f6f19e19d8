/*
 * Three filter constants, ALL, READY and PENDING, holding no behavior.
 */
package com.quameto.feature.cutter

internal enum class CutterReadinessFilter { ALL, READY, PENDING }
