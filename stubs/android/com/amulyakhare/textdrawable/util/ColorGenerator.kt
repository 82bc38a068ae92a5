// Stand-in for TextDrawable's ColorGenerator (com.amulyakhare.textdrawable.util): the same colour
// for the same key from a short palette of the app's colours. Written for this project; not the
// library's code.
package com.amulyakhare.textdrawable.util

class ColorGenerator private constructor(private val colors: List<Int>) {
    fun getColor(key: Any): Int = colors[Math.floorMod(key.hashCode(), colors.size)]

    companion object {
        /** The app's own colours (res/values/colors.xml) on which white letters read well. */
        @JvmField val MATERIAL = ColorGenerator(
            listOf(0xff1e3a5f, 0xff2e7d32, 0xffd32f2f, 0xff3b5998, 0xff757575).map { it.toInt() }
        )
    }
}
