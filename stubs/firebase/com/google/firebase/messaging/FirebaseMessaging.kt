// Stand-in for Firebase Messaging (see FirebaseApp.kt): the token is an id made once per install
// and kept; nothing is sent to Google.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
  val token: Task<String>
    get() = Task.of {
      val p = app.context.getSharedPreferences("firebase_messaging", 0)
      p.getString("token", null) ?: UUID.randomUUID().toString().also { p.edit().putString("token", it).apply() }
    }

  companion object {
    /** Fails while no FirebaseApp is up, as Firebase does. */
    fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance())
  }
}
