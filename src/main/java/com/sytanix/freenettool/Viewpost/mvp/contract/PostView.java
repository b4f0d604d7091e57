/*
 * Lists the callbacks a post page offers its presenter: showing the post and its content, parsing
 * images, filling or hiding related posts, the author dialog and avatar, progress and error
 * states, and a context for the request queue.
 */
package com.sytanix.freenettool.Viewpost.mvp.contract;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONObject;

/**
 * One post page, as its presenter drives it.
 */
public interface PostView {
    void showPost(JSONObject result, View view);

    void showContent(View view);

    void parseImages();

    void loadRelatedPosts(JSONObject result);

    void hideRelatedList();

    void showAuthorDialog();

    void onUrlLoaded(JSONObject response);

    void setAvatar(Bitmap icon);

    void showProgress();

    void hideProgress();

    void showErrorLayout();

    void onError(String error);

    Context getAppContext();
}
