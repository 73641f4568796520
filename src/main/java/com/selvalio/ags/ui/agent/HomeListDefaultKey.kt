package com.selvalio.ags.ui.agent

/** Default item function for `items`: ignores its argument and always returns null. */
object HomeListDefaultKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type makes null the only possible result.
     */
    override fun invoke(it: Any?): Nothing? = null
}
