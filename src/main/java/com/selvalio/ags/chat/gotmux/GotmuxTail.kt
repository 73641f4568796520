package com.selvalio.ags.chat.gotmux

/**
 * Live-tail decisions. Pure cursor math deciding what to fetch.
 */
object GotmuxTail {
    /**
     * @param histEnd resident buffer highest absolute index (cursor target)
     * @param absLive live absolute index; a gap above [MAX_GAP] or a negative gap drops the tail
     */
    fun plan(histEnd: Int, absLive: Int, sinceLastReq: Double, inFlight: Boolean, chunkMax: Int): Plan {
        val gap = absLive - histEnd
        // A live index behind the buffer drops the tail. An equal index means there is nothing to
        // fetch.
        if (gap <= 0) return if (gap < 0) Plan.Drop else Plan.None
        if (gap > MAX_GAP) return Plan.Drop
        if (inFlight || sinceLastReq < MIN_INTERVAL) return Plan.None
        // For example, with gap 250 and chunkMax 100, this fetches 100 from histEnd.
        return Plan.Request(histEnd, minOf(gap, chunkMax))
    }

    const val MAX_GAP = 400
    const val MIN_INTERVAL = 0.5

    sealed class Plan {
        data class Request(val from: Int, val n: Int) : Plan()
        object None : Plan()
        object Drop : Plan()
    }
}
