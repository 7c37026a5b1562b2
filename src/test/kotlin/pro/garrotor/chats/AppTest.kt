/*
 * Robolectric tests of App startup. They check the notification channels, the choice between
 * Firebase push and the ring link, and the trim-memory journal.
 */
package pro.garrotor.chats

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import com.google.firebase.FirebaseApp
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest : Harness() {
  /**
   * On the first start with no push config, four channels exist, Firebase stays uninitialized and
   * LinkService is started with no action. A later start with fcmOk and a stored config removes
   * the old "incall" channel, initializes one Firebase app and sends the link "stop".
   */
  @Test fun startMakesChannelsAndFollowsPushState() {
    // first start: no push config, so Firebase stays down and the ring link runs
    assertEquals(setOf("calls", "msgs", "call_on", "link"), nm.notificationChannels.map { it.id }.toSet())
    assertTrue(FirebaseApp.getApps(app).isEmpty())
    val link = shadowOf(app).nextStartedService
    assertEquals(LinkService::class.java.name, link.component!!.className)
    assertNull(link.action)

    // a later start with a stored config and working push
    nm.createNotificationChannel(NotificationChannel("incall", "old", NotificationManager.IMPORTANCE_LOW))
    // fcmOk=true also flips the default of Cfg.keepAlive to false, since its default is !fcmOk.
    Cfg.prefs(app).edit().putBoolean("fcmOk", true).putString("fcmCfg", JSONObject()
      .put("apiKey", "k").put("appId", "1:2:android:3").put("projectId", "p").put("senderId", "2").toString()).apply()
    // Calling onCreate again stands in for a later process start against the same prefs.
    app.onCreate()
    assertNull(nm.getNotificationChannel("incall"))
    assertEquals(1, FirebaseApp.getApps(app).size)
    assertEquals("stop", shadowOf(app).nextStartedService.action)
  }

  @Test fun trimMemoryJournalsLevelChangesButNotUiHidden() {
    val journal = File(app.filesDir, "journal.txt")
    // Lines written before the test, such as the startup journal, are dropped so only this test's
    // lines count.
    val before = journal.readLines().size
    // The test expects three lines, for 10, 10 and 15. The repeated 10 writes nothing, UI_HIDDEN
    // writes nothing, and the 10 after UI_HIDDEN counts as a change.
    for (level in listOf(10, 10, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, 10, 15)) app.onTrimMemory(level)
    val lines = journal.readLines().drop(before)
    assertEquals(3, lines.size)
    // The prefix matches Diag's "yyyy-MM-dd HH:mm:ss.SSS" stamp followed by a space.
    assertTrue(lines[0], lines[0].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} .*уровень 10")))
    assertTrue(lines[2].endsWith("уровень 15"))
  }
}
