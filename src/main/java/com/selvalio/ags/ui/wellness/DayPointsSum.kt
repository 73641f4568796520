package com.selvalio.ags.ui.wellness

/** Adds two point values when summing a day's profile. */
internal val dayPointsSum: (Int, Int) -> Int = Int::plus
