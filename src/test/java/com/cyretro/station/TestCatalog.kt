package com.cyretro.station

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.cyretro.station.data.Emoticon
import com.cyretro.station.data.EmoticonDatabase
import com.cyretro.station.data.EmoticonRepository
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * A test's own catalog server on 127.0.0.1, started before the activity: serves the given stickers
 * (file name to category) at /data/stickers.json and each file's bytes at /img/<name>, or 500 for
 * everything while [failing]. While [dropping], a file's connection ends after its first byte. It
 * also empties the app's database and Emoticons folder.
 */
class TestCatalog(private val stickers: Map<String, String>) : ExternalResource() {
    @Volatile
    var failing = false
    @Volatile
    var dropping = false
    private lateinit var server: HttpServer

    override fun before() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                failing -> null
                path == "/data/stickers.json" -> catalogJson().toByteArray()
                path.removePrefix("/img/") in stickers -> byteArrayOf(1, 2, 3)
                else -> null
            }
            if (dropping && body != null && path.startsWith("/img/")) {
                // Chunked, so that the client sees the stream end before the last chunk.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.apply { write(body, 0, 1); flush() }
                throw java.io.IOException("connection dropped")
            }
            exchange.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        System.setProperty("catalog.base.url", "http://127.0.0.1:${server.address.port}")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        emoticonsDir(context).deleteRecursively()
        // Room refuses the main thread, which is the test's thread here.
        Thread { EmoticonDatabase.getDatabase(context).clearAllTables() }.apply { start(); join() }
    }

    override fun after() = server.stop(0)

    private fun catalogJson(): String {
        val list = stickers.map { (name, category) ->
            JSONObject().put("id", name).put("filename", name).put("url", "img/$name")
                .put("tags", JSONArray(name.substringBeforeLast('.').split('_'))).put("category", category)
        }
        return JSONObject().put("categories", JSONArray(stickers.values.distinct()))
            .put("stickers", JSONArray(list)).toString()
    }
}

/** Waits until [done] holds, running the main looper, where background work posts its results. */
fun AndroidComposeTestRule<*, *>.awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
        Thread.sleep(20)
        waitForIdle()
    }
}

/** The folder that downloads go to. */
fun emoticonsDir(context: android.content.Context) = File(context.getExternalFilesDir(null), "Emoticons")

/** The Room rows, as the app's repository lists them. */
fun rows(context: android.content.Context): List<Emoticon> =
    runBlocking { EmoticonRepository(context).getAllEmoticons().first() }
