/*
 * Robolectric tests of the going call. A page report starts CallService and its notification, the
 * hang-up and mute actions work with and without a page, and on Quest without a call bar the ring
 * and the call use CallMedia's session.
 */
package pro.garrotor.chats

import android.app.Notification
import android.content.Intent
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowTelecomManager

@RunWith(RobolectricTestRunner::class)
class CallTest : Harness() {
  /**
   * Builds the service from the intent the app last started, so it sees the same extras, and runs
   * create plus one start.
   */
  private fun callService() = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
  private fun actions(id: Int) = shadowOf(nm).getNotification(id).actions.map { it.title.toString() }

  /**
   * The page reports the call on, then muted, then off. This checks the "call_on" notification
   * 4100, the relabelled mic action and the stop.
   */
  @Test fun reportedCallShowsTheGoingCallWithMicAndHangUp() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val page = shadowOf(MainActivity.page).getJavascriptInterface("Android") as MainActivity.Bridge
    shadowOf(app).clearStartedServices()
    page.call("c5", "Аня", true, false)
    val svc = callService()
    val n = shadowOf(nm).getNotification(4100)
    assertEquals("call_on", n.channelId)
    assertEquals("Аня", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(listOf("Выкл. микрофон", "Завершить"), actions(4100))
    page.call("c5", "Аня", true, true)
    // withIntent and start id 2 deliver a second start to the same service instance, as a repeat
    // startForegroundService would.
    svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    assertEquals(listOf("Вкл. микрофон", "Завершить"), actions(4100))
    page.call("c5", "Аня", false, false)
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  /**
   * With no page, HANGUP makes CallService.end send "hangup" to the server on a background thread,
   * hence the polling, and stops the service. Once a page exists, MUTE reaches it as exactly one
   * "mute" event.
   */
  @Test fun hangUpWithoutAPageEndsTheCallAtTheServerAndMuteGoesToAPage() {
    val id = server.call("ann", "me")
    shadowOf(app).clearStartedServices()
    MainActivity.answerInBackground(app, CallInfo(id, "ann", "Аня", false, false, 0))
    // Takes the activity start made because no ready page existed.
    shadowOf(app).nextStartedActivity
    callService()
    ActionReceiver().onReceive(app, Intent(ActionReceiver.HANGUP))
    waitFor("hang-up") { server.ended[id] == "hangup" }
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

    page()
    ActionReceiver().onReceive(app, Intent(ActionReceiver.MUTE)); idle()
    assertEquals(1, told("mute").size)
  }

  @Test fun questRingsRefusedCallsAndShowsTheGoingCallInTheMediaSession() {
    ShadowBuild.setManufacturer("Oculus")
    Cfg.prefs(app).edit().putBoolean("callBar", false).apply()
    // DENY_ALL makes the system refuse addNewIncomingCall, so Incoming has to ring on its own.
    shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL)
    // A fresh id per run, since a call that has ended does not ring again (see IncomingTest).
    val info = CallInfo("q${System.nanoTime()}", "ann", "Аня", false, false, 0)
    Incoming.show(app, info); idle()
    val n = shadowOf(nm).getNotification(4000)
    assertEquals("call_on", n.channelId)
    assertEquals(Notification.MediaStyle::class.java.name, n.extras.getString(Notification.EXTRA_TEMPLATE))
    assertEquals(listOf("Ответить", "Отклонить", "Ответить в окне"), actions(4000))
    assertNotNull(CallMedia.token)
    Incoming.end(app, info.id); idle()
    // Ending the ring releases the session, so the token is null.
    assertNull(CallMedia.token)

    shadowOf(app).clearStartedServices()
    MainActivity.answerInBackground(app, info)
    callService()
    // With Cfg.quest true and Tele.enabled false, onStartCommand calls CallMedia.call, and show
    // creates a new session.
    assertNotNull(CallMedia.token)   // the going call, in a new session
  }
}
