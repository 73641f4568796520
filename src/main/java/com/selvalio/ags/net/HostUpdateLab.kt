/*
 * Holds four settable handler slots, each null until assigned, whose function types fix what
 * callers pass in and get back.
 */
package com.selvalio.ags.net

import com.selvalio.ags.data.ConvTarget

import kotlin.Pair

object HostUpdateLab {
    var refreshHandler: (suspend (ConvTarget) -> Unit)? = null
    var datCheDoHandler: ((ConvTarget, String) -> Pair<Int, String>)? = null
    var caiHandler: ((String, Boolean) -> HostUpdateLogic.CaiReply)? = null
    var beginUpdateHandler: ((ConvTarget) -> Unit)? = null
}
