package com.cyretro.station

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val catalog = TestCatalog(
        linkedMapOf(
            "paimon_happy.png" to "原神", "rover_wave.gif" to "鸣潮",
            "doge_laugh.png" to "沙雕", "bunny_sleep.png" to "日常", "../escape.png" to "沙雕"
        )
    )
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(catalog).around(rule)

    private fun cards() = rule.onAllNodesWithContentDescription("表情")

    private fun cardCount(): Int {
        rule.waitUntil(10_000) { cards().fetchSemanticsNodes().isNotEmpty() || rule.onAllNodesWithText("重试").fetchSemanticsNodes().isNotEmpty() }
        return cards().fetchSemanticsNodes().size
    }

    private fun awaitToast(text: String) = rule.awaitMain { ShadowToast.getTextOfLatestToast() == text }

    private fun search(text: String) = rule.onNodeWithText("搜索").performTextInput(text)

    @Test
    fun failedLoadShowsErrorAndRetryLoads() {
        catalog.failing = true
        rule.activityRule.scenario.recreate()
        assertEquals(0, cardCount())
        catalog.failing = false
        rule.onNodeWithText("重试").performClick()
        assertEquals(5, cardCount())
    }

    @Test
    fun filtersNarrowTheCards() {
        assertEquals(5, cardCount())
        rule.onNodeWithText("游戏").performClick()
        assertEquals(2, cardCount())
        rule.onNodeWithText("原神").performClick()
        assertEquals(1, cardCount())
        rule.onNodeWithText("网络").performClick()
        assertEquals(2, cardCount())
        rule.onNodeWithText("动漫").performClick()
        assertEquals(1, cardCount())
        rule.onNodeWithText("主页").performClick()
        // A tag, the file name or the category matches, ignoring case.
        for (query in listOf("DOGE", ".GIF", "日常")) {
            rule.onNode(hasSetTextAction()).performTextClearance()
            search(query)
            assertEquals(1, cardCount())
        }
    }

    @Test
    fun previewShowsTagsJumpsAndDownloads() {
        search("paimon")
        assertEquals(1, cardCount())
        cards()[0].performClick()
        rule.onNodeWithText("paimon · happy").assertExists()
        rule.onNodeWithText("查看合集").performClick()
        rule.onNodeWithText("paimon · happy").assertDoesNotExist()
        rule.onNodeWithText("游戏").assertIsSelected()
        rule.onNodeWithText("原神").assertIsSelected()
        rule.onNodeWithText("paimon").assertDoesNotExist()

        cards()[0].performClick()
        rule.onNodeWithText("下载").performClick()
        awaitToast("下载成功")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("已下载").fetchSemanticsNodes().isNotEmpty() }
        cards()[0].performClick()
        rule.onNodeWithText("已下载").performClick()
        assertEquals("这个表情已经有了哦", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressDownloadsOnce() {
        search("rover")
        cards()[0].performTouchInput { longClick() }
        awaitToast("下载成功")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("已下载").fetchSemanticsNodes().isNotEmpty() }
        val file = File(emoticonsDir(rule.activity), "rover_wave.gif")
        assertTrue(file.isFile)
        assertEquals(listOf(file.absolutePath to "image/gif"), rows(rule.activity).map { it.filePath to it.mimeType })

        ShadowToast.reset()
        cards()[0].performTouchInput { longClick() }
        awaitToast("已下载过")
        assertEquals(1, rows(rule.activity).size)
    }

    @Test
    fun badNameHttpErrorOrDropFails() {
        search("escape")
        cards()[0].performTouchInput { longClick() }
        awaitToast("下载失败")
        assertFalse(File(emoticonsDir(rule.activity).parentFile, "escape.png").exists())

        ShadowToast.reset()
        catalog.failing = true
        rule.onNode(hasSetTextAction()).performTextClearance()
        search("bunny")
        cards()[0].performTouchInput { longClick() }
        awaitToast("下载失败")
        assertFalse(File(emoticonsDir(rule.activity), "bunny_sleep.png").exists())
        assertEquals(0, rows(rule.activity).size)

        // A connection that ends part way leaves no file behind, so the next try downloads it.
        ShadowToast.reset()
        catalog.failing = false
        catalog.dropping = true
        cards()[0].performTouchInput { longClick() }
        awaitToast("下载失败")
        assertFalse(File(emoticonsDir(rule.activity), "bunny_sleep.png").exists())
        ShadowToast.reset()
        catalog.dropping = false
        cards()[0].performTouchInput { longClick() }
        awaitToast("下载成功")
        assertEquals(1, rows(rule.activity).size)
    }
}
