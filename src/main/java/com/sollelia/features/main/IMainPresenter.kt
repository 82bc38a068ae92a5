/*
 * Presenter contract for the main screen: switching toolbar modes, back handling given a fragment
 * count, and home and custom menu clicks.
 */
package com.sollelia.features.main

import com.sollelia.common.ActionBarMode
import com.sollelia.presentation.base.IBasePresenter

interface IMainPresenter : IBasePresenter<IMainView> {
    fun changeToolbarMode(toolbarMode: ActionBarMode)
    fun backPressed(countOfFragments: Int)
    fun setFirstActionBarMode()
    fun onClickMenuActionCustom()
    fun onClickHome()
}
