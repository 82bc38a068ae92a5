/*
 * Puts a user picture into an ImageView: a round drawable with the first letter of the first name,
 * or of the last name when the first is null or blank. The drawable is tinted with a colour picked
 * from that same name. When both names are blank, the bundled default avatar is shown instead.
 */
package com.sollelia.utils

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.sollelia.R

object AvatarUtils {

	fun setUserPicture(pictureView: ImageView?, firstName: String?, lastName: String?) {
		pictureView ?: return

		val drawable = getUserNameDrawable(firstName, lastName)

		if (drawable != null) {
			pictureView.setImageDrawable(drawable)
		} else {
			setDefaultAvatar(pictureView)
		}
	}

	/**
	 * The first name wins, so "Ann" and "Lee" give an "A" coloured by "Ann". Null comes back only
	 * when both names are null or blank, and callers read that as "no initials".
	 */
	fun getUserNameDrawable(firstName: String?, lastName: String?): TextDrawable? {
		var drawable: TextDrawable? = null

		if (!firstName.isNullOrBlank()) {
			drawable = generateTextDrawable(firstName!!)
		} else if (!lastName.isNullOrBlank()) {
			drawable = generateTextDrawable(lastName!!)
		}
		return drawable
	}

	private fun setDefaultAvatar(image: ImageView) {
		image.context ?: return
		image.setImageDrawable(ContextCompat.getDrawable(image.context, R.drawable.ic_avatar))
	}

	private fun setTextDrawable(nameString: String, image: ImageView) {
		image.setImageDrawable(generateTextDrawable(nameString))
	}

	private fun generateTextDrawable(nameString: String): TextDrawable? {
		val nameColor = generateColorBasedOnKey(nameString)
		val name = nameString[0].toString()

		return TextDrawable.builder().buildRound(name, nameColor)
	}

	/**
	 * The colour depends only on the key, so the same name always gets the same tint.
	 */
	private fun generateColorBasedOnKey(key: String): Int {
		return ColorGenerator.MATERIAL.getColor(key)
	}
}
