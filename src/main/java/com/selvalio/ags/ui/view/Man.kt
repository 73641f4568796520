package com.selvalio.ags.ui.view

/**
 * Một màn của máy.
 */
data class Man(
    val index: Int,
    val width: Int?, val height: Int?,
    val label: String?,
    val ma: String?,   // mã định danh của màn
)
