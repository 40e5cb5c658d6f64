package com.google.android.material.internal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextWidthTest {
    private val delegate = object : TextDrawableHelper.TextDrawableDelegate {
        override fun a() {}
        override fun getState() = IntArray(0)
        override fun onStateChange(stateSet: IntArray) = false
    }

    @Test
    fun widthIsKeptUntilMarkedDirty() {
        val helper = TextDrawableHelper(delegate)
        helper.e().textSize = 20f
        val short = helper.f("ab")
        assertTrue(short > 0)
        // The cache is not keyed by text: a longer text gives the kept width ...
        assertEquals(short, helper.f("abcdefgh"), 0f)
        // ... until the width is marked dirty.
        helper.i(true)
        assertTrue(helper.f("abcdefgh") > short)
    }
}
