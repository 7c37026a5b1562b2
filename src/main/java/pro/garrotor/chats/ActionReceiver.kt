package pro.garrotor.chats

import android.content.Intent

// Кнопки из уведомлений: микрофон, завершить, ответить, отклонить
class ActionReceiver : android.content.BroadcastReceiver() {
  companion object {
    const val MUTE = "pro.garrotor.chats.MUTE"
    const val HANGUP = "pro.garrotor.chats.HANGUP"
    const val ANSWER_BG = "pro.garrotor.chats.ANSWER_BG"
    const val DECLINE = "pro.garrotor.chats.DECLINE"
  }

  override fun onReceive(c: android.content.Context, i: Intent) {
    // Only the microphone and hang-up buttons are logged, noting whether a page exists so a silent
    // tap can be traced.
    if (i.action == MUTE || i.action == HANGUP) {
      Diag.log(c, "кнопка в уведомлении: " +
        (if (i.action == MUTE) "микрофон" else "завершить") +
        if (MainActivity.page == null) " (страницы нет)" else "")
    }
    when (i.action) {
      // Без страницы микрофон не трогаем, а завершение идёт через службу звонка.
      MUTE -> if (MainActivity.page != null) MainActivity.emit("mute", null)
      // Without a page nothing would receive the emitted hang-up, so the call service ends the
      // call directly.
      HANGUP -> if (MainActivity.page != null) MainActivity.emit("hangup", null) else CallService.end(c)
      DECLINE -> Incoming.decline(c, CallInfo.from(i))
      ANSWER_BG -> {   // Ответить без поднятия страницы на экран
        // The call details are read from the intent before the incoming call is ended.
        val p = CallInfo.from(i)
        Incoming.end(c, "")
        MainActivity.answerInBackground(c, p)
      }
    }
  }
}
