package com.selvalio.ags.ui.diag

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.lang.ref.WeakReference

/**
 * Toast chung của app, gọi được từ bất cứ luồng nào. Hiện trên activity đang gắn ([bind]);
 * chưa gắn activity nào thì bỏ qua. Toast mới thay toast đang hiện.
 */
object AppToast {
    private val main = Handler(Looper.getMainLooper())
    private var activity: WeakReference<Activity>? = null
    private var current: Toast? = null

    fun bind(a: Activity?) {
        activity = a?.let { WeakReference(it) }
    }

    fun show(msg: String) {
        main.post {
            val a = activity?.get()?.takeUnless { it.isFinishing || it.isDestroyed } ?: return@post
            current?.cancel()
            current = Toast.makeText(a, msg, Toast.LENGTH_SHORT).also { it.show() }
        }
    }
}
