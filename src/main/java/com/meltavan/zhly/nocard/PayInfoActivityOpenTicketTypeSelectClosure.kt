/*
 * Stores the picked entry's id, parsed as an Int, as the pending ticket index. defSelect does
 * nothing, so setSelected leaves the index null.
 */
package com.meltavan.zhly.nocard

import com.meltavan.zhly.widget.Picker
import java.util.concurrent.atomic.AtomicReference

class PayInfoActivityOpenTicketTypeSelectClosure(private val selectIndex: AtomicReference<Int?>) : Picker.onSelectListener {

    override fun onSelect(pickers: Picker.GetConfigReq) {
        selectIndex.set(pickers.id.toInt())
    }

    override fun defSelect(pickers: Picker.GetConfigReq) { }
}
