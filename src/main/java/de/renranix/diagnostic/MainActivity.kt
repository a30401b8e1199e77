/*
 * Switches one Activity between a home view, a report screen, a QR screen and a JSON export
 * through the document picker. Each switch rebuilds the whole screen with setContentView. Language
 * and theme flags are read in onCreate and written back whenever they are toggled. The running
 * flag mirrors whether ScanSession accepted a scan, and the scan callback clears it. Export writes
 * on ScanSession's worker and posts the outcome back to the UI thread.
 */
package de.renranix.diagnostic

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.renranix.diagnostics.DiagnosticReport
import de.renranix.diagnostics.QrReportCodec

/**
 * Joins the home view, the scan, the report, its QR codes and the JSON export. Language and theme
 * are kept in the "appearance" preferences beside the vehicle paint.
 */
class MainActivity : Activity() {
    /**
     * Lazy, because getSharedPreferences needs the Activity's context, which is not attached until
     * after construction; the first use is in onCreate.
     */
    private val prefs by lazy { getSharedPreferences("appearance", MODE_PRIVATE) }
    private var german = false
    private var dark = false
    /**
     * Passed to the home view on every rebuild, so it has to be updated before showHome is called.
     */
    private var running = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until the user picks one, the device language and night mode decide.
        german = prefs.getBoolean("german", resources.configuration.locales[0].language == "de")
        // Masking keeps only the night bits of uiMode, so the default is dark only when night mode
        // is actually on.
        dark = prefs.getBoolean("dark", resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
        showHome(null)
    }

    /**
     * The choice is made at call time, so a string built after a language toggle follows the new
     * setting.
     */
    private fun tr(de: String, en: String) = if (german) de else en

    /**
     * Each toggle flips its flag, saves it with apply (which writes in the background), then
     * rebuilds the home view with no notice so every label and colour picks up the change.
     */
    private fun showHome(notice: String?): Unit = setContentView(DiagnosticHomeView(this, dark, german, running, notice,
        onScan = ::scan,
        onCancel = ::cancel,
        onLanguage = { german = !german; prefs.edit().putBoolean("german", german).apply(); showHome(null) },
        onTheme = { dark = !dark; prefs.edit().putBoolean("dark", dark).apply(); showHome(null) },
        onEmergency = ::emergencyStop,
    ))

    private fun scan() {
        // scan returns whether the session accepted the work. The callback clears running first,
        // so whichever screen it shows next treats the scan as finished; a null report falls back
        // to the home view with a failure notice.
        running = ScanSession.scan(this) { report ->
            running = false
            if (report != null) showReport(report, null) else showHome(tr("Diagnose fehlgeschlagen.", "Diagnostic failed."))
        }
        showHome(if (running) null else tr("Diagnose nicht gestartet: ein Vorgang läuft noch.", "Diagnostic not started: a task is still running."))
    }

    private fun cancel() {
        // running is cleared here without waiting for a callback, so the rebuilt home view offers
        // the scan button again.
        ScanSession.cancel()
        running = false
        showHome(tr("Diagnose abgebrochen.", "Diagnostic cancelled."))
    }

    private fun emergencyStop() {
        ScanSession.cancel()
        finish()
    }

    private fun showReport(report: DiagnosticReport, notice: String?) {
        val ink = Color.parseColor("#171A20")
        val dp = resources.displayMetrics.density
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#F4F4F4"))
            (16 * dp).toInt().let { setPadding(it, it, it, it) }
        }
        val actions = LinearLayout(this)
        // The buttons share the row equally (width 0, weight 1). They are 52 dp tall with an 8 dp
        // right margin; at density 2 that is 104 px and 16 px.
        fun action(label: String, viewId: Int, clicked: () -> Unit) = actions.addView(HomeActionButton(this).apply {
            id = viewId; text = label; textSize = 14f; isAllCaps = false; setTextColor(ink)
            setBackgroundColor(Color.parseColor("#E7E7E8")); setOnClickListener { clicked() }
        }, LinearLayout.LayoutParams(0, (52 * dp).toInt(), 1f).apply { rightMargin = (8 * dp).toInt() })
        // Back has no id. The tests click the other three buttons by id.
        action(tr("Zurück", "Back"), View.NO_ID) { showHome(null) }
        action(tr("QR-Bericht", "QR report"), R.id.show_qr_report) { showQr(report) }
        action(tr("JSON exportieren", "Export JSON"), R.id.export_json) { export() }
        action(tr("Not-Aus", "Emergency stop"), R.id.emergency_stop) { emergencyStop() }
        screen.addView(actions)
        notice?.let { screen.addView(TextView(this).apply { text = it; setTextColor(ink) }) }
        screen.addView(ScrollView(this).apply {
            addView(TextView(this@MainActivity).apply { text = report.text(); typeface = Typeface.MONOSPACE; setTextColor(ink) })
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(screen)
    }

    private fun showQr(report: DiagnosticReport) {
        // Both the summary (true) and the full (false) code sets are built before the QR view is
        // shown. A size refusal from either one sends the user back to the report with a notice.
        val presentation = try {
            QrReportCodec.Presentation(QrReportCodec.create(report, true), QrReportCodec.create(report, false))
        } catch (e: IllegalArgumentException) {
            return showReport(report, tr("Bericht zu groß für QR-Codes.", "Report too large for QR codes."))
        }
        setContentView(QrReportView(this, presentation, german, close = { showReport(report, null) }, emergency = ::emergencyStop))
    }

    /**
     * The picker returns to onActivityResult with EXPORT_REQUEST. The title is only a suggested
     * file name.
     */
    private fun export() = startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
        .putExtra(Intent.EXTRA_TITLE, "sealion-diagnostic.json"), EXPORT_REQUEST)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Read from the session when the result arrives, not from the screen that started the
        // export.
        val report = ScanSession.report
        // A picker closed without a choice writes nothing.
        if (requestCode != EXPORT_REQUEST || resultCode != RESULT_OK || uri == null || report == null) return
        val saved = tr("Bericht gespeichert.", "Report saved.")
        val failed = tr("Export fehlgeschlagen.", "Export failed.")
        // runIo returns false when the worker refuses the task. The labels above were resolved on
        // the UI thread beforehand.
        val started = ScanSession.runIo {
            val written = try {
                // A null stream fails at !!. That failure, like any write error, is caught below
                // and shown as a failed export; use closes the stream.
                contentResolver.openOutputStream(uri)!!.use { it.write(report.encoded().toByteArray()) }
                true
            } catch (e: Exception) {
                false
            }
            runOnUiThread { showReport(report, if (written) saved else failed) }
        }
        if (!started) showReport(report, failed)
    }

    private companion object {
        const val EXPORT_REQUEST = 1
    }
}
