/*
 * Hosts the post lists in one container, with an options menu that switches between them. The
 * first creation adds the recent-posts fragment under the tag "recent", and after recreation that
 * fragment is found again by its tag. Searches, favourites and author lists replace the container
 * and go on the back stack, so Back returns to the list before them. Static fields carry state
 * between screens: the encoded search query, the pending author slug, and the load-images flag
 * read from this activity's private preferences.
 */
package com.sytanix.freenettool.MainActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CursorAdapter;

import com.sytanix.freenettool.Browser.BrowserActivity;
import com.sytanix.freenettool.DataBase.HistoryAdapter;
import com.sytanix.freenettool.DataBase.HistoryProvider;
import com.sytanix.freenettool.DataBase.ViewedPostAdapter;
import com.sytanix.freenettool.DataBase.ViewedPostProvider;
import com.sytanix.freenettool.R;
import com.sytanix.freenettool.Viewpost.ViewPost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The launcher: recent posts, search, favourites, viewed posts, browser history and the
 * load-images setting.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set to the URL-encoded text of each submitted search, before the search results fragment is
     * shown.
     */
    public static String searchQuery;
    public static String authorSlug = "";
    /**
     * When another screen sets this together with authorSlug, the next onResume here opens that
     * author's posts once.
     */
    public static Boolean authorPending = false;
    /**
     * Loaded in onCreate (false if never saved) and flipped by the loadImages menu item.
     */
    public static Boolean imageLoadEnabled;

    private static final String IMAGE_LOAD_KEY = "imageLoadEnabled";
    private static final String AUTHOR_POSTS_URL = "https://blog.example/apixyzv1/get_author_posts/?include=title,thumbnail,custom_fields,date&slug=";

    private RecentPostsFragment recentPosts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imageLoadEnabled = getPreferences(MODE_PRIVATE).getBoolean(IMAGE_LOAD_KEY, false);
        // A null bundle means first creation. After recreation the fragment manager has restored
        // the fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            recentPosts = new RecentPostsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, recentPosts, "recent").commit();
        } else {
            recentPosts = (RecentPostsFragment) getSupportFragmentManager().findFragmentByTag("recent");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the list is shown, so a later resume does not open the same
        // author list again.
        if (authorPending) {
            authorPending = false;
            RecentPostsFragment authorPosts = new RecentPostsFragment();
            // With slug "abc", the first-page URL ends "&slug=abc" and the paged form ends
            // "&slug=abc&page=".
            authorPosts.setUrls("AuthorPosts", AUTHOR_POSTS_URL + authorSlug, AUTHOR_POSTS_URL + authorSlug + "&page=");
            show(authorPosts);
        }
    }

    /**
     * Replaces whatever list the container holds and records the step on the back stack, so Back
     * brings back the earlier list.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                try {
                    // Encoded for a query string, so "red car" becomes "red+car". UTF-8 is always
                    // supported in Java, so the catch only wraps a case that cannot occur.
                    searchQuery = URLEncoder.encode(query, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                // Closes the search field before the results replace the list.
                searchItem.collapseActionView();
                show(new SearchResultsFragment());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling, with no live
                // search.
                return false;
            }
        });
        // Sets the check mark from the stored flag each time the menu is built.
        menu.findItem(R.id.loadImages).setChecked(imageLoadEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.favourites:
                show(new FavouritesFragment());
                return true;
            case R.id.viewedPosts:
                // Queries all viewed-post rows. The adapter holds this cursor, and a tap reads the
                // tapped row back from it.
                final CursorAdapter viewed = new ViewedPostAdapter(this,
                        getContentResolver().query(ViewedPostProvider.CONTENT_URI, null, null, null, null), 0);
                showList(item, viewed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // CursorAdapter.getItem moves the shared cursor to the tapped position, so
                        // the column reads below come from that row.
                        Cursor row = (Cursor) viewed.getItem(which);
                        Intent intent = new Intent(MainActivity.this, ViewPost.class);
                        intent.putExtra("postID", row.getString(row.getColumnIndex("postid")));
                        intent.putExtra("title", row.getString(row.getColumnIndex("title")));
                        // The viewed post's "url" column is sent as the thumbnail URL.
                        intent.putExtra("thumbUrl", row.getString(row.getColumnIndex("url")));
                        startActivity(intent);
                    }
                });
                return true;
            case R.id.history:
                final CursorAdapter history = new HistoryAdapter(this,
                        getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null), 0);
                showList(item, history, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Cursor row = (Cursor) history.getItem(which);
                        Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                        // Reads the same column key that BrowserActivity writes in onPageFinished.
                        intent.putExtra("url", row.getString(row.getColumnIndex("hsitoryurl")));
                        startActivity(intent);
                    }
                });
                return true;
            case R.id.loadImages:
                // The new state is the opposite of the current check mark. apply stores it without
                // blocking the main thread.
                imageLoadEnabled = !item.isChecked();
                item.setChecked(imageLoadEnabled);
                getPreferences(MODE_PRIVATE).edit().putBoolean(IMAGE_LOAD_KEY, imageLoadEnabled).apply();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the rows as a dialog list titled with the menu item's own title. The listener receives
     * the tapped index.
     */
    private void showList(MenuItem item, CursorAdapter adapter, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(item.getTitle()).setAdapter(adapter, listener).show();
    }

    /**
     * Leaving with Back notifies the most viewed of the loaded posts.
     */
    @Override
    public void onBackPressed() {
        // A count of 0 means Back will finish the activity rather than pop a list. The null check
        // covers a recreation in which nothing was found under "recent".
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && recentPosts != null) {
            recentPosts.refreshLatest();
        }
        super.onBackPressed();
    }
}
