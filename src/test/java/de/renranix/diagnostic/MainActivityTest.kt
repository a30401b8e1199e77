/*
 * Drives MainActivity through its real views under Robolectric. Helpers find children of the
 * current content by exact text or by id, then click them. settle waits for ScanSession's worker
 * and then runs whatever it posted to the main looper, so any check that depends on worker output
 * must come after it. The tests cover defaults taken from the device, persistence of language,
 * theme and paint across recreate or a fresh launch, scan refusal and cancel, emergency stop, QR
 * paging, and export outcomes. Native graphics mode lets the vehicle render be drawn into a bitmap
 * and sampled.
 */
package de.renranix.diagnostic

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * setup takes the activity through create, start, resume and visible, so views are laid out
     * and clickable.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * setContentView replaces the content frame's child, so its first child is always the screen
     * shown most recently.
     */
    private val Activity.content: View get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    /**
     * A pre-order walk that includes the root. A layout holding two text views yields the layout,
     * then the first text view, then the second.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    /**
     * Needs an exact match on the whole text and returns the first hit in walk order, or null when
     * nothing matches.
     */
    private fun Activity.text(label: String) = content.all().firstOrNull { it is TextView && it.text.toString() == label }

    /**
     * The label is used as the failure message, so a missing button names itself.
     */
    private fun Activity.click(label: String) = requireNotNull(text(label)) { label }.performClick()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Waits for ScanSession's worker, then runs what it posted to the main thread. */
    private fun settle() {
        while (ScanSession.isBusy) Thread.sleep(10)
        // Runs callbacks posted with runOnUiThread, which would otherwise sit in the paused
        // looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.background() = (content.background as ColorDrawable).color

    /** The colour at the middle of the vehicle render, where the paint's render lies. */
    private fun Activity.renderColor(): Int {
        val render = findViewById<View>(R.id.vehicle_render)
        val bitmap = Bitmap.createBitmap(render.width, render.height, Bitmap.Config.ARGB_8888)
        render.draw(Canvas(bitmap))
        return bitmap.getPixel(render.width / 2, render.height / 2)
    }

    /**
     * Returns an activity already on the report screen, with ScanSession.report filled in.
     */
    private fun scanned() = launch().get().apply { click(R.id.run_diagnostic); settle() }

    @Test
    fun startShowsTheHomeViewWithTheRenderInEnglishAndLight() {
        val activity = launch().get()
        assertTrue(activity.content is DiagnosticHomeView)
        assertEquals("Run diagnostic", activity.findViewById<TextView>(R.id.run_diagnostic).text)
        assertEquals(Color.parseColor("#F4F4F4"), activity.background())
        assertEquals("Polar White", activity.findViewById<TextView>(R.id.vehicle_paint_label).text)
        assertEquals(VehiclePaint.POLAR_WHITE.swatch, activity.renderColor())
    }

    @Test
    @Config(qualifiers = "de-night")
    fun startFollowsAGermanDeviceInNightMode() {
        val activity = launch().get()
        assertEquals("Diagnose starten", activity.findViewById<TextView>(R.id.run_diagnostic).text)
        assertEquals(Color.parseColor("#171819"), activity.background())
    }

    @Test
    fun languageButtonRebuildsInGermanAndKeepsItOnRecreate() {
        val controller = launch()
        // In English mode the language button is labelled EN, and clicking it switches to German.
        controller.get().click("EN")
        assertEquals("Diagnose starten", controller.get().findViewById<TextView>(R.id.run_diagnostic).text)
        // recreate builds a new instance, which can only show German if the preference was saved.
        controller.recreate()
        assertEquals("Diagnose starten", controller.get().findViewById<TextView>(R.id.run_diagnostic).text)
    }

    @Test
    fun themeButtonRebuildsDarkAndKeepsItOnRecreate() {
        val controller = launch()
        controller.get().click("Dark")
        assertEquals(Color.parseColor("#171819"), controller.get().background())
        controller.recreate()
        assertEquals(Color.parseColor("#171819"), controller.get().background())
    }

    @Test
    fun swatchShowsThatPaintAndTheNextStartKeepsIt() {
        val activity = launch().get()
        activity.content.findViewWithTag<View>("paint_space_black").performClick()
        assertEquals("Space Black", activity.findViewById<TextView>(R.id.vehicle_paint_label).text)
        assertEquals(VehiclePaint.SPACE_BLACK.swatch, activity.renderColor())
        // A second launch in the same test still shows the chosen paint.
        assertEquals("Space Black", launch().get().findViewById<TextView>(R.id.vehicle_paint_label).text)
    }

    @Test
    fun runDiagnosticShowsRunningThenTheReportAndIsRefusedWhileBusy() {
        val activity = launch().get()
        val gate = CountDownLatch(1)
        // A task blocked on the latch holds the worker, so the scan that follows is refused.
        assertTrue(ScanSession.runIo { gate.await() })
        activity.click(R.id.run_diagnostic)
        gate.countDown()
        assertNotNull(activity.text("Diagnostic not started: a task is still running."))
        // Waits until the blocking task ends, which frees the worker for the second click.
        settle()
        activity.click(R.id.run_diagnostic)
        // Checked before settle, while the accepted scan is still running.
        assertFalse(activity.findViewById<View>(R.id.run_diagnostic).isEnabled)
        assertNotNull(activity.text("Cancel"))
        settle()
        assertNotNull(activity.text(ScanSession.report!!.text()))
        assertNotNull(activity.findViewById(R.id.show_qr_report))
        assertNotNull(activity.findViewById(R.id.export_json))
    }

    @Test
    fun cancelReturnsToIdleAndShowsNoReport() {
        val activity = launch().get()
        activity.click(R.id.run_diagnostic)
        activity.click("Cancel")
        // After the worker finishes, the home view must still be showing, with no report screen
        // replacing it.
        settle()
        assertTrue(activity.content is DiagnosticHomeView)
        assertTrue(activity.findViewById<View>(R.id.run_diagnostic).isEnabled)
        assertNotNull(activity.text("Diagnostic cancelled."))
    }

    @Test
    fun emergencyStopCancelsTheScanAndClosesFromHomeAndQrScreens() {
        val running = launch().get()
        running.click(R.id.run_diagnostic)
        // The home view carries the same emergency_stop id as the report and QR screens.
        running.click(R.id.emergency_stop)
        assertTrue(running.isFinishing)
        settle()
        // The finished activity must not have switched to the report screen when the scan ended.
        assertNull(running.findViewById(R.id.show_qr_report))

        val qr = scanned()
        qr.click(R.id.show_qr_report)
        qr.click(R.id.emergency_stop)
        assertTrue(qr.isFinishing)
    }

    @Test
    fun qrReportPagesSwitchesModeAndGoesBack() {
        val activity = scanned()
        activity.click(R.id.show_qr_report)
        assertTrue(activity.content is QrReportView)
        assertTrue(activity.content.all().any { it is TextView && Regex("Report [0-9a-f]{12}").matches(it.text) })
        val pages = activity.findViewById<TextView>(R.id.qr_page_label).text.toString()
        assertTrue(pages, pages.startsWith("Code 1 of "))
        // The mode button switches to the full report, and paging restarts from the first code.
        activity.click(R.id.qr_mode)
        assertNotNull(activity.text("Full report"))
        activity.click(R.id.qr_next)
        assertTrue(activity.findViewById<TextView>(R.id.qr_page_label).text.startsWith("Code 2 of "))
        activity.click("Back")
        assertNotNull(activity.findViewById(R.id.show_qr_report))
    }

    @Test
    fun exportWritesTheJsonToThePickedFileOnlyAndReportsFailure() {
        val activity = scanned()
        activity.click(R.id.export_json)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("application/json", picker.intent.type)
        val file = File.createTempFile("export", ".json").apply { deleteOnExit() }
        // A cancelled picker must leave the file empty.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        settle()
        assertEquals("", file.readText())
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        assertEquals(ScanSession.report!!.encoded(), file.readText())
        assertNotNull(activity.text("Report saved."))
        // A path beneath a regular file cannot be opened, so the write fails and the failure
        // notice appears.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(file, "not-a-folder.json"))))
        settle()
        assertNotNull(activity.text("Export failed."))
    }
}
