/*
 * Draws one of three outline icons, chosen by kind, on a 24 by 24 unit grid stretched to the view.
 * "camera" and "sound" are matched exactly, and every other value draws the third shape.
 */
package de.renranix.diagnostic

class HomeIconView(context: android.content.Context, private val kind: String, private val color: Int) : android.view.View(context) {
    override fun onDraw(canvas: android.graphics.Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // Width and height are scaled separately. A view that is not square therefore stretches
        // the icon, and the 1.5 stroke width scales along with it.
        canvas.scale(width / 24f, height / 24f)
        val ink = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = this@HomeIconView.color
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = 1.5f
            strokeJoin = android.graphics.Paint.Join.ROUND
            strokeCap = android.graphics.Paint.Cap.ROUND
        }
        when (kind) {
            "camera" -> {
                canvas.drawRoundRect(2f, 6f, 22f, 20f, 3f, 3f, ink)
                canvas.drawCircle(12f, 13f, 4f, ink)
                canvas.drawPath(android.graphics.Path().apply { moveTo(7f, 6f); lineTo(9f, 3f); lineTo(15f, 3f); lineTo(17f, 6f) }, ink)
            }
            "sound" -> {
                val speaker = android.graphics.Path().apply {
                    moveTo(3f, 10f); lineTo(7f, 10f); lineTo(12f, 6f); lineTo(12f, 20f); lineTo(7f, 16f); lineTo(3f, 16f); close()
                }
                canvas.drawPath(speaker, ink)
                // Both arcs are swept evenly around 0 degrees, which points right, so they open
                // away from the speaker. The second arc is larger and its box reaches past the
                // 24-unit grid.
                canvas.drawArc(8f, 7f, 21f, 19f, -45f, 90f, false, ink)
                canvas.drawArc(6f, 3f, 25f, 23f, -40f, 80f, false, ink)
            }
            else -> {
                canvas.drawRoundRect(3f, 4f, 21f, 21f, 3f, 3f, ink)
                canvas.drawLine(3f, 11f, 21f, 11f, ink)
                canvas.drawCircle(7f, 7.5f, .6f, ink)
                canvas.drawCircle(10f, 7.5f, .6f, ink)
                canvas.drawLine(7f, 16f, 15f, 16f, ink)
            }
        }
        canvas.restore()
    }
}
