/*
 * Drives MainActivity the way the launcher, a notification tap and a background answer would, and
 * checks what the page is told. The test plays the page by calling the Bridge registered as
 * "Android", and reads events sent to the page as the last script the WebView ran. Intents that
 * arrive before the page calls ready are held and delivered on ready.
 */
package pro.garrotor.chats

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest : Harness() {
  /**
   * The intent keeps its action and extras, and setClass only points it at MainActivity before
   * setup runs create, start and resume.
   */
  private fun window(i: Intent) = Robolectric.buildActivity(MainActivity::class.java, i.setClass(app, MainActivity::class.java)).setup()
  private fun pageSays(): MainActivity.Bridge = shadowOf(MainActivity.page).getJavascriptInterface("Android") as MainActivity.Bridge
  private fun lastJs() = shadowOf(MainActivity.page).lastEvaluatedJavascript

  @Test fun launcherOpensThePageWhichReportsReadyAndSetsUpPush() {
    val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(main, 0)!!.activityInfo.name)
    val w = window(main)
    assertEquals(server.url, shadowOf(MainActivity.page).lastLoadedUrl)
    assertTrue(App.visible)
    pageSays().ready("me"); idle()
    assertTrue(MainActivity.ready)
    waitFor("push setup") { Cfg.prefs(app).contains("fcmOk") }   // the stand-in has no push settings
    w.pause()
    assertFalse(App.visible)
    w.stop().destroy()
    assertNull(MainActivity.page)
  }

  @Test fun answerBeforeTheReadyPageIsHandedOverOnReady() {
    val call = CallInfo("c7", "ann", "Аня", false, false, 3)
    window(call.put(Intent(MainActivity.ANSWER)))
    idle()
    // The answer intent is held: the page is not ready yet, so no script has run.
    assertNull(lastJs())
    pageSays().ready("me"); idle()
    assertEquals("window.onApp&&window.onApp(\"answer\",${call.json()})", lastJs())
  }

  @Test fun openChatTellsThePageAndClearsTheNotification() {
    Notify.message(app, 42, "Аня", "привет")
    // Firing the notification's content intent imitates a tap, and the test expects chat 42 to be
    // posted under id 2042.
    shadowOf(nm).getNotification(2042).contentIntent.send(); idle()
    val open = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity.OPEN_CHAT, open.action)
    window(open); idle()
    assertNull(shadowOf(nm).getNotification(2042))
    pageSays().ready("me"); idle()
    assertEquals("window.onApp&&window.onApp(\"openChat\",{\"chat\":42})", lastJs())
  }

  @Test fun answerInTheBackgroundOpensTheWindowBehindAndRunsTheCall() {
    shadowOf(app).clearStartedServices()
    MainActivity.answerInBackground(app, CallInfo("c8", "ann", "Аня", false, false, 3))
    val open = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity.ANSWER, open.action)
    assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    // answerInBackground starts both the ANSWER window and CallService, and the window then moves
    // its task to the back.
    assertTrue(shadowOf(window(open).get()).isTaskMovedToBack)
  }
}
