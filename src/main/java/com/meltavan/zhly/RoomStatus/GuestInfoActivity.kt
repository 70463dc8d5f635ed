/*
 * Shows one swipeable page per entry in the shared rzxxBeanList, each page a GuestInfoFragment
 * built from that entry's ddlsh, sfjn and roomid. onCreate inflates the layout, makes the title
 * bar's back arrow finish the activity, and then builds the pages. The list must be filled before
 * this activity starts, because an empty list yields no pages. The page-change callbacks are
 * registered but do nothing.
 */
package com.meltavan.zhly.RoomStatus

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.meltavan.zhly.R

class GuestInfoActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {
    var guestInfoAdapter: GuestInfoAdapter? = null
    var mFragmentManager: FragmentManager? = null
    var fragments = ArrayList<Fragment>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_guest_info)
        val left = findViewById<View>(R.id.guest_info_bar)
        left.findViewById<ImageView>(R.id.bar_left_back).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
        initFragments()
    }

    fun initFragments() {
        mFragmentManager = supportFragmentManager
        // fragments is never cleared, so each call appends another full set of pages.
        for (i in 0 until rzxxBeanList.size) {
            fragments.add(GuestInfoFragment(rzxxBeanList[i].ddlsh, rzxxBeanList[i].sfjn, rzxxBeanList[i].roomid))
        }
        guestInfoAdapter = GuestInfoAdapter(mFragmentManager, fragments)
        findViewById<ViewPager>(R.id.viewpager).adapter = guestInfoAdapter
        findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(this@GuestInfoActivity)
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
