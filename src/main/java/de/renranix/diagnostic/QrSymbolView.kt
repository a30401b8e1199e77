/*
 * Encodes one frame string as a QR symbol with medium error correction and a four-module quiet
 * zone. It paints the symbol once into a bitmap at one pixel per module. On each draw, the bitmap
 * is centred on white at the largest whole-number scale that fits.
 */
package de.renranix.diagnostic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class QrSymbolView(context: Context, frame: String) : android.view.View(context) {
    /**
     * A requested size of 0 by 0 lets the encoder return its smallest matrix, quiet zone included.
     */
    private val modules = QRCodeWriter().encode(frame, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 4))
    private val bitmap = Bitmap.createBitmap(modules.width, modules.height, Bitmap.Config.ARGB_8888).apply {
        for (y in 0 until modules.height) for (x in 0 until modules.width) setPixel(x, y, if (modules.get(x, y)) Color.BLACK else Color.WHITE)
    }
    /**
     * Turning filtering off keeps the enlarged modules' edges hard rather than blurred.
     */
    private val paint = android.graphics.Paint().apply { isFilterBitmap = false; isAntiAlias = false }
    private val target = Rect()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); canvas.drawColor(Color.WHITE)
        // Whole-pixel scaling keeps the modules sharp.
        val scale = (minOf(width, height) / modules.width).coerceAtLeast(1)
        val rendered = modules.width * scale
        val left = (width - rendered) / 2
        val top = (height - rendered) / 2
        target.set(left, top, left + rendered, top + rendered)
        canvas.drawBitmap(bitmap, null, target, paint)
    }
}
