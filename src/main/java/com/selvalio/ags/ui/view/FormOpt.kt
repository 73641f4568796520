package com.selvalio.ags.ui.view

/** 下拉/选择器的一个选项。 */
data class FormOpt(val label: String, val suggest: Boolean)
