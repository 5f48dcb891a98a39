// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: settings for creating or
// changing a group channel.
package com.sendbird.android;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupChannelParams {
    String name;
    String coverUrl;
    File coverImage;
    boolean distinct;
    final List<String> userIds = new ArrayList<>();
    final List<String> operatorUserIds = new ArrayList<>();

    public GroupChannelParams setName(String name) {
        this.name = name;
        return this;
    }

    public GroupChannelParams setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
        return this;
    }

    public GroupChannelParams setCoverImage(File coverImage) {
        this.coverImage = coverImage;
        return this;
    }

    public GroupChannelParams setDistinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    public GroupChannelParams addUserIds(List<String> userIds) {
        addIds(this.userIds, userIds);
        return this;
    }

    public GroupChannelParams setOperatorUserIds(List<String> operatorUserIds) {
        this.operatorUserIds.clear();
        addIds(this.operatorUserIds, operatorUserIds);
        return this;
    }

    private static void addIds(List<String> to, List<String> ids) {
        if (ids != null) {
            for (String id : ids) {
                if (id != null && !id.isEmpty() && !to.contains(id)) {
                    to.add(id);
                }
            }
        }
    }
}
