/*
 * Sends a post page's network work to the shared Volley queue and routes each outcome to a
 * PostView call. Fetching the post shows progress. On success it hides progress and hands over the
 * JSON with the given page view; on failure it hides progress, shows the error layout and reports
 * the message. A related-posts failure just hides the related list, while both avatar calls report
 * errors through onError. The avatar has two calls: fetchAvatar delivers JSON to onUrlLoaded, and
 * fetchAvatarImage loads a given URL as a bitmap for setAvatar. presentPost, onContentReady and
 * onAuthorClicked make no request and pass straight to the view.
 */
package com.sytanix.freenettool.Viewpost.presenter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sytanix.freenettool.Viewpost.mvp.contract.PostPresenter;
import com.sytanix.freenettool.Viewpost.mvp.contract.PostView;
import com.sytanix.freenettool.VolleyHelper;

import org.json.JSONObject;

/**
 * Fetches a post and what goes with it over Volley and hands each answer to the view.
 */
public class PostPresenterImpl implements PostPresenter {
    private final PostView postView;
    private final RequestQueue queue;

    public PostPresenterImpl(PostView postView) {
        this.postView = postView;
        // The view must answer getAppContext while this constructor runs.
        this.queue = VolleyHelper.getInstance(postView.getAppContext()).getRequestQueue();
    }

    private void add(Request<?> request) {
        queue.add(request);
    }

    private Response.ErrorListener reportError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null message into the text "null", so onError never
                // receives null.
                postView.onError(String.valueOf(error.getMessage()));
            }
        };
    }

    @Override
    public void fetchPost(String url, final View view) {
        postView.showProgress();
        add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                postView.hideProgress();
                // The View given to fetchPost is passed to showPost unchanged.
                postView.showPost(response, view);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                postView.hideProgress();
                postView.showErrorLayout();
                postView.onError(String.valueOf(error.getMessage()));
            }
        }));
    }

    @Override
    public void presentPost(View view) {
        postView.showContent(view);
    }

    @Override
    public void onContentReady() {
        postView.parseImages();
    }

    @Override
    public void fetchRelatedPosts(String url) {
        add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                postView.loadRelatedPosts(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                postView.hideRelatedList();
            }
        }));
    }

    @Override
    public void onAuthorClicked() {
        postView.showAuthorDialog();
    }

    @Override
    public void fetchAvatar(String url) {
        add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                postView.onUrlLoaded(response);
            }
        }, reportError()));
    }

    @Override
    public void fetchAvatarImage(String url) {
        add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                postView.setAvatar(response);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, reportError()));
    }
}
