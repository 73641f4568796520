/*
 * Reads a file whole as UTF-8; any failure yields null.
 */
package com.selvalio.ags.ui.view

import java.io.File

import kotlin.text.Charsets

private suspend fun readFileText(file: File): String? = try {
    file.readText(Charsets.UTF_8)
} catch (e: Throwable) {
    null
}
