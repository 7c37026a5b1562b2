/*
 * Connects Android Telecom to the app's call objects. Each create callback rebuilds a CallInfo
 * from the request's extras, wraps it in a CallConn and stores it in Tele.conn as the current
 * connection. Incoming calls are marked ringing and start the ring sound. Outgoing calls are
 * marked dialing and made active after a short delay on the main thread. When the system refuses
 * an incoming call, CallMedia.ringing is called directly, but only if a call id was passed.
 */
package pro.garrotor.chats

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Служба телекома: создаёт входящие и исходящие соединения GarroTor
 * и включает запасной путь, когда система отказывает во входящем.
 */
class CallHfpClientConnectionService : ConnectionService() {

    /**
     * Reads the same keys that CallInfo.put writes. A null bundle or a missing key gives an empty
     * id and from, fallbackName as the name, false flags and chat 0, because getBoolean and
     * getLong return those defaults.
     */
    private fun info(b: Bundle?, fallbackName: String): CallInfo {
        val id = b?.getString("call") ?: ""
        val from = b?.getString("from") ?: ""
        val name = b?.getString("name") ?: fallbackName
        val video = b?.getBoolean("video") ?: false
        val group = b?.getBoolean("group") ?: false
        val chat = b?.getLong("chat") ?: 0L
        return CallInfo(id, from, name, video, group, chat)
    }

    override fun onCreateIncomingConnection(acc: PhoneAccountHandle?, req: ConnectionRequest): Connection {
        // Prefers the nested incoming-call extras bundle and falls back to the request's top-level
        // extras when it is absent.
        val b = req.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: req.extras
        val info = info(b, "GarroTor")
        val conn = CallConn(applicationContext, info, incoming = true)
        conn.setAddress(req.address, TelecomManager.PRESENTATION_ALLOWED)
        conn.setCallerDisplayName(info.name, TelecomManager.PRESENTATION_ALLOWED)
        conn.setRinging()
        // The delayed activation of outgoing calls compares against this field by identity, so
        // whichever connection was created last is the current one.
        Tele.conn = conn
        CallMedia.ringSound(applicationContext, true)
        Diag.log(applicationContext, "Telecom: система создала входящий звонок")
        return conn
    }

    override fun onCreateIncomingConnectionFailed(acc: PhoneAccountHandle?, req: ConnectionRequest?) {
        // Система отказала: показываем звонок сами, если известен его id.
        Diag.log(applicationContext, "Telecom: система отказала во входящем — запасной путь")
        val b = req?.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: req?.extras
        val info = info(b, "GarroTor")
        // With an empty id nothing is started, and the refused call is only logged.
        if (info.id.isNotEmpty()) CallMedia.ringing(applicationContext, info)
    }

    override fun onCreateOutgoingConnection(acc: PhoneAccountHandle?, req: ConnectionRequest): Connection {
        val b = req.extras?.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS) ?: req.extras
        // The fallback only applies when the bundle has no name, so a missing name becomes
        // "Звонок".
        val info = info(b, b?.getString("name") ?: "Звонок")
        val conn = CallConn(applicationContext, info, incoming = false)
        conn.setAddress(req.address, TelecomManager.PRESENTATION_ALLOWED)
        conn.setCallerDisplayName(info.name, TelecomManager.PRESENTATION_ALLOWED)
        conn.setDialing()
        Tele.conn = conn
        // Через 300 мс переводим в активное, если соединение всё ещё текущее.
        val main = Handler(Looper.getMainLooper())
        // The identity check skips activation if another connection replaced Tele.conn within the
        // 300 ms.
        main.postDelayed({ if (Tele.conn === conn) { conn.setActive(); conn.connected() } }, 300L)
        Diag.log(applicationContext, "Telecom: система создала идущий звонок")
        return conn
    }

    /**
     * Unlike the incoming case, there is no fallback here; the refusal is only logged.
     */
    override fun onCreateOutgoingConnectionFailed(acc: PhoneAccountHandle?, req: ConnectionRequest?) {
        Diag.log(applicationContext, "Telecom: система отказала в идущем звонке")
    }
}
