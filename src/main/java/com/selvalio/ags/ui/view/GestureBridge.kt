package com.selvalio.ags.ui.view

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

// Cau nối JS -> Native. postMessage có @JavascriptInterface chay o background thread cua JavaBridge,
// nên chuyển sang main thread trước khi gọi gesture.
class GestureBridge internal constructor(private val gesture: AgsGestureHandler) {
    /**
     * Returns at once; gesture.nhan runs later on the main thread, so JavaScript never sees its
     * result.
     */
    @JavascriptInterface
    fun postMessage(json: String) { Handler(Looper.getMainLooper()).post { gesture.nhan(json) } }
}
