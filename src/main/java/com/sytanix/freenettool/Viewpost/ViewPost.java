/*
 * Builds one page per post, taken either from the recent-posts list (extra "fromrecent") or from a
 * serialized related list (extra "relate"). Only the page at "position" is marked to load at once.
 * With neither extra, it falls back to a single page built from the "title", "thumbUrl" and
 * "postID" extras. The pages back a state-saving pager that makes each fragment on demand and
 * opens at the chosen position. Static fields hold state about the post being shown.
 */
package com.sytanix.freenettool.Viewpost;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.sytanix.freenettool.MainActivity.RecentPostsFragment;
import com.sytanix.freenettool.Post;
import com.sytanix.freenettool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The post screen: a pager of posts, opened at the tapped one. Only that page loads at once; the
 * others load when they are shown.
 */
public class ViewPost extends AppCompatActivity {
    public static int pageViewCount;
    public static String currentPostId;
    public static String currentTitle;
    public static String currentThumbUrl;
    public static boolean postLoaded;
    public static boolean shouldRecordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_post);
        // Reset to true every time this screen is created.
        shouldRecordView = true;

        Intent intent = getIntent();
        int position = intent.getIntExtra("position", 0);
        List<Post> posts = null;
        if (intent.getBooleanExtra("fromrecent", false)) {
            posts = RecentPostsFragment.posts;
        } else if (intent.getBooleanExtra("relate", false)) {
            // An unchecked cast: the sender must put a List<Post>.
            posts = (List<Post>) intent.getSerializableExtra("mylist");
        }

        final List<PostPage> pages = new ArrayList<>();
        if (posts != null) {
            for (int i = 0; i < posts.size(); i++) {
                Post post = posts.get(i);
                // With three posts and position 1, only the middle page is created with load set
                // to true.
                pages.add(new PostPage(post.getTitle(), post.getThumbnail(), post.getId(), i == position));
            }
        } else {
            pages.add(new PostPage(intent.getStringExtra("title"), intent.getStringExtra("thumbUrl"),
                    intent.getStringExtra("postID"), true));
            // The fallback has a single page, so the start position is forced to 0 whatever
            // "position" held.
            position = 0;
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int index) {
                // FragmentStatePagerAdapter asks only for pages being shown or kept next to them,
                // so fragments are made lazily.
                return ViewPostFragment.newInstance(ViewPost.this, pages.get(index));
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        pager.setCurrentItem(position);
    }
}
