/*
 * Everything the menu does runs through progress, from 0 (closed) to 1 (fully open). place turns
 * progress into the content's translationX in units of the menu width and sets the menu child's
 * visibility; drags, the toolbar button, animations and restored state all go through place. setup
 * must hand over the content view first, since place and onLayout leave a null content untouched.
 * open is the intended end state and is set before any animation runs, so during an animation it
 * can disagree with progress.
 */
package com.belnenor.wallpapers.ui.views.slidingrootnav

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import com.belnenor.wallpapers.R
import kotlin.math.abs

/** Side menu: the first child is the menu, the second the content, which slides right to reveal the menu. */
class SlidingRootNavLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var content: View? = null
    private var swipeDisabled = false
    private var open = false
    private var progress = 0f
    private var animator: ValueAnimator? = null
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Width of the left-edge strip in which a drag can open a closed menu: 24 dp, which is 72 px
     * at density 3.
     */
    private val edge = 24 * resources.displayMetrics.density
    private var downX = 0f
    private var downY = 0f
    private var startProgress = 0f
    private var tracking = false
    private var dragging = false

    val isMenuClosed get() = !open
    val isMenuHidden get() = !open

    fun setup(activity: Activity, toolbar: Toolbar?, bundle: Bundle?, content: View) {
        this.content = content
        toolbar?.run {
            navigationIcon = DrawerArrowDrawable(activity).apply { color = Color.WHITE }
            setNavigationContentDescription(R.string.open_menu)
            setNavigationOnClickListener { if (open) changeMenuVisibility(true, 0f) else openMenu() }
        }
        place(progress)
    }

    fun setSwipeDisabled(disabled: Boolean) {
        swipeDisabled = disabled
    }

    fun openMenu() = changeMenuVisibility(true, 1f)

    /**
     * Any target above 0 counts as open. Cancelling first stops an earlier animation from
     * overwriting this call: from progress 0.3, changeMenuVisibility(true, 1f) animates from 0.3
     * to 1 over 250 ms.
     */
    fun changeMenuVisibility(animated: Boolean, target: Float) {
        open = target > 0f
        animator?.cancel()
        if (!animated) return place(target)
        animator = ValueAnimator.ofFloat(progress, target).setDuration(250).apply {
            addUpdateListener { place(it.animatedValue as Float) }
            start()
        }
    }

    /**
     * Falls back to 70% of this layout while the menu has no width yet, for example 756 px on a
     * 1080 px layout.
     */
    private fun menuWidth() = getChildAt(0)?.width?.takeIf { it > 0 } ?: (width * 0.7f).toInt()

    private fun place(p: Float) {
        progress = p
        content?.translationX = p * menuWidth()
        getChildAt(0)?.visibility = if (p > 0f || open) VISIBLE else INVISIBLE
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        content?.translationX = progress * menuWidth()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; startProgress = progress; dragging = false
                tracking = if (open) e.x >= (content?.translationX ?: 0f) else !swipeDisabled && e.x < edge
                // An open menu takes the gesture at once, so a tap on the shifted content closes
                // the menu in onTouchEvent instead of reaching the content's children.
                return open && tracking
            }
            // A closed menu takes over only a rightward drag that passes the touch slop and moves
            // more horizontally than vertically; taps and vertical scrolls stay with the children.
            MotionEvent.ACTION_MOVE -> if (tracking && !open && e.x - downX > slop && e.x - downX > abs(e.y - downY)) {
                dragging = true
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!tracking) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - downX
                if (!swipeDisabled && abs(dx) > slop) dragging = true
                if (dragging) {
                    animator?.cancel()
                    // Example: starting fully open on a 756 px menu, a 378 px leftward drag gives
                    // 0.5.
                    place((startProgress + dx / menuWidth()).coerceIn(0f, 1f))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracking = false
                // Snaps open only after a drag past halfway; taps, short drags and cancels close
                // the menu.
                changeMenuVisibility(true, if (dragging && progress > 0.5f) 1f else 0f)
            }
        }
        return true
    }

    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable("super", super.onSaveInstanceState())
        putBoolean("open", open)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val b = state as? Bundle
        super.onRestoreInstanceState(b?.getParcelable("super"))
        if (b?.getBoolean("open") == true) changeMenuVisibility(false, 1f)
    }
}
