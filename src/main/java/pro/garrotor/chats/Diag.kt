package pro.garrotor.chats

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Журнал приложения: по строке с временем на событие, в файл в filesDir (и в logcat).
object Diag {
  /** Контекст последней записи — для ошибок из Cfg.async, где своего контекста нет. */
  @Volatile var app: Context? = null

  @Synchronized fun log(c: Context, text: String) {
    app = c.applicationContext ?: c
    Log.i("chats", text)
    val t = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
    try { File(c.filesDir, "journal.txt").appendText("$t $text\n") } catch (_: Exception) {}
  }
}
