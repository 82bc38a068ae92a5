/*
 * Declares the network calls for social sign-in: a login that sends the social type, id and
 * signing key, and a registration that also sends the token and profile fields. Both return a
 * Deferred Retrofit Response wrapping the same AuthResponse of AuthSocialNetworkResponse.
 */
package com.sollelia.features.login

import com.sollelia.data.features.AuthResponse
import com.sollelia.data.features.authenticate.social.AuthSocialNetworkResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response

interface IAuthenticateRepository {
    fun authBySocialNetwork(
        socialType: Int,
        userSocialId: String?,
        secretKey: String?
    ): Deferred<Response<AuthResponse<AuthSocialNetworkResponse>>>

    fun regBySocialNetwork(
        socialType: Int, userSocialId: String?, socialToken: String?,
        secretKey: String?, firstName: String?, lastName: String?,
        avatar: String?, email: String?, city: Int?
    ): Deferred<Response<AuthResponse<AuthSocialNetworkResponse>>>
}
