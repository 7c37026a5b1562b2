/*
 * Keeps the going call alive as a foreground service and mirrors its state everywhere it is shown.
 * Each start intent updates the shared companion fields (id, title, mute) from its extras, keeping
 * the old value for any extra it lacks, then reposts notification 4100 with mute and hang-up
 * actions. On the first start on Quest, with the call bar setting on and no Telecom connection
 * yet, the call is placed on the system bar through Tele.outgoing. Every start then pushes the
 * state to ScreenService, the Telecom connection and, on Quest without Telecom, the CallMedia
 * session. onDestroy clears that state and drops the call from the bar.
 */
package pro.garrotor.chats

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import org.json.JSONObject

// Идущий звонок: foreground-служба с уведомлением (микрофон, завершить), пока звонок идёт.
class CallService : Service() {

  companion object {
    @Volatile var running = false
    @Volatile var callTitle = ""
    @Volatile var muted = false
    @Volatile private var callId = ""

    // Завершить звонок без страницы: сообщить серверу и остановить службу (она снимет звонок с полосы).
    fun end(c: Context) {
      // The id is copied before stopService, because onDestroy resets callId to "" and the
      // background request must still see the old id. With an empty id no request is sent, and the
      // service is only stopped.
      val id = callId
      if (id.isNotEmpty()) Cfg.async {
        Cfg.call(c, "POST", "/api/calls/$id/end", JSONObject().put("reason", "hangup"))
      }
      c.stopService(Intent(c, CallService::class.java))
    }
  }

  override fun onBind(i: Intent?): IBinder? = null

  override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
    // Read before running is set below, so this is true only for the first start after a destroy;
    // later starts that merely update mute skip the Telecom placement.
    val fresh = !running
    // A missing extra keeps the previous value, so a start that carries only "muted" keeps the id
    // and title of the running call.
    callId = i?.getStringExtra("call") ?: callId
    callTitle = i?.getStringExtra("title") ?: callTitle
    muted = i?.getBooleanExtra("muted", muted) ?: muted
    // Calling startForeground again with the same id 4100 replaces the notification, which is how
    // the mute action label flips on each update.
    if (Build.VERSION.SDK_INT >= 30) startForeground(4100, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    else startForeground(4100, note())
    running = true
    // Quest: звонок, начатый на странице, — на полосу звонка через Telecom
    if (fresh && Cfg.quest && Tele.barOn(this) && Tele.conn == null)
      Tele.outgoing(this, CallInfo(callId, "", callTitle, false, false, 0))
    // новое состояние — уведомлению показа, полосе звонка и медиа-сессии Quest
    ScreenService.refresh(this)
    Tele.conn?.sync(this, muted, ScreenService.running)
    if (Cfg.quest && !Tele.enabled) CallMedia.call(this, callTitle, muted, ScreenService.running)
    // START_NOT_STICKY keeps the system from restarting the service after it is killed, so it
    // never runs without a start intent.
    return START_NOT_STICKY
  }

  private fun note(): Notification {
    // Each PendingIntent has its own request code (40, 41, 42). On Quest no content intent is set,
    // and an empty title falls back to "Звонок".
    val open = PendingIntent.getActivity(this, 40, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
    val am = PendingIntent.getBroadcast(this, 41, Intent(this, ActionReceiver::class.java).setAction(ActionReceiver.MUTE), PendingIntent.FLAG_IMMUTABLE)
    val ah = PendingIntent.getBroadcast(this, 42, Intent(this, ActionReceiver::class.java).setAction(ActionReceiver.HANGUP), PendingIntent.FLAG_IMMUTABLE)
    val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "call_on") else Notification.Builder(this)
    return b.setSmallIcon(R.drawable.ic_call).setContentTitle(callTitle.ifEmpty { "Звонок" })
      .setContentText(if (muted) "Идёт звонок · микрофон выключен" else "Идёт звонок")
      .setContentIntent(if (Cfg.quest) null else open).setOngoing(true).setCategory(Notification.CATEGORY_CALL)
      .addAction(Notification.Action.Builder(null, if (muted) "Вкл. микрофон" else "Выкл. микрофон", am).build())
      .addAction(Notification.Action.Builder(null, "Завершить", ah).build())
      .build()
  }

  override fun onDestroy() {
    // Resetting these makes the next start "fresh" again. ringEnd with "" releases the media
    // session whatever call it was made for.
    running = false; muted = false; callId = ""
    Tele.dropFromBar(this)
    ScreenService.refresh(this)
    if (Cfg.quest && !Tele.enabled) CallMedia.ringEnd(this, "")   // звонок уходит из медиа-сессии
    super.onDestroy()
  }
}
