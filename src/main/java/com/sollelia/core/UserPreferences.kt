/*
 * Keeps the signed-in user's ids, tokens, profile fields and two feature flags in one private
 * SharedPreferences file. init must succeed first, because every accessor dereferences prefs with
 * !!. Any read or write before that, or after an init that found no application instance, throws
 * NullPointerException. Each setter saves with commit, which writes to disk synchronously before
 * returning. clearAll empties the whole file at once.
 */
package com.sollelia.core

import android.content.Context
import android.content.SharedPreferences
import com.sollelia.app.AndroidApplication

object UserPreferences {
    /**
     * Name of the SharedPreferences file that holds every key below.
     */
    private const val KEY = "users_settings"


    private const val KEY_USER_ID = "key_user_id"
    private const val KEY_AVATAR_URL = "key_avatar_url"
    private const val KEY_FACEBOOK_ACCESS_TOKEN = "key_facebook_access_token"
    private const val KEY_FACEBOOK_ID = "key_facebook_id"
    private const val KEY_G_SIGN_IN_TOKEN = "key_g_sign_in_token"
    /**
     * This exact string is the persisted key, so changing it would orphan values already saved
     * under the old one.
     */
    private const val KEY_G_SIGN_IN_USER_ID = "key_g_sing_in_user_id"
    private const val KEY_TOKEN = "key_token"
    private const val KEY_FIRST_NAME = "key_first_name"
    private const val KEY_LAST_NAME = "key_last_name"
    private const val KEY_EMAIL = "key_email"
    private const val KEY_LANGUAGE = "key_language"
    private const val KEY_MINI_MODE = "key.mini.mode"
    private const val KEY_IS_NEED_SCAN_VISITOR_BADGES = "is_need_scan_visitor_badges"

    /**
     * Stays null until init finds an application instance; after that it is never replaced.
     */
    private var prefs: SharedPreferences? = null

    fun init() {
        // Later init calls do nothing once prefs is set. If getInstance() returned null, prefs
        // stays null and the next init tries again.
        if (prefs == null) {
            prefs = AndroidApplication.getInstance()?.getSharedPreferences(
                KEY,
                Context.MODE_PRIVATE
            )
        }
    }

    /**
     * Every string getter returns null if the key was never written or after clearAll. Passing
     * null to a setter removes the key, because putString with null acts like remove.
     */
    var userId : String?
        get() = prefs!!.getString(KEY_USER_ID, null)
        set(userId) {
            val editor = prefs!!.edit()
            editor.putString(KEY_USER_ID, userId)
            // commit blocks the calling thread until the write is on disk, and its boolean result
            // is ignored.
            editor.commit()
        }

    var token : String?
        get() = prefs!!.getString(KEY_TOKEN, null)
        set(token) {
            val editor = prefs!!.edit()
            editor.putString(KEY_TOKEN, token)
            editor.commit()
        }

    var googleSignInToken : String?
        get() = prefs!!.getString(KEY_G_SIGN_IN_TOKEN, null)
        set(token) {
            val editor = prefs!!.edit()
            editor.putString(KEY_G_SIGN_IN_TOKEN, token)
            editor.commit()
        }

    var facebookAccessToken : String?
        get() = prefs!!.getString(KEY_FACEBOOK_ACCESS_TOKEN, null)
        set(token) {
            val editor = prefs!!.edit()
            editor.putString(KEY_FACEBOOK_ACCESS_TOKEN, token)
            editor.commit()
        }

    var facebookId : String?
        get() = prefs!!.getString(KEY_FACEBOOK_ID, null)
        set(id) {
            val editor = prefs!!.edit()
            editor.putString(KEY_FACEBOOK_ID, id)
            editor.commit()
        }

    var googleSignInUserId : String?
        get() = prefs!!.getString(KEY_G_SIGN_IN_USER_ID, null)
        set(id) {
            val editor = prefs!!.edit()
            editor.putString(KEY_G_SIGN_IN_USER_ID, id)
            editor.commit()
        }

    var userFirstName : String?
        get() = prefs!!.getString(KEY_FIRST_NAME, null)
        set(firstName) {
            val editor = prefs!!.edit()
            editor.putString(KEY_FIRST_NAME, firstName)
            editor.commit()
        }

    var email : String?
        get() = prefs!!.getString(KEY_EMAIL, null)
        set(email) {
            val editor = prefs!!.edit()
            editor.putString(KEY_EMAIL, email)
            editor.commit()
        }


    var userLastName : String?
        get() = prefs!!.getString(KEY_LAST_NAME, null)
        set(lastName) {
            val editor = prefs!!.edit()
            editor.putString(KEY_LAST_NAME, lastName)
            editor.commit()
        }

    var userAvatarUrl : String?
        get() = prefs!!.getString(KEY_AVATAR_URL, null)
        set(avatarUrl) {
            val editor = prefs!!.edit()
            editor.putString(KEY_AVATAR_URL, avatarUrl)
            editor.commit()
        }

    /**
     * Returns null when no language value is stored in this file.
     */
    fun getLanguage(): String? {
        return prefs!!.getString(KEY_LANGUAGE, null)
    }

    /**
     * Defaults to true, so lite mode counts as on until false is stored.
     */
    fun isLiteMode(): Boolean {
        return prefs!!.getBoolean(KEY_MINI_MODE, true)
    }

    fun setLiteMode(isMini: Boolean) {
        val editor = prefs!!.edit()
        editor.putBoolean(KEY_MINI_MODE, isMini)
        editor.commit()
    }

    fun isNeedScanVisitorBadges(): Boolean {
        // Also defaults to true when never set or after clearAll.
        return prefs!!.getBoolean(KEY_IS_NEED_SCAN_VISITOR_BADGES, true)
    }

    fun setNeedScanVisitorBadges(isNeed: Boolean) {
        val editor = prefs!!.edit()
        editor.putBoolean(KEY_IS_NEED_SCAN_VISITOR_BADGES, isNeed)
        editor.commit()
    }

    fun clearAll() {
        // Removes every key in the file, so all ids and tokens read back as null and both flags
        // return to their true defaults.
        prefs!!.edit().clear().commit()
    }
}
