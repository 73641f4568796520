package com.selvalio.ags.ui.speak

// Giá trị mặc định cho items(): trả về null với mọi phần tử.
internal object LaiXeDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key lets the lazy list fall back to position-based keys.
     */
    override fun invoke(it: Any?): Nothing? = null
}
