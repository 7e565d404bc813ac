package com.cyretro.station

import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyScreenTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestCatalog(mapOf("doge_laugh.png" to "沙雕"))).around(rule)

    private fun downloadFromHome() {
        rule.onNodeWithText("首页").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("表情").fetchSemanticsNodes().isNotEmpty() }
        ShadowToast.reset()
        rule.onNodeWithContentDescription("表情").performTouchInput { longClick() }
        rule.awaitMain { ShadowToast.getTextOfLatestToast() == "下载成功" }
        rule.onNodeWithText("我的").performClick()
    }

    private fun confirmDeleteLeavesNothing() {
        rule.onNodeWithText("删除").performClick()
        rule.awaitMain { rule.onAllNodesWithText("暂无收藏").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, rows(rule.activity).size)
        assertFalse(File(emoticonsDir(rule.activity), "doge_laugh.png").exists())
    }

    @Test
    fun downloadsShowUpAndDeleteRemovesFileAndRow() {
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("暂无收藏").assertExists()

        downloadFromHome()
        rule.onNodeWithContentDescription("表情").performTouchInput { longClick() }
        confirmDeleteLeavesNothing()

        // The file is gone too, so the same sticker downloads again, and deletes from its preview.
        downloadFromHome()
        rule.onNodeWithContentDescription("表情").performClick()
        rule.onNodeWithText("删除").performClick()
        confirmDeleteLeavesNothing()
    }

    @Test
    fun settingsButtonsOpenSettings() {
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("输入法").performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("悬浮球").performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(rule.activity).nextStartedActivity.action)
    }
}
