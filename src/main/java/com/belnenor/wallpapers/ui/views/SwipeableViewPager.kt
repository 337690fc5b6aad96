/*
 * Gates both touch paths on isEnabled: while disabled, the pager neither intercepts its children's
 * touches nor handles its own, so swipes cannot change pages, while setCurrentItem still can.
 */
package com.belnenor.wallpapers.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** ViewPager that pages by swiping only while enabled. */
class SwipeableViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent) = isEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent) = isEnabled && super.onTouchEvent(ev)
}
