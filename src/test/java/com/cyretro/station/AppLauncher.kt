package com.cyretro.station

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not part of the test run: starts the catalog stand-in from stubs/ on
 * 127.0.0.1, launches MainActivity under Robolectric pointed at it, lets the home grid load, prints
 * the screen's semantics tree and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The startup prompts are left for later, as a user who only browses would.
        repeat(2) { rule.onAllNodesWithText("稍后")[0].performClick() }
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("表情").fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(2_000)
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString())
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/screenshot.png")
    }

    companion object {
        private var server: Process? = null

        @BeforeClass
        @JvmStatic
        fun startCatalogServer() {
            val port = ServerSocket(0).use { it.localPort }
            server = ProcessBuilder("java", "stubs/CatalogServer.java", "stubs/catalog", "$port")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            val deadline = System.currentTimeMillis() + 30_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < deadline) { "catalog stand-in did not start" }
                Thread.sleep(200)
            }
            System.setProperty("catalog.base.url", "http://127.0.0.1:$port")
        }

        @AfterClass
        @JvmStatic
        fun stopCatalogServer() {
            server?.destroy()
        }
    }
}
