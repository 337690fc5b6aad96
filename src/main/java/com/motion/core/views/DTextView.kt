package com.motion.core.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The app's text view. */
class DTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, style: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, style)
