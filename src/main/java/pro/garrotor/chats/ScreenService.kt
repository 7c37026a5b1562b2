/*
 * Runs a foreground service that mirrors the default display into an ImageReader through a
 * MediaProjection virtual display, turns throttled frames into JPEG bytes and passes them to
 * MainActivity.sendFrame. onStartCommand checks the permission result and enters the foreground
 * with the notification from note(). It then calls start(), which builds the projection, a private
 * HandlerThread, the frame size and the reader. Every frame callback and reader swap runs on that
 * thread. Settings and the running flag live in the companion, and finish() tears everything down
 * in a fixed order and reports "ended" once.
 */
package pro.garrotor.chats

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.view.Display
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

class ScreenService : Service() {

    companion object {
        /**
         * Set true only after start() succeeds and cleared first thing in finish(); refresh() and
         * onDestroy read it to tell whether a share is live.
         */
        @Volatile var running = false
        // настройки захвата — выставляются перед запуском
        @Volatile var fps = 12
        /**
         * JPEG quality passed to compress for every frame; nothing in this class changes it.
         */
        @Volatile var quality = 70
        /**
         * Overwritten from the start intent. frameSize treats the larger of the pair as the
         * long-side limit and the smaller as the short-side limit, whichever way the screen is
         * held.
         */
        var maxW = 1280
        var maxH = 720
        // для диагностики: размеры экрана, окна и кадра. Пишется в журнал, когда показ запустился
        var diag = ""

        fun stop(c: Context) {
            // Goes through onStartCommand with action "stop" so teardown runs inside the service;
            // errors from startService are swallowed.
            try { c.startService(Intent(c, ScreenService::class.java).setAction("stop")) } catch (_: Exception) {}
        }

        // пересоздать уведомление (например, сменилось состояние микрофона), пока показ идёт
        fun refresh(c: Context) {
            if (!running) return
            try {
                c.startService(Intent(c, ScreenService::class.java).setAction("refresh"))
            } catch (_: Exception) {}
        }
    }

    /**
     * When true, the frame is always square and rotation checks are skipped.
     */
    private val quest = Build.MANUFACTURER.equals("Oculus", true) || Build.MANUFACTURER.equals("Meta", true)
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var thread: HandlerThread? = null
    /**
     * Time the last frame was sent, used to hold the listener to fps.
     */
    private var lastFrame = 0L

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        if (i?.action == "stop") { finish(); return START_NOT_STICKY }
        // обновить уведомление без перезапуска показа
        if (i?.action == "refresh") {
            if (running) {
                // Uses the same id 4300 as startForeground, so the existing notification is
                // replaced rather than a second one added.
                try { getSystemService(NotificationManager::class.java).notify(4300, note()) } catch (_: Exception) {}
            }
            return START_NOT_STICKY
        }
        val code = i?.getIntExtra("code", 0) ?: 0
        val data = if (Build.VERSION.SDK_INT >= 33) i?.getParcelableExtra("data", Intent::class.java) else @Suppress("DEPRECATION") i?.getParcelableExtra<Intent>("data")
        // Anything but RESULT_OK with a data intent ends the service; finish() sends no "ended"
        // then, because running is still false.
        if (i == null || code != android.app.Activity.RESULT_OK || data == null) { finish(); return START_NOT_STICKY }
        // Clamped to 1..30 so the 1000 / fps throttle below never divides by zero.
        fps = i.getIntExtra("fps", 12).coerceIn(1, 30)
        maxW = i.getIntExtra("maxW", 1280)
        maxH = i.getIntExtra("maxH", 720)
        try {
            // The service enters the foreground with the media projection type before start() asks
            // for the projection.
            if (Build.VERSION.SDK_INT >= 29) startForeground(4300, note(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            else startForeground(4300, note())
            start(code, data)
            // Set only after start returns, so a failure inside start leaves running false and the
            // catch reports "error" instead of "ended".
            running = true
            // на Quest при идущем звонке переводим звонок в режим показа
            if (Cfg.quest && !Tele.enabled && CallService.running)
                CallMedia.call(this, CallService.callTitle, CallService.muted, true)
            MainActivity.emit("cap", JSONObject().put("state", "started").put("src", diag))
            // одна строка в журнал: размеры экрана, окна и кадра
            Diag.log(this, "показ экрана начат: $diag")
        } catch (e: Exception) {
            Diag.log(this, "показ экрана не удался: ${e.message}")
            MainActivity.emit("cap", JSONObject().put("state", "error").put("message", e.message ?: "захват экрана недоступен"))
            finish()
        }
        return START_NOT_STICKY
    }

    private fun note(): Notification {
        // Distinct request codes 31 to 34 keep the four PendingIntents from replacing one another.
        val pi = PendingIntent.getService(this, 31, Intent(this, ScreenService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE)
        // на Quest тап по уведомлению ничего не открывает
        val open = PendingIntent.getActivity(this, 32, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "call_on") else Notification.Builder(this)
        b.setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Идёт показ экрана")
            .setContentText("Собеседники видят ваш экран")
            .setContentIntent(if (Cfg.quest) null else open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Стоп показ", pi).build())
        // во время звонка — управление им прямо из уведомления
        if (CallService.running) {
            val am = PendingIntent.getBroadcast(this, 33, Intent(this, ActionReceiver::class.java).setAction(ActionReceiver.MUTE), PendingIntent.FLAG_IMMUTABLE)
            val ah = PendingIntent.getBroadcast(this, 34, Intent(this, ActionReceiver::class.java).setAction(ActionReceiver.HANGUP), PendingIntent.FLAG_IMMUTABLE)
            // The label reflects the mute state at build time, which is why refresh() rebuilds the
            // notification when that state changes.
            b.addAction(Notification.Action.Builder(null, if (CallService.muted) "Вкл. микрофон" else "Выкл. микрофон", am).build())
                .addAction(Notification.Action.Builder(null, "Завершить", ah).build())
        }
        return b.build()
    }

    private fun start(code: Int, data: Intent) {
        val mpm = getSystemService(MediaProjectionManager::class.java)
        // A null projection becomes an exception, so onStartCommand's catch reports the error and
        // finishes.
        val proj = mpm.getMediaProjection(code, data) ?: throw IllegalStateException("система не дала захват экрана")
        projection = proj
        val ht = HandlerThread("pc-screen").apply { start() }
        thread = ht
        val h = Handler(ht.looper)
        // When the system ends the projection, this logs only if the share was live, then runs the
        // same teardown as the stop action.
        proj.registerCallback(object : MediaProjection.Callback() { override fun onStop() { if (running) Diag.log(this@ScreenService, "система остановила показ экрана"); finish() } }, h)
        val dm = resources.displayMetrics
        val real = realSize()
        val frame = frameSize(real)
        diag = "screen ${real.x}x${real.y}, window ${dm.widthPixels}x${dm.heightPixels}, frame ${frame.x}x${frame.y}" +
            (if (quest) ", quest" else "")
        // Created before the virtual display so its surface can be the display's target.
        val r = newReader(frame, h)
        display = proj.createVirtualDisplay("GarroTor-share", frame.x, frame.y, dm.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, h)
    }

    // размер кадра: вписать в maxW x maxH с сохранением пропорций, ≤ оригинала, чётные
    private fun frameSize(real: Point): Point {
        var w = real.x; var h = real.y
        // The aspect counts as usual when width/height lies in 0.4..2.5; a zero size fails too.
        val sq = w > 0 && h > 0 && w.toDouble() / h in 0.4..2.5
        // Quest, необычная пропорция или неизвестный размер — квадратный кадр
        if (quest || !sq) { val s = min(maxW, min(maxH, 1080)); w = s; h = s }
        // Example: a 1080x2400 screen with limits 1280x720 gives f = min(1280/2400, 720/1080) =
        // 0.533, so the frame is 576x1280. The quest case gives s = 720 and f = 1, so the frame is
        // 720x720. f never exceeds 1, so no upscaling happens.
        val f = min(max(maxW, maxH).toDouble() / max(w, h),
            min(maxW, maxH).toDouble() / min(w, h)).coerceAtMost(1.0)
        // Halving then doubling rounds each side down to an even number.
        return Point(((w * f).toInt() / 2) * 2, ((h * f).toInt() / 2) * 2)
    }

    // сменилась ориентация кадра (альбом↔портрет) — пересоздаём ридер под новый размер
    // и меняем размер виртуального дисплея
    private fun rotated(h: Handler) {
        // Called from the frame listener on the handler thread. It recomputes the frame from the
        // current screen and compares it with the live reader.
        val frame = frameSize(realSize())
        val cur = reader ?: return
        val nowLand = frame.x > frame.y; val oldLand = cur.width > cur.height
        // Swaps only when landscape and portrait flipped and the new frame is not square.
        if (!(nowLand != oldLand && frame.x != frame.y)) return
        // Posted so the swap runs after the current frame callback is done with the old reader.
        h.post {
            val d = display ?: return@post
            val r = newReader(frame, h)
            try { d.resize(frame.x, frame.y, resources.displayMetrics.densityDpi); d.setSurface(r.surface) }
            catch (_: Exception) { r.close(); return@post }
            // The old reader is closed only after the display points at the new surface.
            try { cur.close() } catch (_: Exception) {}
            // другая раскладка — кадр режется по другим полям, старое решение не годится
            trim = null; trimNext = null
        }
    }

    private fun newReader(f: Point, h: Handler): ImageReader {
        // Two buffers plus acquireLatestImage let the listener skip to the newest frame. The
        // reader field is updated right here.
        val r = ImageReader.newInstance(f.x, f.y, PixelFormat.RGBA_8888, 2).also { reader = it }
        r.setOnImageAvailableListener({ rdr ->
            val img = try { rdr.acquireLatestImage() } catch (_: Exception) { null } ?: return@setOnImageAvailableListener
            try {
                val now = System.currentTimeMillis()
                // At fps 12 the gap is 1000 / 12 = 83 ms, so closer frames are dropped. The
                // finally block still closes the image.
                if (now - lastFrame < (1000 / fps)) return@setOnImageAvailableListener
                lastFrame = now
                val plane = img.planes[0]
                // Rows can be wider than width × pixelStride. For example, rowStride 4352,
                // pixelStride 4 and width 1080 give 32 bytes of padding, so the bitmap is 1080 + 8
                // = 1088 pixels wide to match the buffer.
                val padding = plane.rowStride - plane.pixelStride * img.width
                val bmp = Bitmap.createBitmap(img.width + padding / plane.pixelStride, img.height, Bitmap.Config.ARGB_8888)
                bmp.copyPixelsFromBuffer(plane.buffer)
                // авто-кроп чёрных полей раз в полторы секунды (не на каждый кадр). Два
                // одинаковых замера подряд — применяем, иначе оставляем прежнюю рамку
                if (now - trimAt > 1500) {
                    trimAt = now
                    val t = findTrim(bmp, img.width, img.height)
                    // A rect is adopted only when two checks 1.5 s apart agree, with Rect equality
                    // comparing coordinates. A crop or its removal therefore takes about 3 s, and
                    // two null results in a row clear trim.
                    if (t == trimNext) trim = t
                    trimNext = t
                    // не на Quest — проверить, не сменилась ли ориентация экрана
                    if (!quest) rotated(h)
                }
                // режем по найденным полям; иначе срезаем паддинг строк, если он есть
                val crop = trim
                val out = when {
                    crop != null -> Bitmap.createBitmap(bmp, crop.left, crop.top, crop.width(), crop.height())
                    padding > 0 -> Bitmap.createBitmap(bmp, 0, 0, img.width, img.height)  // срезать паддинг
                    else -> bmp
                }
                val bos = ByteArrayOutputStream(64 * 1024)
                out.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                // The JPEG bytes are already in bos, so the bitmaps can be recycled before
                // sending; out is bmp itself when neither crop nor padding applied.
                if (out !== bmp) out.recycle()
                bmp.recycle()
                MainActivity.sendFrame(bos.toByteArray())
            } catch (_: Exception) {
            } finally { img.close() }
        }, h)
        return r
    }

    // реальный размер основного экрана; если не удалось — размеры из displayMetrics
    private fun realSize(): Point {
        val p = Point()
        // Tries the real size of the default display first, then its mode's physical size, then
        // displayMetrics.
        try { val d = getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY); d.getRealSize(p)
            if (p.x <= 0 || p.y <= 0) { val m = d.mode; p.set(m.physicalWidth, m.physicalHeight) } } catch (_: Exception) {}
        if (p.x <= 0 || p.y <= 0) { val dm = resources.displayMetrics; p.set(dm.widthPixels, dm.heightPixels) }
        return p
    }

    // автообрезка тёмных полей: текущая рамка, кандидат и время последнего замера
    private var trim: Rect? = null
    /**
     * trim is the rect in use, trimNext is the last measurement waiting for confirmation, and
     * trimAt paces the measurements.
     */
    private var trimNext: Rect? = null
    private var trimAt = 0L

    // ищем тёмные полосы по краям; обрезаем только парные полосы почти одинаковой ширины
    // (не меньше 3% размера кадра)
    private fun findTrim(b: Bitmap, w: Int, h: Int): Rect? {
        var top = 0
        // Each scan stops at half the dimension, so opposite bands never overlap.
        while (top < h / 2 && rowDark(w, b, top)) top++
        var bot = 0
        while (bot < h / 2 && rowDark(w, b, h - 1 - bot)) bot++
        var lft = 0
        while (lft < w / 2 && colDark(h, b, lft)) lft++
        var rgt = 0
        while (rgt < w / 2 && colDark(h, b, w - 1 - rgt)) rgt++
        if (top >= h / 2 || lft >= w / 2) return null       // почти всё в тени — не трогать
        fun band(a: Int, z: Int, total: Int): Boolean {
            // Both bands must be at least 3% of the side and differ by at most 2% of it, with a
            // minimum of 2 px. The narrower band is then used for both edges.
            val m = minOf(a, z); if (m < total * 3 / 100) return false
            val M = maxOf(a, z); return (M - m) <= (total / 50).coerceAtLeast(2)
        }
        // Example: frame 576x1280 with top 160 and bottom 162. 160 ≥ 38 and 2 ≤ 25, so vt = 160;
        // with no side bands the result is Rect(0, 160, 576, 1120).
        var vt = if (band(top, bot, h)) minOf(top, bot) else 0
        var hz = if (band(lft, rgt, w)) minOf(lft, rgt) else 0
        if (vt == 0 && hz == 0) return null
        // поля и размеры округляем до чётных
        hz /= 2; vt /= 2; hz *= 2; vt *= 2
        val ww = (w - hz * 2) / 2 * 2; val hh = (h - vt * 2) / 2 * 2
        return Rect(hz, vt, hz + ww, vt + hh)
    }

    private fun rowDark(w: Int, b: Bitmap, y: Int): Boolean {
        // Samples about 48 evenly spaced pixels, starting half a step in, and one bright sample
        // makes the row not dark. Width 576 gives step 12 and x = 6, 18, …, 570.
        val step = maxOf(1, w / 48)
        var x = step / 2
        while (x < w) { if (!dark(b.getPixel(x, y))) return false; x += step }
        return true
    }
    private fun colDark(h: Int, b: Bitmap, x: Int): Boolean {
        val step = maxOf(1, h / 48)
        var y = step / 2
        while (y < h) { if (!dark(b.getPixel(x, y))) return false; y += step }
        return true
    }
    /**
     * A pixel is dark when red + green + blue sum below 24; alpha is ignored.
     */
    private fun dark(c: Int) = ((c shr 16 and 0xFF) + (c shr 8 and 0xFF) + (c and 0xFF)) < 24

    private fun finish() {
        val wasRunning = running
        // Cleared first, so a second call, such as onStop after projection.stop below, sends no
        // second "ended" and skips the call switch.
        running = false
        // на Quest при идущем звонке выводим звонок из режима показа
        if (wasRunning && Cfg.quest && !Tele.enabled && CallService.running) CallMedia.call(this, CallService.callTitle, CallService.muted, false)
        try { display?.release() } catch (_: Exception) {}
        // The reader closes on its own thread, after the frame that is being copied from it.
        reader?.let { r -> thread?.let { Handler(it.looper).post { try { r.close() } catch (_: Exception) {} } } }
        try { projection?.stop() } catch (_: Exception) {}
        display = null; reader = null; projection = null
        thread?.quitSafely(); thread = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        if (wasRunning) MainActivity.emit("cap", JSONObject().put("state", "ended"))
    }

    /**
     * Tears down only a live share; a share that never started was already finished in
     * onStartCommand.
     */
    override fun onDestroy() { if (running) finish(); super.onDestroy() }
}
