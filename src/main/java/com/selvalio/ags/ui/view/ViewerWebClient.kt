/*
 * Runs a viewer page inside a WebView. After each load it injects a file-download bridge and the
 * study and gesture bridges. It decides per navigation whether to load in place, hand off to
 * another app or block, and serves agsview: requests from the host. The js flag gates all
 * injection, and baseUrl further gates the file bridge through WebNavPolicy. agsview: content is
 * fetched only when root, sess and tgt are all set.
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

// WebViewClient: tiêm cầu tệp/ghi chú, phục vụ agsview: qua HostClient, chặn điều hướng thoát.
internal class ViewerWebClient(
    private val js: Boolean,
    private val baseUrl: String?,
    private val context: Context,
    private val root: String?,
    private val sess: AGSSession?,
    private val tgt: ConvTarget?,
    private val dir: String?
) : WebViewClient() {
    /**
     * The file bridge installs once per page and needs window.AgsFile. It sends a Blob as begin,
     * one chunk per 512 KiB slice, then end, or abort if a chunk returns false. Blobs come from an
     * "ags:file" event, a same-window "ags:file" postMessage (answered with "ags:file:ok") or a
     * capture-phase click on a[download] with a blob: href. A WeakSet skips a Blob that was
     * already sent.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        // With js off, nothing is injected, neither the file bridge nor the study and gesture
        // scripts.
        if (!js) return
        // Cầu tệp: Blob và <a download> (blob:) → gửi bytes theo khúc base64 qua AgsFile.
        // Chỉ tiêm khi WebNavPolicy cho phép với trang này.
        if (WebNavPolicy.shouldInjectBridge(url, baseUrl)) view.evaluateJavascript(
            """(function(){ if(window.__agsFileBridge||!window.AgsFile) return; window.__agsFileBridge=true; var H=window.AgsFile, CH=512*1024, sent=new WeakSet();
 function b64(u){var s="";for(var i=0;i<u.length;i+=0x8000)s+=String.fromCharCode.apply(null,u.subarray(i,i+0x8000));return btoa(s);}
 async function send(n,m,b){var id=H.begin(String(n||"file"),String(m||b.type||""));try{for(var o=0;o<b.size;o+=CH){var u=new Uint8Array(await b.slice(o,o+CH).arrayBuffer());if(!H.chunk(id,b64(u)))throw new Error("khúc hỏng");}H.end(id);}catch(e){H.abort(id);throw e;}}
 function take(d){if(!d||!(d.blob instanceof Blob)||sent.has(d.blob))return false;sent.add(d.blob);send(d.name,d.mime,d.blob).catch(function(e){console.error("ags:file",e);});return true;}
 window.addEventListener("ags:file",function(e){if(take(e.detail))e.preventDefault();});
 window.addEventListener("message",function(e){var d=e.data;if(!d||d.type!=="ags:file"||e.source!==window)return;if(take(d))window.postMessage({type:"ags:file:ok",name:d.name},"*");});
 document.addEventListener("click",function(e){var a=e.target&&e.target.closest&&e.target.closest("a[download]");if(!a||!a.href||a.href.indexOf("blob:")!==0)return;e.preventDefault();fetch(a.href).then(function(r){return r.blob();}).then(function(b){return send(a.getAttribute("download")||"file",b.type,b);}).catch(function(x){console.error(x);});},true);})();""",
            null)
        // Ghi chú học: tiêm shim AgsGhiChu, dựng cầu agsStudy (v2) và cầu cử chỉ khoá vuốt.
        view.evaluateJavascript(AgsGhiChu.SHIM, null)
        // agsStudy turns agsStudyNative's synchronous string reply into a Promise. It resolves to
        // the parsed JSON, and rejects on a __err field or an empty reply. A touchstart under any
        // element with data-ags-no-swipe sends khoa true, and touchend or touchcancel sends false.
        view.evaluateJavascript(
            """(function(){
  window.agsStudyV=2;
  if(!window.agsGesture){window.agsGesture={postMessage:function(o){try{agsGesture.postMessage(JSON.stringify(o));}catch(e){}}};}
  if(window.agsStudyNative&&!window.agsStudy){
    window.agsStudy={postMessage:function(o){return new Promise(function(res,rej){try{var r=agsStudyNative.postMessage(JSON.stringify(o));if(r){var j=JSON.parse(r);if(j&&j.__err)rej(new Error(j.__err));else res(j);}else rej(new Error('không lưu được'));}catch(e){rej(e);}});}};
  }
  function lock(on){try{window.agsGesture.postMessage(JSON.stringify({khoa:!!on}));}catch(e){}}
  document.addEventListener('touchstart',function(e){var t=e.target;while(t){if(t.getAttribute&&t.getAttribute('data-ags-no-swipe')!=null){lock(true);return;}t=t.parentElement;}},{passive:true});
  document.addEventListener('touchend',function(){lock(false);},{passive:true});
  document.addEventListener('touchcancel',function(){lock(false);},{passive:true});
})();""",
            null)
    }

    /**
     * Returning false lets the WebView load the URL itself, while true cancels it. agsview: links
     * skip the policy and always load in place.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val u = request.url.toString()
        if (u.startsWith("agsview:")) return false
        return when (WebNavPolicy.navigation(u, request.hasGesture())) {
            WebNavPolicy.Verdict.ALLOW -> false
            // Mở bằng ứng dụng ngoài; lỗi (vd không có ứng dụng) → bỏ qua.
            WebNavPolicy.Verdict.OPEN_EXTERNAL -> {
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity. The branch
                    // returns true whether or not the launch worked, so the WebView never follows
                    // the link.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, request.url)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                true
            }
            WebNavPolicy.Verdict.BLOCK -> true
        }
    }

    // agsview: → tải qua HostClient nếu đường được phép (không → 403, lỗi → 502);
    // tài nguyên khác không thuộc `dir` → 403.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val u = request.url.toString()
        // Locals shadow the fields so that the null checks below narrow them for HostClient.
        val sess = sess; val tgt = tgt
        if (u.startsWith("agsview:") && root != null && sess != null && tgt != null) {
            // A missing path becomes an empty string before normalizing, and the allowed check
            // against root decides the 403.
            val rel = AgsViewScheme.normalizePath(request.url.path ?: "")
            if (!AgsViewScheme.allowed(rel, root)) return WebResourceResponse(
                "text/plain",
                "utf-8",
                403,
                "Forbidden",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0))
            )
            return runCatching {
                // The whole resource is read into memory. Any throw from the fetch or the mime
                // lookup falls to the 502 below.
                val data = HostClient(context, sess, tgt).bytes(rel)
                val mt = AgsViewScheme.mime(rel)
                // The mime argument is cut at ';'. The header adds charset=utf-8 for text, json,
                // javascript and svg types, so "image/svg+xml" becomes "image/svg+xml;
                // charset=utf-8" while "image/png" stays bare.
                WebResourceResponse(
                    mt.substringBefore(';'), "utf-8", 200, "OK",
                    mapOf(
                        "Access-Control-Allow-Origin" to "*",
                        "Cache-Control" to "no-cache",
                        "Content-Type" to if (mt.startsWith("text/") || mt.contains("json") || mt.contains("javascript") || mt.contains("svg")) "$mt; charset=utf-8" else mt
                    ),
                    ByteArrayInputStream(data)
                )
            }.getOrElse {
                WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    502,
                    "Bad Gateway",
                    emptyMap(),
                    ByteArrayInputStream(ByteArray(0))
                )
            }
        }
        // An agsview: URL that reaches here lacked root, session or target and is not refused. Any
        // other URL that WebNavPolicy.subresource rejects for dir gets an empty 403.
        if (!WebNavPolicy.subresource(u, dir) && !u.startsWith("agsview:")) return WebResourceResponse(
            "text/plain",
            "utf-8",
            403,
            "Forbidden",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )
        // Null hands the request back to the WebView's normal loading.
        return null
    }
}
