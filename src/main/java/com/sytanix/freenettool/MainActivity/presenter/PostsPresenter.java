/*
 * Turns each request from the list view into a GET on the shared Volley queue and reports the
 * outcome through the view's callbacks. A first load is bracketed by the progress indicator, an
 * update check by the refresh indicator, and a further-page load by neither. Both kinds of page
 * load deliver to the same onPostsLoaded, so the view gets no sign of which kind produced a page.
 */
package com.sytanix.freenettool.MainActivity.presenter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sytanix.freenettool.MainActivity.contract.PostsContract;
import com.sytanix.freenettool.VolleyHelper;

import org.json.JSONObject;

/**
 * Loads the pages of a post list over Volley and hands each answer to the view.
 */
public class PostsPresenter implements PostsContract.Presenter {
    private final PostsContract.PostsView view;
    private final RequestQueue queue;

    public PostsPresenter(PostsContract.PostsView view) {
        this.view = view;
        // The view must already answer getAppContext when this constructor runs, because the queue
        // is fetched here.
        this.queue = VolleyHelper.getInstance(view.getAppContext()).getRequestQueue();
    }

    /**
     * A null body makes this a plain GET. Volley delivers both listeners on the main thread, so
     * they may touch views.
     */
    private void get(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        queue.add(new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    @Override
    public void loadPosts(String url) {
        view.showProgress();
        get(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The indicator is hidden before the result is passed on, on both success and
                // failure, so it never stays visible.
                view.hideProgress();
                view.onPostsLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                view.hideProgress();
                view.onLoadFailed();
            }
        });
    }

    @Override
    public void loadMorePosts(String url) {
        get(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                view.onPostsLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No progress indicator to hide, because none was shown for further pages.
                view.onLoadMoreFailed();
            }
        });
    }

    @Override
    public void checkForUpdates(String url) {
        view.showRefreshing();
        get(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                view.hideRefreshing();
                view.onUpdateCheckLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed update check only hides the refresh cue; the view is not told that it
                // failed.
                view.hideRefreshing();
            }
        });
    }
}
