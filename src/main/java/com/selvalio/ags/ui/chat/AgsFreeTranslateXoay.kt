/*
 * Runs onDoi with "xoay" and puts the string it returns into loi.
 */
package com.selvalio.ags.ui.chat

class AgsFreeTranslateXoay(
    private val onDoi: suspend (String) -> String,
    private val loi: androidx.compose.runtime.MutableState<String>
) {
    suspend operator fun invoke() { loi.value = onDoi("xoay") }
}
