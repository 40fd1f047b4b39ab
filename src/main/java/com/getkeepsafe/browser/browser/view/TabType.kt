package com.getkeepsafe.browser.browser.view

import android.support.annotation.IntDef

/**
 * The two kinds of tab, as Tab.tabType stores them: white (0) and purple (1).
 */
@IntDef(TabType.WHITE, TabType.PURPLE)
@Retention(AnnotationRetention.SOURCE)
annotation class TabType {
    companion object {
        const val WHITE = 0
        const val PURPLE = 1
    }
}
