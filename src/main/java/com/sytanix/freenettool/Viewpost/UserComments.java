/*
 * Fetches one post with its comments and lists them. A single text view serves both as the list's
 * empty view and as the failure message. The request is sent in onCreate. On success, the "post"
 * object's "comments" array becomes a list of JSON objects shown by an inline adapter, each row
 * giving the author's name and the comment text as plain text. A network error, or an answer
 * without "post", shows the unable-to-load message instead.
 */
package com.sytanix.freenettool.Viewpost;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sytanix.freenettool.R;
import com.sytanix.freenettool.VolleyHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of the post in the "postID" extra.
 */
public class UserComments extends AppCompatActivity {
    private ListView commentList;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        commentList = (ListView) findViewById(R.id.commentList);
        emptyView = (TextView) findViewById(R.id.noComments);

        // The id from the "postID" extra is appended without encoding.
        String url = "https://blog.example/apixyzv1/get_post/?include=comments&id=" + getIntent().getStringExtra("postID");
        VolleyHelper.getInstance(this).getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optJSONObject returns null when "post" is missing or not an object, and
                        // showComments treats that as a failure.
                        showComments(response.optJSONObject("post"));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showFailure();
                    }
                }));
    }

    private void showComments(JSONObject post) {
        if (post == null) {
            showFailure();
            return;
        }
        JSONArray jsonComments = post.optJSONArray("comments");
        List<JSONObject> comments = new ArrayList<>();
        // Checking for null in the loop condition turns a missing "comments" array into an empty
        // list, so the empty view appears.
        for (int i = 0; jsonComments != null && i < jsonComments.length(); i++) {
            comments.add(jsonComments.optJSONObject(i));
        }
        // showFailure reuses this same text view, replacing its text.
        commentList.setEmptyView(emptyView);
        commentList.setAdapter(new ArrayAdapter<JSONObject>(this, R.layout.comment, comments) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.comment, parent, false);
                JSONObject comment = getItem(position);
                ((TextView) row.findViewById(R.id.commentName)).setText(comment.optString("name"));
                ((TextView) row.findViewById(R.id.commentText)).setText(Html.fromHtml(comment.optString("content")).toString().trim());
                return row;
            }
        });
    }

    /**
     * Touches only the text view, so it works whether or not an adapter was ever set.
     */
    private void showFailure() {
        emptyView.setText(R.string.unabletoload);
        emptyView.setVisibility(View.VISIBLE);
    }
}
