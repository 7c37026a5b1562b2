/*
 * Runs as a foreground service that holds a single ring-mode WebSocket and turns its events into
 * incoming-call screens and message notifications. onStartCommand posts the foreground
 * notification and calls connect. Socket callbacks arrive on OkHttp threads and are posted to the
 * main-thread handler, where a generation check drops those from replaced sockets before handle or
 * lost runs. lost clears ws and schedules connect after a backoff, while a network-available
 * callback resets the backoff and reconnects at once. ws, retry and gen are read and written only
 * on the main thread.
 */
package pro.garrotor.chats

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Держит WebSocket с чат-сервером, когда приложение убрано из задачника.
 * Работает только если в настройках включён keepAlive, иначе останавливается.
 * Открывает socket в режиме ?mode=ring и показывает входящие звонки и сообщения.
 */
class LinkService : Service() {
    /**
     * Pings every 25 seconds keep the link checked, while a read timeout of zero lets the socket
     * sit idle indefinitely between server events.
     */
    private val http = OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS).build()
    private val ui = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    /**
     * Counts consecutive failures since the last "hello" and picks the backoff step in lost.
     */
    private var retry = 0
    /**
     * Generation of the current socket: connect and close bump it, and each listener acts only
     * while its captured value still equals it.
     */
    private var gen = 0
    private var netCb: ConnectivityManager.NetworkCallback? = null

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        // A "stop" intent or keepAlive switched off tears the socket down and ends the service
        // without asking the system to restart it.
        if (i?.action == "stop" || !Cfg.keepAlive(this)) { close(); stopFg(); return START_NOT_STICKY }
        try {
            // From API 34 the foreground service type is passed explicitly; if startForeground
            // throws, the service stops rather than run without its notification.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(4200, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
            else startForeground(4200, notification())
        } catch (e: Exception) { stopSelf(); return START_NOT_STICKY }
        // Repeated start commands keep an existing socket, and only a missing one is opened.
        if (ws == null) connect()
        watchNetwork()
        return START_STICKY
    }

    private fun stopFg() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(): Notification {
        val open = PendingIntent.getActivity(this, 30, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // Before API 26 there are no channels, so the channel-less builder is used.
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "link") else Notification.Builder(this)
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle("GarroTor Чаты на связи")
            .setContentText("Звонки и сообщения придут, даже если приложение закрыто")
            .setContentIntent(open).setOngoing(true).setGroup("link")
        // With Cfg.quest set, the text is replaced and an action button fires the same intent as
        // tapping the notification.
        if (Cfg.quest) {
            b.setContentText("Открыть чаты — кнопкой ниже")
            val act = Notification.Action.Builder(null, "Открыть чаты", open)
            b.addAction(act.build())
        }
        return b.build()
    }

    private fun watchNetwork() {
        // Registers at most once per service instance, and onDestroy unregisters it.
        if (netCb != null) return
        val cm = getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                // Runs on a connectivity thread, so the state change is posted to the main
                // handler; resetting retry makes the next failure wait only 1.5 s.
                ui.post { retry = 0; if (ws == null) connect() }
            }
        }
        netCb = cb
        try { cm.registerDefaultNetworkCallback(cb) } catch (_: Exception) {}
    }

    private fun close() {
        // Bumping gen first turns any callback still in flight from the old socket into a no-op,
        // and clearing the handler cancels a reconnect pending from lost.
        gen++; ui.removeCallbacksAndMessages(null)
        try { ws?.close(1000, "bye") } catch (_: Exception) {}
        ws = null
    }

    private fun connect() {
        // Also guards the delayed reconnect, which may fire after keepAlive was switched off or
        // after a network callback already reconnected.
        if (!Cfg.keepAlive(this) || ws != null) return
        val my = ++gen
        var u = Cfg.base(this).replaceFirst("http", "ws") + "/ws?mode=ring"
        // The token is URL-encoded so that characters such as & or = cannot split the query.
        Cfg.devToken(this)?.let { u += "&token=" + URLEncoder.encode(it, "UTF-8") }
        val req = Cfg.auth(this, Request.Builder().url(u)).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(w: WebSocket, text: String) {
                ui.post { if (my == gen) handle(text) }
            }
            override fun onFailure(w: WebSocket, t: Throwable, r: Response?) {
                ui.post { if (my == gen) lost(r?.code ?: 0) }
            }
            // The server closes the socket: answer its close, so that onClosed follows.
            override fun onClosing(w: WebSocket, code: Int, reason: String) { w.close(1000, null) }
            override fun onClosed(w: WebSocket, code: Int, reason: String) {
                ui.post { if (my == gen) lost(code) }
            }
        })
    }

    private fun lost(code: Int) {
        ws = null
        // 401 — токен не принят: не долбим сервер чаще раза в 10 мин
        val d = if (code == 401) 600_000L else min(60_000, 1500 * (1 shl min(retry++, 5))).toLong()
        ui.postDelayed({ connect() }, d)
    }

    private fun handle(text: String) {
        // Frames that are not JSON objects are dropped silently, and unknown types fall through
        // with no effect.
        val j = try { JSONObject(text) } catch (_: Exception) { return }
        when (j.optString("t")) {
            "hello" -> retry = 0
            "call_in" -> {
                val from = j.optString("from")
                // A group call shows the group name; otherwise it shows the caller's name from
                // users. optString returns "" for a missing name, so "GarroTor" appears only when
                // users or the caller's entry is absent.
                val name = if (j.isNull("group") || !j.has("group")) {
                    j.optJSONObject("users")?.optJSONObject(from)?.optString("name") ?: "GarroTor"
                } else j.optString("group")
                Incoming.show(this, CallInfo(j.optString("call"), from, name,
                    j.optBoolean("video"), j.has("group") && !j.isNull("group"), j.optLong("chat")))
            }
            "call_end", "call_taken" -> Incoming.end(this, j.optString("call"))
            "msg" -> {
                val m = j.optJSONObject("msg") ?: return
                // Own messages, kinds other than text, file or sticker, and deleted messages
                // produce no notification.
                if (m.optString("from") == Cfg.myId(this)) return
                if (m.optString("kind") !in setOf("text", "file", "sticker")) return
                if (m.optBoolean("deleted")) return
                val from = j.optJSONObject("users")?.optJSONObject(m.optString("from"))
                // Without users, or without an entry for the sender, the title falls back to
                // "Сообщение"; an entry with no name gives an empty title.
                val who = from?.optString("name") ?: "Сообщение"
                // A sticker label wins over the body, and the body wins over an attached file
                // name; a message with none of these notifies with empty text.
                val body = when {
                    m.optString("kind") == "sticker" -> "🌟 Стикер"
                    m.optString("body").isNotEmpty() -> m.optString("body")
                    !m.isNull("file") -> "📎 ${m.optJSONObject("file")?.optString("name") ?: "Файл"}"
                    else -> ""
                }
                // Preview defaults to on; when it is off, only a generic text is shown.
                val show = if (Cfg.prefs(this).getBoolean("preview", true)) body else "Новое сообщение"
                Notify.message(this, m.optLong("chat"), who, show)
            }
        }
    }

    override fun onDestroy() {
        close()
        // netCb is set even when registration threw, so unregistering is guarded as well.
        try { netCb?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } } catch (_: Exception) {}
        super.onDestroy()
    }

    companion object {
        /** Запустить/остановить соответствующий режим из настроек. */
        fun ensure(c: Context) {
            try {
                // With keepAlive off, a "stop" start command reaches onStartCommand, which closes
                // and stops; any exception from starting the service is swallowed.
                if (!Cfg.keepAlive(c)) { c.startService(Intent(c, LinkService::class.java).setAction("stop")); return }
                val it = Intent(c, LinkService::class.java)
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it) else c.startService(it)
            } catch (_: Exception) {}
        }
    }
}
