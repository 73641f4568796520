package com.selvalio.ags.ui.xvid

import java.util.Collections

object AgsvFx {

    /** Tập id dùng chung giữa các luồng. */
    val thieu = Collections.synchronizedSet(HashSet<String>())

    /**
     * An empty id is false before any lookup; otherwise only pass keys count.
     */
    fun coFx(id: String): Boolean = id.isNotEmpty() && AgsvFxBang.pass.containsKey(id)
}
