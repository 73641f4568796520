/*
 * Resumes the waiting once call with all audio collected so far, unless it was already resumed or
 * cancelled.
 */
package com.selvalio.ags.ui.speak

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class OnClosedResume(
    private val cont: CancellableContinuation<ByteArray>,
    private val audio: ArrayList<Byte>,
) : () -> Unit {
    override fun invoke() {
        if (cont.isActive) cont.resume(audio.toByteArray())
    }
}
