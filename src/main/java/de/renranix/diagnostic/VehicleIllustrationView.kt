/*
 * Draws the render for the chosen paint, scaled to fit and centred, then draws a plate over it in
 * the render's own coordinates. setPaint swaps the bitmap and redraws.
 */
package de.renranix.diagnostic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import java.io.IOException
import kotlin.math.min

class VehicleIllustrationView(context: Context, initialPaint: VehiclePaint) : View(context) {
    private val brush = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val destination = RectF()
    private val licensePlate = GermanLicensePlate(context)
    private var bitmap: Bitmap? = null
    var selectedPaint: VehiclePaint = initialPaint
        private set

    init {
        setPaint(initialPaint)
    }

    fun setPaint(paint: VehiclePaint) {
        // The init call passes a paint equal to selectedPaint, but bitmap is still null then, so
        // the first load still happens.
        if (paint == selectedPaint && bitmap != null) return
        bitmap = null
        selectedPaint = paint
        bitmap = try {
            context.assets.open("vehicle/sealion7/${paint.key}.png").use(BitmapFactory::decodeStream)
        } catch (e: IOException) {
            // A missing or unreadable asset leaves bitmap null, and onDraw then draws nothing.
            null
        }
        contentDescription = "BYD Sealion 7 · ${paint.label}"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = bitmap ?: return
        // Fit-inside scale: a 1536x1024 image in a 768x768 view gives min(0.5, 0.75) = 0.5, so it
        // is drawn 768x512 with 128 px gaps above and below.
        val scale = min(width.toFloat() / source.width, height.toFloat() / source.height)
        val w = source.width * scale
        val h = source.height * scale
        destination.set((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
        canvas.drawBitmap(source, null, destination, brush)
        canvas.save()
        // The plate is laid out in the 1536x1024 coordinate space of the render.
        canvas.translate(destination.left, destination.top)
        // Maps render pixels onto the drawn rectangle, so the plate follows the car at any view
        // size.
        canvas.scale(w / 1536f, h / 1024f)
        licensePlate.draw(canvas)
        canvas.restore()
    }
}
