/*
 * Robolectric tests of LinkService's connection to the chat server. Calls ring through Incoming
 * and messages are notified, self, deleted and call messages stay silent, previews can be hidden,
 * an unknown token waits ten minutes, and failures back off and reset.
 */
package pro.garrotor.chats

import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LinkTest : Harness() {
  private var link: ServiceController<LinkService>? = null

  private fun start() {
    // An empty intent with no action, as App sends on start.
    link = Robolectric.buildService(LinkService::class.java, Intent()).create().startCommand(0, 1)
  }
  /**
   * Connected once the first ring stream the server holds for "me" has nothing queued.
   */
  private fun connected() = waitFor("hello") { server.rings["me"]?.firstOrNull()?.queueSize() == 0L }
  private fun text(id: Int) = shadowOf(nm).getNotification(id)?.extras?.getCharSequence("android.text")?.toString()

  @After fun stop() { link?.destroy() }

  /**
   * A call rings with the caller's name, taking it elsewhere ends the ring, a group call shows the
   * group name, and a message posts notification 2000 plus its second argument (7 gives 2007).
   */
  @Test fun ringLinkRingsCallsAndNotifiesMessages() {
    start(); connected()
    val id = server.call("ann", "me")
    waitFor("call") { Incoming.current?.id == id }
    assertEquals("Аня", Incoming.current!!.name)
    server.take(id)
    waitFor("ring end") { Incoming.current == null }
    server.call("ann", "me", video = true, group = "Семья")
    waitFor("group call") { Incoming.current?.group == true }
    assertEquals("Семья", Incoming.current!!.name)
    server.message("ann", 7, "привет")
    waitFor("message") { text(2007) == "привет" }
    assertEquals("Аня", shadowOf(nm).getNotification(2007).extras.getString("android.title"))
  }

  /**
   * Messages 11 (own), 12 (deleted) and 13 (call kind) post nothing. A file shows a paperclip and
   * its name, and with preview off the text becomes "Новое сообщение".
   */
  @Test fun onlyOthersLiveTextsNotifyAndPreviewOffHidesThem() {
    start(); connected()
    server.message("me", 11, "своё")
    server.message("ann", 12, "удалено", deleted = true)
    server.message("ann", 13, "", kind = "call")
    server.message("ann", 14, "", kind = "file", file = JSONObject().put("name", "a.pdf"))
    waitFor("file") { text(2014) == "📎 a.pdf" }
    // apply() updates the in-memory prefs at once, so the very next message sees preview off.
    Cfg.prefs(app).edit().putBoolean("preview", false).apply()
    server.message("ann", 15, "секрет")
    waitFor("hidden") { text(2015) == "Новое сообщение" }
    for (n in 2011..2013) assertNull(shadowOf(nm).getNotification(n))
  }

  /**
   * A token the server does not know schedules the next try 600 000 ms (ten minutes) later.
   */
  @Test fun unknownTokenWaitsTenMinutes() {
    Cfg.prefs(app).edit().putString("devToken", "stranger").apply()
    start()
    waitFor("retry") { nextDelay() != null }
    assertEquals(600_000L, nextDelay())
  }

  /**
   * Against a path that fails, retry delays double from 1.5 s to a 48 s cap. After one successful
   * connect, the next failure starts again at 1.5 s.
   */
  @Test fun backoffDoublesTo48sAndHelloResetsIt() {
    Cfg.prefs(app).edit().putString("base", server.url + "/none").apply()
    start()
    // 1500 doubled five times is 48 000, and the seventh retry stays at the cap.
    val delays = listOf(1500L, 3000, 6000, 12_000, 24_000, 48_000, 48_000)
    for ((k, d) in delays.withIndex()) {
      waitFor("retry") { nextDelay() != null }
      assertEquals(d, nextDelay())
      // The base is restored before the last wait, so the retry it triggers connects.
      if (k == delays.lastIndex) Cfg.prefs(app).edit().putString("base", server.url).apply()   // the site is back
      // Runs the scheduled retry.
      idleFor(d)
    }
    connected()
    // Cutting the server after a hello shows the backoff was reset: the next delay is 1500 again.
    server.shutdown()
    waitFor("retry") { nextDelay() != null }
    assertEquals(1500L, nextDelay())
  }
}
