/*
 * Retrofit calls that sign a user in, or register one, through a social network. Each call POSTs
 * its request as the body and returns a Deferred to await. The Response wrapper lets callers read
 * the HTTP status of an error answer.
 */
package com.sollelia.data.services

import com.sollelia.data.features.AuthResponse
import com.sollelia.data.features.authenticate.social.AuthSocialNetworkRequest
import com.sollelia.data.features.authenticate.social.AuthSocialNetworkResponse
import com.sollelia.data.features.authenticate.social.RegSocialNetworkRequest
import com.sollelia.data.net.common.RestUrls
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthenticateService {

    @POST(RestUrls.AUTH_BY_SOCIAL_NETWORK)
    fun authBySocialNetwork(@Body request: AuthSocialNetworkRequest): Deferred<Response<AuthResponse<AuthSocialNetworkResponse>>>

    @POST(RestUrls.REG_BY_SOCIAL_NETWORK)
    fun regBySocialNetwork(@Body request: RegSocialNetworkRequest): Deferred<Response<AuthResponse<AuthSocialNetworkResponse>>>
}
