/*
 * Runs a full-screen guide that slides in and pages through five tips in a ViewPager, with one
 * GuideItemFragment built from each GuideData entry. The guide list must be filled before the
 * views are set up, because the adapter count and the page indicator both read its size. Each page
 * change reaches updatePageControls through onPageSelected. That method shows the indicator and
 * the next button on every page but the last, and shows the complete button only on the last page,
 * which closes the activity.
 */
package com.rallelix.diodict.five.view.activity

import android.os.Bundle
import android.transition.Slide
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.view.control.PageIndicator
import com.rallelix.diodict.five.view.fragment.GuideItemFragment
import com.rallelix.diodict.five.view.fragment.GuideItemFragment.GuideData

class GuideActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    /**
     * Holds the pages in display order; the adapter, the indicator and both button handlers read
     * it, so its size sets the page count.
     */
    private val guideItems = ArrayList<GuideData>()

    override val resourceId: Int = R.layout.activity_guide

    override fun initActivity(savedInstanceState: Bundle?) {
        // Passing the same flag as both value and mask turns full-screen mode on, which hides the
        // status bar while the guide is shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)


        setupEnterTransition()
        // Must run before setupViews, since the adapter and indicator.create read guideItems.size
        // at that point.
        populateGuideItems()
        setupViews()
    }

    private fun setupEnterTransition() {
        val slide = Slide()
        window.enterTransition = slide
    }

    private fun populateGuideItems() {

        guideItems.add(GuideData(R.string.guide_purchase_title, R.string.guide_purchase_description, R.drawable.ic_guide_01))
        guideItems.add(GuideData(R.string.guide_change_order_title, R.string.guide_change_order_description, R.drawable.ic_guide_02))
        guideItems.add(GuideData(R.string.guide_hyper_search_title, R.string.guide_hyper_search_description, R.drawable.ic_guide_03))
        guideItems.add(GuideData(R.string.guide_swipe_card_title, R.string.guide_swipe_card_description, R.drawable.ic_guide_04))
        guideItems.add(GuideData(R.string.guide_hide_meaning_title, R.string.guide_hide_meaning_description, R.drawable.ic_guide_05))
    }

    private fun setupViews() {
        findViewById<ViewPager>(R.id.viewPager).adapter = ViewPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(this)
        findViewById<PageIndicator>(R.id.indicator).create(guideItems.size)
        // Sets the controls for the starting page 0 directly, so they match before any page change
        // is reported.
        updatePageControls(0)

        findViewById<TextView>(R.id.nextButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val nextIndex: Int =
                    findViewById<ViewPager>(R.id.viewPager).currentItem + 1
                // On the last page of five (index 4), nextIndex is 5 and 5 < 5 fails, so the pager
                // stays put instead of going past the end.
                if (nextIndex < guideItems.size) {
                    findViewById<ViewPager>(R.id.viewPager).setCurrentItem(nextIndex, true)
                }
            }
        })

        findViewById<TextView>(R.id.completeButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
    }

    private fun updatePageControls(currentIndex: Int) {
        // The last index is size - 1, so with five items indices 0 to 3 take the first branch and
        // index 4 the second; with an empty list, 0 < -1 fails and only the complete button shows.
        if (currentIndex < guideItems.size - 1) {
            findViewById<PageIndicator>(R.id.indicator).selectIndicator(currentIndex)
            findViewById<PageIndicator>(R.id.indicator).visibility = View.VISIBLE
            findViewById<TextView>(R.id.nextButton).visibility = View.VISIBLE
            findViewById<TextView>(R.id.completeButton).visibility = View.GONE
        } else {
            findViewById<PageIndicator>(R.id.indicator).visibility = View.GONE
            findViewById<TextView>(R.id.nextButton).visibility = View.GONE
            findViewById<TextView>(R.id.completeButton).visibility = View.VISIBLE
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        updatePageControls(position)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * An inner class, so getItem and getCount read the activity's guideItems directly; each page
     * fragment is built from the entry at its position.
     */
    inner class ViewPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            return GuideItemFragment.newInstance(guideItems[position])
        }

        override fun getCount(): Int {
            return guideItems.size
        }
    }
}
