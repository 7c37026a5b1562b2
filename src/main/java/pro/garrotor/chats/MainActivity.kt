/*
 * Hosts the site in a WebView and bridges it to the phone. Native events reach the page as
 * window.onApp(name, data) through emit on the main thread. Events that arrive before the page
 * reports ready are queued in waiting, and Bridge.ready sends them in arrival order. The page
 * drives the app through window.Android: it starts, updates and stops CallService, asks for screen
 * capture through a SHARE intent that comes back into handle, and stores settings. The static page
 * and ready fields let services and receivers reach the live page without holding the activity.
 */
package pro.garrotor.chats

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

// Главное окно: сайт в WebView («страница») и мост между ней и телефоном.
class MainActivity : Activity() {
  /**
   * This instance's own view. The static page may point at a newer activity's view, so onDestroy
   * clears page only while it is still this one.
   */
  private var web: WebView? = null
  // события, пришедшие до готовности страницы
  private val waiting = mutableListOf<Pair<String, JSONObject?>>()

  private fun whenReady(name: String, data: JSONObject?) {
    // Checks the static ready flag. The queue keeps arrival order, and Bridge.ready replays it in
    // that order.
    if (ready) emit(name, data) else waiting += name to data
  }

  companion object {
    const val ANSWER = "pro.garrotor.chats.ANSWER"
    const val OPEN_CHAT = "pro.garrotor.chats.OPEN_CHAT"
    private const val SHARE = "pro.garrotor.chats.SHARE"
    /**
     * Request code matched in onActivityResult to pick out the screen capture result.
     */
    private const val CAPTURE = 7

    @Volatile var page: WebView? = null
    /** Страница загрузилась и сообщила своего пользователя. */
    @Volatile var ready = false
    val inCall get() = CallService.running

    /**
     * emit can be called from any thread, and the WebView has to be used on the main looper, so
     * every event is posted here.
     */
    private val ui = Handler(Looper.getMainLooper())

    // Событие странице: window.onApp(name, data).
    fun emit(name: String, data: JSONObject?) = ui.post {
      // The name becomes a quoted JS string and the JSON text of data becomes an object literal; a
      // null data prints as null. For example, emit("mute", null) runs
      // window.onApp&&window.onApp("mute",null). The && guard skips pages without onApp, and when
      // page is null at run time the event is dropped.
      page?.evaluateJavascript("window.onApp&&window.onApp(${JSONObject.quote(name)},$data)", null)
    }

    // Кадр показа экрана — JPEG в base64, тем же путём.
    fun sendFrame(jpeg: ByteArray) = emit("frame", JSONObject().put("jpeg", Base64.encodeToString(jpeg, Base64.NO_WRAP)))

    // Поднять окно; share — сразу спросить у системы захват экрана.
    fun showWindow(c: Context, share: Boolean = false) {
      // A null action means a plain raise. REORDER_TO_FRONT brings an existing window forward,
      // where onNewIntent handles SHARE. NEW_TASK allows starting from a non-activity context.
      c.startActivity(Intent(c, MainActivity::class.java).setAction(if (share) SHARE else null)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    // Ответ без поднятия окна: готовой странице — сразу, иначе окно открывается и уходит назад.
    fun answerInBackground(c: Context, info: CallInfo) {
      // Only a live, ready page gets the answer directly. Otherwise the window starts with ANSWER
      // and bg=true, queues the event in handle and goes back. In both cases CallService starts
      // unmuted.
      if (page != null && ready) emit("answer", info.json())
      else c.startActivity(info.put(Intent(c, MainActivity::class.java).setAction(ANSWER))
        .putExtra("bg", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      callService(c, info.id, info.name, false)
    }

    private fun callService(c: Context, id: String, title: String, muted: Boolean) {
      // CallService meets the startForegroundService contract by calling startForeground in
      // onStartCommand.
      c.startForegroundService(Intent(c, CallService::class.java).putExtra("call", id).putExtra("title", title).putExtra("muted", muted))
    }
  }

  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    // POST_NOTIFICATIONS is only requested from API 33, the level at which it is a runtime
    // permission.
    if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), 1)
    else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    val w = WebView(this)
    w.settings.javaScriptEnabled = true
    w.settings.domStorageEnabled = true
    // Lets the page start call audio without a tap.
    w.settings.mediaPlaybackRequiresUserGesture = false
    w.webViewClient = object : WebViewClient() {
      // новая загрузка — страница снова сообщит о готовности
      override fun onPageStarted(v: WebView, url: String?, icon: Bitmap?) { ready = false }
    }
    // микрофон для звонков на странице
    w.webChromeClient = object : WebChromeClient() {
      // Grants every resource the page asks for, including the microphone.
      override fun onPermissionRequest(r: PermissionRequest) { r.grant(r.resources) }
    }
    w.addJavascriptInterface(Bridge(), "Android")
    // ready stays false until the newly loaded page calls Android.ready.
    web = w; page = w; ready = false
    setContentView(w)
    w.loadUrl(Cfg.base(this))
    // The launch intent is handled before the page is ready, so ANSWER and OPEN_CHAT events land
    // in the queue.
    handle(intent)
  }

  override fun onNewIntent(i: Intent) {
    super.onNewIntent(i)
    // Makes getIntent return the latest intent.
    setIntent(i)
    handle(i)
  }

  private fun handle(i: Intent?) {
    when (i?.action) {
      ANSWER -> {
        whenReady("answer", CallInfo.from(i).json())
        // The answer is queued first, so it still reaches the page after the task moves back.
        if (i.getBooleanExtra("bg", false)) moveTaskToBack(true)
      }
      OPEN_CHAT -> {
        // A missing "chat" extra gives 0.
        val chat = i.getLongExtra("chat", 0L)
        Notify.clearChat(this, chat)
        whenReady("openChat", JSONObject().put("chat", chat))
      }
      SHARE -> startActivityForResult(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), CAPTURE)
    }
  }

  override fun onActivityResult(req: Int, res: Int, data: Intent?) {
    super.onActivityResult(req, res, data)
    if (req != CAPTURE) return
    if (res != RESULT_OK || data == null) {
      // On a refusal or cancel the page gets a "cap" event with state "error", and no service
      // starts.
      emit("cap", JSONObject().put("state", "error").put("message", "захват экрана отклонён")); return
    }
    // The capture grant and the frame limits stored by Bridge.share go to ScreenService.
    startForegroundService(Intent(this, ScreenService::class.java).putExtra("code", res).putExtra("data", data)
      .putExtra("fps", ScreenService.fps).putExtra("maxW", ScreenService.maxW).putExtra("maxH", ScreenService.maxH))
  }

  /**
   * App.visible is true only between onResume and onPause.
   */
  override fun onResume() { super.onResume(); App.visible = true }
  override fun onPause() { App.visible = false; super.onPause() }

  override fun onDestroy() {
    // === compares identity, so a view set by a newer activity stays in place.
    if (page === web) { page = null; ready = false }
    web?.destroy(); web = null
    super.onDestroy()
  }

  // Что сообщает страница (window.Android.*); вызывается из потока JavaBridge.
  inner class Bridge {
    @JavascriptInterface fun ready(user: String) = runOnUiThread {
      Cfg.prefs(this@MainActivity).edit().putString("myId", user).apply()
      ready = true
      App.setupPush(applicationContext)
      // ready is set before the flush, so events that arrive during it go straight to emit and not
      // into the list being cleared.
      waiting.forEach { emit(it.first, it.second) }; waiting.clear()
    }

    // Звонок на странице: начался, изменился (микрофон) или закончился.
    @JavascriptInterface fun call(id: String, title: String, on: Boolean, muted: Boolean) = runOnUiThread {
      // on=true starts or updates CallService with the page's mute state; false stops it, and its
      // onDestroy drops the bar and the media session.
      if (on) callService(this@MainActivity, id, title, muted)
      else stopService(Intent(this@MainActivity, CallService::class.java))
    }

    @JavascriptInterface fun share(fps: Int, quality: Int, maxW: Int, maxH: Int) = runOnUiThread {
      // The capture settings are stored in ScreenService before the window is raised with SHARE,
      // because onActivityResult reads them back.
      ScreenService.fps = fps; ScreenService.quality = quality
      ScreenService.maxW = maxW; ScreenService.maxH = maxH
      showWindow(this@MainActivity, true)
    }

    @JavascriptInterface fun stopShare() = ScreenService.stop(this@MainActivity)

    /**
     * Runs on the JavaBridge thread. apply() updates the in-memory prefs at once, so
     * LinkService.ensure already sees the new values.
     */
    @JavascriptInterface fun settings(keepAlive: Boolean, preview: Boolean, callBar: Boolean) {
      Cfg.prefs(this@MainActivity).edit().putBoolean("keepAlive", keepAlive)
        .putBoolean("preview", preview).putBoolean("callBar", callBar).apply()
      LinkService.ensure(this@MainActivity)
    }
  }
}
