/*
 * View contract for the main screen: one method per action-bar mode, back navigation, hiding the
 * action mode and placing content under the toolbar.
 */
package com.sollelia.features.main

import com.sollelia.presentation.base.IBaseView

interface IMainView : IBaseView {
    fun simpleActionMode()
    fun simpleWithBagActionMode()
    fun doneActionMode()
    fun mainWithBagActionMode()
    fun transparentDialogActionMode()
    fun backPressed()
    fun hideActionMode()
    fun setupMainContainer(contentUnderToolbar: Boolean)
}
