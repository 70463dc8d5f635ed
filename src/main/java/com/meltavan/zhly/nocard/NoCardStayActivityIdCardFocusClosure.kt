/*
 * Validates the no-card ID number field each time it loses focus. It shows the tip icon next to
 * the field and sets a pass or fail image, and it swaps the icon's click listener to match the
 * result. The listener is replaced on every check, so the tip always acts on the latest result.
 */
package com.meltavan.zhly.nocard

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.meltavan.tool.model.isIDCode
import com.meltavan.zhly.R

class NoCardStayActivityIdCardFocusClosure(
    private val activity: NoCardStayActivity
) : View.OnFocusChangeListener {
    override fun onFocusChange(p0: View?, has: Boolean) {
        // Only validate once the ID card field loses focus
        if (has) {
            return
        }

        val nIdCardImageView = activity.findViewById<ImageView>(R.id.n_c_id_card_tip)
        // The icon stays visible from the first blur on, and later checks only change its image
        // and listener.
        nIdCardImageView.visibility = View.VISIBLE

        val nIdCardView = activity.findViewById<EditText>(R.id.n_c_id_card)
        if (nIdCardView.text.toString().isIDCode()) {
            activity.findViewById<ImageView>(R.id.n_c_id_card_tip)
                    .setImageResource(R.mipmap.pay_pass)

            // The empty listener replaces any clearing listener left by an earlier failed check,
            // so tapping the pass icon does nothing.
            activity.findViewById<ImageView>(R.id.n_c_id_card_tip)
                    .setOnClickListener {  }
        } else {
            activity.findViewById<ImageView>(R.id.n_c_id_card_tip)
                    .setImageResource(R.mipmap.pay_not_pass)

            // Tapping the failure icon clears the invalid input
            activity.findViewById<ImageView>(R.id.n_c_id_card_tip)
                    .setOnClickListener {
                        activity.findViewById<EditText>(R.id.n_c_id_card).setText("")
                    }

        }
    }
}
