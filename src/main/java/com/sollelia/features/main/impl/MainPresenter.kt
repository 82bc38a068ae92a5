/*
 * Holds the presenter logic for the main screen. It exits only when the root screen gets two back
 * presses within 2000 ms, and it turns the stored ActionBarMode into the matching call on the
 * view.
 */
package com.sollelia.features.main.impl

import com.sollelia.R
import com.sollelia.common.ActionBarMode
import com.sollelia.features.main.IMainPresenter
import com.sollelia.features.main.IMainView
import com.sollelia.presentation.base.BasePresenter

import ru.terrakok.cicerone.Router

class MainPresenter(router: Router) : BasePresenter<IMainView>(router), IMainPresenter {

    override lateinit var view: IMainView

    /**
     * Time of the last root back press. It starts at 0, so the first press always shows the toast.
     */
    private var backPressedTime: Long = 0
    private var isContentUnderToolbar = false
    private var barMode: ActionBarMode? = null

    override fun onStart() {
        showSplash()
    }

    override fun backPressed(countOfFragments: Int) {
        if (countOfFragments == 1) {
            showMessageOrExit()
        } else back()
    }

    private fun showMessageOrExit() {
        // The time is updated in both branches. For example, a press at 10000 ms stores 10000. A
        // second press at 11500 exits because 12000 > 11500, while one at 12500 only shows the
        // toast again.
        if (backPressedTime + 2000 > System.currentTimeMillis()) {
            exit()
        } else {
            view.showToast(R.string.press_again)
        }
        backPressedTime = System.currentTimeMillis()
    }

    /**
     * Does nothing until changeToolbarMode has set barMode, because barMode starts as null.
     */
    override fun setFirstActionBarMode() {
        changeMode()
    }

    override fun changeToolbarMode(toolbarMode: ActionBarMode) {
        barMode = toolbarMode
        isContentUnderToolbar = true
        changeMode()
    }

    /**
     * A null barMode also counts as different from MAIN_WITH_BAG here, so Home goes back.
     */
    override fun onClickHome() {
        if (barMode != ActionBarMode.MAIN_WITH_BAG) {
            view.backPressed()
        }
    }

    override fun onClickMenuActionCustom() {

    }

    private fun changeMode() {
        barMode?.let {
            when (it) {
                ActionBarMode.HIDE -> view.hideActionMode()
                ActionBarMode.SIMPLE -> view.simpleActionMode()
                ActionBarMode.DONE -> view.doneActionMode()
                ActionBarMode.MAIN_WITH_BAG -> view.mainWithBagActionMode()
                ActionBarMode.SIMPLE_WITH_BAG -> view.simpleWithBagActionMode()
                ActionBarMode.TRANSPARENT_DIALOG -> view.transparentDialogActionMode()
            }
        }
    }

    private fun showSplash() {

    }
}
