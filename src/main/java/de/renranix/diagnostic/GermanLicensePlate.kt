/*
 * Draws a stylised German licence plate in its own 520 by 110 unit space and maps that space onto
 * a fixed four-cornered area of the target canvas. The constructor builds the typefaces, the seal
 * arcs, the coat-of-arms bounds, the star path and the lettering size once. draw only sets up the
 * one shared paint and issues drawing calls between save and restore, so the caller's canvas
 * matrix is left as it was.
 */
package de.renranix.diagnostic

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.sin

class GermanLicensePlate(context: Context) {
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
    // Maps the 520x110 plate coordinates onto the target quadrilateral.
    private val projection = Matrix().apply {
        // Four point pairs map the plate corners, in the order top-left, top-right, bottom-right,
        // bottom-left, onto the given points. This gives a perspective transform, not just a
        // scale.
        setPolyToPoly(
            floatArrayOf(0f, 0f, 520f, 0f, 520f, 110f, 0f, 110f), 0,
            floatArrayOf(256f, 622f, 434f, 627f, 433f, 689f, 256f, 682f), 0, 4,
        )
    }
    private val lettering = Typeface.createFromAsset(context.assets, "fonts/GL-Nummernschild-Mtl.ttf")
    private val countryLettering = Typeface.create("sans-serif", Typeface.BOLD)
    private val sealLettering = Typeface.create("sans-serif", Typeface.NORMAL)
    private val coatOfArms = requireNotNull(context.getDrawable(R.drawable.berlin_coat_of_arms)).apply {
        setBounds(120, 40, 140, 73)
    }
    /**
     * Starting at 180 degrees and sweeping +180 runs over the top of the seal from its left point
     * to its right point. The sweep of -180 on the next line runs under the bottom, also from left
     * to right.
     */
    private val sealTop = Path().apply { addArc(112f, 36f, 148f, 72f, 180f, 180f) }
    private val sealBottom = Path().apply { addArc(112f, 36f, 148f, 72f, 180f, -180f) }
    // Text size at which a capital letter is 75 units tall.
    private val registrationSize = Paint().apply { typeface = lettering; textSize = 100f }.let { measure ->
        val bounds = Rect()
        measure.getTextBounds("B", 0, 1, bounds)
        // If "B" measures 80 units tall at size 100, the size becomes 7500 / 80 = 93.75.
        // coerceAtLeast(1) avoids dividing by zero when the bounds come back empty.
        7500f / bounds.height().coerceAtLeast(1)
    }

    /**
     * Ten vertices, 36 degrees apart and starting straight up, alternate between radius 3.1 and
     * 1.3. This gives a five-pointed star centred on the origin.
     */
    private val star = Path().apply {
        for (point in 0 until 10) {
            val angle = Math.PI * point / 5.0 - Math.PI / 2
            val radius = if (point % 2 == 0) 3.1 else 1.3
            val x = (cos(angle) * radius).toFloat()
            val y = (sin(angle) * radius).toFloat()
            if (point == 0) moveTo(x, y) else lineTo(x, y)
        }
        close()
    }

    fun draw(canvas: Canvas) {
        canvas.save()
        canvas.concat(projection)
        ink.style = Paint.Style.FILL
        ink.color = Color.rgb(23, 25, 27); canvas.drawRoundRect(0f, 0f, 520f, 110f, 7f, 7f, ink)
        ink.color = Color.rgb(242, 243, 237); canvas.drawRoundRect(4f, 4f, 516f, 106f, 4f, 4f, ink)
        ink.color = Color.rgb(0, 48, 137); canvas.drawRect(6f, 6f, 48f, 104f, ink)
        ink.color = Color.rgb(255, 210, 40)
        // Each star is placed 30 degrees apart on a radius-14 ring around (27, 32), so index 0
        // lands at (27, 18). The per-star save and restore stop the translations from adding up.
        repeat(12) { index ->
            val angle = Math.PI * index / 6.0; canvas.save(); canvas.translate(27f + (sin(angle) * 14.0).toFloat(), 32f - (cos(angle) * 14.0).toFloat()); canvas.drawPath(star, ink); canvas.restore()
        }
        ink.typeface = countryLettering; ink.textAlign = Paint.Align.CENTER; ink.textSize = 28f; ink.color = Color.WHITE; canvas.drawText("D", 27f, 83f, ink)
        ink.color = Color.rgb(15, 17, 19); ink.typeface = lettering; ink.textSize = registrationSize; canvas.drawText("B", 82f, 92.5f, ink)
        ink.color = Color.rgb(218, 220, 214); canvas.drawCircle(130f, 55f, 20.5f, ink)
        ink.style = Paint.Style.STROKE; ink.strokeWidth = .5f; ink.color = Color.rgb(93, 96, 91); canvas.drawCircle(130f, 55f, 20f, ink)
        ink.style = Paint.Style.FILL; ink.typeface = sealLettering; ink.textSize = 4.1f; ink.textAlign = Paint.Align.CENTER; ink.color = Color.BLACK
        canvas.drawTextOnPath("BERLIN", sealTop, 0f, 0f, ink)
        ink.textSize = 3.3f; canvas.drawTextOnPath("BUNDESHAUPTSTADT", sealBottom, 0f, 0f, ink)
        coatOfArms.draw(canvas)
        // The paint is shared, so every setting the registration needs is set again after the seal
        // changed style, typeface, size and alignment.
        ink.color = Color.rgb(15, 17, 19); ink.textAlign = Paint.Align.LEFT; ink.typeface = lettering; ink.textSize = registrationSize
        canvas.drawText("XE 231E", 158f, 92.5f, ink); ink.textScaleX = 1f
        canvas.restore()
    }
}
