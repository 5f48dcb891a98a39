// Stands in for leocardz link-preview's TextCrawler (com.leocardz.link.preview.library), which is not served: it
// fetches a page on a background thread and hands its HTML and <title> to the callback on the main thread.
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCrawler {
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void makePreview(final LinkPreviewCallback callback, final String url) {
        callback.onPre();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SourceContent content = new SourceContent();
                boolean read = false;
                try {
                    String html = fetch(url);
                    content.setHtmlCode(html);
                    // Only the HTML and the title are read, while the library's TextCrawler also
                    // collects a description and images, which this SourceContent has no fields
                    // for.
                    Matcher title = TITLE.matcher(html);
                    if (title.find()) {
                        content.setTitle(Html.fromHtml(title.group(1), Html.FROM_HTML_MODE_LEGACY).toString().trim());
                    }
                    read = true;
                } catch (Exception e) {
                    android.util.Log.w("TextCrawler", "cannot read " + url, e);
                }
                final boolean isNull = !read;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPos(content, isNull);
                    }
                });
            }
        }, "TextCrawler").start();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(true);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0 && out.size() < 1 << 20) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }
}
