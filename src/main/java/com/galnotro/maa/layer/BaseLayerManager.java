/*
 * Sends JSON requests to the Layer messaging back end through the inherited client and turns the
 * responses into typed results with a LayerParser. getIdentityToken builds a token request from a
 * user id and nonce, takes the endpoint from the build type and hands both to execute. execute
 * sets the headers, unwraps compressed bodies itself and maps HTTP and network failures to
 * ConnectionException.
 */
package com.galnotro.maa.layer;

import android.text.TextUtils;

import com.galnotro.maa.App;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.BaseConnectionManager;
import com.galnotro.maa.connection.ConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BaseLayerManager extends BaseConnectionManager {
    /**
     * Holder is initialised only when getInstance first reads it, so the instance is created
     * lazily and exactly once, even if first calls race.
     */
    private static final class Holder {
        private static final BaseLayerManager instance = new BaseLayerManager();
    }

    public static BaseLayerManager getInstance() {
        return Holder.instance;
    }

    public String getIdentityToken(String userId, String nonce) throws ConnectionException {
        String url = getIdentityTokenUri();

        // Hashtable rejects null values, so userId and nonce must both be non-null or put throws
        // NullPointerException.
        Hashtable<String, String> jsonData = new Hashtable<>();
        jsonData.put("user_id", userId);
        jsonData.put("nonce", nonce);
        String jsonString = new JSONObject(jsonData).toString();

        return execute(url, "POST", jsonString, new SimpleLayerParser("token"));
    }

    public <T> T execute(String url, String method, String jsonString, LayerParser<T> layerParser) throws ConnectionException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        RequestBody body = null;
        if (jsonString != null) {
            // A null jsonString leaves the body null, as OkHttp expects for GET; OkHttp rejects
            // POST without a body.
            body = RequestBody.create(ConnectionManager.JSON, jsonString);
        }
        requestBuilder.method(method, body);
        requestBuilder.addHeader("Accept", "application/vnd.layer+json; version=1.0");
        requestBuilder.addHeader("Content-Type", "application/json");
        // Since Accept-Encoding is set by hand, OkHttp leaves the body compressed, so it is
        // unwrapped below according to Content-Encoding.
        requestBuilder.addHeader("Accept-Encoding", "gzip, deflate");
        Request request = requestBuilder.build();

        Response response = null;
        T object = null;
        try {
            response = client.newCall(request).execute();

            // force an exception
            if (Utils.buildType != Utils.BuildType.PRODUCTION) {
                // In non-production builds this flag makes every call fail after the response
                // arrives. The failure surfaces as "Network error!", and finally still closes the
                // response.
                boolean forceException = App.getSharedPreferences().getBoolean("forceExceptionOnAllCalls", false);
                if (forceException) {
                    throw new IOException();
                }
            }

            // With no parser the body is not read and null is returned, whatever the status code.
            if (layerParser != null) {
                String contentEncoding = response.header("Content-Encoding");
                InputStream is = response.body().source().inputStream();
                if (TextUtils.equals(contentEncoding, "gzip") || TextUtils.equals(contentEncoding, "x-gzip")) {
                    is = new GZIPInputStream(is);
                } else if (TextUtils.equals(contentEncoding, "deflate")) {
                    is = new InflaterInputStream(is);
                }
                if (!response.isSuccessful()) {
                    Object error = layerParser.parseError(is, response.code());
                    throw new ConnectionException(response.code(), response.message(), error);
                }
                // contentLength is the header value, -1 when unknown. For a compressed body it
                // counts compressed bytes, not what the parser reads.
                object = layerParser.parseSuccess(is, response.body().contentLength());
            }
        } catch (UnknownHostException e) {
            // UnknownHostException extends IOException, so this catch must stay first to keep its
            // own message; both catches report code 0 instead of an HTTP status.
            throw new ConnectionException(0, e.getMessage(), "No network connection!");
        } catch (IOException e) {
            throw new ConnectionException(0, e.getMessage(), "Network error!");
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return object;
    }

    private static String getIdentityTokenUri() {
        String uri = null;

        // A build type outside these cases leaves uri null.
        switch (Utils.buildType){
            case PRODUCTION:
                uri = "https://messages.example/messages/v1/layer_token";
                break;

            case STAGING:
            case QA:
            case DEVELOP:
                uri = "https://messages.example/messages/v1/layer_token";
                break;
        }

        return uri;
    }
}
