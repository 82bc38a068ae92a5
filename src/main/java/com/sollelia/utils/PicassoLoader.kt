/*
 * Loads a user's avatar from a URL into an ImageView through one shared Picasso instance with its
 * own memory cache. The initials drawable from AvatarUtils serves as both placeholder and error
 * image. The Picasso instance and its cache are built on the first load and kept from then on.
 */
package com.sollelia.utils

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import android.widget.ImageView
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

object PicassoLoader {

    private val LOG_TAG = PicassoLoader::class.java.name

    private var picasso: Picasso? = null
    private var cache: LruCache? = null

    private fun with(context: Context): Picasso {
        if (picasso == null) {
            cache = getMemoryCache(context)
            val builder = Picasso.Builder(context)
                    .listener { _, uri, _ -> Log.e(LOG_TAG, "uri : $uri") }
            picasso = builder.memoryCache(cache!!).build()
        }
        return picasso!!
    }

    private fun getMemoryCache(context: Context): LruCache {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memClass = activityManager.memoryClass
        // The cache gets a quarter of the app's memory class, in bytes: a memoryClass of 256 gives
        // 256*1024*1024/4 = 67,108,864 bytes.
        val cacheSize = memClass * 1024 * 1024 / 4
        return LruCache(cacheSize)
    }

    fun loadBigAvatar(pictureView: ImageView?, mPicture: String?, firstName: String?, lastName: String?) {
        pictureView ?: return

        val drawable = AvatarUtils.getUserNameDrawable(firstName, lastName)

        // When both names are blank nothing is set, even if a picture URL is given.
        if (drawable != null) {
            if (mPicture.isNullOrBlank()) {
                pictureView.setImageDrawable(drawable)
            } else {
                val context = pictureView.context
                if (context != null) {
                    // Half the screen width is used for both sides, so a 1080-pixel-wide screen
                    // gets a 540x540 center-cropped image.
                    val requiredDiameter = context.resources.displayMetrics.widthPixels / 2

                    PicassoLoader.with(context).load(mPicture).resize(requiredDiameter, requiredDiameter).centerCrop().placeholder(drawable)
                            .error(drawable)
                            .into(pictureView)
                }
            }
        }
    }
}
