/*
 * Downloads the cloud sticker catalog JSON and parses it into category names and WebSticker
 * entries. fetchCatalog runs on the IO dispatcher, reads the raw text through httpGet, then builds
 * both lists with org.json.
 */
package com.cyretro.station.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 云端表情库 API
 */
object StickerApi {

    data class StickerCatalog(
        val categories: List<String>,
        val stickers: List<WebSticker>
    )

    /**
     * 从云端获取表情列表（全量）
     */
    suspend fun fetchCatalog(): Result<StickerCatalog> = withContext(Dispatchers.IO) {
        /**
         * Any network error, missing key or wrong type throws, so one bad sticker fails the whole
         * catalog as a Result failure rather than an exception.
         */
        try {
            val json = httpGet(WebSticker.JSON_URL)
            val obj = JSONObject(json)
            val catsArray = obj.getJSONArray("categories")
            val cats = (0 until catsArray.length()).map { catsArray.getString(it) }

            val stickersArray = obj.getJSONArray("stickers")
            val stickers = (0 until stickersArray.length()).map { i ->
                val s = stickersArray.getJSONObject(i)
                WebSticker(
                    id = s.getString("id"),
                    filename = s.getString("filename"),
                    url = s.getString("url"),
                    tags = s.getJSONArray("tags").let { arr ->
                        (0 until arr.length()).map { j -> arr.getString(j) }
                    },
                    category = s.getString("category")
                )
            }
            Result.success(StickerCatalog(cats, stickers))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Both timeouts are 10 seconds; an error status makes inputStream throw, and finally still
     * disconnects.
     */
    private fun httpGet(urlStr: String): String {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.requestMethod = "GET"
        return try {
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
