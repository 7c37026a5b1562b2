/*
 * Keeps track of one ringing call at a time and runs its changes on the main thread. `show` posts
 * a call notification for a CallInfo unless its id is empty, already ended, already current, or
 * the app is visible and ready. `end` clears the notification. `current` holds the ringing call,
 * and `done` remembers recently ended ids so that a late duplicate is not shown again. `answer`
 * and `decline` both go through `end` first, and `onCancel` lets one listener react when `end`
 * clears a call.
 */
package pro.garrotor.chats

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

object Incoming {
  /**
   * Volatile so that other threads can read it, but it is only written inside blocks posted to
   * `ui`.
   */
  @Volatile var current: CallInfo? = null
  private val ui = Handler(Looper.getMainLooper())
  /**
   * Insertion-ordered set of ended call ids, read and written only on the main thread; `end` caps
   * it at 50 by dropping the oldest.
   */
  private val done = LinkedHashSet<String>()
  /**
   * Posting keeps `show` and `end` in call order even when they are called from other threads.
   */
  fun show(c: Context, info: CallInfo) = ui.post {
    if (info.id.isEmpty()) return@post
    if (done.contains(info.id)) return@post
    if (current?.id == info.id) return@post
    // приложение открыто и готово — уведомление не показываем
    if (App.visible && MainActivity.ready) return@post
    current = info
    val nm = c.getSystemService(NotificationManager::class.java)
    // Each PendingIntent has its own request code. With FLAG_UPDATE_CURRENT, a newer call with the
    // same code replaces the extras, so the buttons always carry the latest CallInfo.
    val full = PendingIntent.getActivity(c, 10,
      info.put(Intent(c, IncomingCallActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val ansMain = PendingIntent.getActivity(c, 11,
      info.put(Intent(c, MainActivity::class.java).setAction(MainActivity.ANSWER)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val ansBg = PendingIntent.getBroadcast(c, 13,
      info.put(Intent(c, ActionReceiver::class.java).setAction(ActionReceiver.ANSWER_BG)),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val decline = PendingIntent.getBroadcast(c, 12,
      info.put(Intent(c, ActionReceiver::class.java).setAction(ActionReceiver.DECLINE)),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val kind = if (info.group) (if (info.video) "Групповой видеозвонок" else "Групповой звонок")
               else (if (info.video) "Входящий видеозвонок" else "Входящий звонок")
    val b = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(c, "calls") else Notification.Builder(c).setPriority(Notification.PRIORITY_MAX))
      .setSmallIcon(R.drawable.ic_call)
      .setContentTitle(info.name)
      .setContentText("$kind · GarroTor")
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true).setAutoCancel(false).setGroup("ring")
      .setFullScreenIntent(full, true)
      .setContentIntent(full).setVisibility(Notification.VISIBILITY_PUBLIC)
    // The channel timeout only exists on API 26+, but the postDelayed below runs `end` after the
    // same 50 000 ms on every level.
    if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(50_000)
    if (Cfg.quest) {
      // CallMedia.ringing runs only when Tele.incoming returns false.
      if (!Tele.incoming(c, info)) CallMedia.ringing(c, info)
      // Quest: без fullscreen и контент-интента, с MediaStyle
      b.setFullScreenIntent(null, false).setContentIntent(null)
      // Compact view indices 0 and 1 are the first two actions added below, Answer and Decline;
      // the style is applied only when a token exists.
      CallMedia.token?.let { b.setStyle(Notification.MediaStyle().setMediaSession(it).setShowActionsInCompactView(0, 1)) }
      b.addAction(Notification.Action.Builder(null, "Ответить", ansBg).build())
      b.addAction(Notification.Action.Builder(null, "Отклонить", decline).build())
      b.addAction(Notification.Action.Builder(null, "Ответить в окне", ansMain).build())
    } else if (Build.VERSION.SDK_INT >= 31) {
      val caller = Person.Builder().setName(info.name).setImportant(true).build()
      // CallStyle supplies its own Decline and Answer buttons, so no addAction calls are needed in
      // this branch.
      b.setStyle(Notification.CallStyle.forIncomingCall(caller, decline, ansMain).setIsVideo(info.video))
    } else {
      b.addAction(Notification.Action.Builder(null, "Отклонить", decline).build())
      b.addAction(Notification.Action.Builder(null, "Ответить", ansMain).build())
    }
    // На Quest — свой канал
    if (Cfg.quest && Build.VERSION.SDK_INT >= 26) b.setChannelId("call_on")
    val n = b.build()
    // FLAG_INSISTENT repeats the sound until the notification is cancelled; it is left off on the
    // quest path.
    if (!Cfg.quest) n.flags = n.flags or Notification.FLAG_INSISTENT
    // A failed notify is ignored, but `current` is already set, so the delayed `end` still clears
    // it.
    try { nm.notify(NID, n) } catch (e: Exception) {}
    // по таймауту снимаем звонок, если он всё ещё текущий
    ui.postDelayed({ if (current?.id == info.id) end(c, info.id) }, 50_000)
  }
  fun end(c: Context, id: String) = ui.post {
    // Ids are added to `done` even if they were never current, which blocks a later `show` for
    // them. An empty id is not recorded. When a 51st id is added, the oldest is removed.
    if (id.isNotEmpty()) { done.add(id); if (done.size > 50) done.remove(done.iterator().next()) }
    // Ringing is stopped before the `current` checks, so it happens even when nothing is shown.
    CallMedia.ringEnd(c, id)
    Tele.ringEnd(c, id)
    if (current == null) return@post
    // An empty id clears whatever call is current, while a non-empty id that does not match leaves
    // it ringing.
    if (id.isNotEmpty() && current?.id != id) return@post
    current = null
    try { c.getSystemService(NotificationManager::class.java).cancel(NID) } catch (e: Exception) {}
    // The listener gets the same id, so an empty string means "any call".
    onCancel?.invoke(id)
  }
  var onCancel: ((String) -> Unit)? = null
  fun answer(c: Context, info: CallInfo) {
    // The empty id clears the ringing call without adding it to `done`.
    end(c, "")
    c.startActivity(info.put(Intent(c, MainActivity::class.java).setAction(MainActivity.ANSWER)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
  fun decline(c: Context, info: CallInfo) {
    end(c, info.id)
    // If the page is loaded and ready, the decline is handed to it; otherwise it is POSTed in the
    // background through Cfg.call.
    if (MainActivity.page != null && MainActivity.ready) MainActivity.emit("decline", info.json())
    else Cfg.async {
      Cfg.call(c, "POST", "/api/calls/${info.id}/end", JSONObject().put("reason", "declined"))
    }
  }
  private const val NID = 4000
}
