/*
 * Drives MainActivity under Robolectric against the blog server that BlogServer.await waits for,
 * covering the recent-posts list, paging, failed loads and retries, pull to refresh, search, the
 * history dialog, the notification sent on leaving, and hidden ad spaces. Loads are checked
 * through RecentPostsFragment.posts, a static list that the shown list fragment fills, while
 * BlogServer.waitFor runs the main looper until each expected state appears. showList puts a list
 * with chosen first-page and page urls into the container, and passing MISSING for either one is
 * how a test makes that load fail.
 */
package com.sytanix.freenettool;

import static com.sytanix.freenettool.BlogServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanix.freenettool.Browser.BrowserActivity;
import com.sytanix.freenettool.DataBase.HistoryProvider;
import com.sytanix.freenettool.MainActivity.MainActivity;
import com.sytanix.freenettool.MainActivity.RecentPostsFragment;
import com.sytanix.freenettool.MainActivity.SearchResultsFragment;
import com.sytanix.freenettool.Viewpost.ViewPost;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * RECENT answers with the first ten posts; the tests append &page= to it to make the url for
     * later pages.
     */
    static final String RECENT = "https://blog.example/apixyzv1/get_recent_posts?include=title,thumbnail,custom_fields,date&cat=460,461,463,464&count=10";
    /**
     * A url the tests expect to fail: given to showList or setUrls, it leads to the error layout
     * or to a dropped footer.
     */
    static final String MISSING = "https://blog.example/apixyzv1/missing/?page=";

    @BeforeClass
    public static void server() throws Exception {
        // Blocks for up to 30 s, until the server accepts a connection, once before any test of
        // the class runs.
        BlogServer.await();
    }

    public static MainActivity startMain() throws Exception {
        // setup() takes the activity through create, start and resume, which starts the first-page
        // load that the wait below sees finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> RecentPostsFragment.posts.size() == 10);
        return activity;
    }

    /** Shows a RecentPostsFragment with the given urls in MainActivity's container. */
    static RecentPostsFragment showList(MainActivity activity, String url, String pageUrl) {
        RecentPostsFragment fragment = new RecentPostsFragment();
        fragment.setUrls("test", url, pageUrl);
        // setUrls runs before the transaction so that the load started when the fragment is shown
        // already uses these urls; commitNow makes the fragment's view exist by the time this
        // returns.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        return fragment;
    }

    static void scrollToEnd(ListView list) throws Exception {
        final int last = list.getAdapter().getCount() - 1;
        // setSelection only moves the list. The wait runs the looper until layout shows the last
        // row, and the idle scroll event is then sent to the list's scroll listener by hand,
        // because the fragment's load-more check listens for that event.
        list.setSelection(last);
        waitFor(() -> list.getLastVisiblePosition() >= last);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The listener that a pull on the swipe layout calls. */
    static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) throws Exception {
        // Reads the support library's private mListener field so that a refresh can be started
        // without a swipe gesture; this depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
    }

    @Test
    public void listsRecentPostsOnStart() throws Exception {
        MainActivity activity = startMain();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("Ten quick data saving tips", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("2017-09-03 13:55:00", ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals("Views: 2432", ((TextView) row.findViewById(R.id.viewsl)).getText().toString());
        // Row 9 is taken from the adapter, because it need not be among the laid-out children.
        assertEquals("Roaming \u2013 the short guide", ((TextView) list.getAdapter().getView(9, null, list).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPages() throws Exception {
        MainActivity activity = startMain();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        scrollToEnd(list);
        // The second scroll comes while page two is still loading. After an extra 500 ms the list
        // holds 20 posts, not 30, so a scroll during a load asks for nothing more.
        scrollToEnd(list);
        waitFor(() -> RecentPostsFragment.posts.size() == 20);
        BlogServer.runFor(500);
        assertEquals(20, RecentPostsFragment.posts.size());
        assertEquals("1214", RecentPostsFragment.posts.get(10).getId());
        // The loading footer is removed once the page arrives.
        assertEquals(0, list.getFooterViewsCount());
        scrollToEnd(list);
        // Page three brings only two posts, ending at 1202.
        waitFor(() -> RecentPostsFragment.posts.size() == 22);
        assertEquals("1202", RecentPostsFragment.posts.get(21).getId());
        scrollToEnd(list);
        BlogServer.runFor(500);
        scrollToEnd(list);
        // Scrolls after that short page leave no footer in place.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void aFailedPageDropsTheFooterAndIsAskedForAgain() throws Exception {
        MainActivity activity = startMain();
        RecentPostsFragment fragment = showList(activity, RECENT, MISSING);
        waitFor(() -> RecentPostsFragment.posts.size() == 10);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        scrollToEnd(list);
        // The footer shows while the page request is out and is removed when the request fails.
        waitFor(() -> list.getFooterViewsCount() == 1);
        waitFor(() -> list.getFooterViewsCount() == 0);
        fragment.setUrls("test", RECENT, RECENT + "&page=");
        scrollToEnd(list);
        waitFor(() -> RecentPostsFragment.posts.size() == 20);
        // Post 1214 at index 10 is the normal second page, so the failed page is asked for again
        // rather than skipped.
        assertEquals("1214", RecentPostsFragment.posts.get(10).getId());
    }

    @Test
    public void aRetryAfterAFailedReloadAsksForTheFirstPageAndPagingGoesOn() throws Exception {
        RecentPostsFragment fragment = showList(startMain(), RECENT, RECENT + "&page=");
        waitFor(() -> RecentPostsFragment.posts.size() == 10);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        scrollToEnd(list);
        waitFor(() -> RecentPostsFragment.posts.size() == 20);
        // With the first-page url now failing, an update check that reports a newest post id of 1
        // makes the list reload and fail, because 1 differs from the shown post; this shows the
        // error layout.
        fragment.setUrls("test", MISSING, RECENT + "&page=");
        fragment.onUpdateCheckLoaded(new JSONObject("{\"posts\":[{\"id\":\"1\"}]}"));
        waitFor(() -> fragment.errorLayout.getVisibility() == View.VISIBLE);
        fragment.getView().findViewById(R.id.reload).performClick();
        waitFor(() -> RecentPostsFragment.posts.size() == 10);
        // The retry brings back ten posts starting at 1225 even though the first-page url is still
        // MISSING, and the next scroll yields page two again, so paging starts over from the first
        // page.
        assertEquals("1225", RecentPostsFragment.posts.get(0).getId());
        scrollToEnd(list);
        waitFor(() -> RecentPostsFragment.posts.size() == 20);
        assertEquals("1214", RecentPostsFragment.posts.get(10).getId());
    }

    @Test
    public void aListLeftBeforeItsAnswerKeepsItsPostsToItself() throws Exception {
        MainActivity activity = startMain();
        showList(activity, RECENT, MISSING);
        // The first fragment is replaced before its answer comes. After a second of looper time
        // the list holds 10 posts, not 20, so the replaced list adds nothing.
        showList(activity, RECENT, MISSING);
        BlogServer.runFor(1000);
        assertEquals(10, RecentPostsFragment.posts.size());
    }

    @Test
    public void aFailedFirstLoadShowsTheErrorAndRetryLoads() throws Exception {
        MainActivity activity = startMain();
        RecentPostsFragment fragment = showList(activity, MISSING, MISSING);
        waitFor(() -> fragment.errorLayout.getVisibility() == View.VISIBLE);
        // The failed first load leaves the shared list empty.
        assertEquals(0, RecentPostsFragment.posts.size());
        fragment.setUrls("test", RECENT, RECENT + "&page=");
        fragment.getView().findViewById(R.id.reload).performClick();
        waitFor(() -> RecentPostsFragment.posts.size() == 10);
        assertEquals(View.GONE, fragment.errorLayout.getVisibility());
    }

    @Test
    public void pullToRefreshChecksForNewPosts() throws Exception {
        MainActivity activity = startMain();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        SwipeRefreshLayout.OnRefreshListener refresh = refreshListener(swipe);
        refresh.onRefresh();
        waitFor(() -> "Posts are up to date".equals(ShadowToast.getTextOfLatestToast()));
        // Because the shown posts match the server's, the check reports them up to date and stops
        // the spinner.
        assertTrue(!swipe.isRefreshing());

        // Changing the first post's id makes the next check see a newer post and reload the first
        // page, which puts 1225 back at the top.
        RecentPostsFragment.posts.get(0).setId("1");
        refresh.onRefresh();
        waitFor(() -> "Updating posts".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> RecentPostsFragment.posts.size() == 10);
        assertEquals("1225", RecentPostsFragment.posts.get(0).getId());
    }

    @Test
    public void leavingRightAfterARefreshDoesNotCrash() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> RecentPostsFragment.posts.size() == 10);
        refreshListener((SwipeRefreshLayout) controller.get().findViewById(R.id.swipe_container)).onRefresh();
        controller.get().finish();
        controller.pause().stop().destroy();
        // Gives the refresh answer a second to arrive after destroy; the test passes if nothing
        // throws.
        BlogServer.runFor(1000);
    }

    @Test
    public void anUpdateCheckWithNoPostsShownReloadsTheFirstPage() throws Exception {
        MainActivity activity = startMain();
        RecentPostsFragment fragment = showList(activity, MISSING, MISSING);
        waitFor(() -> fragment.errorLayout.getVisibility() == View.VISIBLE);
        fragment.setUrls("test", RECENT, RECENT + "&page=");
        // An update check with an empty posts array, while no posts are shown, raises its toast at
        // once (checked here without waiting) and reloads the first page.
        fragment.onUpdateCheckLoaded(new JSONObject("{\"posts\":[]}"));
        assertEquals("Post Updated", ShadowToast.getTextOfLatestToast());
        waitFor(() -> RecentPostsFragment.posts.size() == 10);
    }

    @Test
    public void searchListsTheMatchingPosts() throws Exception {
        MainActivity activity = startMain();
        // A MenuBuilder lets the test inflate the options menu and reach the SearchView without a
        // toolbar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        // Submitting the query replaces the container with SearchResultsFragment, and the stored
        // query has its space turned into a plus sign.
        search.setQuery("internet offer", true);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchResultsFragment);
        waitFor(() -> RecentPostsFragment.posts.size() == 3);
        assertEquals("internet+offer", MainActivity.searchQuery);
        assertEquals("1216", RecentPostsFragment.posts.get(0).getId());
        assertEquals("1203", RecentPostsFragment.posts.get(2).getId());
    }

    @Test
    public void historyListOpensTheBrowser() throws Exception {
        MainActivity activity = startMain();
        ContentValues values = new ContentValues();
        values.put("historytitle", "Night plans");
        values.put("hsitoryurl", "https://blog.example/night-plans/");
        // The history row is inserted directly, so the dialog opened by the history item has a row
        // at position 0 to show and click.
        activity.getContentResolver().insert(HistoryProvider.CONTENT_URI, values);
        shadowOf(activity).clickMenuItem(R.id.history);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View row = dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
        assertEquals("Night plans", ((TextView) row.findViewById(R.id.Posttitle)).getText().toString());
        shadowOf(dialog).clickOnItem(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://blog.example/night-plans/", intent.getStringExtra("url"));
    }

    @Test
    public void leavingNotifiesTheMostViewedPostWhichOpensViewPost() throws Exception {
        MainActivity activity = startMain();
        // Leaving posts a notification for the most viewed loaded post, here 1224. Its content
        // intent opens ViewPost with that postID, and the home item in ViewPost starts
        // MainActivity again.
        activity.onBackPressed();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Video streaming on a budget", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads the Intent wrapped in the notification's PendingIntent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ViewPost.class.getName(), intent.getComponent().getClassName());
        assertEquals("1224", intent.getStringExtra("postID"));
        ViewPost viewPost = Robolectric.buildActivity(ViewPost.class, intent).setup().get();
        waitFor(() -> ViewPost.postLoaded);
        shadowOf(viewPost).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(viewPost).getNextStartedActivity().getComponent().getClassName());

        // Raising the first post's views above the others and then calling refreshLatest makes
        // that post the one notified.
        RecentPostsFragment.posts.get(0).setViews("99999");
        ((RecentPostsFragment) activity.getSupportFragmentManager().findFragmentByTag("recent")).refreshLatest();
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(
                n -> "Ten quick data saving tips".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    @Test
    public void adSpacesAreHiddenWhenNoAdLoads() throws Exception {
        MainActivity activity = startMain();
        // With no ad loading in the test, both ad views end up GONE.
        waitFor(() -> activity.findViewById(R.id.natived).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.nativead).getVisibility());
    }
}
