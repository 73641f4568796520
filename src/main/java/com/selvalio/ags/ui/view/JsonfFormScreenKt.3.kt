package com.selvalio.ags.ui.view

// Helpers that read and write the gallery's fullscreen and video-file state, plus a generic
// rethrow helper.

private fun galleryFull(full: androidx.compose.runtime.MutableState<Boolean>): Boolean = full.value

/**
 * Writing the state value triggers recomposition of anything that reads it.
 */
private fun setGalleryFull(full: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) = run { full.value = v }

private fun galleryVideoFile(videoFile: androidx.compose.runtime.State<java.io.File?>): java.io.File? = videoFile.value

/**
 * Throws the receiver itself, whatever T is; the Nothing return lets callers use it as an
 * expression.
 */
private inline fun <reified T : Throwable> Throwable.rethrow(): Nothing = throw this
