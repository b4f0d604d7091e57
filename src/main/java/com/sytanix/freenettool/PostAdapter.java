/*
 * Binds each Post to one row of the given layout, reusing a recycled row when the list offers one.
 * The title is rendered from HTML, and the thumbnail is fetched through the shared Volley image
 * loader.
 */
package com.sytanix.freenettool;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

/**
 * Shows each post as its title, date, view count and thumbnail.
 */
public class PostAdapter extends ArrayAdapter<Post> {
    /**
     * The layout used for new rows. It must contain the title, date, viewsl and imgNetwork views
     * that getView looks up.
     */
    private final int resource;

    public PostAdapter(Context context, int resource, int textViewResourceId, List<Post> posts) {
        super(context, resource, textViewResourceId, posts);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the list attaches the row itself.
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        Post post = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(Html.fromHtml(post.getTitle()));
        ((TextView) view.findViewById(R.id.date)).setText(post.getDate());
        ((TextView) view.findViewById(R.id.viewsl)).setText("Views: " + post.getViews());
        ((NetworkImageView) view.findViewById(R.id.imgNetwork)).setImageUrl(post.getThumbnail(),
                VolleyHelper.getInstance(getContext()).getImageLoader());
        return view;
    }
}
