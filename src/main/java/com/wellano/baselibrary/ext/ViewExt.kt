package com.wellano.baselibrary.ext

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat

private val PRESSED = intArrayOf(android.R.attr.state_pressed)

/** Text size in sp. */
fun TextView.setTextSize(size: Int) {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
}

@JvmName("setTextSizeOf")
fun setTextSize(view: TextView, size: Int) = view.setTextSize(size)

/** Text colours as "#rrggbb": one while pressed, the other otherwise. */
fun TextView.setPressedTextColor(mTextColorStateList: String, mPressedTextColor: String) {
    setTextColor(pressedColors(Color.parseColor(mTextColorStateList), Color.parseColor(mPressedTextColor)))
}

/** Text colours as colour resources: one while pressed, the other otherwise. */
fun TextView.setPressedTextColor(normalColorRes: Int, pressedColorRes: Int) {
    setTextColor(pressedColors(ContextCompat.getColor(context, normalColorRes), ContextCompat.getColor(context, pressedColorRes)))
}

@JvmName("setPressedTextColorOf")
fun setPressedTextColor(view: TextView, normalColorRes: Int, pressedColorRes: Int) =
    view.setPressedTextColor(normalColorRes, pressedColorRes)

private fun pressedColors(normal: Int, pressed: Int) =
    ColorStateList(arrayOf(PRESSED, intArrayOf()), intArrayOf(pressed, normal))

/** Background colours as "#rrggbb": one while pressed, the other otherwise. */
fun View.setPressedBackgroundColor(mBackgroundColorStateList: String, mPressedBackgroundColor: String) {
    background = pressedBackground(Color.parseColor(mBackgroundColorStateList), Color.parseColor(mPressedBackgroundColor))
}

/** Background colours as colour resources: one while pressed, the other otherwise. */
fun View.setPressedBackground(normalColorRes: Int, pressedColorRes: Int) {
    background = pressedBackground(ContextCompat.getColor(context, normalColorRes), ContextCompat.getColor(context, pressedColorRes))
}

@JvmName("setPressedBackgroundOf")
fun setPressedBackground(view: View, normalColorRes: Int, pressedColorRes: Int) =
    view.setPressedBackground(normalColorRes, pressedColorRes)

private fun pressedBackground(normal: Int, pressed: Int) = StateListDrawable().apply {
    addState(PRESSED, ColorDrawable(pressed))
    addState(intArrayOf(), ColorDrawable(normal))
}

/**
 * Sets each side to that ratio of the screen width; a negative ratio leaves that side as it is,
 * so (1, 1) is a square as wide as the screen.
 */
fun View.setViewSizeByRatioWH(widthRatio: Float, heightRatio: Float) {
    val screenWidth = resources.displayMetrics.widthPixels
    val params = layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    if (widthRatio >= 0) params.width = (screenWidth * widthRatio).toInt()
    if (heightRatio >= 0) params.height = (screenWidth * heightRatio).toInt()
    layoutParams = params
}

@JvmName("setViewSizeByRatioWHOf")
fun setViewSizeByRatioWH(view: View, widthRatio: Float, heightRatio: Float) =
    view.setViewSizeByRatioWH(widthRatio, heightRatio)

/** Margins in dp. */
fun View.setMarginBydp(left: Int, top: Int, right: Int, bottom: Int) {
    val density = resources.displayMetrics.density
    (layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(
        (left * density).toInt(), (top * density).toInt(), (right * density).toInt(), (bottom * density).toInt()
    )
}
