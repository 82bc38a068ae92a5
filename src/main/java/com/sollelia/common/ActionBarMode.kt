/*
 * Lists the action bar display modes, from hidden to transparent dialog.
 */
package com.sollelia.common

enum class ActionBarMode {
    HIDE,
    SIMPLE,
    DONE,
    MAIN_WITH_BAG,
    SIMPLE_WITH_BAG,
    TRANSPARENT_DIALOG
}
