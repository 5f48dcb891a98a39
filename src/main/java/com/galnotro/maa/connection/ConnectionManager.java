/*
 * Builds and runs blocking OkHttp requests with an optional JSON body and standard headers, then
 * decodes the response with a Parser supplied by the caller. Every verb method calls execute.
 * execute unwraps gzip or deflate bodies, parses success or error payloads, and turns network
 * failures into ConnectionException. A 401 makes ServiceManager refresh the token and resends the
 * request with the current user's token. On success, a Link header is either handed to a
 * LinkHeaderCallback or, when there is none, followed with a further request; getNextPageUrl
 * extracts that header's target and parameters.
 */
package com.galnotro.maa.connection;

import android.text.TextUtils;

import com.galnotro.maa.App;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.User;
import com.galnotro.maa.data.parsers.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ConnectionManager extends BaseConnectionManager {

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public static interface LinkHeaderCallback {
        public void onLinkHeader(Map<String, String> header);
    }

    public ConnectionManager() {
        super();
    }

    /**
     * get, patch and put pass no link callback, so execute follows any next-page link in the
     * response by itself.
     */
    public <T> T get(String url, String accessToken, Parser<T> parser) throws ConnectionException {
        return execute(url, "GET", null, accessToken, parser, null);
    }

    public <T> T post(String url, String body, String accessToken, Parser<T> parser, LinkHeaderCallback linkHeaderCallback) throws ConnectionException {
        return execute(url, "POST", body, accessToken, parser, linkHeaderCallback);
    }

    public <T> T delete(String url, String accessToken, Parser<T> parser, LinkHeaderCallback linkHeaderCallback) throws ConnectionException {
        return execute(url, "DELETE", null, accessToken, parser, linkHeaderCallback);
    }

    public <T> T patch(String url, String body, String accessToken, Parser<T> parser) throws ConnectionException {
        return execute(url, "PATCH", body, accessToken, parser, null);
    }

    public <T> T put(String url, String body, String accessToken, Parser<T> parser) throws ConnectionException {
        return execute(url, "PUT", body, accessToken, parser, null);
    }

    /**
     * Returns null when the URL cannot be parsed or the parser is null; otherwise it returns the
     * parser's success object for this response.
     */
    public <T> T execute(String url, String method, String body, String accessToken, Parser<T> parser, LinkHeaderCallback linkHeaderCallback) throws ConnectionException {
        Request.Builder requestBuilder = new Request.Builder();
        try {
            requestBuilder.url(url);
        } catch (Exception e) {
            Utils.printStackTrace(e);
            return null;
        }
        // OkHttp's Request.Builder.method throws IllegalArgumentException when POST, PUT or PATCH
        // gets a null body, and nothing here catches it.
        RequestBody requestBody = body == null ? null : RequestBody.create(JSON, body);
        requestBuilder.method(method, requestBody);
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("Accept-Encoding", "gzip, deflate");
        // If no language preference is stored, a fixed English quality list is sent.
        String language = App.getSharedPreferences().getString("language", "en;q=1.0,en;q=0.8");
        requestBuilder.addHeader("Accept-language", language);
        // Auth headers are added only when there is a token, so a null token sends the request
        // without them.
        if (accessToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + accessToken);
            requestBuilder.addHeader("x-api-key", "YOUR_API_KEY");
        }
        Request request = requestBuilder.build();

        T parseSuccessObject = null;
        Response response = null;
        try {
            try {
                response = client.newCall(request).execute();
                // In non-production builds, a stored flag turns every completed call into an
                // IOException, which surfaces as the generic network-error ConnectionException
                // below.
                if (Utils.buildType != Utils.BuildType.PRODUCTION) {
                    boolean forcedCallFail = App.getSharedPreferences().getBoolean("forceExceptionOnAllCalls", false);
                    if (forcedCallFail) {
                        throw new IOException();
                    }
                }
                // With a null parser the body is never read, even on 401 or error codes, and the
                // method returns null.
                if (parser != null) {
                    String encoding = response.header("Content-Encoding");
                    InputStream inputStream = response.body().source().inputStream();

                    // Servers may label gzip either way; deflate is inflated; any other
                    // encoding is passed through unwrapped.
                    if (TextUtils.equals(encoding, "gzip") || TextUtils.equals(encoding, "x-gzip")) {
                        inputStream = new GZIPInputStream(inputStream);
                    } else if (TextUtils.equals(encoding, "deflate")) {
                        inputStream = new InflaterInputStream(inputStream);
                    }

                    if (response.isSuccessful()) {
                        parseSuccessObject = parser.parseSuccess(inputStream, response.body().contentLength());

                        // When there is no Link header the map is empty, get("url") is null, and
                        // nothing more is requested.
                        Map<String, String> linkHeader = getNextPageUrl(response);
                        if (linkHeaderCallback == null) {
                            String nextUrl = linkHeader.get("url");
                            if (!TextUtils.isEmpty(nextUrl)) {
                                // The next page's parsed result is not kept; this call returns the
                                // first page's object.
                                execute(nextUrl, method, body, accessToken, parser, null);
                            }
                        } else {
                            linkHeaderCallback.onLinkHeader(linkHeader);
                        }
                    } else {
                        // Any failure other than 401 is parsed with the status code and thrown
                        // with that code, the reason message and the parsed error.
                        if (!(response.code() == 401)){
                            Object parseErrorObject = parser.parseError(inputStream, response.code());
                            throw new ConnectionException(response.code(), response.message(), parseErrorObject);
                        } else {
                            // The retry uses User.getCurrent().accessToken after the refresh; each
                            // further 401 repeats the refresh and resend recursively.
                            ServiceManager.getInstance().refreshAccessToken(accessToken);
                            String refreshedToken = User.getCurrent().accessToken;
                            //resend the request with the new token
                            parseSuccessObject = execute(url, method, body, refreshedToken, parser, linkHeaderCallback);
                        }
                    }
                }
            } catch(UnknownHostException uhe) {
                // UnknownHostException extends IOException, so Java requires this clause before
                // the general one. It reports status 0 with a no-connection message.
                String message = uhe.getMessage();
                Object parseErrorObject = "No network connection!";
                throw new ConnectionException(0, message, parseErrorObject);
            } catch (IOException e) {
                String message = "Network error!";
                Object parseErrorObject = message;
                throw new ConnectionException(0, e.getMessage(), parseErrorObject);
            }
        } finally {
            // Closes the response on every path, including thrown ConnectionExceptions; each
            // recursive call closes its own response.
            if (response != null) {
                response.close();
            }
        }
        return parseSuccessObject;
    }

    /**
     * Example: for <a>; rel="prev", <b>; rel="next", the last '<' before rel="next" starts the b
     * entry, so the map holds url b, the request's method and rel next with the quotes stripped.
     * Parameters of later entries are parsed too, and a repeated key keeps the last value. A
     * parameter with more than one '=' is dropped. A header with no '>' makes substring throw.
     */
    private static Map<String, String> getNextPageUrl(Response resp) {
        Map<String, String> result = new HashMap<>();
        String header = resp.header("Link");
        if (!TextUtils.isEmpty(header)) {
            // Only the <...> target of the next link, else the first one, is used.
            int nextRel = header.indexOf("rel=\"next\"");
            int entryStart = nextRel > 0 ? header.lastIndexOf('<', nextRel) : -1;
            if (entryStart > 0) {
                header = header.substring(entryStart);
            }
            int indexLt = header.indexOf('<');
            int indexGt = header.indexOf('>');

            String url = header.substring(indexLt + 1, indexGt);
            result.put("url", url);
            result.put("method", resp.request().method());

            String linkParameters = header.substring(indexGt + 1);
            String[] params = linkParameters.split(";");
            for (String param : params) {
                String[] parts = param.split("=");
                if (parts.length == 2) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();
                    if (value.lastIndexOf("\"") > value.indexOf("\"")) {
                        value = value.substring(value.indexOf("\"") + 1, value.lastIndexOf("\""));
                    }
                    result.put(key, value);
                }
            }
        }
        return result;
    }
}
