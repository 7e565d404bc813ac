package com.cyretro.station.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.cyretro.station.data.Emoticon
import java.io.File

/** Shares the emoticon's file through the app's FileProvider, with a read grant. */
fun shareEmoticon(context: Context, emoticon: Emoticon) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(emoticon.filePath))
    val send = Intent(Intent.ACTION_SEND).apply {
        type = emoticon.mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "分享表情"))
}
