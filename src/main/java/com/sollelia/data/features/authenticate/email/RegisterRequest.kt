/*
 * Builds a registration request body: the caller sets the mutable fields, then build() turns the
 * object into a JSONObject. Only @Expose fields are written, under their @SerializedName keys.
 * Gson skips null values by default, so unset fields are absent from the output.
 */
package com.sollelia.data.features.authenticate.email

import com.sollelia.interfaces.IRequest
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

class RegisterRequest : IRequest {

    @Expose(serialize = true)
    @SerializedName("secret")
    var secret: String? = null

    @Expose(serialize = true)
    @SerializedName("email")
    var email: String? = null

    @Expose(serialize = true)
    @SerializedName("password")
    var password: String? = null

    @Expose(serialize = true)
    @SerializedName("first_name")
    var firstName: String? = null

    @Expose(serialize = true)
    @SerializedName("last_name")
    var lastName: String? = null

    @Expose(serialize = true)
    @SerializedName("device_type")
    var deviceType: Int? = null

    @Expose(serialize = true)
    @SerializedName("app_name")
    var appName: String? = null


    override fun build(): JSONObject? {
        // Gson writes the object to a string, and JSONObject then parses that string.
        val s = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this)
        try {
            return JSONObject(s)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Reached only when JSONObject rejects the Gson string; the exception is just printed, so
        // callers get null.
        return null
    }

    companion object {


        var DEVICE_TYPE_ANDROID = 1
        var DEVICE_TYPE_IOS = 2
    }


}
