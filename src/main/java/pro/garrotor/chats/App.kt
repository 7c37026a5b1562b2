package pro.garrotor.chats

import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

// Точка входа процесса: каналы уведомлений, видимость окна, запуск фоновой связи с сайтом.
class App : android.app.Application() {

  override fun onCreate() {
    super.onCreate()
    Diag.log(this, "приложение запущено (${BuildConfig.VERSION_NAME}, ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE})")
    channels(this)
    initFirebase(this)
    // Фоновая связь с сайтом.
    LinkService.ensure(this)
  }

  private var lastTrim = -1

  // Система просит сбросить память — пишем в журнал, только при смене уровня.
  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    // Logs only on a change of level and never for TRIM_MEMORY_UI_HIDDEN. lastTrim starts at -1,
    // so the first other level is always logged.
    if (level != lastTrim && level != android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
      Diag.log(this, "система просит память: уровень $level" +
        if (MainActivity.inCall) " (идёт звонок)" else "")
    }
    // Updated even when nothing is logged, so the sequence X, UI_HIDDEN, X logs X twice.
    lastTrim = level
  }

  companion object {
    @Volatile var visible = false

    fun channels(c: android.content.Context) {
      // Notification channels exist only from API 26; below that this does nothing.
      if (android.os.Build.VERSION.SDK_INT < 26) return
      val nm = c.getSystemService(android.app.NotificationManager::class.java)
      // Канал входящих звонков: рингтон и вибрация на самом канале.
      val voice = android.media.AudioAttributes.Builder()
        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
      val calls = android.app.NotificationChannel("calls",
        "Входящие звонки", android.app.NotificationManager.IMPORTANCE_HIGH).apply {
        setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE), voice)
        enableVibration(true)
        // Starts at once, then 900 ms on, 700 off, 900 on, 700 off: 3.2 s per cycle.
        vibrationPattern = longArrayOf(0, 900, 700, 900, 700)
        lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        setBypassDnd(false)
      }
      // Sound and vibration apply only when the channel is first created. Later calls with the
      // same id do not change them.
      nm.createNotificationChannel(calls)
      nm.createNotificationChannel(android.app.NotificationChannel("msgs",
        "Сообщения", android.app.NotificationManager.IMPORTANCE_HIGH))
      // Тихий канал уведомления идущего звонка.
      val fg = android.app.NotificationChannel("call_on", "Идёт звонок",
        android.app.NotificationManager.IMPORTANCE_DEFAULT).apply {
        setShowBadge(false); setSound(null, null); enableVibration(false)
      }
      nm.createNotificationChannel(fg)
      nm.deleteNotificationChannel("incall") // старый канал тихого «в звонке»
      // Тихий канал уведомления постоянной связи.
      nm.createNotificationChannel(android.app.NotificationChannel("link",
        "Постоянная связь", android.app.NotificationManager.IMPORTANCE_MIN).apply {
        setShowBadge(false)
      })
    }

    // Firebase без google-services.json: конфиг приходит с сайта
    // (/api/app/config) и хранится в prefs; без конфига Firebase не поднимается.
    fun initFirebase(c: android.content.Context): Boolean {
      // If Firebase is already up, it returns true without reading prefs, so a newer stored config
      // waits for the next process start.
      if (com.google.firebase.FirebaseApp.getApps(c).isNotEmpty()) return true
      // No stored config means Firebase stays down.
      val raw = Cfg.prefs(c).getString("fcmCfg", null) ?: return false
      return try {
        val o = JSONObject(raw)
        val opts = com.google.firebase.FirebaseOptions.Builder()
          .setApiKey(o.getString("apiKey")).setApplicationId(o.getString("appId"))
          .setProjectId(o.getString("projectId")).setGcmSenderId(o.getString("senderId")).build()
        // A missing key makes getString throw, which ends in false.
        com.google.firebase.FirebaseApp.initializeApp(c, opts); true
      } catch (e: Exception) { false }
    }

    // Подтянуть конфиг с сервера, инициализировать Firebase и отдать серверу
    // текущий токен.
    fun setupPush(c: android.content.Context) {
      Cfg.async {
        val cfg = Cfg.call(c, "GET", "/api/app/config")
        val fcm = cfg?.optJSONObject("fcm")
        // A reply without an fcm object or appId counts as push not working.
        if (fcm == null || !fcm.has("appId")) return@async markFcm(c, false)
        val prevRaw = Cfg.prefs(c).getString("fcmCfg", null)
        Cfg.prefs(c).edit().putString("fcmCfg", fcm.toString()).apply()
        // Конфиг сменился — уже поднятый Firebase работает со старым.
        if (prevRaw != null && prevRaw != fcm.toString()) return@async markFcm(c, false)
        if (!initFirebase(c)) return@async markFcm(c, false)
        try {
          // The token listener only hands registration to Cfg.async, because registerToken makes a
          // network call.
          FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> Cfg.async { registerToken(c, token) } }
            .addOnFailureListener { markFcm(c, false) }
        } catch (e: Exception) { markFcm(c, false) }
      }
    }

    // Отдать токен серверу: записали → push рабочий, нет → не рабочий.
    fun registerToken(c: android.content.Context, token: String) {
      // Without an own id nothing is sent, and fcmOk keeps its previous value.
      if (Cfg.myId(c).isEmpty()) return
      val saved = Cfg.call(c, "POST", "/api/push/fcm",
        JSONObject().put("token", token).put("device", "${Build.MANUFACTURER} ${Build.MODEL}"))
      markFcm(c, saved != null)
    }

    // Запомнить, рабочий ли push, и подогнать под это фоновую связь.
    private fun markFcm(c: android.content.Context, ok: Boolean) {
      Cfg.prefs(c).edit().putBoolean("fcmOk", ok).apply()
      // Called on every result, so the link service can follow the current fcmOk value.
      LinkService.ensure(c)
    }
  }
}
