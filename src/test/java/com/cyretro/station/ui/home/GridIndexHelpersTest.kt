package com.cyretro.station.ui.home

import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.cyretro.station.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GridIndexHelpersTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun helpersResolveTheItemAtTheIndex() {
        val items = listOf("a", "bbb")
        assertEquals(3, ItemKeyAtIndex({ (it as String).length }, items)(1))
        assertEquals("type-a", ItemContentTypeAtIndex({ "type-$it" }, items)(0))
        assertNull(NullItemKey(items[1]))

        // The span lambda gets the item at the grid's index: "bbb" spans the whole line.
        rule.runOnUiThread {
            rule.activity.setContent {
                LazyVerticalGrid(GridCells.Fixed(3)) {
                    items(items.size, span = ItemSpanAtIndex({ _, item -> GridItemSpan((item as String).length) }, items)) {
                        Text(items[it])
                    }
                }
            }
        }
        val one = rule.onNodeWithText("a").fetchSemanticsNode().boundsInRoot
        val three = rule.onNodeWithText("bbb").fetchSemanticsNode().boundsInRoot
        assertTrue(three.top >= one.bottom)
    }
}
