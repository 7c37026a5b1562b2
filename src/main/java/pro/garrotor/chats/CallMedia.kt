package pro.garrotor.chats

import android.content.Context
import android.media.MediaMetadata
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build

// Мелодия звонка и медиа-сессия: входящий, который показываем сами, и идущий звонок на Quest без полосы.
object CallMedia {
  private var tone: Ringtone? = null
  private var session: MediaSession? = null
  private var ringId: String? = null

  val token: MediaSession.Token? get() = session?.sessionToken

  // Мелодия по умолчанию, по кругу; повтор ничего не меняет.
  @Synchronized fun ringSound(c: Context, on: Boolean) {
    if (!on) { tone?.stop(); tone = null; return }
    if (tone != null) return
    try {
      tone = RingtoneManager.getRingtone(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
        if (Build.VERSION.SDK_INT >= 28) isLooping = true
        play()
      }
    } catch (e: Exception) { Diag.log(c, "мелодия не играет: ${e.message}") }
  }

  // Звонит звонок, который приложение показывает само (без Telecom или на Quest без полосы).
  @Synchronized fun ringing(c: Context, info: CallInfo) {
    ringId = info.id
    ringSound(c, true)
    show(c, info.name, if (info.video) "Входящий видеозвонок" else "Входящий звонок")
  }

  // Снять то, что запустил ringing, для этого id (пустой — любой).
  @Synchronized fun ringEnd(c: Context, id: String) {
    if (id.isNotEmpty() && id != ringId) return
    ringId = null
    ringSound(c, false)
    session?.release(); session = null
  }

  // Quest без полосы: идущий звонок в медиа-сессии — с микрофоном и показом экрана.
  @Synchronized fun call(c: Context, title: String, muted: Boolean, share: Boolean) {
    show(c, title, (if (muted) "Микрофон выключен" else "Идёт звонок") + if (share) " · показ экрана" else "")
  }

  private fun show(c: Context, title: String, text: String) {
    val s = session ?: MediaSession(c, "chats-call").also { session = it }
    s.setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, text).build())
    s.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
    s.isActive = true
  }
}
