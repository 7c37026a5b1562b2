// Stand-in for the chat site's server, which can't be had here: the API and the ring WebSocket that
// the app uses, on 127.0.0.1 (okhttp's MockWebServer), state in memory. Users (id -> name) and their
// tokens are given by whoever starts it; call, take and message do what a second user does.
package chatserver

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class ChatServer(private val names: Map<String, String>, private val tokens: Map<String, String>) {
  private class Call(val from: String, val to: String)

  /** Push settings for /api/app/config ({apiKey, appId, projectId, senderId}); null: none. */
  @Volatile var fcm: JSONObject? = null
  /** user id -> {token, device} registered through /api/push/fcm. */
  val pushTokens = ConcurrentHashMap<String, JSONObject>()
  /** call id -> reason of its end. */
  val ended = ConcurrentHashMap<String, String>()
  /** user id -> open ring sockets (each got its hello). */
  val rings = ConcurrentHashMap<String, CopyOnWriteArrayList<WebSocket>>()

  private val calls = ConcurrentHashMap<String, Call>()
  private val server = MockWebServer()

  val url get() = "http://127.0.0.1:${server.port}"

  fun start() = apply {
    server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = handle(request) }
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  fun shutdown() {
    rings.values.flatten().forEach { it.close(1001, "bye") }
    server.shutdown()
  }

  // A second user calls `to`; returns the call's id.
  fun call(from: String, to: String, video: Boolean = false, group: String? = null, chat: Long = 0): String {
    val id = UUID.randomUUID().toString()
    calls[id] = Call(from, to)
    send(listOf(to), JSONObject().put("t", "call_in").put("call", id).put("from", from).put("video", video)
      .put("group", group ?: JSONObject.NULL).put("chat", chat).put("users", users(from, to)))
    return id
  }

  // The callee took the call on another device.
  fun take(id: String) {
    val call = calls[id] ?: return
    send(listOf(call.to), JSONObject().put("t", "call_taken").put("call", id))
  }

  // A message to a chat: everyone gets it, the sender's other devices too.
  fun message(from: String, chat: Long, body: String, kind: String = "text", file: JSONObject? = null, deleted: Boolean = false) {
    val m = JSONObject().put("from", from).put("chat", chat).put("kind", kind).put("body", body)
      .put("file", file ?: JSONObject.NULL).put("deleted", deleted)
    send(names.keys, JSONObject().put("t", "msg").put("msg", m).put("users", users(from)))
  }

  private fun users(vararg ids: String) =
    JSONObject().apply { ids.forEach { put(it, JSONObject().put("name", names[it])) } }

  private fun send(to: Collection<String>, frame: JSONObject) =
    to.forEach { u -> rings[u]?.forEach { it.send(frame.toString()) } }

  // Signed in: a Bearer token or a token in the query.
  private fun user(r: RecordedRequest) =
    tokens[r.getHeader("Authorization")?.removePrefix("Bearer ") ?: r.requestUrl?.queryParameter("token")]

  private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

  private fun handle(r: RecordedRequest): MockResponse {
    val url = r.requestUrl ?: return MockResponse().setResponseCode(400)
    val path = url.encodedPath
    val end = Regex("/api/calls/([^/]+)/end").matchEntire(path)
    return when {
      r.method == "GET" && path == "/api/app/config" -> json(fcm?.let { JSONObject().put("fcm", it) } ?: JSONObject())
      r.method == "POST" && path == "/api/push/fcm" -> {
        val u = user(r) ?: return MockResponse().setResponseCode(401)
        val b = JSONObject(r.body.readUtf8())
        pushTokens[u] = JSONObject().put("token", b.getString("token")).put("device", b.optString("device"))
        json(JSONObject().put("ok", true))
      }
      r.method == "POST" && end != null -> {
        val id = end.groupValues[1]
        val call = calls.remove(id) ?: return MockResponse().setResponseCode(404)
        ended[id] = JSONObject(r.body.readUtf8()).optString("reason")
        val by = user(r)
        send(listOf(call.from, call.to).filter { it != by }, JSONObject().put("t", "call_end").put("call", id))
        json(JSONObject().put("ok", true))
      }
      path == "/ws" && url.queryParameter("mode") == "ring" -> {
        val u = user(r) ?: return MockResponse().setResponseCode(401)
        MockResponse().withWebSocketUpgrade(ring(u))
      }
      else -> MockResponse().setResponseCode(404)
    }
  }

  private fun ring(u: String) = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      webSocket.send(JSONObject().put("t", "hello").toString())
      rings.getOrPut(u) { CopyOnWriteArrayList() } += webSocket
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      rings[u]?.remove(webSocket); webSocket.close(1000, null)
    }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { rings[u]?.remove(webSocket) }
  }
}
