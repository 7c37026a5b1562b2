/*
 * Checks how the app's calls map onto Android's telecom connection: ringing, answering, rejecting
 * and missing, mute and video signals in both directions, and calls the page places. Incoming.show
 * and Bridge.call leave a CallConn in Tele.conn. The test then invokes that connection's telecom
 * callbacks directly, as the system would. It watches the results through page events, started
 * services and the chat server.
 */
package pro.garrotor.chats

import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowTelecomManager

@RunWith(RobolectricTestRunner::class)
class TeleTest : Harness() {
  /**
   * Each test runs as a device made by Oculus, with the shadow telecom manager granting every call
   * request, so that a connection gets created.
   */
  @Before fun quest() {
    ShadowBuild.setManufacturer("Oculus")
    shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
  }

  /**
   * The default id is new on each call, so rings in one test never share an id.
   */
  private fun ring(id: String = "t${System.nanoTime()}"): CallConn {
    Incoming.show(app, CallInfo(id, "ann", "Аня", false, false, 0)); idle()
    return Tele.conn!!.also { assertEquals(id, it.info.id); assertEquals(Connection.STATE_RINGING, it.state) }
  }

  @Test fun incomingRingsOnTheBarAndTheBarDrivesThePage() {
    page()
    val conn = ring()
    assertEquals("Аня", conn.callerDisplayName)
    // The picture travels as a URI inside the incoming-call extras and must point at a non-empty
    // file.
    val picture = conn.extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)!!.getString("CALL_BAR_PROFILE_PICTURE")!!
    assertTrue(File(Uri.parse(picture).path!!).length() > 0)

    conn.onAnswer(); idle()
    assertEquals(Connection.STATE_ACTIVE, conn.state)
    assertNull(Incoming.current)
    assertEquals(1, told("answer").size)
    Tele.ringEnd(app, "")
    assertSame(conn, Tele.conn)                                   // an answered call stays

    // Mute requests arrive as a CALLING_EXTRAS string and reach the page as setMute.
    conn.onExtrasChanged(Bundle().apply { putString("CALLING_EXTRAS", "MUTE_CALL_MIC") }); idle()
    assertEquals("window.onApp&&window.onApp(\"setMute\",{\"on\":true})", told("setMute").last())
    shadowOf(app).clearStartedServices()
    conn.onExtrasChanged(Bundle().apply { putString("CALLING_EXTRAS", "STOP_VIDEO_CALL") })
    // STOP_VIDEO_CALL leads to a service start with the action "stop".
    assertEquals("stop", shadowOf(app).nextStartedService.action)

    // the system's mic state reaches the page, and the page's reaches the system
    val audio = app.getSystemService(AudioManager::class.java)
    // A muted audio state from the system becomes the second setMute the page gets.
    conn.onCallAudioStateChanged(CallAudioState(true, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_SPEAKER)); idle()
    assertEquals(2, told("setMute").size)
    audio.isMicrophoneMute = true
    conn.sync(app, false, false)
    assertFalse(audio.isMicrophoneMute)
  }

  @Test fun rejectedAndMissedCallsLeaveTheBar() {
    // The call is made on the server first, so that the decline is recorded there under this id.
    val id = server.call("ann", "me")
    val conn = ring(id)
    conn.onReject(); idle()
    assertEquals(DisconnectCause.REJECTED, conn.disconnectCause.code)
    assertNull(Incoming.current)
    // The decline reaches the server's end route, which stores "declined" for the call id; the
    // test waits for it rather than checking at once.
    waitFor("decline") { server.ended[id] == "declined" }

    val missed = ring()
    // A ring that ends before it is answered is disconnected as MISSED and is cleared from
    // Tele.conn.
    Incoming.end(app, missed.info.id); idle()
    assertEquals(DisconnectCause.MISSED, missed.disconnectCause.code)
    assertNull(Tele.conn)
  }

  @Test fun withTheBarOffAnAnsweredCallLeavesTheBar() {
    // With callBar off, an answered call does not stay: its connection is disconnected and
    // cleared.
    Cfg.prefs(app).edit().putBoolean("callBar", false).apply()
    val conn = ring()
    conn.onAnswer(); idle()
    assertEquals(Connection.STATE_DISCONNECTED, conn.state)
    assertNull(Tele.conn)
  }

  @Test fun aCallThePageStartsGoesOnTheBarAndIsActiveAfter300ms() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(app).clearStartedServices()
    (shadowOf(MainActivity.page).getJavascriptInterface("Android") as MainActivity.Bridge).call("c3", "Аня", true, false)
    // The Bridge call only starts CallService; replaying that start intent into a built service is
    // what creates the dialing connection.
    Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    val conn = Tele.conn!!
    assertEquals(Connection.STATE_DIALING, conn.state)
    assertEquals("Аня", conn.callerDisplayName)
    // The dialing connection becomes active only after 300 ms of looper time have run.
    idleFor(300)
    assertEquals(Connection.STATE_ACTIVE, conn.state)
  }
}
