// Stands in for leocardz link-preview's SourceContent (com.leocardz.link.preview.library), which is not served: a
// fetched page's HTML and its <title>.
package com.leocardz.link.preview.library;

public class SourceContent {
    private String htmlCode = "";
    private String title = "";

    public String getHtmlCode() { return htmlCode; }

    void setHtmlCode(String htmlCode) { this.htmlCode = htmlCode; }

    public String getTitle() { return title; }

    void setTitle(String title) { this.title = title; }
}
