// Stands in for RichLinkPreview's RichPreview (io.github.ponnamkarthik.richlinkpreview), which is not served: it
// fetches a page with the link-preview stand-in's TextCrawler (a background thread) and reads its preview from the
// page's own tags (og:title or <title>, og:site_name, og:image, the icon link), answering the listener on the main
// thread.
package io.github.ponnamkarthik.richlinkpreview;

import android.text.Html;

import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichPreview {
    private static final Pattern TAG = Pattern.compile("<(meta|link)\\s[^>]*>", Pattern.CASE_INSENSITIVE);

    private final ResponseListener listener;

    public RichPreview(ResponseListener listener) {
        this.listener = listener;
    }

    public void getPreview(final String url) {
        new TextCrawler().makePreview(new LinkPreviewCallback() {
            @Override
            public void onPre() {
            }

            @Override
            public void onPos(SourceContent sourceContent, boolean isNull) {
                if (isNull) {
                    listener.onError(new IOException("cannot read " + url));
                    return;
                }
                MetaData metaData;
                try {
                    metaData = read(url, sourceContent);
                } catch (Exception e) {
                    listener.onError(e);
                    return;
                }
                listener.onData(metaData);
            }
        }, url);
    }

    private static MetaData read(String url, SourceContent page) throws Exception {
        // Only the title, site name, image and favicon are filled, while the library's RichPreview
        // also sets the description, URL and media type, for which this MetaData has no fields.
        MetaData metaData = new MetaData();
        if (!page.getTitle().isEmpty()) {
            metaData.setTitle(page.getTitle());
        }
        Matcher tag = TAG.matcher(page.getHtmlCode());
        while (tag.find()) {
            String element = tag.group();
            String property = attribute(element, "property");
            String content = attribute(element, "content");
            if (property == null || content == null) {
                String rel = attribute(element, "rel");
                String href = attribute(element, "href");
                if (rel != null && href != null && rel.toLowerCase().contains("icon") && metaData.getFavicon() == null) {
                    metaData.setFavicon(new URL(new URL(url), href).toString());
                }
            } else if (property.equals("og:title")) {
                metaData.setTitle(text(content));
            } else if (property.equals("og:site_name")) {
                metaData.setSitename(text(content));
            } else if (property.equals("og:image")) {
                metaData.setImageurl(new URL(new URL(url), content).toString());
            }
        }
        return metaData;
    }

    private static String text(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    private static String attribute(String element, String name) {
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE).matcher(element);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(3);
    }
}
