package stubs

// Shared by the stand-in servers in this folder (AccountServer, AgsHostServer, DebugStation): an okhttp
// MockWebServer on 127.0.0.1 whose Dispatcher looks each request up in a route table. A part adds the
// endpoints its jobs call with route("METHOD", "path regex") { call -> response }, next to the others.

import java.net.InetAddress
import java.net.URLDecoder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

open class StandIn {
    /** One request: [params] are the groups of the route's regex, in order. */
    class Call(val request: RecordedRequest, val params: List<String>) {
        val bytes: ByteArray = request.body.readByteArray()
        val body: String get() = String(bytes, Charsets.UTF_8)
        fun json(): JSONObject = JSONObject(body.ifBlank { "{}" })
        fun id(i: Int = 0): Int = params[i].toInt()
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        fun header(name: String): String? = request.getHeader(name)
        val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")
        /** A field of an application/x-www-form-urlencoded body. */
        fun form(name: String): String? = body.split('&').map { it.split('=', limit = 2) }
            .firstOrNull { URLDecoder.decode(it[0], "UTF-8") == name }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
    }

    private class Route(val method: String, val path: Regex, val handler: (Call) -> MockResponse)
    private val routes = mutableListOf<Route>()
    val server = MockWebServer()
    val url: String get() = "http://127.0.0.1:${server.port}"

    /** [path] is matched against the whole path without its leading "/" and without the query. */
    fun route(method: String, path: String, handler: (Call) -> MockResponse) {
        routes += Route(method, Regex(path), handler)
    }

    /** Answers before the route table when it returns a response (a gate, a sign-in check). */
    protected open fun guard(request: RecordedRequest, path: String): MockResponse? = null

    fun start(): StandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandIn) {
                val path = request.requestUrl?.encodedPath.orEmpty().removePrefix("/")
                guard(request, path)?.let { return it }
                for (r in routes) {
                    if (r.method != request.method) continue
                    val m = r.path.matchEntire(path) ?: continue
                    return r.handler(Call(request, m.groupValues.drop(1)))
                }
                json(JSONObject().put("error", "no route: ${request.method} /$path"), 404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun close() = server.shutdown()
}

fun json(body: Any, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

fun errorJson(code: Int, message: String): MockResponse = json(JSONObject().put("error", message), code)
