package com.sollelia.presentation.fragments.facescan.impl.blink

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class BlinkView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    // Paints the view white for duration milliseconds (50 by default), then restores the
    // background drawable captured before the call.
    fun blink(duration: Long = DEFAULT_BLINK_DURATION) {
        val currentBackground: Drawable? = background
        setBackgroundColor(Color.WHITE)
        postDelayed(
            {
                background = currentBackground
            },
            duration
        )
    }

    companion object {
        private const val DEFAULT_BLINK_DURATION = 50L
    }

}
