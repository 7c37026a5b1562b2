package pro.garrotor.chats

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Настройки приложения и запросы к API сайта.
object Cfg {
  /** Meta Quest: звонки идут через полосу звонка и медиа-сессию. */
  val quest get() = Build.MANUFACTURER.equals("Oculus", true) || Build.MANUFACTURER.equals("Meta", true)

  private val http = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()

  fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("chats", Context.MODE_PRIVATE)

  /** Адрес сайта без «/» в конце; настройка base его заменяет. */
  fun base(c: Context) = (prefs(c).getString("base", null) ?: "https://chats.garrotor.pro").trimEnd('/')

  /** Свой id — его сообщает страница; "" до этого. */
  fun myId(c: Context) = prefs(c).getString("myId", null) ?: ""

  fun devToken(c: Context): String? = prefs(c).getString("devToken", null)

  // Сессия страницы (cookie WebView) и, если задан, токен разработчика.
  fun auth(c: Context, b: Request.Builder): Request.Builder {
    try { CookieManager.getInstance().getCookie(base(c))?.let { b.header("Cookie", it) } } catch (_: Exception) {}
    devToken(c)?.let { b.header("Authorization", "Bearer $it") }
    return b
  }

  /** Фоновая связь: пока не задана явно — нужна, когда push не работает. */
  fun keepAlive(c: Context) = prefs(c).let { it.getBoolean("keepAlive", !it.getBoolean("fcmOk", false)) }

  // Запрос к API (блокирующий): JSON ответа при 2xx ({} для пустого), иначе null.
  fun call(c: Context, method: String, path: String, body: JSONObject? = null): JSONObject? = try {
    val rb = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
    val req = auth(c, Request.Builder().url(base(c) + path).method(method, rb)).build()
    http.newCall(req).execute().use { r ->
      val text = r.body?.string().orEmpty()
      if (!r.isSuccessful) { Diag.log(c, "API $method $path: ${r.code}"); null }
      else if (text.isBlank()) JSONObject() else JSONObject(text)
    }
  } catch (e: Exception) { Diag.log(c, "API $method $path: ${e.message}"); null }

  fun async(block: () -> Unit) {
    Thread {
      try { block() } catch (e: Exception) { Diag.app?.let { Diag.log(it, "ошибка в фоне: $e") } }
    }.start()
  }
}
