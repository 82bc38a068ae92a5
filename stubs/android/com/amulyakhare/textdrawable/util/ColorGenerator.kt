// Stand-in for TextDrawable's ColorGenerator (com.amulyakhare.textdrawable.util): the same colour
// for the same key from a small palette. Written for this project; not the library's code.
package com.amulyakhare.textdrawable.util

class ColorGenerator private constructor(private val colors: List<Int>) {
    fun getColor(key: Any): Int = colors[Math.floorMod(key.hashCode(), colors.size)]

    companion object {
        @JvmField val MATERIAL = ColorGenerator(
            listOf(
                0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6,
                0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65,
                0xffd4e157, 0xffffd54f, 0xffffb74d, 0xffa1887f, 0xff90a4ae
            ).map { it.toInt() }
        )
    }
}
