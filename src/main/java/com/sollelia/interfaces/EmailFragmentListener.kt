/*
 * Declares two callbacks: one delivers the AuthEmailResponse after a successful authentication,
 * the other closes the fragment.
 */
package com.sollelia.interfaces

import com.sollelia.data.features.authenticate.email.AuthEmailResponse

interface EmailFragmentListener {
    fun onAuthSuccess(response: AuthEmailResponse)
    fun fragmentClose()
}
