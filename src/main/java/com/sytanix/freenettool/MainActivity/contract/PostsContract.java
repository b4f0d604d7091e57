/*
 * Declares the two sides of a post list. The view receives loaded JSON pages, update-check
 * results, failures and progress or refresh cues, and it supplies a context. The presenter starts
 * first-page loads, further-page loads and update checks by URL.
 */
package com.sytanix.freenettool.MainActivity.contract;

import android.content.Context;

import org.json.JSONObject;

/**
 * The post list screen and the presenter that loads its pages.
 */
public interface PostsContract {

    interface PostsView {
        void onPostsLoaded(JSONObject response);

        void onStringResponse(String response);

        void onUpdateCheckLoaded(JSONObject response);

        void showProgress();

        void hideProgress();

        Context getAppContext();

        void onLoadFailed();

        void onLoadMoreFailed();

        void showRefreshing();

        void hideRefreshing();
    }

    interface Presenter {
        void loadPosts(String url);

        void loadMorePosts(String url);

        void checkForUpdates(String url);
    }
}
