/*
 * Orders conversation-like items: sort builds one comparator from caller-supplied accessors and a
 * mode, while searchOrder puts running items first and then newest.
 */
package com.selvalio.ags.data

object ConvSortLogic {
    // Pinned items come first; ties are broken by the mode's key and finally by descending id.
    fun <T> sort(
        items: List<T>,
        mode: ConvSortMode,
        id: (T) -> Int,
        position: (T) -> Int = { 0 },
        pinned: (T) -> Boolean = { false },
        running: (T) -> Boolean = { false },
        activity: (T) -> Double = { 0.0 },
    ): List<T> {
        return items.sortedWith(Comparator { a, b ->
            val pa = pinned(a)
            val pb = pinned(b)
            if (pa != pb) return@Comparator if (pa) -1 else 1
            // Arguments are swapped so larger ids come first; for example, ids 7 and 3 yield 7
            // then 3.
            val idCmp = id(b).compareTo(id(a))
            when (mode) {
                ConvSortMode.activity -> {
                    val ra = running(a)
                    val rb = running(b)
                    // Running items precede idle ones before any activity score is compared.
                    if (ra != rb) return@Comparator if (ra) -1 else 1
                    val c = activity(b).compareTo(activity(a))
                    if (c != 0) return@Comparator c
                    idCmp
                }
                ConvSortMode.position -> {
                    // Position sorts ascending, unlike the descending activity and id keys.
                    val c = position(a).compareTo(position(b))
                    if (c != 0) return@Comparator c
                    idCmp
                }
            }
        })
    }

    fun searchOrder(items: List<AGSConversation>, running: Set<Int>?): List<AGSConversation> {
        // A null running set marks nothing as running, leaving a plain descending-id order; pinned
        // state plays no part here.
        return items.sortedWith(
            compareByDescending<AGSConversation> { running?.contains(it.id) == true }
                .thenByDescending { it.id }
        )
    }
}
