package com.meltavan.tool.discreteness

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * des 以 hide/show 切换同一容器中的 Fragment，被隐藏的 Fragment 收到 onHiddenChanged
 */
object UseFragmentManager {
    fun showFragment(current: Fragment?, target: Fragment, fm: FragmentManager, containerId: Int) {
        val transaction = fm.beginTransaction()
        if (current != null && current !== target) transaction.hide(current)
        if (target.isAdded) transaction.show(target) else transaction.add(containerId, target)
        transaction.commit()
    }
}
