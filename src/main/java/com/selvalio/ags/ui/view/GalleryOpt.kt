package com.selvalio.ags.ui.view

/** 图库磁贴。 */
data class GalleryOpt(val label: String, val value: String, val image: String, val video: String?, val suggest: Boolean)
