/*
 * Tests ViewPost and its paged ViewPostFragment under Robolectric against the blog server: opening
 * posts, related posts, favourites kept through PostProvider, copy and share, the author dialog,
 * comments, link handling in the WebView, the viewed-posts record, the image setting, and retry
 * after a failed load. open starts ViewPost from extras, openFromList goes through a row click in
 * MainActivity, and page polls the fragment manager until the wanted post is loaded. next takes
 * the next started activity's Intent and checks its class, so that a test can then start that
 * activity itself.
 */
package com.sytanix.freenettool.Viewpost;

import static com.sytanix.freenettool.BlogServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sytanix.freenettool.BlogServer;
import com.sytanix.freenettool.Browser.BrowserActivity;
import com.sytanix.freenettool.DataBase.HistoryProvider;
import com.sytanix.freenettool.DataBase.PostProvider;
import com.sytanix.freenettool.DataBase.ViewedPostProvider;
import com.sytanix.freenettool.MainActivity.MainActivity;
import com.sytanix.freenettool.MainActivity.RecentPostsFragment;
import com.sytanix.freenettool.MainActivityTest;
import com.sytanix.freenettool.R;
import com.sytanix.freenettool.Viewpost.imageview.ZoomImageView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewPostTest {
    /**
     * This body is stored in a saved row's data column. The server does not serve post 9999 (see
     * anUnknownPostShowsTheErrorAndRetryLoads), so a page that shows this title must have read it
     * from the saved copy.
     */
    static final String SAVED = "{\"post\":{\"id\":9999,\"title\":\"Saved only here\",\"content\":\"<p>Kept offline.</p>\","
            + "\"url\":\"https://blog.example/saved/\",\"custom_fields\":{\"views\":[\"7\"]},\"author\":{\"id\":\"2\","
            + "\"slug\":\"omar-ali\",\"name\":\"Omar Ali\",\"first_name\":\"Omar\",\"last_name\":\"Ali\",\"description\":\"d\"}}}";

    @BeforeClass
    public static void server() throws Exception {
        BlogServer.await();
    }

    @Before
    public void resetStatics() {
        // Both flags are static and some tests here set them, so they go back to false before each
        // test, whatever an earlier test left.
        MainActivity.authorPending = false;
        MainActivity.imageLoadEnabled = false;
    }

    static ViewPost start(Intent intent) {
        // setup() creates, starts and resumes the activity, which begins loading the post named in
        // the intent.
        return Robolectric.buildActivity(ViewPost.class, intent).setup().get();
    }

    static final String TITLE = "Video streaming on a budget";

    static ViewPost open(String postId) {
        // Only postID, title and thumbUrl are given, and no test asserts on the thumbnail value.
        return start(new Intent().putExtra("postID", postId).putExtra("title", TITLE).putExtra("thumbUrl", "u"));
    }

    /** Starts MainActivity and opens ViewPost from the recent list's row at the given position. */
    static ViewPost openFromList(int position) throws Exception {
        MainActivity main = MainActivityTest.startMain();
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Waits until the row at the given position is laid out, because performItemClick needs
        // that child view.
        waitFor(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
        // The ViewPost Intent that MainActivity started is then run as a new activity.
        return start(next(main, ViewPost.class));
    }

    /** The page of the given post, once it is shown. */
    static ViewPostFragment page(ViewPost activity, String postId) throws Exception {
        // A one-slot array holds the match, because the lambda cannot assign to a local variable.
        final ViewPostFragment[] found = new ViewPostFragment[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // The cast takes every fragment in ViewPost's manager to be a ViewPostFragment. A
                // page counts only when its postId matches and isLoaded is set.
                ViewPostFragment page = (ViewPostFragment) fragment;
                if (postId.equals(page.postId) && page.isLoaded) {
                    found[0] = page;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Intent next(android.app.Activity activity, Class<?> started) {
        // Robolectric removes the returned Intent from the queue of started activities, so each
        // call sees the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Uri savePost(Context context, String postId) {
        ContentValues values = new ContentValues();
        values.put("postid", postId);
        values.put("title", "Saved only here");
        values.put("url", "https://blog.example/saved.png");
        values.put("data", SAVED);
        // Returns the new row's uri, whose last segment is the row id that a test can target for
        // removal.
        return context.getContentResolver().insert(PostProvider.CONTENT_URI, values);
    }

    static int count(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void aTappedPostOpensWithItsRelatedPostsAndTheNextPageLoadsWhenShown() throws Exception {
        ViewPost activity = openFromList(1);
        ViewPostFragment page = page(activity, "1224");
        View view = page.getView();
        assertEquals("Video streaming on a budget", text(view, R.id.viewtitle));
        assertEquals("Posted by: Omar Ali", text(view, R.id.postAuthor));
        assertEquals("Views: 6120", text(view, R.id.views));
        // The post body is checked in the data most recently passed to loadData on the page's
        // WebView.
        assertTrue(shadowOf(page.webView).getLastLoadData().data.contains("Read on for details about post 24."));
        assertEquals("3 responses to this post", text(view, R.id.rspns));
        // Six related posts arrive, and none of them is the open post itself.
        waitFor(() -> page.relatedAdapter.getCount() == 6);
        assertEquals("1220", page.relatedPosts.get(0).getId());
        for (com.sytanix.freenettool.Post post : page.relatedPosts) {
            assertFalse("1224".equals(post.getId()));
        }
        // Two more posts fed in by hand, one with empty custom_fields and one without that field,
        // raise the count from 6 to 8, so posts with no views field are still listed.
        page.loadRelatedPosts(new org.json.JSONObject("{\"posts\":[{\"title\":\"No views\",\"custom_fields\":{}},{\"title\":\"Next\"}]}"));
        assertEquals(8, page.relatedAdapter.getCount());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Pager pages follow the list order, so item 2 after 1225 and 1224 is 1223, and that page
        // loads once it is shown.
        assertEquals("Dual SIM phones reviewed", text(page(activity, "1223").getView(), R.id.viewtitle));
    }

    @Test
    public void answersForPagesSwipedPastAreDroppedQuietly() throws Exception {
        ViewPost activity = openFromList(0);
        page(activity, "1225");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Jumping through three pages without animation leaves loads running for pages no longer
        // shown. The second of looper time lets their answers arrive, and the test passes if none
        // of them throws.
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(3, false);
        BlogServer.runFor(1000);
    }

    @Test
    public void aTappedRelatedPostOpens() throws Exception {
        ViewPost activity = open("1224");
        ViewPostFragment page = page(activity, "1224");
        waitFor(() -> page.relatedAdapter.getCount() == 6);
        // Clicking related position 1 with no row view starts a new ViewPost for post 1216 and
        // finishes the current one.
        page.relatedList.performItemClick(null, 1, 1);
        Intent intent = next(activity, ViewPost.class);
        assertTrue(activity.isFinishing());
        assertEquals("1216", page(start(intent), "1216").postId);
    }

    @Test
    public void favouriteItemSavesThePostAndFlipsAndRemoveDeletesIt() throws Exception {
        ViewPost activity = open("1224");
        ViewPostFragment page = page(activity, "1224");
        // The favourite item stores the post, with its full JSON in the data column.
        shadowOf(activity).clickMenuItem(R.id.favourite);
        try (Cursor cursor = activity.getContentResolver().query(PostProvider.CONTENT_URI, null, "postid=?", new String[]{"1224"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(cursor.getColumnIndex("data")).contains("\"title\":\"Video streaming on a budget\""));
        }
        // A fresh MenuBuilder run through the page's menu callbacks shows which of the two items
        // is visible after saving.
        MenuBuilder menu = new MenuBuilder(activity);
        page.onCreateOptionsMenu(menu, activity.getMenuInflater());
        page.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.favourite).isVisible());
        assertTrue(menu.findItem(R.id.favouriteSelected).isVisible());

        shadowOf(activity).clickMenuItem(R.id.favouriteSelected);
        // The selected item deletes the saved row, which leaves the favourites table empty.
        assertEquals(0, count(activity, PostProvider.CONTENT_URI));
    }

    @Test
    public void favouritesListOpensTheSavedCopyAndLongPressRemovesIt() throws Exception {
        MainActivity main = MainActivityTest.startMain();
        savePost(main, "9999");
        shadowOf(main).clickMenuItem(R.id.favourites);
        waitFor(() -> main.findViewById(R.id.fvrtList) != null);
        ListView list = (ListView) main.findViewById(R.id.fvrtList);
        // The one saved row shows in the favourites list with a Loved: age.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(text(row, R.id.date).startsWith("Loved: "));
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        ViewPost activity = start(next(main, ViewPost.class));
        ViewPostFragment page = page(activity, "9999");
        // The title and body come from SAVED, because the server does not serve post 9999.
        assertEquals("Saved only here", text(page.getView(), R.id.viewtitle));
        assertTrue(shadowOf(page.webView).getLastLoadData().data.contains("Kept offline."));

        // A long press asks for confirmation, and the positive button removes the row.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(main, PostProvider.CONTENT_URI) == 0);
    }

    @Test
    public void removingASavedCopyDeletesOnlyThatRow() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Uri first = savePost(context, "9999");
        savePost(context, "9999");
        // Two rows hold the same post. The type extra carries the uri of the first row, built from
        // CONTENT_URI and that row's id.
        ViewPost activity = start(new Intent().putExtra("fvrt", true).putExtra("postID", "9999").putExtra("title", "Saved only here")
                .putExtra("type", Uri.parse(PostProvider.CONTENT_URI + "/" + first.getLastPathSegment())));
        page(activity, "9999");
        shadowOf(activity).clickMenuItem(R.id.favouriteSelected);
        try (Cursor cursor = context.getContentResolver().query(PostProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The row left has a different _id from the first row, so only the row named in the
            // extra was removed.
            assertFalse(first.getLastPathSegment().equals(cursor.getString(0)));
        }
    }

    @Test
    public void copyPutsThePlainTextOnTheClipboard() throws Exception {
        ViewPost activity = open("1224");
        page(activity, "1224");
        shadowOf(activity).clickMenuItem(R.id.copyNote);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is the title, a period and the plain body text; trim drops the surrounding
        // whitespace.
        assertEquals("Video streaming on a budget. Read on for details about post 24.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
    }

    @Test
    public void shareSendsTheTitleAndTheLink() throws Exception {
        ViewPost activity = open("1224");
        page(activity, "1224").getView().findViewById(R.id.fab_send).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser whose wrapped Intent carries the title, a newline and,
        // at the end, the post's link.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(TITLE + "\n"));
        assertTrue(text.endsWith("https://blog.example/video-streaming-on-a-budget/"));
    }

    @Test
    public void authorDialogLeadsToTheAuthorsPosts() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> RecentPostsFragment.posts.size() == 10);
        // MainActivity is kept alive but paused, so that it can later receive the Intent started
        // from the author dialog.
        main.pause();
        ViewPost activity = open("1224");
        ViewPostFragment page = page(activity, "1224");
        // Waits for the author's avatar, which the dialog uses as its icon.
        waitFor(() -> page.authorAvatar != null);
        page.getView().findViewById(R.id.postAuthor).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Omar Ali", dialog.getTitleView().getText().toString());
        assertEquals("Network engineer.", dialog.getContentView().getText().toString());
        assertNotNull(dialog.getIconView().getDrawable());
        // The positive button sets MainActivity.authorPending and starts MainActivity.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(MainActivity.authorPending);

        // Delivering that Intent and resuming lists the author's eight posts, from 1224 to 1203,
        // and clears the flag.
        main.newIntent(next(activity, MainActivity.class)).resume();
        waitFor(() -> RecentPostsFragment.posts.size() == 8);
        assertEquals("1224", RecentPostsFragment.posts.get(0).getId());
        assertEquals("1203", RecentPostsFragment.posts.get(7).getId());
        assertFalse(MainActivity.authorPending);
    }

    @Test
    public void viewCommentsListsTheCommentsOrShowsTheEmptyView() throws Exception {
        ViewPost activity = open("1224");
        page(activity, "1224").getView().findViewById(R.id.viewcomments).performClick();
        // The comments button starts UserComments for this post, which lists three comments.
        UserComments comments = Robolectric.buildActivity(UserComments.class, next(activity, UserComments.class)).setup().get();
        ListView list = (ListView) comments.findViewById(R.id.commentList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Leila", text(row, R.id.commentName));
        assertEquals("Nice tips.", text(row, R.id.commentText));

        // Post 1225 has no comments, so the empty view is shown once the adapter is set.
        UserComments none = Robolectric.buildActivity(UserComments.class, new Intent().putExtra("postID", "1225")).setup().get();
        waitFor(() -> ((ListView) none.findViewById(R.id.commentList)).getAdapter() != null);
        assertEquals(View.VISIBLE, none.findViewById(R.id.noComments).getVisibility());
    }

    @Test
    public void linksOpenTheZoomViewerTheBrowserOrTheMarket() throws Exception {
        ViewPost activity = open("1206");
        ViewPostFragment page = page(activity, "1206");
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // An image link in the post is handled inside the app: it starts ZoomImageView at index 1,
        // the clicked image, in a pager that holds the post's three images.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://blog.example/wp-content/uploads/2017/02/night-2.png"));
        Intent zoom = next(activity, ZoomImageView.class);
        assertEquals(1, zoom.getIntExtra("imgpos", -1));
        ZoomImageView viewer = Robolectric.buildActivity(ZoomImageView.class, zoom).setup().get();
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // A plain page link opens BrowserActivity, which loads that url.
        client.shouldOverrideUrlLoading(page.webView, "https://blog.example/night-plans/");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next(activity, BrowserActivity.class)).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://blog.example/night-plans/", shadowOf(web).getLastLoadedUrl());
        // Finishing the page load records a history row with the url and the page title, and puts
        // that title in the action bar.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://blog.example/night-plans/");
        try (Cursor cursor = browser.getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("https://blog.example/night-plans/", cursor.getString(cursor.getColumnIndex("hsitoryurl")));
            assertEquals(web.getTitle(), cursor.getString(cursor.getColumnIndex("historytitle")));
        }
        assertEquals(web.getTitle(), browser.getSupportActionBar().getTitle());

        // A store link is turned into a market: uri that carries the same id query.
        client.shouldOverrideUrlLoading(page.webView, "https://play.google.com/store/apps/details?id=com.example.app");
        assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openingAPostRecordsItOnceInViewedPosts() throws Exception {
        page(open("1224"), "1224");
        // Opening the same post twice still leaves a single viewed row.
        page(open("1224"), "1224");
        MainActivity main = MainActivityTest.startMain();
        assertEquals(1, count(main, ViewedPostProvider.CONTENT_URI));
        shadowOf(main).clickMenuItem(R.id.viewedPosts);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View row = dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
        assertTrue(text(row, R.id.date).startsWith("Viewed: "));
        // Clicking the row in the viewed-posts dialog reopens post 1224.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("1224", next(main, ViewPost.class).getStringExtra("postID"));
    }

    @Test
    public void loadImagesSettingDecidesWhetherNetworkImagesAreBlocked() throws Exception {
        // Network images start out blocked while the setting is off.
        assertTrue(page(open("1224"), "1224").webView.getSettings().getBlockNetworkImage());
        shadowOf(MainActivityTest.startMain()).clickMenuItem(R.id.loadImages);
        // Clearing the static field and starting MainActivity again brings it back to true, so the
        // setting is kept somewhere other than the static field.
        MainActivity.imageLoadEnabled = false;
        MainActivityTest.startMain();
        assertTrue(MainActivity.imageLoadEnabled);
        assertFalse(page(open("1224"), "1224").webView.getSettings().getBlockNetworkImage());
    }

    @Test
    public void anUnknownPostShowsTheErrorAndRetryLoads() throws Exception {
        ViewPost activity = open("9999");
        // The fragment is taken straight from the manager, because page() returns only a loaded
        // page.
        ViewPostFragment page = (ViewPostFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> page.errorLayout.getVisibility() == View.VISIBLE);
        page.postId = "1224";
        page.reloadButton.performClick();
        // Retry hides the error layout at once (checked here without waiting) and then loads post
        // 1224.
        assertEquals(View.GONE, page.errorLayout.getVisibility());
        page(activity, "1224");
    }
}
