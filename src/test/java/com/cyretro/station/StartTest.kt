package com.cyretro.station

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cyretro.station.data.Emoticon
import com.cyretro.station.data.EmoticonRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestCatalog(emptyMap())).around(rule)

    private fun startedAction(): Intent = shadowOf(rule.activity).nextStartedActivity

    @Test
    fun tabsShowTheirScreens() {
        runBlocking { EmoticonRepository(rule.activity).insertEmoticon(Emoticon(0, "/none.png", "image/png", 1, false)) }
        rule.onNodeWithText("搜索").assertExists()
        rule.onNodeWithText("表情包").performClick()
        rule.onNodeWithContentDescription("表情包").assertExists()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("我的收藏").assertExists()
        rule.onNodeWithText("首页").performClick()
        rule.onNodeWithText("搜索").assertExists()
    }

    @Test
    fun startupPrompts() {
        rule.onNodeWithText("去设置").performClick()
        rule.onNodeWithText("开启悬浮球").assertDoesNotExist()
        with(startedAction()) {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, action)
            assertEquals("package:com.cyretro.station", dataString)
        }

        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("启用输入法").assertExists()
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("启用输入法").assertDoesNotExist()
        assertEquals("可在「我的」页面重新开启", ShadowToast.getTextOfLatestToast())

        // With overlays allowed, only the input method prompt shows.
        ShadowSettings.setCanDrawOverlays(true)
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("开启悬浮球").assertDoesNotExist()
        rule.onNodeWithText("去桌面").performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, startedAction().action)
    }
}
