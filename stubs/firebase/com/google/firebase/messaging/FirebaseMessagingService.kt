// Stand-in for Firebase's FirebaseMessagingService (see FirebaseApp.kt): a MESSAGING_EVENT intent
// hands its string extras to onMessageReceived, as Play services would deliver a data message.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
  open fun onNewToken(token: String) {}
  open fun onMessageReceived(message: RemoteMessage) {}

  override fun onBind(i: Intent?): IBinder? = null

  override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
    val ex = i?.extras
    if (i?.action == "com.google.firebase.MESSAGING_EVENT" && ex != null)
      onMessageReceived(RemoteMessage(ex.keySet().mapNotNull { k -> ex.getString(k)?.let { k to it } }.toMap()))
    stopSelf(id)
    return START_NOT_STICKY
  }
}
