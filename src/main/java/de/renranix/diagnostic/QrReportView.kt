/*
 * Shows a report as one or more QR codes, one per page, with paging, a compact/full switch, a back
 * action and an emergency stop, in German or English. The page number and mode live in the shared
 * presentation object. Every button changes that object and then calls rebuild, which removes all
 * child views and builds the screen again from the current state. The orientation read at build
 * time decides whether the code and the controls sit side by side or stacked.
 */
package de.renranix.diagnostic

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import de.renranix.diagnostics.QrReportCodec

class QrReportView(
    context: Context,
    private val presentation: QrReportCodec.Presentation,
    private val german: Boolean,
    private val close: () -> Unit,
    private val emergency: () -> Unit,
) : LinearLayout(context) {
    private val ink = Color.parseColor("#171A20")
    init { rebuild() }

    /**
     * Converts dp to whole pixels by truncating. For example, 24 dp at density 2.75 gives 66 px.
     */
    private fun d(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun tr(de: String, en: String) = if (german) de else en
    private fun rebuild() {
        removeAllViews(); orientation = VERTICAL; setBackgroundColor(Color.parseColor("#F4F4F4"))
        setPadding(d(24), d(16), d(24), d(16))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(tr("Bericht fotografieren", "Photograph report"), 26), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(action(tr("Zur\u00fcck", "Back"), close), LayoutParams(d(100), d(48)))
        }, LayoutParams(LayoutParams.MATCH_PARENT, d(64)))
        val landscape = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        val body = LinearLayout(context).apply { orientation = if (landscape) HORIZONTAL else VERTICAL }
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // Clamps the page so that it stays a valid index after a mode switch changes the frame
        // count. At least one frame is needed: with none, the range 0..-1 makes coerceIn throw.
        val pages = presentation.selected(); presentation.page = presentation.page.coerceIn(0, pages.frames.lastIndex)
        // In landscape the weights 1.25 and 1 give the code 5/9 of the width.
        body.addView(QrSymbolView(context, pages.frames[presentation.page]).apply { contentDescription = tr("Diagnose-QR-Code", "Diagnostic QR code"); id = R.id.qr_symbol },
            if (landscape) LayoutParams(0, LayoutParams.MATCH_PARENT, 1.25f) else LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        body.addView(LinearLayout(context).apply {
            orientation = VERTICAL; gravity = Gravity.CENTER_VERTICAL; setPadding(d(24), d(12), d(12), d(12))
            addView(text(if (presentation.fullMode) tr("Vollst\u00e4ndiger Bericht", "Full report") else tr("Kompakter Bericht", "Compact report"), 15))
            // The stored page starts at 0, so it is shown plus one. The first of three codes
            // therefore reads "Code 1 of 3".
            addView(text(tr("Code ", "Code ") + (presentation.page + 1) + tr(" von ", " of ") + pages.frames.size, 32).apply { id = R.id.qr_page_label },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = d(10); bottomMargin = d(18) })
            addView(text(if (pages.frames.size == 1) tr("Diesen Code fotografieren und das Foto hier im Chat hochladen.", "Photograph this code and upload the photo in the chat.")
                else tr("Jeden Code einmal fotografieren.\nDanach alle Fotos hier im Chat hochladen.", "Photograph each code once.\nThen upload all photos in the chat."), 19),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = d(16) })
            addView(text(if (presentation.fullMode) tr("Enth\u00e4lt den vollst\u00e4ndigen JSON-Bericht.", "Contains the complete JSON report.")
                else tr("Enth\u00e4lt die wichtigsten Ergebnisse. Alle technischen Details gibt es im vollst\u00e4ndigen Bericht.", "Contains the key findings. All technical details are available in the full report."), 14),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = d(18) })
            addView(LinearLayout(context).apply {
                // The button is disabled and dimmed on the first page, and Next does the same on
                // the last. This keeps the page from leaving the valid range by clicking.
                addView(action(tr("Vorheriger", "Previous")) { presentation.page--; rebuild() }.apply { id = R.id.qr_previous; isEnabled = presentation.page > 0; alpha = if (isEnabled) 1f else .35f }, LayoutParams(0, d(52), 1f).apply { rightMargin = d(8) })
                addView(action(tr("N\u00e4chster", "Next")) { presentation.page++; rebuild() }.apply { id = R.id.qr_next; isEnabled = presentation.page < pages.frames.lastIndex; alpha = if (isEnabled) 1f else .35f }, LayoutParams(0, d(52), 1f))
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(action(if (presentation.fullMode) tr("Kompakten Bericht zeigen", "Show compact report") else tr("Vollst\u00e4ndigen Bericht zeigen", "Show full report")) {
                // The page goes back to 0 because the other mode can have fewer frames.
                presentation.fullMode = !presentation.fullMode; presentation.page = 0; rebuild()
            }.apply { id = R.id.qr_mode }, LayoutParams(LayoutParams.MATCH_PARENT, d(52)).apply { topMargin = d(10) })
            // Shows the first 12 characters of the digest, or all of it if it is shorter.
            addView(text(tr("Bericht ", "Report ") + pages.digest.take(12), 12), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = d(20) })
        }, if (landscape) LayoutParams(0, LayoutParams.MATCH_PARENT, 1f) else LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(tr("Technische Ger\u00e4tedaten \u00b7 Kein Link \u00b7 Kein automatischer Upload", "Technical device data \u00b7 No link \u00b7 No automatic upload"), 12), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(action(tr("Not-Aus", "Emergency stop"), emergency).apply { id = R.id.emergency_stop }, LayoutParams(d(140), d(48)))
        }, LayoutParams(LayoutParams.MATCH_PARENT, d(56)))
    }
    /**
     * TextView's textSize setter takes scaled pixels. Because of that, these sizes follow the
     * user's font scale, while margins go through d.
     */
    private fun text(value: String, size: Int) = TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(ink); includeFontPadding = false; setLineSpacing(d(3).toFloat(), 1f) }
    /**
     * Uses HomeActionButton, so the label is drawn centred by that class's own onDraw.
     */
    private fun action(value: String, clicked: () -> Unit) = HomeActionButton(context).apply { text = value; textSize = 14f; isAllCaps = false; setTextColor(ink); setBackgroundColor(Color.parseColor("#E7E7E8")); setOnClickListener { clicked() } }
}
