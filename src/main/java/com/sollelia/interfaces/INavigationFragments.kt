/*
 * Declares operations to replace or add a fragment, each with a back-stack flag, and one to remove
 * a fragment.
 */
package com.sollelia.interfaces

import androidx.fragment.app.Fragment

interface INavigationFragments {
    fun replaceFragment(fragment: Fragment, isAddToBackStack: Boolean)
    fun addFragment(fragment: Fragment, isAddToBackStack: Boolean)
    fun removeFragment(fragment: Fragment)
}
