package pro.garrotor.chats

import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebView
import chatserver.ChatServer
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The app as Robolectric made it from the manifest, signed in as "me" at the chat server's stand-in.
abstract class Harness {
  lateinit var server: ChatServer
  val app get() = RuntimeEnvironment.getApplication() as App
  val nm get() = app.getSystemService(NotificationManager::class.java)
  /** What a page set up by page() was told. */
  val events = mutableListOf<String>()

  @Before fun up() {
    server = ChatServer(mapOf("me" to "Я", "ann" to "Аня"), mapOf("t-me" to "me", "t-ann" to "ann")).start()
    Cfg.prefs(app).edit().putString("base", server.url).putString("devToken", "t-me").putString("myId", "me").apply()
    // the app's objects live as long as the process: a new test is a new start
    MainActivity.page = null; MainActivity.ready = false; App.visible = false
    CallService.running = false; ScreenService.running = false
    Incoming.current = null; Incoming.onCancel = null; Tele.conn = null; Tele.enabled = false
    CallMedia.ringEnd(app, "")
  }

  @After fun down() = server.shutdown()

  fun page(ready: Boolean = true) {
    MainActivity.page = object : WebView(app) {
      override fun evaluateJavascript(script: String, cb: ValueCallback<String>?) { events += script }
    }
    MainActivity.ready = ready
  }

  fun told(name: String) = events.filter { it.contains("onApp(\"$name\"") }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
  fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Delay of the next task on the main thread, null when none waits. */
  fun nextDelay(): Long? {
    idle()
    return (shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()).takeIf { it > 0 }
  }

  fun waitFor(what: String = "condition", cond: () -> Boolean) {
    val until = System.currentTimeMillis() + 5000
    while (!cond()) {
      check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
      idle(); Thread.sleep(20)
    }
  }
}
