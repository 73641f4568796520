/*
 * Sort modes whose names are persisted verbatim as preference strings.
 */
package com.selvalio.ags.data

enum class ConvSortMode {
    activity,
    position,
}
