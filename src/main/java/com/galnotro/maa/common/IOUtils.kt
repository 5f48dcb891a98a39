/*
 * Both public download functions go through download, passing the signed-in user's token or no
 * token; it writes the body under a downloads subfolder and reports progress to an optional
 * listener. openFile hands such a path to a viewer app through the FileProvider. clear empties
 * that subfolder by way of deleteDirectoryContent, and dump writes beside it. No state is held
 * between calls; the directory is recomputed from App.instance on each access.
 */
package com.galnotro.maa.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.galnotro.maa.App
import com.galnotro.maa.connection.BaseConnectionManager
import com.galnotro.maa.data.User
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Files the app keeps: downloaded documents and dumped logs, both in the app's external files
 * directory.
 */
object IOUtils {

    interface DownloadProgressListener {
        fun onDownloadStarted(size: Long)
        fun onChunkDownloaded(totalSize: Long, chunkSize: Int)
    }

    private val downloadDirectory: File
        get() = File(App.instance.getExternalFilesDir(null), "downloads")

    /**
     * Reads the whole stream as UTF-8 text and closes it afterwards, even when reading fails.
     */
    @JvmStatic
    fun readStringFromStream(inputStream: InputStream): String =
        inputStream.bufferedReader().use { it.readText() }

    /**
     * Writes text to a file of that name in the app's files directory, replacing an older one.
     */
    @JvmStatic
    fun dump(fileName: String, text: String) {
        try {
            File(App.instance.getExternalFilesDir(null), fileName).writeText(text)
        } catch (e: IOException) {
            // A failed write is only logged; the caller is not told.
            Utils.printStackTrace(e)
        }
    }

    /**
     * Deletes everything inside the directory, which itself stays.
     */
    @JvmStatic
    fun deleteDirectoryContent(directory: File) {
        // listFiles gives null for a missing directory or a plain file, and then nothing is
        // deleted.
        directory.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Deletes the downloaded files.
     */
    @JvmStatic
    fun clear() {
        deleteDirectoryContent(downloadDirectory)
    }

    /**
     * Downloads with the signed-in user's token; returns the path of the file.
     */
    @JvmStatic
    @Throws(ConnectionException::class)
    fun downloadFile(urlPath: String?, targetFileName: String, override: Boolean, progressListener: DownloadProgressListener?): String? =
        download(urlPath, targetFileName, override, progressListener, User.current?.accessToken)

    @JvmStatic
    @Throws(ConnectionException::class)
    fun downloadFileNonAuthenticated(urlPath: String?, targetFileName: String, override: Boolean, progressListener: DownloadProgressListener?): String? =
        download(urlPath, targetFileName, override, progressListener, null)

    /**
     * An existing file is kept and returned unless override is set. A failed download leaves no
     * file behind.
     */
    private fun download(urlPath: String?, targetFileName: String, override: Boolean,
                         progressListener: DownloadProgressListener?, accessToken: String?): String? {
        // A null URL returns null without a request or a file.
        if (urlPath == null) return null
        val target = File(downloadDirectory, targetFileName)
        // With override false, a file of the same name is returned and no request is made.
        if (target.exists() && !override) return target.absolutePath

        val builder = Request.Builder().url(urlPath)
        // The header is added only when a token is given, so downloadFile with no signed-in user
        // sends the request without it.
        accessToken?.let { builder.addHeader("Authorization", "Bearer $it") }
        try {
            // use closes the response, and with it the body, on every path, including the throws
            // inside.
            BaseConnectionManager.client.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful)
                    // A failed status throws before the file is opened, so no file is written;
                    // ConnectionException is not an IOException, so the catch below lets it
                    // through unchanged.
                    throw ConnectionException("GET", urlPath, response.code, response.message, null)
                val body = response.body ?: return null
                // contentLength is -1 when the server sent no length, and listeners get that value
                // as it is.
                val size = body.contentLength()
                progressListener?.onDownloadStarted(size)
                target.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        // read returns -1 at the end of the stream; a 20000-byte body arrives in
                        // reads of at most 8192 bytes, each reported with the same total size.
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            progressListener?.onChunkDownloaded(size, read)
                            read = input.read(buffer)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Removes a partly written file so that a later call without override does not return
            // it.
            target.delete()
            // responseCode 0 marks that no HTTP status was received.
            throw ConnectionException("GET", urlPath, 0, e.message, "Network error!")
        }
        return target.absolutePath
    }

    /**
     * Opens the file in an app that views its type.
     */
    @JvmStatic
    fun openFile(activity: Activity?, filePath: String) {
        activity ?: return
        val file = File(filePath)
        // getUriForFile throws IllegalArgumentException when the file lies outside the roots
        // configured for this authority.
        val uri = FileProvider.getUriForFile(activity, "com.galnotro.maa.fileprovider", file)
        // An unknown extension gives a null type.
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "No handler for this type of file.", Toast.LENGTH_LONG).show()
        }
    }
}
