// Stands in for leocardz link-preview's LinkPreviewCallback (com.leocardz.link.preview.library), which is not
// served: told before a page is fetched, and after, with the page (isNull true when nothing could be read).
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {
    void onPre();

    void onPos(SourceContent sourceContent, boolean isNull);
}
