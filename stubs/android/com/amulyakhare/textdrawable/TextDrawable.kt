// Stand-in for TextDrawable (com.amulyakhare.textdrawable): a round drawable of one colour with
// its text centred in white, in the default typeface, two fifths as tall as the circle.
// Written for this project; not the library's code.
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class TextDrawable private constructor(val text: String, val color: Int) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = color }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.color = Color.WHITE
        it.textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val r = bounds
        if (r.isEmpty) return
        canvas.drawOval(RectF(r), fill)
        textPaint.textSize = minOf(r.width(), r.height()) * 0.4f
        val baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha; textPaint.alpha = alpha; invalidateSelf()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        fill.colorFilter = filter; textPaint.colorFilter = filter; invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    class Builder {
        fun buildRound(text: String, color: Int): TextDrawable = TextDrawable(text, color)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}
