package pro.garrotor.chats

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.VideoProfile
import org.json.JSONObject

// Подключение звонка, которым управляет система Android (self-managed Connection).
class CallConn(private val c: Context, val info: CallInfo, incoming: Boolean) : Connection() {
  /**
   * State last reported by the system through onCallAudioStateChanged. It stays null until the
   * first report.
   */
  private var lastMute: Boolean? = null
  private var sentMute: Boolean? = null   // последнее состояние микрофона,
  private var sentCam: Boolean? = null    // отданное системе

  init {
    connectionProperties = PROPERTY_SELF_MANAGED
    connectionCapabilities = CAPABILITY_MUTE
    setAudioModeIsVoip(true)
    videoState = VideoProfile.STATE_AUDIO_ONLY
    // Подсказки для полосы звонка: имя собеседника и путь к аватарке (Tele.picture).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val peer = Bundle().apply {
        putInt("UI_CAPABILITY_BITMASK", 17)
        putString("CALL_APP", "GarroTor Чаты")
        putString("CALL_ID", info.id)
        putString("peer_display_name", info.name)
        Tele.picture(info.name)?.let { uri ->
          putString("CALL_BAR_PROFILE_PICTURE", uri)
          putStringArrayList("CALL_BAR_PROFILE_PICTURE_URIS", arrayListOf(uri))
        }
      }
      setExtras(Bundle().apply {
        putString("call", info.id)
        putBundle("android.telecom.extra.INCOMING_CALL_EXTRAS", peer)
      })
    }
  }

  // Команды полосы звонка Meta приходят через extras: микрофон, окно, показ экрана.
  override fun onExtrasChanged(ex: Bundle?) {
    val v = ex?.getString("CALLING_EXTRAS") ?: return
    Diag.log(c, "полоса Meta: $v")
    when (v) {
      "MUTE_CALL_MIC", "UNMUTE_CALL_MIC" ->
        MainActivity.emit("setMute", JSONObject().put("on", v == "MUTE_CALL_MIC"))
      "SET_FOREGROUND" -> MainActivity.showWindow(c)   // показать окно приложения
      // START → окно приложения для показа экрана, STOP — гасим показ.
      "START_VIDEO_CALL" -> {
        // A start request is ignored while screen sharing already runs.
        if (!ScreenService.running) MainActivity.showWindow(c, true)
      }
      "STOP_VIDEO_CALL" -> ScreenService.stop(c)
    }
  }

  // Отдаём системе состояние микрофона и показа экрана — только при смене.
  fun sync(c: Context, muted: Boolean, share: Boolean) {
    // sentMute and sentCam start as null, so the first sync always sends both events.
    val micChanged = sentMute != muted
    sentMute = muted
    if (micChanged) {
      // The system microphone is touched only after the system has reported its own state and that
      // state differs from the wanted one.
      if (lastMute != null && lastMute != muted) {
        try { c.getSystemService(AudioManager::class.java).setMicrophoneMute(muted) } catch (_: Exception) {}
      }
      val b = Bundle().apply { putBoolean("IS_MIC_MUTED", muted) }
      sendConnectionEvent("CALL_MIC_STATE_CHANGED", b)
    }
    if (sentCam != share) {
      sentCam = share
      val b = Bundle().apply { putBoolean("IS_VIDEO_CALL_ON", share) }
      sendConnectionEvent("VIDEO_CALL_STATE_CHANGED", b)
    }
  }

  // Ответ с системной полосы звонка — без поднятия окна
  override fun onAnswer() { onAnswer(VideoProfile.STATE_AUDIO_ONLY) }

  override fun onAnswer(videoState: Int) {
    Diag.log(c, "полоса Meta: ответить")
    CallMedia.ringSound(c, false)
    setActive()
    // The bar timer counts from the moment of answering.
    connected()   // запускаем таймер на полосе
    Incoming.end(c, "")
    MainActivity.answerInBackground(c, info)
    // Once answered, the call is removed from the bar if the bar is switched off.
    if (!Tele.barOn(c)) Tele.dropFromBar(c)
  }
  override fun onReject() {
    Diag.log(c, "полоса Meta: отклонить")
    CallMedia.ringSound(c, false)
    // Tele.conn is cleared before the disconnect, so this connection is no longer reachable
    // through it.
    Tele.conn = null; setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
    destroy()   // освобождаем ConnectionService
    Incoming.decline(c, info)
  }
  override fun onDisconnect() {
    Diag.log(c, "полоса Meta: завершить")
    CallMedia.ringSound(c, false)
    Tele.conn = null; setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
    destroy()   // освобождаем ConnectionService
    if (MainActivity.page!=null) MainActivity.emit("hangup", null) else CallService.end(c)
  }
  /**
   * An abort is handled exactly like a local hang-up.
   */
  override fun onAbort() { onDisconnect() }

  @Deprecated("Deprecated in Java")
  override fun onCallAudioStateChanged(state: CallAudioState) {
    val m = state.isMuted
    if (lastMute != m) {
      // lastMute is recorded even when the first value is not reported, so later changes compare
      // against it.
      val first = (lastMute == null); lastMute = m
      // Первое значение — исходное: о нём сообщаем, только если микрофон выключен.
      if (!first || m) {
        Diag.log(c, "полоса Meta: микрофон " + if (m) "выключен" else "включён")
        // Without a page the change is only logged.
        if (MainActivity.page != null) {
          MainActivity.emit("setMute", JSONObject().put("on", m))
        }
      }
    }
  }

  fun connected() {
    // Время соединения для таймера полосы звонка уходит через connection-event.
    val b = Bundle().apply { putLong("CALL_CONNECTED_TIMESTAMP_MS", System.currentTimeMillis()) }
    sendConnectionEvent("CALL_CONNECTED_TIMESTAMP_CHANGED", b)
  }

  // Система просит заглушить звонок — гасим мелодию.
  override fun onSilence() { CallMedia.ringSound(c, false) }

  override fun onShowIncomingCallUi() {
    Diag.log(c, "Telecom: система просит показать входящий (показывает SystemUX)")
  }
}
