/*
 * Follows screen sharing from the page's request to a running ScreenService. share() plays each
 * step in order: the Bridge call opens a new MainActivity, that window asks for capture, the test
 * returns a grant, and the service start that follows is handed to a built ScreenService. The
 * service's private sizing and trimming rules are then checked on drawn bitmaps.
 */
package pro.garrotor.chats

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Color
import android.graphics.Rect
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ScreenTest : Harness() {
  // The page asks to share; the system grants capture.
  private fun share(): ServiceController<ScreenService> {
    // A window must exist first so that MainActivity.page holds the WebView the Bridge is taken
    // from.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    (shadowOf(MainActivity.page).getJavascriptInterface("Android") as MainActivity.Bridge).share(10, 60, 640, 640)
    val w = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    val ask = shadowOf(w.get()).nextStartedActivityForResult
    val grant = Intent().putExtras(Bundle().apply {
      // The grant carries a binder for a default IMediaProjection under the extra key the platform
      // reads, so the result can become a projection.
      putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION",
        Binder().apply { attachInterface(object : IMediaProjection.Default() {}, IMediaProjection.Stub.DESCRIPTOR) })
    })
    shadowOf(w.get()).receiveResult(ask.intent, Activity.RESULT_OK, grant)
    val start = shadowOf(app).nextStartedService
    assertEquals(listOf(10, 640, 640), listOf("fps", "maxW", "maxH").map { start.getIntExtra(it, 0) })
    page()   // a page that keeps every event
    return Robolectric.buildService(ScreenService::class.java, start).create().startCommand(0, 1)
  }

  /**
   * An event reads window.onApp&&window.onApp("cap",{...}). The text after the first comma,
   * without the closing ")", is the JSON whose state is kept.
   */
  private fun cap() = told("cap").map { JSONObject(it.substringAfter(",").dropLast(1)).getString("state") }

  // ScreenService's own sizing and trimming rules (Robolectric's ImageReader gives images without pixels).
  private fun rule(s: ScreenService, name: String, vararg args: Any?): Any? =
    ScreenService::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(s, *args)

  /**
   * A black frame with a white picture inset by the given bands, like letterboxed content.
   */
  private fun screen(w: Int, h: Int, top: Int, bottom: Int, left: Int = 0, right: Int = 0) =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
      eraseColor(Color.BLACK)
      Canvas(this).drawRect(Rect(left, top, w - right, h - bottom), Paint().apply { color = Color.WHITE })
    }

  @Test fun sharingStartsSizesAndTrimsFramesAndStops() {
    shadowOf(app).clearStartedServices()
    val svc = share()
    assertTrue(ScreenService.running)
    idle()
    assertEquals(listOf("started"), cap())
    val svc0 = svc.get()   // limits 640x640, as the page asked
    // 2400x1080 scaled to the 640 width gives 1080*640/2400 = 288 high.
    assertEquals(Point(640, 288), rule(svc0, "frameSize", Point(2400, 1080)))
    assertEquals(Point(640, 640), rule(svc0, "frameSize", Point(3000, 1000)))      // odd aspect: square
    // Bands of 40 and 42 count as equal and are trimmed by 40 at each end: 720 - 40 = 680.
    assertEquals(Rect(0, 40, 1280, 680), rule(svc0, "findTrim", screen(1280, 720, 40, 42), 1280, 720))
    assertEquals(null, rule(svc0, "findTrim", screen(1280, 720, 40, 80), 1280, 720))   // unequal bands
    // 10 rows is about 1.4% of 720.
    assertEquals(null, rule(svc0, "findTrim", screen(1280, 720, 10, 10), 1280, 720))   // under 3%
    // Side bands of 61 pixels are trimmed by 60 each, which leaves 1160 wide.
    assertEquals(Rect(60, 0, 1220, 720), rule(svc0, "findTrim", screen(1280, 720, 0, 0, 61, 61), 1280, 720))

    ScreenService.stop(app)
    // stop only sends an intent; handing it to the running service is what ends capture and sends
    // "ended".
    svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    idle()
    assertEquals(listOf("started", "ended"), cap())
  }
}
