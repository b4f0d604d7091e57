package com.sytanix.freenettool.Viewpost.mvp.contract;

import android.view.View;

/**
 * Fetches a post, its related posts and its author's avatar for a PostView.
 */
public interface PostPresenter {
    void fetchPost(String url, View view);

    void presentPost(View view);

    void onContentReady();

    void fetchRelatedPosts(String url);

    void onAuthorClicked();

    void fetchAvatar(String url);

    void fetchAvatarImage(String url);
}
