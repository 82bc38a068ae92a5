/*
 * A Picasso transformation that cuts the centre square out of the bitmap, then paints that square
 * through a shader as a circle on a new bitmap of the same size. key() is Picasso's cache key,
 * fixed because the output depends on nothing but the input.
 */
package com.sollelia.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the bitmap to the largest centred circle.
 */
class PicassoCircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // For a 300 by 200 bitmap, size is 200 and the square starts at x 50, y 0.
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        if (square != source) source.recycle()
        val result = Bitmap.createBitmap(size, size, source.config ?: Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        square.recycle()
        return result
    }

    override fun key(): String = "circle"
}
