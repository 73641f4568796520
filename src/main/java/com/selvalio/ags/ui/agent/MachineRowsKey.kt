package com.selvalio.ags.ui.agent

/** Default content type for the machine rows list: none for every item. */
object MachineRowsKey : (Any?) -> Any? {
    /**
     * Ignores its argument; every item maps to the same null value.
     */
    override fun invoke(it: Any?): Any? = null
}
