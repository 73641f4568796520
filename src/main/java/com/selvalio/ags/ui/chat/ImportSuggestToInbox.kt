package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.data.AgsInbox
import java.io.File

// Copies the suggested image into a cache file, imports it into the inbox and removes the copy.
fun importSuggestToInbox(context: Context, suggest: Suggest): Boolean {
    return runCatching {
        val temp = File(context.cacheDir, "inbox-sg-${suggest.id}.jpg")
        context.contentResolver.openInputStream(suggest.uri)?.use { input ->
            temp.outputStream().use { input.copyTo(it) }
        }
        // The finally deletes the cache copy whether or not the import throws; runCatching turns
        // any failure into false.
        try {
            AgsInbox.ensure(context).importFile(temp, "anh-${suggest.id}.jpg", "suggest", "image")
        } finally {
            temp.delete()
        }
    }.isSuccess
}
