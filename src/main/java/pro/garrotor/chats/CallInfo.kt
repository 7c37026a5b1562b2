/*
 * Carries one call's details between intents and JSON. put writes intent extras under the keys
 * that from reads back. json builds a JSON object for the same call.
 */
package pro.garrotor.chats

import android.content.Intent
import org.json.JSONObject

data class CallInfo(val id: String, val from: String, val name: String, val video: Boolean, val group: Boolean, val chat: Long) {
    /**
     * The name is not included in the JSON.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("from", from).put("video", video).put("group", group).put("chat", chat)
    fun put(i: Intent): Intent = i.putExtra("call", id).putExtra("from", from).putExtra("name", name).putExtra("video", video).putExtra("group", group).putExtra("chat", chat)
    companion object {
        // Inverse of put. Missing extras give an empty id, name "GarroTor", false flags and chat
        // 0.
        fun from(i: Intent): CallInfo = CallInfo(
            i.getStringExtra("call") ?: "", i.getStringExtra("from") ?: "",
            i.getStringExtra("name") ?: "GarroTor",
            i.getBooleanExtra("video", false), i.getBooleanExtra("group", false), i.getLongExtra("chat", 0L))
    }
}
