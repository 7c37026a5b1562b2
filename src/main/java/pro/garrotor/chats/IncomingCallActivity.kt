/*
 * Shows a full-screen incoming call screen that appears over the lock screen and turns the display
 * on. It is built entirely in code from the CallInfo in its intent. It shows only if that call is
 * still `Incoming.current`. It registers itself as `Incoming.onCancel` so it finishes when the
 * call is ended elsewhere, and it removes that handler in onDestroy only if no newer screen has
 * replaced it. Decline goes through `Incoming.decline`. Answer asks to dismiss the keyguard, then
 * calls `Incoming.answer`.
 */
package pro.garrotor.chats

import android.app.Activity
import android.app.KeyguardManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// Экран входящего звонка поверх блокировки, со включением экрана
class IncomingCallActivity : Activity() {
  /**
   * Set in onCreate from the launching intent; the cancel handler and both buttons read it.
   */
  private lateinit var info: CallInfo
  /**
   * Keeps the exact lambda given to Incoming so onDestroy can compare by identity.
   */
  private var cancel: ((String) -> Unit)? = null
  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    info = CallInfo.from(intent)
    // API 27+ uses the Activity methods; older levels use the equivalent window flags.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true); setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION") window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Уже не актуален (отменён до открытия) — не показываем
    if (Incoming.current?.id != info.id) { finish(); return }

    // закрываемся, когда отменён этот звонок (или все)
    Incoming.onCancel = { cid: String -> if (cid.isEmpty() || cid == info.id) runOnUiThread { finish() } }.also { cancel = it }

    // Multiplier from dp to pixels; at density 2.0, the 120 dp avatar is 240 px.
    val dp = resources.displayMetrics.density
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setBackgroundColor(Color.parseColor("#050B18"))
      setPadding(0, (90 * dp).toInt(), 0, (70 * dp).toInt())
    }
    val avatar = TextView(this).apply {
      // First character of the trimmed name in upper case; a blank name leaves the circle empty.
      text = info.name.trim().take(1).uppercase()
      textSize = 44f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
      typeface = Typeface.DEFAULT_BOLD
      background = GradientDrawable().apply { shape = GradientDrawable.OVAL
        colors = intArrayOf(Color.parseColor("#2F7BFF"), Color.parseColor("#22D3EE")) }
      layoutParams = LinearLayout.LayoutParams((120 * dp).toInt(), (120 * dp).toInt())
    }
    val name = TextView(this).apply {
      text = info.name; textSize = 28f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
      // The horizontal padding of 24 is in raw pixels and is not scaled by dp.
      typeface = Typeface.DEFAULT_BOLD; setPadding(24, (24 * dp).toInt(), 24, 0)
    }
    val kind = TextView(this).apply {
      val k = (if (info.group) "Групповой " else "") + (if (info.video) "видеозвонок" else "звонок")
      text = "$k · GarroTor"; textSize = 17f; setTextColor(Color.parseColor("#9FB3D1"))
      gravity = Gravity.CENTER; setPadding(0, (8 * dp).toInt(), 0, 0)
    }
    // Zero height with weight 1 takes all leftover vertical space, which pushes the button row to
    // the bottom.
    val spacer = View(this).apply { layoutParams = LinearLayout.LayoutParams(1, 0, 1f) }
    // две круглые кнопки
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
    // Each button column has width 0 and weight 1, so the two buttons split the row equally.
    fun btn(icon: Int, color: String, label: String, onClick: () -> Unit): LinearLayout {
      val ib = ImageButton(this).apply {
        setImageResource(icon); setColorFilter(Color.WHITE); contentDescription = label
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor(color)) }
        layoutParams = LinearLayout.LayoutParams((76 * dp).toInt(), (76 * dp).toInt())
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        val p = (20 * dp).toInt(); setPadding(p, p, p, p)
        setOnClickListener { onClick() }
      }
      val cap = TextView(this).apply { text = label; setTextColor(Color.WHITE); textSize = 15f
        gravity = Gravity.CENTER; setPadding(0, (10 * dp).toInt(), 0, 0) }
      return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        addView(ib); addView(cap); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
      }
    }
    row.addView(btn(R.drawable.ic_hang, "#EF4444", "Отклонить") {
      Incoming.decline(this, info); finish()
    })
    row.addView(btn(R.drawable.ic_call, "#22C55E", "Ответить") { accept() })

    root.addView(avatar); root.addView(name); root.addView(kind); root.addView(spacer); root.addView(row)
    setContentView(root)
  }
  /**
   * The keyguard dismiss request needs API 26; on older levels, and before the request finishes,
   * the answer goes ahead anyway.
   */
  private fun accept() {
    if (Build.VERSION.SDK_INT >= 26)
      (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(this, null)
    Incoming.answer(this, info)
    finish()
  }
  override fun onDestroy() {
    // снимаем свой обработчик отмены (обработчик более нового экрана остаётся)
    if (Incoming.onCancel === cancel) Incoming.onCancel = null
    super.onDestroy()
  }
  @Deprecated("Deprecated in Java") override fun onBackPressed() { /* назад не гасит звонок */ }
}
