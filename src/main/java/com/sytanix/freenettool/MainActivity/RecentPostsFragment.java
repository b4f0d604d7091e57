/*
 * Loads pages of posts from a JSON endpoint through a PostsContract presenter, parses them into
 * ownPosts and shows them in a ListView with a progress footer. The first page comes from url and
 * later pages from pageUrl plus page. A later page is requested when an idle scroll reaches the
 * end while canLoadMore is set. The page, lastPage, loaded, loadingMore and canLoadMore fields
 * record where paging stands and how a retry resumes. Pull to refresh fetches the newest ids and
 * reloads from the first page if they differ from the head of the list. refreshLatest notifies
 * about the most viewed loaded post, and a subclass may swap the URLs through setUrls before the
 * view is created.
 */
package com.sytanix.freenettool.MainActivity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sytanix.freenettool.MainActivity.contract.PostsContract;
import com.sytanix.freenettool.MainActivity.presenter.PostsPresenter;
import com.sytanix.freenettool.Post;
import com.sytanix.freenettool.PostAdapter;
import com.sytanix.freenettool.R;
import com.sytanix.freenettool.Viewpost.ViewPost;
import com.sytanix.freenettool.util.NotificationIds;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentPostsFragment extends Fragment implements PostsContract.PostsView {
    /**
     * The posts of the list whose view was created or clicked last; ViewPost pages through them.
     */
    public static ArrayList<Post> posts;
    /**
     * This fragment's own posts. Answers, update checks and clicks use them, so another list's
     * view does not mix in.
     */
    ArrayList<Post> ownPosts;
    View footerView;
    PostAdapter adapter;
    ListView postList;
    /**
     * Set only by refreshLatest: the highest views count and the index in ownPosts where it was
     * found.
     */
    int mostViews;
    int mostViewedIndex;
    PostsContract.Presenter loader;
    CircularProgressView progressView;
    /**
     * The last answer from onPostsLoaded as text.
     */
    String responseText;
    TextView reloadButton;
    TextView errorText;
    public RelativeLayout errorLayout;
    SwipeRefreshLayout swipeRefresh;
    private String logTag = RecentPostsFragment.class.getSimpleName();
    /**
     * First page of results; it carries no page parameter.
     */
    private String url = "https://blog.example/apixyzv1/get_recent_posts?include=title,thumbnail,custom_fields,date&cat=460,461,463,464&count=10";
    /**
     * Next page number for loadMorePosts. It starts at 2 because url already returns the first
     * page, and a refresh reload sets it back to 2.
     */
    private int page = 2;
    /**
     * Page that a retry asks for after a failure; set by onLoadFailed and onLoadMoreFailed.
     */
    private int lastPage = 0;
    private String pageUrl = "https://blog.example/apixyzv1/get_recent_posts?include=title,thumbnail,custom_fields,date&cat=460,461,463,464&count=10&page=";
    /**
     * True after a successful parse and false after onLoadFailed; refreshLatest does nothing while
     * it is false.
     */
    Boolean hasData = false;
    /**
     * Set once at least one post has been parsed; the retry button uses it to choose between the
     * first page and lastPage.
     */
    Boolean loaded = false;
    /**
     * Set when a further page is requested; the retry button only asks for lastPage while it is
     * true.
     */
    Boolean loadingMore = false;
    /**
     * Gates scroll paging. It is cleared while a page request is outstanding and after a failed
     * first load, and set again by onPostsLoaded on a non-empty page or by onLoadMoreFailed.
     */
    Boolean canLoadMore = false;

    /**
     * nextInt(496) gives 0 to 495, so the result lies in 5 to 500; it makes the r parameter of
     * each update check vary.
     */
    public static int randomCount() {
        return new Random().nextInt(496) + 5;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_recent, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The presenter gets this fragment as its view, and its answers come back through the
        // PostsView methods below.
        loader = new PostsPresenter(this);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused: the scroll listener adds this footer and the load callbacks
        // take it off again.
        footerView = layoutInflater.inflate(R.layout.progress, null, false);

        reloadButton = (TextView) view.findViewById(R.id.reload);
        reloadButton.setText(getString(R.string.retryy));
        errorText = (TextView) view.findViewById(R.id.errortext);
        errorText.setText(getString(R.string.unabletoload));
        errorLayout = (RelativeLayout) view.findViewById(R.id.errorLoading);
        progressView = (CircularProgressView) view.findViewById(R.id.progress_view);
        postList = (ListView) view.findViewById(R.id.listView);
        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                errorLayout.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                // The retry waits one second. If no post has been parsed yet it reloads the first
                // page; otherwise, while loadingMore is set, it asks for lastPage again and paging
                // goes on from the page after it.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!loaded) {

                            loader.loadPosts(url);
                        } else {
                            if (loadingMore) {
                                loader.loadPosts(pageUrl + lastPage);
                                page = lastPage + 1;
                            }

                        }
                    }
                }, 1000);

            }
        });
        // The list must exist before the first load, because onPostsLoaded appends to ownPosts and
        // notifies the adapter.
        setupAdapter();
        // First page; its answer arrives in onPostsLoaded or onLoadFailed.
        loader.loadPosts(url);

        ViewCompat.setNestedScrollingEnabled(postList, true);
        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                // Points the shared list at this fragment's posts, so the position passed to
                // ViewPost indexes the list that was tapped.
                posts = ownPosts;
                String postID = posts.get(position).getId();
                String title = posts.get(position).getTitle();
                String url = posts.get(position).getThumbnail();
                Intent intent = new Intent(getActivity(), ViewPost.class);
                intent.putExtra("title", title);
                intent.putExtra("postID", postID);
                intent.putExtra("thumbUrl", url);
                intent.putExtra("fvrt", false);
                intent.putExtra("position", position);
                intent.putExtra("fromrecent", true);

                startActivity(intent);
            }
        });
        postList.setOnScrollListener(createScrollListener());
        setupRefresh();
        loadNativeAd(view);
        return view;
    }

    /**
     * Must run before onCreateView, which starts the first load with url. logTag labels the scroll
     * log lines.
     */
    public void setUrls(String logTag, String mainUrl, String pageUrl) {
        this.logTag = logTag;
        this.url = mainUrl;
        this.pageUrl = pageUrl;
    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The check appends count=2, include=id and a random r to url, asking
                            // for just the newest ids; onUpdateCheckLoaded compares them with the
                            // list.
                            loader.checkForUpdates(url + "&count=2&include=id&r=" + randomCount());

                        } catch (ClassCastException ignored) {
                        }

                    }
                }, 200);


            }
        });

    }

    private void setupAdapter() {
        // Both fields point at one list object, so posts appended to ownPosts are seen through
        // posts until another fragment reassigns posts.
        posts = ownPosts = new ArrayList<>();
        adapter = new PostAdapter(getActivity(), R.layout.list_view_layout, R.id.title, ownPosts);
        postList.setAdapter(adapter);
    }

    private AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Read before the footer may be added below, so it counts only the rows present
                // when scrolling stopped.
                int loadedCount = postList.getCount();
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The footer is added only while more pages may follow and none is attached,
                    // so the list never holds two.
                    if (canLoadMore && postList.getFooterViewsCount() == 0)
                        postList.addFooterView(footerView);
                    // The last visible position has reached the last loaded row.
                    if (canLoadMore && postList.getLastVisiblePosition() >= loadedCount - 1) {
                        // Cleared at once so that later idle events issue no second request before
                        // the answer arrives.
                        canLoadMore = false;
                        if (page > 2 && loadedCount != postList.getCount()) {

                            Log.i(logTag, "loading more data");
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // After the first page page is 2, so this asks for pageUrl +
                                    // "2" and leaves page at 3 for the next request.
                                    loader.loadMorePosts(pageUrl + page);
                                    page++;
                                    loadingMore = true;
                                }
                            }, 200);
                        } else {
                            Log.i(logTag, "loading more data");
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    loader.loadMorePosts(pageUrl + page);
                                    page++;
                                    loadingMore = true;
                                }
                            }, 200);
                        }

                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        };
    }

    /**
     * The same ad handling as in FavouritesFragment, here with a banner AdView: both views are
     * hidden on failure and shown again by the listener.
     */
    private void loadNativeAd(View view) {
        final AdView adView = (AdView) view.findViewById(R.id.nativead);

        AdRequest adRequest = new AdRequest.Builder()

                .a("gp")
                .a("robi")
                .a("banglalink")
                .a("grameenphone")
                .a("airtel")
                .a("teletalk")
                .a("offer")
                .a("internet tips")
                .a("tools")
                .a("tricks")
                .a("internet")
                .a("daraaz")
                .a("operator offer")
                .a();

        adView.loadAd(adRequest);

        final LinearLayout nativeLayout = (LinearLayout) view.findViewById(R.id.natived);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                adView.setVisibility(View.GONE);
                nativeLayout.setVisibility(View.GONE);
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
            }

            @Override
            public void d() {
            }

            @Override
            public void a() {
                adView.setVisibility(View.VISIBLE);
                nativeLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onPostsLoaded(JSONObject getResponse) {
        Log.d("response", getResponse.toString());
        try {

            responseText = getResponse.toString();
            JSONObject reader = new JSONObject(responseText);
            JSONArray jsonPosts = reader.getJSONArray("posts");

            for (int i = 0; i < jsonPosts.length(); i++) {

                JSONObject jsonObject = (JSONObject) jsonPosts.get(i);
                Post post = new Post();
                post.setTitle(jsonObject.optString("title"));
                // A post without a thumbnail key gets a fixed fallback image address.
                if (jsonObject.has("thumbnail"))
                    post.setThumbnail(jsonObject.get("thumbnail").toString());
                else
                    post.setThumbnail("http://blog.example/wp-content/uploads/2016/12/22/logo-150x150.png");
                // Every post must carry custom_fields with a views array, because the values
                // returned by these opt calls are used without a null check; the first element
                // becomes the views string.
                post.setViews(jsonObject.optJSONObject("custom_fields").optJSONArray("views").opt(0).toString());
                post.setId(jsonObject.optString("id"));

                String rawDate = jsonObject.optString("date");

                post.setDate(jsonObject.optString("date"));
                // The date must have at least 19 characters: characters 0 to 9 become the day and
                // 11 to 18 the time, which skips the separator at index 10.
                post.setDay(rawDate.substring(0, 10));
                post.setTime(rawDate.substring(11, 19));

                ownPosts.add(post);
                // Set inside the loop, so an empty page leaves loaded as it was.
                loaded = true;

            }

            adapter.notifyDataSetChanged();
            hasData = true;
            // An empty page is past the last one, so no more pages are asked for.
            canLoadMore = jsonPosts.length() != 0;

            // The footer comes off once the page is shown, and the scroll listener adds it again
            // at the next idle scroll while more pages may follow.
            if (postList.getFooterViewsCount() != 0)
                postList.removeFooterView(footerView);


            errorLayout.setVisibility(View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStringResponse(String strResponse) {

    }

    @Override
    public void onUpdateCheckLoaded(JSONObject getResponse) {
        // Compares the returned ids with ownPosts index by index. With own ids 10, 9, 8 and
        // returned ids 10, 9 nothing differs and the toast says posts are up to date. Returned ids
        // 11, 10 differ at index 0, so the list is cleared and reloaded from the first page.
        try {
            Log.d("response", getResponse.toString());
            JSONArray jsonPosts = getResponse.getJSONArray("posts");

            Boolean needUpdate = false;
            for (int i = 0; i < jsonPosts.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonPosts.get(i);
                String id = jsonObject.optString("id", "5582");

                Log.d("checkup id", id);
                // When the list is empty nothing is compared, and the else branch below reloads.
                if (ownPosts.size() != 0) {
                    if (!ownPosts.get(i).getId().equals(id)) {
                        needUpdate = true;
                        Log.d("checkup update", ownPosts.get(i).getId() + " " + id);
                        break;
                    } else {
                        Log.d("checkup no update", ownPosts.get(i).getId() + " " + id);

                    }
                }
            }

            if (ownPosts.size() != 0) {
                if (!needUpdate) {
                    try {
                        Toast.makeText(getContext(), "Posts are up to date", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.d("Error", e.getMessage());
                    }
                } else {
                    // Clears the list and restarts paging: page goes back to 2 so the next scroll
                    // asks for the second page again.
                    adapter.clear();
                    page = 2;
                    if (postList.getFooterViewsCount() != 0)
                        postList.removeFooterView(footerView);
                    loader.loadPosts(url);
                    try {
                        Toast.makeText(getContext(), "Updating posts", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.d("Error", e.getMessage());
                    }
                }

            } else {
                // With no posts loaded, the first page is always requested again.
                adapter.clear();
                page = 2;
                if (postList.getFooterViewsCount() != 0)
                    postList.removeFooterView(footerView);
                loader.loadPosts(url);
                try {
                    Toast.makeText(getContext(), "Post Updated", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.d("Error", e.getMessage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every views value must parse as an int. With views 12, 40 and 7, the post at index 1 is the
     * one notified.
     */
    public void refreshLatest() {
        // Ties keep the earlier post, because only a strictly larger count replaces the current
        // best: views 40 and 40 pick index 0.
        if (hasData) {

            mostViews = Integer.parseInt(ownPosts.get(0).getViews());
            mostViewedIndex = 0;
            for (int i = 0; i < ownPosts.size(); i++) {
                int views = Integer.parseInt(ownPosts.get(i).getViews());
                if (mostViews < views) {
                    mostViews = views;
                    mostViewedIndex = i;
                }
            }
            String title = ownPosts.get(mostViewedIndex).getTitle();
            String thumbUrl = ownPosts.get(mostViewedIndex).getThumbnail();
            String postId = ownPosts.get(mostViewedIndex).getId();
            showNotification(title, thumbUrl, postId);
        }

    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();
    }

    @Override
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public Context getAppContext() {
        // Needs the fragment to be attached, because getActivity() is dereferenced.
        return getActivity().getApplicationContext();
    }

    @Override
    public void onLoadFailed() {
        errorLayout.setVisibility(View.VISIBLE);
        // page already points past the page that failed, so the retry asks for the one before.
        lastPage = page - 1;
        // Until a page parses again, refreshLatest posts no notification.
        hasData = false;
        // Scroll paging stops while the error layout is shown.
        canLoadMore = false;
    }

    @Override
    public void onLoadMoreFailed() {
        // loading more data failed: drop the footer and step the page back
        if (postList.getFooterViewsCount() != 0)
            postList.removeFooterView(footerView);
        // Undoes the increment made when the request went out: a failed request for page 3 leaves
        // page at 4, which drops back to 3. lastPage becomes 3, and the next idle scroll at the
        // end asks for page 3 again.
        page--;
        lastPage = page;
        canLoadMore = true;

    }

    @Override
    public void showRefreshing() {
        swipeRefresh.setRefreshing(true);

    }

    @Override
    public void hideRefreshing() {
        swipeRefresh.setRefreshing(false);

    }


    public void showNotification(String title, String url, String postID) {


        Intent viewPostIntent = new Intent(getContext(), ViewPost.class);
        viewPostIntent.putExtra("title", title);
        viewPostIntent.putExtra("thumbUrl", url);
        viewPostIntent.putExtra("postID", postID);
        viewPostIntent.putExtra("notification", true);
        viewPostIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
        // notification replaces the extras of any earlier one still pending.
        PendingIntent pIntent = PendingIntent.getActivity(getContext(), 1, viewPostIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Building Notification

        String normalTitle = Html.fromHtml(title).toString();


        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.setSummaryText("Tap to read more..");
        style.bigText(normalTitle);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getContext());

        builder.setSmallIcon(R.drawable.logo).setTicker(
                title).setWhen(0L).setAutoCancel(
                true).setContentTitle(
                "People are interested to this post..").setContentText(title).setContentIntent(
                pIntent).setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.logo)).setStyle(style);


        NotificationManager notificationmanager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted only when the system service is available.
        if (notificationmanager != null)
            notificationmanager
                    .notify(NotificationIds.next(), builder.build());

    }


}
