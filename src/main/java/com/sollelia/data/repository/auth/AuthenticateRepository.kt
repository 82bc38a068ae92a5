/*
 * Turns social-network login and registration arguments into request objects and passes them to
 * AuthenticateService. It returns the Deferred responses without awaiting them, so the caller
 * decides when to await.
 */
package com.sollelia.data.repository.auth

import com.sollelia.data.features.AuthResponse
import com.sollelia.data.features.authenticate.social.AuthSocialNetworkRequest
import com.sollelia.data.features.authenticate.social.AuthSocialNetworkResponse
import com.sollelia.data.features.authenticate.social.RegSocialNetworkRequest
import com.sollelia.data.services.AuthenticateService
import com.sollelia.features.login.IAuthenticateRepository
import kotlinx.coroutines.Deferred
import retrofit2.Response

internal class AuthenticateRepository(
    private val api: AuthenticateService
) : IAuthenticateRepository {
    override fun authBySocialNetwork(
        socialType: Int,
        userSocialId: String?,
        secretKey: String?
    ): Deferred<Response<AuthResponse<AuthSocialNetworkResponse>>> {
        // Nullable parameters are force-unwrapped, so a null id or key throws NullPointerException
        // before any request is sent; socialType is sent as its decimal string, so 2 becomes "2".
        val request = AuthSocialNetworkRequest(userSocialId!!, socialType.toString(), secretKey!!)

        return api.authBySocialNetwork(request)
    }

    override fun regBySocialNetwork(
        socialType: Int,
        userSocialId: String?,
        socialToken: String?,
        secretKey: String?,
        firstName: String?,
        lastName: String?,
        avatar: String?,
        email: String?,
        city: Int?
    ): Deferred<Response<AuthResponse<AuthSocialNetworkResponse>>> {
        // Every identity field here must be non-null, or the call throws before reaching the
        // service.
        val request = RegSocialNetworkRequest(
            socialType,
            userSocialId!!,
            socialToken!!,
            secretKey!!,
            firstName!!,
            lastName!!,
            email!!
        ).apply {
            // Avatar and city are assigned only when given, so a null leaves the value the request
            // object starts with.
            avatar?.let {
                this.avatar = it
            }

            city?.let {
                this.city = it
            }
        }

        return api.regBySocialNetwork(request)
    }
}
