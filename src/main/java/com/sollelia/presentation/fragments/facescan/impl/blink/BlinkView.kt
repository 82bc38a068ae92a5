package com.sollelia.presentation.fragments.facescan.impl.blink

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class BlinkView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    /**
     * The background from before the first of overlapping blinks, so a blink that starts while the
     * view is still white does not capture the white.
     */
    private var currentBackground: Drawable? = null
    private var blinking = false

    // Paints the view white for duration milliseconds (50 by default), then restores the
    // background drawable captured before the blink.
    fun blink(duration: Long = DEFAULT_BLINK_DURATION) {
        if (!blinking) currentBackground = background
        blinking = true
        setBackgroundColor(Color.WHITE)
        postDelayed(
            {
                background = currentBackground
                blinking = false
            },
            duration
        )
    }

    companion object {
        private const val DEFAULT_BLINK_DURATION = 50L
    }

}
