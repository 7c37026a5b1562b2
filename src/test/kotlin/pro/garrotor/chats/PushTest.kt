/*
 * Checks when push turns on or stays off, and how each kind of push message becomes ringing, a
 * notification or a token upload. setupPush reruns App.setupPush from a blank fcmOk. It reads the
 * outcome in two ways: the stored flag and the action of the service the app starts afterwards.
 * The test sets the server's push settings through server.fcm.
 */
package pro.garrotor.chats

import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : Harness() {
  private val prefs get() = Cfg.prefs(app)
  /**
   * Mirrors the block that /api/app/config returns under "fcm". A test changes the config by
   * changing only appId.
   */
  private fun fcm(appId: String) = JSONObject().put("apiKey", "k").put("appId", appId).put("projectId", "p").put("senderId", "2")

  private fun setupPush(): Boolean {
    // Dropping fcmOk first makes the flag read below come from this run.
    prefs.edit().remove("fcmOk").apply()
    // Cleared so that the wait below sees only the service that this setup starts.
    shadowOf(app).clearStartedServices()
    App.setupPush(app)
    // markFcm stores fcmOk, then starts or stops the ring link
    waitFor("link") { shadowOf(app).peekNextStartedService() != null }
    // A true fcmOk goes with a start whose action is "stop", and a false one with a start that has
    // no action.
    assertEquals(if (prefs.getBoolean("fcmOk", false)) "stop" else null, shadowOf(app).nextStartedService.action)
    return prefs.getBoolean("fcmOk", false)
  }

  @Test fun setupPushRegistersTheTokenAndStopsTheRingLink() {
    server.fcm = fcm("1:2:android:3")
    assertTrue(setupPush())
    assertEquals(1, FirebaseApp.getApps(app).size)
    assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", server.pushTokens["me"]!!.getString("device"))
  }

  @Test fun pushIsOffWithoutConfigWithAChangedOneOrARefusedToken() {
    assertFalse(setupPush())                                   // the server has no push settings
    server.fcm = fcm("1:2:android:3")
    prefs.edit().putString("devToken", "stranger").apply()
    // The server does not know "stranger", so /api/push/fcm answers 401.
    assertFalse(setupPush())                                   // the token is refused
    server.fcm = fcm("1:2:android:4")
    // The accepted token is put back, so only the changed appId can turn push off.
    prefs.edit().putString("devToken", "t-me").apply()
    assertFalse(setupPush())                                   // Firebase is up with the old config
  }

  @Test fun pushMessagesRingNotifyAndClear() {
    val push = Robolectric.buildService(PushService::class.java).create().get()
    push.onMessageReceived(RemoteMessage(mapOf("type" to "call", "call" to "c1", "from" to "ann", "title" to "Аня", "chat" to "5")))
    idle()
    // A call push raises notification 4000, and a call_end with the same call id removes it.
    assertEquals("Аня", Incoming.current!!.name)
    assertNotNull(shadowOf(nm).getNotification(4000))
    push.onMessageReceived(RemoteMessage(mapOf("type" to "call_end", "call" to "c1")))
    idle()
    assertNull(shadowOf(nm).getNotification(4000))

    push.onMessageReceived(RemoteMessage(mapOf("type" to "msg", "chat" to "12345", "title" to "Аня", "body" to "привет")))
    // Chat 12345 is shown under id 2345 with its body in the notification's text extra, and a read
    // push for that chat removes it.
    assertEquals("привет", shadowOf(nm).getNotification(2345).extras.getString("android.text"))
    push.onMessageReceived(RemoteMessage(mapOf("type" to "read", "chat" to "12345")))
    assertNull(shadowOf(nm).getNotification(2345))

    push.onNewToken("token-2")
    waitFor("token") { server.pushTokens["me"]?.getString("token") == "token-2" }
  }

  @Test fun messageNotificationsWaitWhileTheAppIsVisibleAndNeedAChat() {
    Notify.message(app, 0, "Аня", "без чата")
    App.visible = true
    Notify.message(app, 8, "Аня", "окно открыто")
    // Neither message is posted: chat 0 counts as no chat, and the second one waits because
    // App.visible is set.
    assertEquals(0, shadowOf(nm).allNotifications.size)
  }
}
