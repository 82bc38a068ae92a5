/*
 * Integer codes for the sign-in providers; the values are not consecutive.
 */
package com.sollelia.common

object SocialNetworkType {
    const val FACEBOOK = 1
    const val GOOGLE = 3
    const val EMAIL = 4
}
