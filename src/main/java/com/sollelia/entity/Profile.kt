/*
 * Gson model of a user profile. Every field is nullable and starts as null, so a key missing from
 * the JSON stays null. @Expose counts only for a Gson built to exclude fields without it, and such
 * a Gson would skip any new field added here without the annotation.
 */
package com.sollelia.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A user's profile as the profile backend sends it.
 */
class Profile {
    @Expose @SerializedName("id") var id: String? = null
    @Expose @SerializedName("first_name") var firstName: String? = null
    @Expose @SerializedName("last_name") var lastName: String? = null
    @Expose @SerializedName("email") var email: String? = null
    /**
     * The property name differs from its JSON key, avatar. Renaming the property changes nothing
     * on the wire, but changing the annotation changes which key is read.
     */
    @Expose @SerializedName("avatar") var avatarUrl: String? = null
    @Expose @SerializedName("company") var company: String? = null
    @Expose @SerializedName("position") var position: String? = null
    @Expose @SerializedName("phone") var phone: String? = null
    @Expose @SerializedName("site") var site: String? = null
    @Expose @SerializedName("skype") var skype: String? = null
    @Expose @SerializedName("facebook") var facebook: String? = null
    @Expose @SerializedName("gplus") var gplus: String? = null
    @Expose @SerializedName("tags") var tags: String? = null
    @Expose @SerializedName("countries") var countries: String? = null
    @Expose @SerializedName("hobby") var hobby: String? = null
    @Expose @SerializedName("status") var status: String? = null
    @Expose @SerializedName("help") var help: String? = null
}
