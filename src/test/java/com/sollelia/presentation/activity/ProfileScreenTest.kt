/*
 * Exercises ProfileActivity: loading a profile from the USER_ID extra, hiding empty sections,
 * showing the server's comment for an unknown user, and the link and call actions for each
 * contact. open() builds the activity fully, so loading starts at once, and waitUntil polls until
 * the scroll view or the toast shows the result. installPhoneAndBrowser registers activities that
 * handle dialing and https viewing, because without a matching app the activity takes its no-app
 * path instead. The last test writes the private profile field by reflection, so many phone values
 * can go through the call button without a server.
 */
package com.sollelia.presentation.activity

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.amulyakhare.textdrawable.TextDrawable
import com.sollelia.AppTest
import com.sollelia.R
import com.sollelia.entity.Profile
import com.sollelia.utils.RequestQueueUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ProfileScreenTest : AppTest() {

    private fun open(userId: String?): ProfileActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java)
            .putExtra(ProfileActivity.USER_ID, userId)
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the texts in the same order as ids, so a single list comparison covers every field.
     */
    private fun ProfileActivity.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    private fun ProfileActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The cast assumes the avatar is a TextDrawable and throws ClassCastException otherwise; in
     * these tests its text is the first letter of the name.
     */
    private fun ProfileActivity.avatarLetter() =
        (findViewById<ImageView>(R.id.imgUserAvatarDrawer).drawable as TextDrawable).text

    /** Apps that answer ACTION_DIAL and https links, as on a device that can call and browse. */
    private fun installPhoneAndBrowser() {
        // Each app needs both an activity entry and an intent filter; CATEGORY_DEFAULT is needed
        // for implicit intents passed to startActivity to resolve to it.
        val dialer = ComponentName("com.example.dialer", "com.example.dialer.Dial")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(dialer)
            addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("tel")
            })
            addActivityIfNotPresent(ComponentName("com.example.browser", "com.example.browser.Browse"))
            addIntentFilterForActivity(ComponentName("com.example.browser", "com.example.browser.Browse"),
                IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addDataScheme("https")
                })
        }
    }

    @Test
    fun aFullProfileIsShownAndItsContactsOpenTheirLinks() {
        signIn(STAFF_ID, STAFF_TOKEN)
        installPhoneAndBrowser()
        val activity = open("201")
        // The scroll view appears only after the profile has loaded, and by then the progress bar
        // must be hidden.
        waitUntil("the profile") { activity.shown(R.id.scrollView) }
        assertFalse(activity.shown(R.id.progressBar))
        assertEquals("J", activity.avatarLetter())
        assertEquals(listOf("Jane Doe", "Acme Corp", "Product Manager", "+79123456789", "janedoe.example",
                "jane.doe@mail.example", "jane.doe.skype", "AI, Mobile", "Russia, Spain", "Climbing",
                "Looking for partners", "Can help with product design"),
            activity.texts(R.id.nameTextView, R.id.CompanyText, R.id.PositionText, R.id.textViewPhoneLabel,
                R.id.textViewWemLabel, R.id.textViewEmailLabel, R.id.textViewSkypeLabel, R.id.business_text_view,
                R.id.country_text_view, R.id.hobby_text_view, R.id.my_interests_status_text_view,
                R.id.about_myself_status_text_view))
        assertTrue(listOf(R.id.profileFacebookL, R.id.profileGPlusL, R.id.profileWebL, R.id.profileEMailL,
            R.id.profileSkype, R.id.scrollViewProfile, R.id.workLayout, R.id.profile_status_layout).all { activity.shown(it) })

        // Each row must start exactly one intent, and nextStartedActivity consumes it, so each
        // pass reads only its own; the call button is expected to dial and every other row to view
        // its link.
        for ((row, link) in listOf(R.id.facebookShowProfile to "https://www.facebook.com/jane.doe",
                R.id.profileGPlusL to "https://plus.google.com/+JaneDoe",
                R.id.profileWebL to "http://janedoe.example",
                R.id.profileEMailL to "mailto:jane.doe@mail.example",
                R.id.profileSkype to "skype:jane.doe.skype",
                R.id.callButton to "tel:+79123456789")) {
            activity.findViewById<View>(row).click()
            val intent = shadowOf(activity).nextStartedActivity
            val action = if (row == R.id.callButton) Intent.ACTION_DIAL else Intent.ACTION_VIEW
            assertEquals(listOf(action, link), listOf(intent.action, intent.dataString))
        }
    }

    @Test
    fun sparseProfileHidesEmptyRowsAndAnUnknownUserShowsTheServersComment() {
        signIn(STAFF_ID, STAFF_TOKEN)
        val ivan = open("202")
        waitUntil("the profile") { ivan.shown(R.id.scrollView) }
        assertEquals("I", ivan.avatarLetter())
        // This profile has only a name and a company, and every section whose data is missing must
        // stay hidden.
        assertEquals(listOf("Ivan Petrov", "Petrov and Sons"), ivan.texts(R.id.nameTextView, R.id.company_text_view))
        assertFalse(listOf(R.id.scrollViewProfile, R.id.textViewPhoneLabel, R.id.business_field, R.id.country_field,
            R.id.hobby_field, R.id.profile_status_layout).any { ivan.shown(it) })

        // For an unknown id the server's comment is toasted as it stands, the empty image shows,
        // and neither the progress bar nor the content remains.
        val unknown = open("99999")
        waitUntil("the server's comment") { latestToast() == "User not found" }
        assertTrue(unknown.shown(R.id.ivEmpty))
        assertFalse(unknown.shown(R.id.progressBar) || unknown.shown(R.id.scrollView))
        // Clearing the toasts first means the wait below can only be ended by a toast shown after
        // onRefresh.
        ShadowToast.reset()
        unknown.onRefresh()
        waitUntil("the comment after pulling to refresh") { latestToast() == "User not found" }
        // The home item closes the screen.
        shadowOf(unknown).clickMenuItem(android.R.id.home)
        assertTrue(unknown.isFinishing)
    }

    @Test
    fun noUserIdLoadsNothingAndTheCallButtonDialsOnlyValidNumbers() {
        // A blank id and a null id both leave the progress bar showing; the static queue field
        // still being null is taken to mean neither activity made a request.
        val blank = open(" ")
        val activity = open(null)
        assertTrue(activity.shown(R.id.progressBar) && blank.shown(R.id.progressBar))
        assertNull(RequestQueueUtil::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(null))

        // the phone rule, through the call button of a profile holding each number
        val profile = ProfileActivity::class.java.getDeclaredField("profile").apply { isAccessible = true }
        // Resets toasts, swaps in a profile holding just this phone, clicks the call button and
        // returns the started intent or null, so each case reads only its own toast and intent.
        fun call(phone: String?): Intent? {
            ShadowToast.reset()
            profile.set(activity, Profile().also { it.phone = phone })
            activity.onClick(activity.findViewById(R.id.callButton))
            return shadowOf(activity).nextStartedActivity
        }
        // With no dialer installed yet, even a valid number starts nothing and gets the toast
        // saying the device cannot make calls.
        assertNull(call("+79123456789"))
        assertEquals(activity.getString(R.string.device_doesnt_support_phone_calls), latestToast())

        // Facebook and Google+ links that no app opens: nothing starts, and nothing crashes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        profile.set(activity, Profile().also { it.facebook = "jane.doe"; it.gplus = "plus.example/jane" })
        activity.onClick(activity.findViewById(R.id.facebookShowProfile))
        activity.onClick(activity.findViewById(R.id.profileGPlusL))
        assertNull(shadowOf(activity).nextStartedActivity)
        installPhoneAndBrowser()
        // Going by these cases, 9 to 14 digits pass, with an optional leading plus, dashes or
        // surrounding whitespace, and the tel: data keeps the raw value, whitespace included:
        // "123456789" (9 digits) passes while "12345678" (8) fails, and "+12345678901234" (14)
        // passes while "+123456789012345" (15) fails.
        for (valid in listOf("+79123456789", " +79123456789\t", "123456789", "+12345678901234", "8-912-345-67-89")) {
            assertEquals(valid, "tel:$valid", call(valid)?.dataString)
        }
        // Blank or null values fail, and so do inner spaces, parentheses and letters even with
        // enough digits, as "+7(912)3456789" (11 digits) shows.
        for (invalid in listOf(null, "   ", "12345678", "+123456789012345", "+7 912 345 67", "+7(912)3456789", "phone1234567")) {
            assertNull(invalid, call(invalid))
            assertEquals(activity.getString(R.string.user_profile_havent_phone_number), latestToast())
        }
    }
}
