package com.cyretro.station

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tabsSwitchScreens() {
        rule.onNodeWithText("开启悬浮球").assertExists()
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("暂无收藏").assertExists()
    }
}
