/*
 * A button that paints its own label, centred both ways, in place of the default text layout.
 */
package de.renranix.diagnostic

class HomeActionButton(context: android.content.Context) : android.widget.Button(context, null, 0) {
    override fun onDraw(canvas: android.graphics.Canvas) {
        paint.color = currentTextColor
        paint.textSize = textSize
        paint.typeface = typeface
        paint.textAlign = android.graphics.Paint.Align.CENTER
        // The ascent is negative, so subtracting the midpoint of ascent and descent puts the
        // glyphs' centre at half height.
        val y = height / 2f - (paint.ascent() + paint.descent()) / 2f
        canvas.drawText(text.toString(), width / 2f, y, paint)
    }
}
