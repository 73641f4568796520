/*
 * Queries MediaStore image IDs newest-first, builds URIs for the first three and decodes small
 * bitmaps; a query failure yields an empty list.
 */
package com.selvalio.ags.ui.chat

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore

/** Load 3 ảnh mới nhất từ MediaStore. */
internal fun loadRecentImages(ctx: Context): List<Pair<Uri, Bitmap?>> =
    runCatching {
        val out = mutableListOf<Pair<Uri, Bitmap?>>()
        val cols = arrayOf(MediaStore.Images.Media._ID)
        val order = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        ctx.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, null, null, order,
        )?.use { c ->
            while (c.moveToNext() && out.size < 3) {
                // Builds the content URI from the row's _ID, the only column queried, so index 0.
                val uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0),
                )
                // A per-image runCatching turns one unreadable file into a null bitmap without
                // losing the other results.
                val bmp = runCatching {
                    // With inSampleSize 8 the decode is at 1/8 width and height, e.g. 4000x3000
                    // becomes 500x375.
                    ctx.contentResolver.openInputStream(uri)?.use { input ->
                        BitmapFactory.decodeStream(
                            input, null,
                            BitmapFactory.Options().apply { inSampleSize = 8 },
                        )
                    }
                }.getOrNull()
                out.add(uri to bmp)
            }
        }
        out
    }.getOrDefault(emptyList())
