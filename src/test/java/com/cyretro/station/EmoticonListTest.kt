package com.cyretro.station

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import com.cyretro.station.data.Emoticon
import com.cyretro.station.data.EmoticonRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmoticonListTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestCatalog(emptyMap())).around(rule)

    private fun items() = rule.onAllNodesWithContentDescription("表情包")

    private fun itemCount() = items().fetchSemanticsNodes().size

    private fun sheetAction(index: Int, action: String) {
        items()[index].performTouchInput { longClick() }
        rule.onNodeWithText(action).performClick()
    }

    @Test
    fun favouriteShareAndDelete() {
        val dir = emoticonsDir(rule.activity).apply { mkdirs() }
        val older = File(dir, "older.png").apply { writeBytes(byteArrayOf(1)) }
        val newer = File(dir, "newer.gif").apply { writeBytes(byteArrayOf(2)) }
        runBlocking {
            val repository = EmoticonRepository(rule.activity)
            repository.insertEmoticon(Emoticon(0, older.absolutePath, "image/png", 1, false))
            repository.insertEmoticon(Emoticon(0, newer.absolutePath, "image/gif", 2, false))
        }
        rule.onNodeWithText("表情包").performClick()
        rule.awaitMain { itemCount() == 2 }

        // Newest first until the older one is a favourite, which then comes first with its ♥.
        sheetAction(1, "收藏")
        rule.awaitMain { rule.onAllNodesWithContentDescription("收藏").fetchSemanticsNodes().isNotEmpty() }
        val heart = rule.onNodeWithContentDescription("收藏").fetchSemanticsNode().boundsInRoot
        assertTrue(heart.right <= items()[0].fetchSemanticsNode().boundsInRoot.right)

        sheetAction(0, "分享")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertEquals(
            Uri.parse("content://com.cyretro.station.fileprovider/emoticons/older.png"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        )

        sheetAction(1, "删除")
        rule.onNodeWithText("确认").performClick()
        rule.awaitMain { ShadowToast.getTextOfLatestToast() == "已删除" && itemCount() == 1 }
        assertFalse(newer.exists())

        items()[0].performClick()
        rule.onNodeWithContentDescription("表情包预览").assertExists()
        Espresso.pressBack()
        rule.onNodeWithContentDescription("表情包预览").assertDoesNotExist()

        // A row whose file is already gone is deleted too.
        older.delete()
        ShadowToast.reset()
        sheetAction(0, "删除")
        rule.onNodeWithText("确认").performClick()
        rule.awaitMain { ShadowToast.getTextOfLatestToast() == "已删除" && itemCount() == 0 }
    }
}
