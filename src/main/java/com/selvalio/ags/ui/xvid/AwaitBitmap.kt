/*
 * Suspends until the deferred bitmap completes, then returns that bitmap.
 */
package com.selvalio.ags.ui.xvid

import android.graphics.Bitmap

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitBitmap(ch: CompletableDeferred<Bitmap>): Bitmap = ch.await()
