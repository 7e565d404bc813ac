package com.cyretro.station.data

/**
 * 云端表情数据
 */
data class WebSticker(
    val id: String,
    val filename: String,
    val url: String,
    val tags: List<String>,
    val category: String
) {
    /** 完整的浏览器可访问 URL */
    val fullUrl: String get() = "$BASE_URL/$url"

    /**
     * fullUrl inserts a slash, so a url starting with one yields a double slash.
     */
    companion object {
        // The system property catalog.base.url points the app at another catalog server.
        val BASE_URL: String get() = System.getProperty("catalog.base.url", "https://catalog.example")
        val JSON_URL: String get() = "$BASE_URL/data/stickers.json"
    }
}
