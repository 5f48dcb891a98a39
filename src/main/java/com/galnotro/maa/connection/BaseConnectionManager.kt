/*
 * Sends HTTP requests through one shared OkHttp client and turns their JSON responses into typed
 * results. The verb helpers (get, post, put, patch, delete) all pass a method name and an optional
 * JSON body to execute. execute adds the standard headers and any custom ones, then hands the
 * request to executeInternal. executeInternal runs the call, unwraps gzip or deflate bodies and
 * parses them with the given Parser. It then either follows the Link header's next page itself or
 * passes the parsed link map to a callback; failures become a ConnectionException. Url assembles
 * the address strings, and rotate prepares photo uploads as JPEG bytes.
 */
package com.galnotro.maa.connection

import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.JsonParseException
import com.galnotro.maa.App
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.parsers.Parser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The constructor is protected, so only subclasses are created; execute is open, so a subclass can
 * change how requests are built before they reach executeInternal.
 */
open class BaseConnectionManager protected constructor() {
    /**
     * Instances come only from from(), which sets all three fields, so the !! uses in addPath and
     * toString hold for every Url.
     */
    class Url private constructor() {
        private var mFrom: String? = null
        private var mPaths: StringBuilder? = null
        private var mQueryParameters: MutableMap<String, String>? = null

        /**
         * Adds a slash and then the segment as given, with no encoding.
         */
        fun addPath(path: String?): Url {
            mPaths!!.append('/').append(path)
            return this
        }

        /**
         * A null value is skipped. The value goes in unencoded, and reusing a key replaces the
         * earlier value but keeps its first position in the LinkedHashMap.
         */
        fun addQueryParameter(key: String, value: String?): Url {
            if (value != null && mQueryParameters != null) {
                mQueryParameters!![key] = value
            }
            return this
        }

        fun addEncodedQueryParameter(key: String, value: String?): Url {
            if (mQueryParameters != null) {
                val encodedValue = Uri.encode(value)
                mQueryParameters!![key] = encodedValue
            }
            return this
        }

        override fun toString(): String {
            val url = StringBuilder(mFrom!!)
            url.append(mPaths)
            if (!mQueryParameters!!.isEmpty()) {
                url.append('?')
                val customParameters = ArrayList<String?>(mQueryParameters!!.size)
                for ((key, value) in mQueryParameters!!) {
                    customParameters.add("$key=$value")
                }
                url.append(java.lang.String.join("&", customParameters))
            }
            return url.toString()
        }

        companion object {
            fun from(from: String): Url {
                val url = Url()
                url.mFrom = from
                url.mPaths = StringBuilder()
                url.mQueryParameters = LinkedHashMap()
                return url
            }

            // Replaces each "%..." placeholder segment of the first string with the following values in order
            fun from(vararg strings: String): Url {
                // Each pass takes the first '%' still in the string and ends the placeholder at
                // the next '/', else the next '?', else the end. So each value after the first
                // needs a '%' left to replace, or indexOf gives -1 and substring throws.
                var url = strings[0]
                for (i in 1 until strings.size) {
                    val source = url

                    val value = strings[i]
                    val start: Int = source.indexOf("%")
                    var end = source.indexOf("/", start)
                    if (end < 0) {
                        end = source.indexOf("?", start)
                    }
                    if (end < 0) {
                        end = source.length
                    }
                    val regex = source.substring(start, end)
                    // Quote keeps the placeholder literal, and quoteReplacement keeps the value
                    // literal too. For example,
                    // "api/%id/items?%q" with "5" and "x" gives "api/5/items?x".
                    url = Pattern.compile(Pattern.quote(regex)).matcher(source).replaceFirst(Matcher.quoteReplacement(value))
                }
                return from(url)
            }
        }
    }


    /**
     * When passed, the parsed Link map goes here and executeInternal fetches no further page
     * itself.
     */
    fun interface LinkHeaderCallback {
        fun onLinkHeader(map: Map<String, String>)
    }

    interface ResultAndNextUrlCallback<T> {
        fun onResultAndNextUrl(result: Array<T>?, nextPageUrl: Map<String, String>)
    }

    operator fun <T> get(url: String, parser: Parser<T?>? = null, linkHeaderCallback: LinkHeaderCallback? = null, headers: HashMap<String, String>? = null): T? {
        return execute(url, "GET", null, parser, linkHeaderCallback, headers, null)
    }

    /**
     * Adapts a plain stream-reading function to Parser; the body size argument is ignored.
     */
    protected operator fun <T> get(url: String, parser: (InputStream) -> T, linkHeaderCallback: LinkHeaderCallback? = null, headers: HashMap<String, String>? = null): T? {
        return execute<T?>(url, "GET", null, object : Parser<T?>() {
            override fun parse(inputStream: InputStream, size: Long): T {
                return parser(inputStream)
            }
        }, linkHeaderCallback, headers, null)
    }

    protected fun <T> post(url: String, body: String, parser: (InputStream) -> T, linkHeaderCallback: LinkHeaderCallback? = null, headers: HashMap<String, String>? = null, token: String? = null): T? {
        return execute<T?>(url, "POST", body.toRequestBody(JSON), object : Parser<T?>() {
            override fun parse(inputStream: InputStream, size: Long): T {
                return parser(inputStream)
            }
        }, linkHeaderCallback, headers, token)
    }

    protected fun <T> post(url: String, body: String, parser: Parser<T?>? = null, linkHeaderCallback: LinkHeaderCallback? = null, headers: HashMap<String, String>? = null): T? {
        return execute(url, "POST", body.toRequestBody(JSON), parser, linkHeaderCallback, headers, null)
    }

    protected fun <T> post(url: String, requestBody: RequestBody, parser: Parser<T?>? = null, linkHeaderCallback: LinkHeaderCallback? = null, headers: HashMap<String, String>? = null): T? {
        return execute(url, "POST", requestBody, parser, linkHeaderCallback, headers, null)
    }

    protected fun <T> delete(url: String, parser: Parser<T?>? = null, linkHeaderCallback: LinkHeaderCallback? = null): T? {
        return execute(url, "DELETE", null, parser, linkHeaderCallback, null, null)
    }

    protected fun <T> patch(url: String, body: String, parser: Parser<T?>): T? {
        return execute(url, "PATCH", body.toRequestBody(JSON), parser, null, null, null)
    }

    fun <T> put(url: String, body: String, parser: Parser<T?>? = null): T? {
        return execute(url, "PUT", body.toRequestBody(JSON), parser, null, null, null)
    }

    // Calls whose response body is not read: no parser, so no result type to infer
    protected fun post(url: String, body: String) {
        post<Any>(url, body, null)
    }

    protected fun delete(url: String) {
        delete<Any>(url, null)
    }

    fun put(url: String, body: String) {
        put<Any>(url, body, null)
    }

    /**
     * Custom headers are added with addHeader, so a name already set above, such as Accept, gets a
     * second value rather than being replaced.
     */
    open fun <T> execute(
        url: String,
        method: String,
        requestBody: RequestBody? = null,
        parser: Parser<T?>? = null,
        linkHeaderCallback: LinkHeaderCallback? = null,
        headers: HashMap<String, String>? = null,
        token: String? = null,
    ): T? {
        // OkHttp refuses a POST with a null body, so a body-less POST is sent with an empty JSON
        // body; other methods keep whatever body they were given.
        val body = if (method == "POST" && requestBody == null) "".toRequestBody(JSON) else requestBody

        val builder = Request.Builder()
            .url(url)
            .method(method, body)
            .addHeader("Accept", "application/json")
            .addHeader("Accept-Encoding", "gzip, deflate")
            .addHeader("Accept-language", LocaleUtils.language)
            .addHeader("User-Agent", userAgent)

        // Add custom headers
        headers?.forEach { builder.addHeader(it.key, it.value) }

        val request = builder.build()

        return executeInternal(request, parser, linkHeaderCallback)
    }

    private fun <T> executeInternal(
        request: Request,
        parser: Parser<T?>?,
        linkHeaderCallback: LinkHeaderCallback?,
    ): T? {
        val call = client.newCall(request)
        val response: Response
        // UnknownHostException is a subclass of IOException, so it must be caught first to get its
        // own message. Failures before any response all carry code 0 and no method or url.
        response = try {
            FirebasePerfOkHttpClient.execute(call)
        } catch (e: UnknownHostException) {
            throw ConnectionException(null, null, 0, e.message, "No network connection!")
        } catch (e: IOException) {
            throw ConnectionException(null, null, 0, e.message, "Network error!")
        } catch (e: JsonParseException) {
            throw ConnectionException(null, null, 0, e.message, "Json error!")
        }
        try {
            var result: T? = null
            val contentEncoding = response.header("Content-Encoding")
            // Null when the response has no body, in which case no parser runs and the result
            // stays null.
            var inputStream: InputStream? = response.body?.source()?.inputStream()

            // Setting Accept-Encoding by hand turns off OkHttp's own transparent gzip handling, so
            // gzip and deflate bodies must be unwrapped here. Only "gzip", "x-gzip" and "deflate"
            // are unwrapped; any other encoding reaches the parser as is.
            if ("gzip" == contentEncoding || "x-gzip" == contentEncoding) {
                inputStream = GZIPInputStream(inputStream)
            } else if ("deflate" == contentEncoding && inputStream != null) {
                inputStream = InflaterInputStream(inputStream)
            }

            if (response.isSuccessful) {
                // contentLength is -1 when the body size is unknown, for example with chunked or
                // compressed responses.
                if (inputStream != null && parser != null) result = parser.parseSuccess(inputStream, response.body?.contentLength() ?: -1L)

                // Paging runs only when parsing gave a non-null result. With no callback, the next
                // url is fetched by calling executeInternal again with a null callback, so the
                // chain goes on until a page has no url or links to itself. That call's return
                // value is not used; this call returns only its own page's result. Any exception
                // while paging is logged and not thrown, so that result is still returned.
                result?.let {
                    try {
                        val nextPageUrl = getNextPageUrl(response)
                        if (linkHeaderCallback == null) {
                            val nextUrl = nextPageUrl["url"]
                            if (!nextUrl.isNullOrEmpty() && request.url.toString() != nextUrl) {
                                executeInternal(request.newBuilder().url(nextUrl).build(), parser, null)
                            }
                        } else {
                            linkHeaderCallback.onLinkHeader(nextPageUrl)
                        }
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }
            } else {
                // The parser's error form of the body, if any, is both tracked and carried in the
                // exception.
                var error: Any? = null
                if (inputStream != null && parser != null) error = parser.parseError(inputStream)

                val statusCode = response.code

                try {
                    val localUri = request.url.toUri()

                    // Create `URI` without query string and fragment.
                    val uri = URI(localUri.scheme, localUri.authority, localUri.path, null, null)
                    Tracker.track(
                        true,
                        "Service error",
                        "url", uri.toString(),
                        "code", statusCode,
                        "description", error?.toString() ?: "",
                        "message", error?.toString() ?: ""
                    )
                } catch (exception: URISyntaxException) {
                    // A url that cannot become a URI only skips tracking; the ConnectionException
                    // below is still thrown.
                    Utils.printStackTrace(exception)
                }

                throw ConnectionException(request.method, request.url.toString(), response.code, response.message, error)
            }

            return result
        } catch (e: UnknownHostException) {
            throw ConnectionException(null, null, 0, e.message, "No network connection!")
        } catch (e: IOException) {
            throw ConnectionException(null, null, 0, e.message, "Network error!")
        } catch (e: JsonParseException) {
            throw ConnectionException(null, null, 0, e.message, "Json error!")
        } finally {
            // Runs on every path, including the throw for an error status, so the connection is
            // always released.
            response.close()
        }
    }

    companion object {
        val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        /**
         * Held in the companion, so all subclasses share one client and its connection pool, with
         * one-minute connect, write and read timeouts.
         */
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .build()


        // Parses the "Link" header into the next page url, the request method, "X-Total" and quoted link parameters
        private fun getNextPageUrl(response: Response): MutableMap<String, String> {
            val nextPageUrl: MutableMap<String, String> = HashMap<String, String>()
            val header = response.header("Link")
            if (!header.isNullOrEmpty()) {
                val nextRel = header.indexOf("rel=\"next\"")
                val entryStart = if (nextRel > 0) header.lastIndexOf('<', nextRel) else -1
                val entry = if (entryStart > 0) header.substring(entryStart) else header
                var link = entry
                // Only the <...> target of the next link, else the first one, is used. A header
                // without brackets is taken whole as the url.
                val startLink = link.indexOf('<')
                val endLink = link.indexOf('>')
                if (startLink != -1 && endLink != -1) {
                    link = link.substring(startLink + 1, endLink)
                }
                nextPageUrl["url"] = link
                nextPageUrl["method"] = response.request.method
                val total = response.header("X-Total")
                if (total != null) {
                    nextPageUrl["X-Total"] = total
                }
                // When there is no '>', endLink is -1 and this takes the whole entry, so the url
                // itself is also split into parameters.
                link = entry.substring(endLink + 1)
                val params = link.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (linkParam in params) {
                    val linkEqualParams = linkParam.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Only name=value pairs whose value has quotes are kept, with the quotes
                    // removed; parameters of later entries in the same text can overwrite earlier
                    // ones with the same name.
                    if (linkEqualParams.size == 2) {
                        val name = linkEqualParams[0].trim { it <= ' ' }
                        val value = linkEqualParams[1].trim { it <= ' ' }
                        var start = value.indexOf("\"")
                        val end = value.lastIndexOf("\"")
                        if (start >= 0 && end >= 0) {
                            start++
                            nextPageUrl[name] = value.substring(start, end)
                        }
                    }
                }
            }
            return nextPageUrl
        }

        /**
         * Built fresh on every read from the package's versionName, OS release and SDK level,
         * device name and display scale. A missing package manager leaves the version as the text
         * "null".
         */
        val userAgent: String
            get() {
                var version: String? = null
                val packageManager = App.instance!!.packageManager
                if (packageManager != null) {
                    val packageInfo: PackageInfo? = packageManager.getPackageInfo(App.instance!!.packageName, 0)
                    version = packageInfo?.versionName
                }
                val os = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
                return "Toplink/$version (${Utils.getDeviceName()}; $os; Scale/${Utils.getDisplayScale()})"
            }

        /**
         * Returns the photo as JPEG bytes at quality 50, turned upright from its EXIF orientation.
         * Returns null if the stream cannot be opened or both attempts fail.
         */
        fun rotate(photoUri: Uri): ByteArrayOutputStream? {
            var bAOS: ByteArrayOutputStream? = null
            try {
                val inputStream = App.instance!!.contentResolver.openInputStream(photoUri)
                if (inputStream != null) {
                    // The stream is closed once EXIF is read; getBitmap below opens the uri again
                    // on its own.
                    val exif = inputStream.use { ExifInterface(it) }
                    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                    val degrees = Utils.exifToDegrees(orientation)
                    val matrix = Matrix()
                    // The angle comes from Utils.exifToDegrees, and the matrix is rotated only
                    // when the orientation value is not 0.
                    if (orientation != 0) {
                        matrix.preRotate(degrees.toFloat())
                    }

                    val bitmap = MediaStore.Images.Media.getBitmap(App.instance!!.contentResolver, photoUri)

                    val adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    val outputStream = ByteArrayOutputStream()
                    adjustedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)
                    bAOS = outputStream
                }
            } catch (e: Throwable) {
                Utils.printStackTrace(e)
                try {
                    val outputStream = ByteArrayOutputStream()
                    val bitmap = MediaStore.Images.Media.getBitmap(App.instance!!.contentResolver, photoUri)

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)
                    bAOS = outputStream
                } catch (e2: Throwable) {
                    Utils.printStackTrace(e2)
                }
            }

            return bAOS
        }

        init {
            // Runs once when the companion is first initialized, after JSON and client are set; if
            // the "keys" library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError.
            System.loadLibrary("keys")
        }
    }
}
