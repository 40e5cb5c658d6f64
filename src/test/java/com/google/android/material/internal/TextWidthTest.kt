/*
 * Checks TextDrawableHelper's width cache. The first getTextWidth measures with the text paint,
 * and later calls return that width whatever text is passed, until setTextWidthDirty(true) makes
 * the next call measure again. The delegate does nothing, as only measuring is exercised.
 */
package com.google.android.material.internal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextWidthTest {
    private val delegate = object : TextDrawableHelper.TextDrawableDelegate {
        override fun onTextSizeChange() {}
        override fun getState() = IntArray(0)
        override fun onStateChange(stateSet: IntArray) = false
    }

    @Test
    fun widthIsKeptUntilMarkedDirty() {
        val helper = TextDrawableHelper(delegate)
        // A size of 20 makes two letters measure wider than zero.
        helper.textPaint.textSize = 20f
        val short = helper.getTextWidth("ab")
        assertTrue(short > 0)
        // The cache is not keyed by text: a longer text gives the kept width ...
        assertEquals(short, helper.getTextWidth("abcdefgh"), 0f)
        // ... until the width is marked dirty.
        helper.setTextWidthDirty(true)
        assertTrue(helper.getTextWidth("abcdefgh") > short)
    }
}
