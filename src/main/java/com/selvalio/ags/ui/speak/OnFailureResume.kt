/*
 * Resumes the waiting once call with an empty array on socket failure, which synthesize treats as
 * no audio.
 */
package com.selvalio.ags.ui.speak

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class OnFailureResume(
    private val cont: CancellableContinuation<ByteArray>,
) : () -> Unit {
    override fun invoke() {
        if (cont.isActive) cont.resume(ByteArray(0))
    }
}
