/*
 * Controls what a viewer WebView loads and injects. When js is on, each finished page gets script
 * injection, and navigations follow WebNavPolicy verdicts. Subresource requests for agsview: URLs
 * are fetched from the host, others outside the page directory get 403, and the rest go to
 * WebView. Serving agsview: needs root, session and target all set; otherwise those URLs reach
 * WebView unhandled.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

import java.io.ByteArrayInputStream

/**
 * js gates all injection, baseUrl feeds the file-bridge check, and dir feeds the subresource scope
 * check.
 */
class ViewerWebViewClient internal constructor(
    private val js: Boolean,
    private val baseUrl: String,
    private val context: Context,
    private val root: String?,
    private val session: AGSSession?,
    private val target: ConvTarget?,
    private val dir: String,
) : WebViewClient() {
    // Bơm bridge file (nếu WebNavPolicy cho phép) và bridge cử chỉ khi trang tải xong.
    // Cờ __agsFileBridge trong JS tránh bơm trùng khi onPageFinished bắn lại.
    override fun onPageFinished(view: WebView, url: String?) {
        if (!js) return // Không JS thì không bơm gì.
        // The script sends each blob once, tracked in a WeakSet, through AgsFile begin, chunk and
        // end, and calls abort when a chunk returns false or anything throws. Chunks are 512 KiB,
        // so a 2 MiB blob takes four chunk calls. Blobs come from an ags:file event, a same-window
        // ags:file message, or a click on a download link with a blob: href.
        if (WebNavPolicy.shouldInjectBridge(url, baseUrl)) {
            // Bridge gửi blob từ trang về native theo từng khúc qua AgsFile.
            view.evaluateJavascript("(function(){ if(window.__agsFileBridge||!window.AgsFile) return; window.__agsFileBridge=true; var H=window.AgsFile, CH=512*1024, sent=new WeakSet();\n function b64(u){var s=\"\";for(var i=0;i<u.length;i+=0x8000)s+=String.fromCharCode.apply(null,u.subarray(i,i+0x8000));return btoa(s);}\n async function send(n,m,b){var id=H.begin(String(n||\"file\"),String(m||b.type||\"\"));try{for(var o=0;o<b.size;o+=CH){var u=new Uint8Array(await b.slice(o,o+CH).arrayBuffer());if(!H.chunk(id,b64(u)))throw new Error(\"khúc hỏng\");}H.end(id);}catch(e){H.abort(id);throw e;}}\n function take(d){if(!d||!(d.blob instanceof Blob)||sent.has(d.blob))return false;sent.add(d.blob);send(d.name,d.mime,d.blob).catch(function(e){console.error(\"ags:file\",e);});return true;}\n window.addEventListener(\"ags:file\",function(e){if(take(e.detail))e.preventDefault();});\n window.addEventListener(\"message\",function(e){var d=e.data;if(!d||d.type!==\"ags:file\"||e.source!==window)return;if(take(d))window.postMessage({type:\"ags:file:ok\",name:d.name},\"*\");});\n document.addEventListener(\"click\",function(e){var a=e.target&&e.target.closest&&e.target.closest(\"a[download]\");if(!a||!a.href||a.href.indexOf(\"blob:\")!==0)return;e.preventDefault();fetch(a.href).then(function(r){return r.blob();}).then(function(b){return send(a.getAttribute(\"download\")||\"file\",b.type,b);}).catch(function(x){console.error(x);});},true);})();", null)
        }
        // Runs whenever js is on, even where the file bridge was refused. A touch inside an
        // element marked data-ags-no-swipe sends khoa true, and touchend or touchcancel sends khoa
        // false. agsStudy wraps agsStudyNative in a Promise that rejects on an empty reply or a
        // __err field.
        view.evaluateJavascript("(function(){\n  window.agsStudyV=2;\n  if(!window.agsGesture){window.agsGesture={postMessage:function(o){try{agsGesture.postMessage(JSON.stringify(o));}catch(e){}}};}\n  if(window.agsStudyNative&&!window.agsStudy){\n    window.agsStudy={postMessage:function(o){return new Promise(function(res,rej){try{var r=agsStudyNative.postMessage(JSON.stringify(o));if(r){var j=JSON.parse(r);if(j&&j.__err)rej(new Error(j.__err));else res(j);}else rej(new Error('không lưu được'));}catch(e){rej(e);}});}};\n  }\n  function lock(on){try{window.agsGesture.postMessage(JSON.stringify({khoa:!!on}));}catch(e){}}\n  document.addEventListener('touchstart',function(e){var t=e.target;while(t){if(t.getAttribute&&t.getAttribute('data-ags-no-swipe')!=null){lock(true);return;}t=t.parentElement;}},{passive:true});\n  document.addEventListener('touchend',function(){lock(false);},{passive:true});\n  document.addEventListener('touchcancel',function(){lock(false);},{passive:true});\n})();", null)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val u = request.url.toString()
        // agsview: do shouldInterceptRequest phục vụ -> cho qua.
        if (u.startsWith("agsview:")) return false
        // Returning false lets WebView load the URL and true cancels it; hasGesture tells the
        // policy whether a user action started the navigation.
        return when (WebNavPolicy.navigation(u, request.hasGesture())) {
            WebNavPolicy.Verdict.ALLOW -> false
            // NEW_TASK allows starting from a non-Activity context; a failed launch is swallowed
            // and the navigation is still cancelled.
            WebNavPolicy.Verdict.OPEN_EXTERNAL -> { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                true }
            WebNavPolicy.Verdict.BLOCK -> true
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val u = request.url.toString()
        if (u.startsWith("agsview:") && root != null && session != null && target != null) {
            // The path is normalized before it is checked against root; a missing path is checked
            // as empty.
            val rel = AgsViewScheme.normalizePath(request.url.path ?: "")
            if (!AgsViewScheme.allowed(rel, root)) return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            return try {
                // A new HostClient is built for each request; any Throwable from the fetch yields
                // an empty 502.
                val bytes = HostClient(context, session, target).bytes(rel)
                val mime = AgsViewScheme.mime(rel)
                // mimeType drops any parameters after ';', and the header adds charset=utf-8 to
                // text, json, javascript and svg types, so text/html becomes text/html;
                // charset=utf-8 while image/png stays as it is.
                WebResourceResponse(
                    mime.substringBefore(';'), "utf-8", 200, "OK",
                    mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-cache",
                        "Content-Type" to if (mime.startsWith("text/") || mime.contains("json") || mime.contains("javascript") || mime.contains("svg")) "$mime; charset=utf-8" else mime),
                    ByteArrayInputStream(bytes),
                )
            } catch (_: Throwable) { WebResourceResponse("text/plain", "utf-8", 502, "Bad Gateway", emptyMap(), ByteArrayInputStream(ByteArray(0))) }
        }
        // Tài nguyên ngoài phạm vi thư mục của trang bị chặn 403.
        if (!WebNavPolicy.subresource(u, dir) && !u.startsWith("agsview:")) {
            return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
        // Còn lại để WebView tự xử lý.
        return null
    }
}
