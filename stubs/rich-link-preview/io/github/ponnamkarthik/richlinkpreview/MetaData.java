// Stands in for RichLinkPreview's MetaData (io.github.ponnamkarthik.richlinkpreview), which is not served: what a
// page says about itself.
package io.github.ponnamkarthik.richlinkpreview;

public class MetaData {
    private String title;
    private String sitename;
    private String imageurl;
    private String favicon;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getSitename() { return sitename; }

    public void setSitename(String sitename) { this.sitename = sitename; }

    public String getImageurl() { return imageurl; }

    public void setImageurl(String imageurl) { this.imageurl = imageurl; }

    public String getFavicon() { return favicon; }

    public void setFavicon(String favicon) { this.favicon = favicon; }
}
