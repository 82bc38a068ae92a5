package com.sollelia.data.services

import com.google.gson.annotations.SerializedName
import com.sollelia.data.net.common.RestUrls
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ScanService {

    @GET(RestUrls.SCAN_QR_REQUEST + "?type=ticket")
    fun checkQrTicket(@Query("qr") qr: String, @Query("event_id") eventId: Long): Single<ScanResponse>

    @GET(RestUrls.SCAN_QR_REQUEST + "?type=profile")
    fun checkQrProfile(@Query("qr") profileId: String, @Query("event_id") eventId: Long): Single<ScanResponse>

    /**
     * search is "all" on the retry that looks through every event, and left out otherwise.
     */
    @Multipart
    @POST(RestUrls.SCAN_FACE_REQUEST)
    fun checkFaceScan(
        @Part file: MultipartBody.Part,
        @Part("search") search: String?,
        @Part("event_id") eventId: Long
    ): Single<ScanResponse>
}

/**
 * Answer of the scan requests: the status and, where known, the person it is about.
 */
class ScanResponse(
    @SerializedName("status_code") val statusCode: Int = 0,
    @SerializedName("user") val userResponse: UserResponse? = null
) {
    class UserResponse(
        @SerializedName("first_name") val firstName: String? = null,
        @SerializedName("last_name") val lastName: String? = null,
        @SerializedName("avatar") val avatar: String? = null,
        @SerializedName("city") val city: String? = null,
        @SerializedName("type") val type: String? = null
    )
}
