package com.sytanix.freenettool.Viewpost;

/**
 * One page of the post pager, and whether it loads as soon as it is made.
 */
public class PostPage {
    private final String title;
    private final String thumbUrl;
    private final String postId;
    private final boolean load;

    public PostPage(String title, String thumbUrl, String postId, boolean load) {
        this.title = title;
        this.thumbUrl = thumbUrl;
        this.postId = postId;
        this.load = load;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getPostId() {
        return postId;
    }

    public boolean shouldLoad() {
        return load;
    }
}
