/*
 * Receives FCM data messages and dispatches them by their type key to the same call-screen,
 * message-notification and cancel helpers that the socket service uses. Missing fields default to
 * empty strings, "GarroTor" or chat 0, and flags count as true only for "1".
 */
package pro.garrotor.chats

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Получение пушей чат-сервера через FCM. Тип data-сообщения: call / call_end / msg / read. */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // A refreshed token is handed to App.registerToken inside Cfg.async.
        Cfg.async { App.registerToken(this, token) }
    }

    override fun onMessageReceived(m: RemoteMessage) {
        val d = m.data
        // A missing or unparsable chat becomes 0, which Notify.message ignores, while "read" with
        // chat 0 cancels id 2000.
        when (d["type"]) {
            "call" -> Incoming.show(this, CallInfo(
                d["call"] ?: "", d["from"] ?: "", d["title"] ?: "GarroTor",
                d["video"] == "1", d["group"] == "1", d["chat"]?.toLongOrNull() ?: 0))
            "call_end" -> Incoming.end(this, d["call"] ?: "")
            "msg" -> Notify.message(this, d["chat"]?.toLongOrNull() ?: 0,
                d["title"] ?: "GarroTor", d["body"] ?: "")
            "read" -> Notify.clearChat(this, d["chat"]?.toLongOrNull() ?: 0)
        }
    }
}
