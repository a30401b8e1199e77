/*
 * Clickable round color chip for one paint option, announced to accessibility services as a
 * checkable radio button whose checked state follows isSelected.
 */
package de.renranix.diagnostic

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.RadioButton
import kotlin.math.min

class VehiclePaintSwatch(
    context: Context,
    val paint: VehiclePaint,
    private val outline: Int,
) : View(context) {
    private val brush = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isClickable = true
        isFocusable = true
    }

    override fun getAccessibilityClassName(): CharSequence =
        RadioButton::class.java.name

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isCheckable = true
        // Callers must set isSelected on the chosen swatch for both this state and the ring to
        // show it.
        info.isChecked = isSelected
    }

    override fun onDraw(canvas: Canvas) {
        // The fill is 27% of the shorter side; a 100x80 view gives radius 21.6.
        val radius = min(width, height) * 0.27f
        brush.style = Paint.Style.FILL
        brush.color = paint.swatch
        canvas.drawCircle(width / 2f, height / 2f, radius, brush)
        brush.style = Paint.Style.STROKE
        brush.strokeWidth = resources.displayMetrics.density
        brush.color = outline
        // A selected chip gets an opaque ring pushed 4 dp outward, while the others get a faint
        // ring on the fill edge.
        brush.alpha = if (isSelected) 255 else 70
        canvas.drawCircle(
            width / 2f,
            height / 2f,
            radius + if (isSelected) 4f * resources.displayMetrics.density else 0f,
            brush,
        )
        brush.alpha = 255
    }
}
