// Stands in for RichLinkPreview's ResponseListener (io.github.ponnamkarthik.richlinkpreview), which is not served.
package io.github.ponnamkarthik.richlinkpreview;

public interface ResponseListener {
    void onData(MetaData metaData);

    void onError(Exception e);
}
