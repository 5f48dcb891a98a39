// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: a file message. The file is
// kept in the app's cache folder and its url is the file:// address of that copy.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public class FileMessage extends BaseMessage {

    /** Requested thumbnail bounds; one thumbnail is made for each. */
    public static class ThumbnailSize {
        public ThumbnailSize(int maxWidth, int maxHeight) {
        }
    }

    /** A thumbnail of the file; the stand-in shows the stored file itself, scaled by the viewer. */
    public static class Thumbnail {
        final String url;

        Thumbnail(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    final String requestId;
    final String name;
    final String type;
    final int size;
    final String data;
    /** Local path of the file as sent. */
    final String path;
    /** Address of the stored copy; empty until the upload is done. */
    String url = "";
    final List<ThumbnailSize> thumbnailSizes;
    final List<Thumbnail> thumbnails = new ArrayList<>();

    FileMessage(String channelUrl, String requestId, User sender, String path, String name, String type, int size,
                String data, String customType, List<ThumbnailSize> thumbnailSizes) {
        super(channelUrl, sender, customType);
        this.requestId = requestId;
        this.path = path;
        this.name = name;
        this.type = type == null ? "" : type;
        this.size = size;
        this.data = data;
        this.thumbnailSizes = thumbnailSizes == null ? new ArrayList<>() : new ArrayList<>(thumbnailSizes);
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public List<Thumbnail> getThumbnails() {
        return thumbnails;
    }

    /** Sets the stored copy's address and makes a thumbnail for each requested size. */
    void uploaded(String url) {
        this.url = url;
        thumbnails.clear();
        for (ThumbnailSize s : thumbnailSizes) {
            if (s != null) {
                thumbnails.add(new Thumbnail(url));
            }
        }
    }

    @Override
    FileMessage copy() {
        FileMessage m = copyState(new FileMessage(channelUrl, requestId, sender, path, name, type, size, data, customType, thumbnailSizes));
        m.url = url;
        m.thumbnails.addAll(thumbnails);
        return m;
    }
}
