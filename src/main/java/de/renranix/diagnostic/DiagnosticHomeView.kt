/*
 * Builds the diagnostic app's home screen in code as a vertical stack: a header with language and
 * theme buttons, a scrolling body with a vehicle preview and an action panel, and a footer with an
 * emergency-stop button. Language, theme, running state and notice come in through the constructor
 * and are read only once, so a change to any of them needs a new instance. The one piece of state
 * the view keeps is the chosen vehicle paint, stored in the "appearance" preferences and shared by
 * the renderer, its label and the swatch row. The private helpers turn dp sizes, bilingual strings
 * and palette colours into styled views.
 */
package de.renranix.diagnostic

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * dark picks the palette and german picks the text language. When running is true the start button
 * is disabled and a cancel button is added. A non-null notice adds one line of text under the
 * panel. Each callback is invoked only from a click listener.
 */
class DiagnosticHomeView(
    context: Context,
    private val dark: Boolean,
    private val german: Boolean,
    private val running: Boolean,
    private val notice: String?,
    onScan: () -> Unit,
    onCancel: () -> Unit,
    onLanguage: () -> Unit,
    onTheme: () -> Unit,
    onEmergency: () -> Unit,
) : LinearLayout(context) {
    /**
     * The palette is fixed when the view is built: ink for primary text, muted for secondary text,
     * paper for the background, card for the panel fill and line for the dividers.
     */
    private val ink = Color.parseColor(if (dark) "#F3F3F3" else "#171A20")
    private val muted = Color.parseColor(if (dark) "#9EA1A6" else "#72767D")
    private val paper = Color.parseColor(if (dark) "#171819" else "#F4F4F4")
    private val card = Color.parseColor(if (dark) "#232426" else "#FFFFFF")
    private val line = Color.parseColor(if (dark) "#37383A" else "#E6E6E7")

    init {
        orientation = VERTICAL
        setBackgroundColor(paper)
        // When wide (landscape), the body sets the preview and the panel side by side. Otherwise
        // they are stacked and the preview is a fixed 430dp tall.
        val wide = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(d(32), d(18), d(28), d(12))
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The header has a fixed height of 76dp.
        addView(header, LayoutParams(-1, d(76)))
        // Width 0 with weight 1 gives the title all leftover width, which pushes the label and
        // buttons to the right edge.
        header.addView(text("SEALION CONNECT", 16, ink, true).apply { letterSpacing = 0.16f }, LayoutParams(0, -2, 1f))
        header.addView(text(tr("DIAGNOSE", "DIAGNOSTIC"), 11, muted, true).apply {
            letterSpacing = 0.12f
        }, LayoutParams(-2, -2).apply { rightMargin = d(24) })

        // Shows the current language, not the one a tap switches to.
        header.addView(smallButton(if (german) "DE" else "EN", onLanguage), LayoutParams(d(48), d(42)))
        // Shows the theme a tap switches to: "Light" (or "Hell") while dark.
        header.addView(
            smallButton(tr(if (dark) "Hell" else "Dunkel", if (dark) "Light" else "Dark"), onTheme),
            LayoutParams(d(82), d(42)).apply { leftMargin = d(8) },
        )

        val scroller = ScrollView(context).apply {
            // Fill-viewport stretches the body to the visible height when its content is shorter,
            // which gives the landscape preview's MATCH_PARENT height room to fill.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
        }
        // Height 0 with weight 1 lets the scroller take the space between the header and the
        // footer, so the footer stays visible.
        addView(scroller, LayoutParams(-1, 0, 1f))
        val body = LinearLayout(context).apply {
            orientation = if (wide) HORIZONTAL else VERTICAL
            setPadding(d(32), d(16), d(32), d(20))
        }
        scroller.addView(body, ViewGroup.LayoutParams(-1, -1))

        val hero = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(d(12), d(30), d(12), d(24))
        }
        // In landscape the weights 1.07 and 1 split the free width. For example, 1000px of free
        // width gives the preview about 517px and the panel about 483px.
        body.addView(
            hero,
            if (wide) LayoutParams(0, -1, 1.07f).apply { rightMargin = d(36) }
            else LayoutParams(-1, d(430)),
        )
        hero.addView(text("SEALION 7", 28, ink, true).apply {
            gravity = Gravity.CENTER
            letterSpacing = 0.08f
        })
        hero.addView(text(tr("Dein Fahrzeug. Deine Verbindung.", "Your vehicle. Your connection."), 15, muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, d(8), 0, 0)
        })
        val prefs = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        // A stored key is read back here. When nothing has been saved yet, null is passed on to
        // VehiclePaint.fromKey.
        val paint = VehiclePaint.fromKey(prefs.getString("vehiclePaint", null))
        val renderer = VehicleIllustrationView(context, paint).apply { id = R.id.vehicle_render }
        // Height 0 with weight 1 gives the illustration whatever preview height the texts and
        // swatches leave over.
        hero.addView(renderer, LayoutParams(-1, 0, 1f))
        val paintLabel = text(paint.label, 14, ink, true).apply {
            id = R.id.vehicle_paint_label
            gravity = Gravity.CENTER
        }
        hero.addView(paintLabel)
        val swatchRow = LinearLayout(context).apply { gravity = Gravity.CENTER }
        // The list is filled as each swatch is built, so it is complete before any click can run.
        // Every click then updates all swatches through it.
        val swatches = mutableListOf<VehiclePaintSwatch>()
        VehiclePaint.entries.forEach { option ->
            VehiclePaintSwatch(context, option, ink).apply {
                // The tag is "paint_" followed by the option key.
                tag = "paint_${option.key}"
                contentDescription = tr("Wagenfarbe: ", "Vehicle color: ") + option.label
                isSelected = option == paint
                // A tap repaints the illustration, changes the label and saves the key with
                // apply(), which writes in the background. It then marks only the tapped swatch as
                // selected and invalidates each swatch so it redraws.
                setOnClickListener {
                    renderer.setPaint(option)
                    paintLabel.text = option.label
                    prefs.edit().putString("vehiclePaint", option.key).apply()
                    swatches.forEach { item ->
                        item.isSelected = item.paint == option
                        item.invalidate()
                    }
                }
                swatches.add(this)
            }.also { swatchRow.addView(it, LayoutParams(d(48), d(48))) }
        }
        hero.addView(swatchRow, LayoutParams(-1, d(52)))
        hero.addView(text(tr("Wagenfarbe · nur Darstellung", "Vehicle color · display only"), 11, muted).apply {
            gravity = Gravity.CENTER
        }, LayoutParams(-1, -2).apply { bottomMargin = d(18) })
        hero.addView(text(tr("FAHRZEUGDATEN NOCH NICHT GEPRÜFT", "VEHICLE DATA NOT YET CHECKED"), 10, muted, true).apply {
            gravity = Gravity.CENTER
            letterSpacing = 0.08f
        })
        hero.addView(text(tr("Keine Verbindung zu einer Cloud", "No cloud connection"), 13, muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, d(10), 0, 0)
        })

        val panel = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(d(32), d(28), d(32), d(24))
            background = rounded(card, 16)
        }
        // In landscape the panel takes weight 1 of the width. In both layouts its height wraps its
        // content.
        body.addView(panel, if (wide) LayoutParams(0, -2, 1f) else LayoutParams(-1, -2))
        val status = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        status.addView(View(context).apply {
            background = rounded(Color.parseColor(if (dark) "#A0A4A9" else "#5D6268"), 8)
        }, LayoutParams(d(7), d(7)).apply { rightMargin = d(9) })
        // The status text depends only on running and does not change while this view exists.
        status.addView(text(if (running) tr("Diagnose läuft", "Diagnostic running") else tr("Bereit, wenn du es bist", "Ready when you are"), 13, muted))
        panel.addView(status, LayoutParams(-1, -2))
        panel.addView(
            text(tr("Alles im Blick.", "Everything in view."), 35, ink, true),
            LayoutParams(-1, -2).apply { topMargin = d(16) },
        )
        panel.addView(
            text(
                tr(
                    "Entdecke die Möglichkeiten deines Sealion 7.\nEine Prüfung. Alles bleibt lokal.",
                    "Discover what your Sealion 7 offers.\nOne check. Everything stays local.",
                ),
                16,
                muted,
            ).apply { setLineSpacing(d(4).toFloat(), 1f) },
            LayoutParams(-1, -2).apply {
                topMargin = d(12)
                bottomMargin = d(22)
            },
        )
        feature(panel, "camera", tr("Kameras", "Cameras"), tr("Schnittstellen & Videoencoder", "Interfaces & video encoders"))
        feature(panel, "sound", tr("Audio & Beleuchtung", "Audio & lighting"), tr("Außenlautsprecher, Lesespots & Ambiente", "Exterior speaker, reading & ambient lights"))
        feature(panel, "storage", tr("System & Speicher", "System & storage"), tr("Gerät, Berechtigungen & SD-Karte", "Device, permissions & SD card"))

        panel.addView(
            HomeActionButton(context).apply {
                id = R.id.run_diagnostic
                // running picks the German and English wording first, and tr then chooses the
                // language.
                text = tr(if (running) "Diagnose läuft …" else "Diagnose starten", if (running) "Diagnostic running …" else "Run diagnostic")
                textSize = 16f
                isAllCaps = false
                gravity = Gravity.CENTER
                stateListAnimator = null
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(Color.WHITE)
                background = rounded(Color.parseColor(if (running) "#74777D" else "#3457B1"), 5)
                // While running, the button is disabled, so onScan cannot fire. Its grey fill
                // matches that state.
                isEnabled = !running
                setOnClickListener { onScan() }
            },
            LayoutParams(-1, d(54)).apply { topMargin = d(25) },
        )
        panel.addView(text(tr("Nur im geparkten Fahrzeug starten.", "Start only while parked."), 12, muted).apply {
            gravity = Gravity.CENTER
        }, LayoutParams(-1, -2).apply { topMargin = d(12) })
        // The cancel button exists only while running.
        if (running) {
            panel.addView(smallButton(tr("Abbrechen", "Cancel"), onCancel), LayoutParams(-1, d(48)))
        }
        // A null notice adds nothing.
        notice?.let {
            panel.addView(text(it, 13, muted), LayoutParams(-1, -2).apply { topMargin = d(12) })
        }

        val footer = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(d(32), d(8), d(32), d(14))
        }
        addView(footer, LayoutParams(-1, d(61)))
        footer.addView(text(tr("Lokal. Privat. Unter deiner Kontrolle.", "Local. Private. Under your control."), 12, muted), LayoutParams(0, -2, 1f))
        // The version name is taken from the build configuration at compile time.
        footer.addView(text("v${BuildConfig.VERSION_NAME}", 12, muted), LayoutParams(-2, -2).apply { rightMargin = d(20) })
        footer.addView(smallButton(tr("Not-Aus", "Emergency stop"), onEmergency).apply {
            id = R.id.emergency_stop
            setTextColor(Color.parseColor(if (dark) "#DAA6A6" else "#975B5B"))
        }, LayoutParams(d(120), d(42)))
    }

    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.625, d(7) gives
     * 18.375, which becomes 18.
     */
    private fun d(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Chooses between the two strings each time it is called, based on german.
     */
    private fun tr(de: String, en: String): String = if (german) de else en

    /**
     * Each call appends a row 66dp tall and then a 1dp divider. The last feature row is therefore
     * followed by a divider as well.
     */
    private fun feature(parent: LinearLayout, icon: String, title: String, detail: String) {
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(HomeIconView(context, icon, ink), LayoutParams(d(24), d(24)).apply { rightMargin = d(16) })
        val labels = LinearLayout(context).apply { orientation = VERTICAL }
        labels.addView(text(title, 16, ink, true))
        labels.addView(text(detail, 12, muted).apply { setPadding(0, d(4), 0, 0) })
        row.addView(labels, LayoutParams(0, -2, 1f))
        parent.addView(row, LayoutParams(-1, d(66)))
        parent.addView(View(context).apply { setBackgroundColor(line) }, LayoutParams(-1, d(1)))
    }

    /**
     * A float textSize is read as sp. Turning off font padding removes the extra space above and
     * below the text, so only the given margins and padding set the spacing.
     */
    private fun text(value: String, size: Int, color: Int, semibold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color)
        typeface = Typeface.create(if (semibold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        includeFontPadding = false
    }

    /**
     * A defStyleAttr of 0 builds the button without the theme's default button style. Both minimum
     * widths are cleared so that narrow fixed sizes such as 48dp hold.
     */
    private fun smallButton(label: String, action: () -> Unit) = Button(context, null, 0).apply {
        text = label
        textSize = 12f
        isAllCaps = false
        setTextColor(ink)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER
        stateListAnimator = null
        background = rounded(Color.parseColor(if (dark) "#292A2C" else "#E9E9E9"), 5)
        minWidth = 0
        minimumWidth = 0
        setPadding(d(8), 0, d(8), 0)
        setOnClickListener { action() }
    }

    /**
     * The radius is given in dp and turned into pixels through d.
     */
    private fun rounded(fill: Int, radius: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = d(radius).toFloat()
    }

}
