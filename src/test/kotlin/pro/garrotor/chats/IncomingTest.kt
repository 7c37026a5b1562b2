/*
 * Robolectric tests of the incoming call alert and its screen. They cover the single insistent
 * notification and its 50 s end, the caller screen's texts and buttons, closing for stale or ended
 * calls, and sending decline and answer to a ready page or to the background path.
 */
package pro.garrotor.chats

import android.app.KeyguardManager
import android.app.Notification
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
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
class IncomingTest : Harness() {
  private val ann = CallInfo("c${System.nanoTime()}", "ann", "Аня", true, false, 3)

  /**
   * The CallInfo goes in as the launch intent's extras, as the real alert would send it.
   */
  private fun screen(info: CallInfo) =
    Robolectric.buildActivity(IncomingCallActivity::class.java, info.put(Intent(app, IncomingCallActivity::class.java))).setup().get()

  /**
   * Depth-first, with each parent before its children in child order, so the text list follows the
   * layout order.
   */
  private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

  /**
   * Checks the first ring's notification, that a repeat with the same id changes nothing, that the
   * ring ends after 50 s, that an ended id stays silent, and that no ring is kept while a ready
   * window is visible.
   */
  @Test fun alertIsOneInsistentCallNotificationThatEndsAfter50s() {
    Incoming.show(app, ann); idle()
    val n = shadowOf(nm).getNotification(4000)
    assertEquals("calls", n.channelId)
    assertNotNull(n.fullScreenIntent)
    assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals(Notification.CallStyle::class.java.name, n.extras.getString(Notification.EXTRA_TEMPLATE))
    // Same id, new name: the title stays "Аня", so a duplicate show does not repost.
    Incoming.show(app, ann.copy(name = "повтор")); idle()
    assertEquals("Аня", shadowOf(nm).getNotification(4000).extras.getString(Notification.EXTRA_TITLE))

    // Moves the main looper clock 50 s forward, running the ring's timeout.
    idleFor(50_000)
    assertNull(Incoming.current)
    assertNull(shadowOf(nm).getNotification(4000))
    Incoming.show(app, ann); idle()                        // an ended call does not ring again
    assertNull(Incoming.current)
    App.visible = true; page()
    Incoming.show(app, ann.copy(id = "c2")); idle()        // the window is up and ready
    assertNull(Incoming.current)
  }

  /**
   * The screen lists avatar letter, name, kind line and both button labels in layout order. Back
   * is ignored, and Decline finishes the screen, clears the ring and reaches the server as
   * "declined" (polled for up to 5 s).
   */
  @Test fun callScreenShowsTheCallerAndDeclineReachesTheServer() {
    val id = server.call("ann", "me")
    val info = ann.copy(id = id)
    Incoming.show(app, info); idle()
    val a = screen(info)
    val all = views(a.window.decorView)
    assertEquals(listOf("А", "Аня", "видеозвонок · GarroTor", "Отклонить", "Ответить"),
      all.filterIsInstance<TextView>().map { it.text.toString() })
    a.onBackPressed()
    // Back press must not close the ringing screen.
    assertFalse(a.isFinishing)
    all.filterIsInstance<ImageButton>().first { it.contentDescription == "Отклонить" }.performClick()
    idle()
    assertTrue(a.isFinishing)
    assertNull(Incoming.current)
    waitFor("decline") { server.ended[id] == "declined" }
  }

  @Test fun callScreenClosesForAStaleOrCancelledCall() {
    // A screen opened for a call that is not ringing finishes at once.
    assertTrue(screen(ann).isFinishing)
    Incoming.show(app, ann); idle()
    val a = screen(ann)
    assertFalse(a.isFinishing)
    Incoming.end(app, ann.id); idle()
    assertTrue(a.isFinishing)
  }

  @Test fun declineWithAReadyPageGoesToThePage() {
    page()
    // With a ready page the decline goes out as one "decline" event carrying the call id.
    Incoming.decline(app, ann); idle()
    assertEquals(1, told("decline").size)
    assertTrue(told("decline")[0].contains("\"id\":\"${ann.id}\""))
  }

  @Test fun answerOpensTheWindowOrAnswersInTheBackground() {
    // A locked keyguard makes Answer open the window with ANSWER and the same CallInfo.
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    Incoming.show(app, ann); idle()
    val a = screen(ann)
    views(a.window.decorView).filterIsInstance<ImageButton>().first { it.contentDescription == "Ответить" }.performClick()
    val open = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity.ANSWER, open.action)
    assertEquals(ann, CallInfo.from(open))

    // With a ready page, ANSWER_BG follows answerInBackground's direct branch: one "answer" event,
    // no activity start, and CallService started.
    page(); shadowOf(app).clearStartedServices()
    Incoming.show(app, ann.copy(id = "c2")); idle()
    ActionReceiver().onReceive(app, ann.copy(id = "c2").put(Intent(ActionReceiver.ANSWER_BG))); idle()
    assertNull(Incoming.current)
    assertEquals(1, told("answer").size)
    assertNull(shadowOf(app).nextStartedActivity)
    assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }
}
