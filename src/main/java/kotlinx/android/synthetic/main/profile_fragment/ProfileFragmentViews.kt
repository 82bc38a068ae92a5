// The views of layout profile_fragment, found in an Activity: written by hand in place of the
// properties that the Kotlin Android Extensions compiler plugin would generate.
package kotlinx.android.synthetic.main.profile_fragment

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sollelia.R

/**
 * Each property calls findViewById on every read and caches nothing, so code that reads one often
 * should keep it in a local. The search covers the Activity's whole window, so views of
 * profile_fragment are found only while that fragment's view is attached. Property names match the
 * ids one to one, so renaming an id in the layout means renaming its property here.
 */
val Activity.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
/**
 * The declared type is the cast each read makes. A view of another class under the id throws
 * ClassCastException, and an id absent from the window throws NullPointerException, since the type
 * is non-null.
 */
val Activity.scrollView: View get() = findViewById(R.id.scrollView)
val Activity.progressBar: View get() = findViewById(R.id.progressBar)
val Activity.ivEmpty: View get() = findViewById(R.id.ivEmpty)
val Activity.imgUserAvatarDrawer: ImageView get() = findViewById(R.id.imgUserAvatarDrawer)
val Activity.nameTextView: TextView get() = findViewById(R.id.nameTextView)
/**
 * Capitalised names are used exactly as they stand, because they mirror the layout ids.
 */
val Activity.CompanyText: TextView get() = findViewById(R.id.CompanyText)
val Activity.PositionText: TextView get() = findViewById(R.id.PositionText)
val Activity.scrollViewProfile: View get() = findViewById(R.id.scrollViewProfile)
val Activity.profileFacebookL: View get() = findViewById(R.id.profileFacebookL)
val Activity.facebookShowProfile: View get() = findViewById(R.id.facebookShowProfile)
val Activity.profileGPlusL: View get() = findViewById(R.id.profileGPlusL)
val Activity.viewGP: View get() = findViewById(R.id.viewGP)
val Activity.profileWebL: View get() = findViewById(R.id.profileWebL)
val Activity.viewW: View get() = findViewById(R.id.viewW)
val Activity.textViewWemLabel: TextView get() = findViewById(R.id.textViewWemLabel)
val Activity.profileEMailL: View get() = findViewById(R.id.profileEMailL)
val Activity.viewE: View get() = findViewById(R.id.viewE)
val Activity.textViewEmailLabel: TextView get() = findViewById(R.id.textViewEmailLabel)
val Activity.profileSkype: View get() = findViewById(R.id.profileSkype)
val Activity.viewS: View get() = findViewById(R.id.viewS)
val Activity.textViewSkypeLabel: TextView get() = findViewById(R.id.textViewSkypeLabel)
val Activity.textViewPhoneLabel: TextView get() = findViewById(R.id.textViewPhoneLabel)
val Activity.viewG: View get() = findViewById(R.id.viewG)
val Activity.callButton: View get() = findViewById(R.id.callButton)
val Activity.workLayout: View get() = findViewById(R.id.workLayout)
val Activity.companyField: View get() = findViewById(R.id.companyField)
/**
 * A separate id from CompanyText, looked up on its own; the two properties never return the same
 * view unless the layout gives them one id.
 */
val Activity.company_text_view: TextView get() = findViewById(R.id.company_text_view)
val Activity.position_field: View get() = findViewById(R.id.position_field)
val Activity.position_text_view: TextView get() = findViewById(R.id.position_text_view)
val Activity.business_field: View get() = findViewById(R.id.business_field)
val Activity.business_text_view: TextView get() = findViewById(R.id.business_text_view)
val Activity.country_field: View get() = findViewById(R.id.country_field)
val Activity.country_text_view: TextView get() = findViewById(R.id.country_text_view)
val Activity.hobby_field: View get() = findViewById(R.id.hobby_field)
val Activity.hobby_text_view: TextView get() = findViewById(R.id.hobby_text_view)
/**
 * Typed View, so callers get only View members such as visibility and need a cast for anything
 * more.
 */
val Activity.profile_status_layout: View get() = findViewById(R.id.profile_status_layout)
val Activity.about_myself: View get() = findViewById(R.id.about_myself)
val Activity.my_interests_status_text_view: TextView get() = findViewById(R.id.my_interests_status_text_view)
val Activity.my_interests_header_text_view: View get() = findViewById(R.id.my_interests_header_text_view)
val Activity.about_myself_status_text_view: TextView get() = findViewById(R.id.about_myself_status_text_view)
