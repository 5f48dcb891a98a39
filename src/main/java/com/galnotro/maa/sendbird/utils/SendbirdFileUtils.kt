package com.galnotro.maa.sendbird.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.widget.Toast
import java.io.File

/**
 * File helpers for chat attachments.
 */
object SendbirdFileUtils {

    /**
     * Describes a picked file for upload: "path" (a local file), "mime" and "size" (bytes, Int).
     * Content from a provider is first copied into the cache directory so it has a local path.
     * Returns null when the file cannot be read.
     */
    fun getFileInfo(context: Context, uri: Uri): HashMap<String, Any?>? {
        val resolver = context.contentResolver
        val file: File = if (uri.scheme == ContentResolver.SCHEME_FILE) {
            File(uri.path ?: return null)
        } else {
            var name: String? = null
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                }
            }
            val copy = File(context.cacheDir, safeName(name ?: (uri.lastPathSegment ?: "attachment")))
            try {
                val input = resolver.openInputStream(uri) ?: return null
                input.use { source -> copy.outputStream().use { source.copyTo(it) } }
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            copy
        }
        if (!file.exists()) {
            return null
        }
        val mime = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream"
        val info = HashMap<String, Any?>()
        info["path"] = file.absolutePath
        info["mime"] = mime
        info["size"] = file.length().toInt()
        return info
    }

    private fun safeName(raw: String): String {
        val base = raw.substringAfterLast('/').substringAfterLast('\\')
        return if (base.isEmpty() || base == "." || base == "..") "attachment" else base
    }

    /**
     * Hands the download to the system download manager, which saves it under Downloads with the
     * given name and shows its progress in the notification bar.
     */
    fun downloadFile(activity: Activity, url: String, fileName: String) {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
        Toast.makeText(activity, "Downloading $fileName", Toast.LENGTH_SHORT).show()
    }
}
