package com.selvalio.ags.ui.chat

/** Shared no-op action. */
internal object NoOpAction : () -> Unit {
    /**
     * Does nothing; as an object, every use shares one instance.
     */
    override fun invoke() {}
}
