/*
 * Shows one blog post inside a pager page: it reads the post id and title from fragment arguments
 * or the host intent, then either asks the presenter to fetch the post JSON or reads a saved copy
 * from the favourites provider. The PostView callbacks (showPost, showContent, loadRelatedPosts,
 * onUrlLoaded, setAvatar) fill the title, author, view count, a WebView with the post HTML, a
 * related-posts list and an author dialog. When shouldLoad is false, binding is deferred until
 * setUserVisibleHint reports the page visible. Favourite and viewed state live in two content
 * providers, and several static fields on this class, ViewPost and MainActivity are shared across
 * every page and screen.
 */
package com.sytanix.freenettool.Viewpost;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.g;
import com.sytanix.freenettool.Browser.BrowserActivity;
import com.sytanix.freenettool.DataBase.DatabaseHelper;
import com.sytanix.freenettool.DataBase.PostProvider;
import com.sytanix.freenettool.DataBase.ViewedPostProvider;
import com.sytanix.freenettool.MainActivity.MainActivity;
import com.sytanix.freenettool.Post;
import com.sytanix.freenettool.PostAdapter;
import com.sytanix.freenettool.R;
import com.sytanix.freenettool.Viewpost.imageview.ZoomImageView;
import com.sytanix.freenettool.Viewpost.mvp.contract.PostPresenter;
import com.sytanix.freenettool.Viewpost.mvp.contract.PostView;
import com.sytanix.freenettool.Viewpost.presenter.PostPresenterImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Implements PostView so the presenter created in onCreateView can push fetched data and progress
 * or error states back into these views.
 */
public class ViewPostFragment extends Fragment implements PostView {

    /**
     * Bundle keys used by newInstance to write arguments and by readArguments to read them back;
     * both sides must use the same key.
     */
    public static String titleKey = "titlekey";
    public static String thumbKey = "thumb";
    public static String postIdKey = "postid";
    public static String loadKey = "load";
    /**
     * Static, so the comment count from the most recently parsed post is shared by every instance
     * until showPost overwrites it.
     */
    public static String commentCount = "0";
    public static Boolean fromNotification = false;
    public static String postUrlPrefix = "https://blog.example/apixyzv1/get_post/?exclude=comments&id=";
    /**
     * Page-view threshold for the ad check in setupAds; it grows by 2 each time that check fires,
     * so with the start value 4 the next thresholds are 6, then 8.
     */
    public static int adThreshold = 4;
    public static int viewCounter = 0;
    /**
     * Static, so once any instance has read a non-null arguments bundle, bindViews in every later
     * instance skips reading title, id and thumbnail from the intent.
     */
    public static boolean hasArguments = false;

    public String authorName = "Blog";
    public TextView reloadButton;
    /**
     * Set only after a post has been parsed and handed to the presenter; the add-favourite menu
     * action refuses to save until this is true.
     */
    public Boolean isLoaded = false;
    public String authorSlug, authorFirstName, authorLastName, authorDescription, authorId,avatarUrl,postTitle,
            thumbUrl,postId,postData,postLink,viewCount,postContent;
    DatabaseHelper dataHelper;
    /**
     * Set from content-provider lookups; checkFavourite and checkViewed only ever set these to
     * true, never back to false.
     */
    public Boolean isFavourited = false, isViewed = false;
    public String plainText;
    public Boolean fromFavourites;
    public g interstitialAd;
    public CircularProgressView progressView;
    public RelativeLayout errorLayout;
    public LinearLayout contentLayout;
    public CustomListView relatedList;
    public PostAdapter relatedAdapter;
    public ArrayList<Post> relatedPosts;
    public TextView responsesView;
    /**
     * Created in onCreateView, so anything calling presenter methods must run after the view
     * exists.
     */
    PostPresenter presenter;
    CoordinatorLayout postLayout;
    View rootView;
    WebView webView;
    TextView titleView, authorView;
    TextView viewsView;
    Drawable authorAvatar;
    /**
     * Static, so it reflects the last visibility hint given to any page, not only this one.
     */
    private static boolean userVisible;
    /**
     * Image sources collected by parseImages, in document order; passed to the zoom screen so it
     * can page through all images of the post.
     */
    private ArrayList<String> imageUrls;
    /**
     * shouldLoad defaults to true so a fragment without arguments binds immediately in
     * onCreateView.
     */
    private boolean showImages, shouldLoad = true;
    /**
     * Kept between taps; if a tapped image URL is not found in imageUrls, the index from the
     * previous tap is sent again.
     */
    private int imageIndex = 0;

    /**
     * Builds the fragment through Fragment.instantiate and stores title, thumbnail, post id and
     * the load flag in its arguments, so they survive re-creation and are read back in onCreate
     * via readArguments.
     */
    public static ViewPostFragment newInstance(Context context, PostPage data) {
        ViewPostFragment f = (ViewPostFragment) Fragment.instantiate(context, ViewPostFragment.class.getName());

        Bundle args = new Bundle();
        args.putString(ViewPostFragment.titleKey, data.getTitle());
        args.putString(ViewPostFragment.thumbKey, data.getThumbUrl());
        args.putString(ViewPostFragment.postIdKey, data.getPostId());
        args.putBoolean(ViewPostFragment.loadKey, data.shouldLoad());
        f.setArguments(args);

        return f;
    }

    /**
     * Inserts a favourites row keyed by the current postId field rather than a parameter, storing
     * the full post JSON so the post can later be shown offline by loadSavedPost.
     */
    private void addFavourite(String rTitle, String rThumbUrl, String rPostData) {

        ContentValues values = new ContentValues();
        values.put("postid", postId);
        values.put("title", rTitle);
        values.put("url", rThumbUrl);
        values.put("data", rPostData);
        getActivity().getContentResolver().insert(PostProvider.CONTENT_URI, values);
    }

    /**
     * Copies arguments into fields; runs from onCreate, before onCreateView checks shouldLoad.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            thumbUrl = args.getString(ViewPostFragment.thumbKey);
            postTitle = args.getString(ViewPostFragment.titleKey);
            postId = args.getString(ViewPostFragment.postIdKey);
            // Marks that arguments were present, which makes bindViews skip the intent extras for
            // title, id and thumbnail.
            hasArguments = true;
            // Missing load flag defaults to true, meaning the page binds and fetches as soon as
            // its view is created.
            shouldLoad = args.getBoolean(ViewPostFragment.loadKey, true);
        }
    }

    /**
     * Creates the g instance with the fragment context, gives it the string resource, registers
     * two listeners and issues a first request.
     */
    private void setupAds() {
        interstitialAd = new g(getContext());
        interstitialAd.a(getString(R.string.interstitialad));

        // When this listener's c() callback runs, a new request is issued and onResume is called
        // directly on this fragment.
        interstitialAd.a(new AdListener() {
            @Override
            public void c() {
                loadAdRequest();
                ViewPostFragment.this.onResume();
            }
        });

        loadAdRequest();

        // The a() callback only acts once the shared ViewPost.pageViewCount, incremented in
        // setUserVisibleHint, has reached adThreshold and interstitialAd.a() returns true.
        interstitialAd.a(new AdListener() {
            @Override
            public void a() {
                if (ViewPost.pageViewCount >= adThreshold)
                    if (interstitialAd.a()) {
                        interstitialAd.b();
                        ViewPost.pageViewCount = 0;
                        // Resetting the counter and raising the threshold spaces later triggers
                        // apart: with threshold 4, the first trigger needs 4 views and the next
                        // needs 6 more.
                        adThreshold += 2;
                    }
            }
        });
    }

    /**
     * Builds a fresh request each time; called at setup and again from the first listener's c()
     * callback.
     */
    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().a();
        interstitialAd.a(adRequest);
    }

    private void removeFavourite() {

        // fromFavourites says the screen was opened from the saved list, and isFavourited says the
        // post is in the favourites table. Outside the saved list, rows are matched by postid.
        // Inside it, the row's _id is the last path segment of the "type" URI.
        if (!fromFavourites) {
            String where = "postid=?";
            getActivity().getContentResolver().delete(PostProvider.CONTENT_URI, where, new String[]{postId});
            Toast.makeText(getContext(), "Removed from favourite", Toast.LENGTH_SHORT).show();

        } else {

            Uri uriType = getActivity().getIntent().getParcelableExtra("type");
            String where = "_id=?";
            getActivity().getContentResolver().delete(PostProvider.CONTENT_URI, where,
                    new String[]{uriType.getLastPathSegment()});
            Toast.makeText(getContext(), "Removed from favourite", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Reads every row of the favourites provider, gathers their postid values, and sets
     * isFavourited when any of them equals the current postId; a post with no match leaves the
     * flag untouched.
     */
    private void checkFavourite() {

        Cursor cursor = null;

        try {
            cursor = getActivity().getContentResolver().query(PostProvider.CONTENT_URI, null, null,
                    null, null);

            int countPost = 0;
            ArrayList<String> posts = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                // countPost is advanced alongside moveToNext, so after the loop it equals the
                // number of rows read and the size of posts.
                for (; !cursor.isAfterLast(); cursor.moveToNext(), countPost++) {
                    posts.add(cursor.getString(cursor
                            .getColumnIndex("postid")));
                }
            }

            for (int index = 0; index < countPost; index++) {
                if (postId.equals(posts.get(index))) {
                    isFavourited = true;
                }
            }
        } catch (Exception e) {

            // Any failure while querying or comparing sends the user back to MainActivity with
            // CLEAR_TOP, discarding the activities above it.
            Intent resume = new Intent(getContext(), MainActivity.class);
            resume.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(resume);

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same scan as checkFavourite but against the viewed-posts provider, setting isViewed when the
     * current postId has already been recorded.
     */
    private void checkViewed() {

        Cursor cursor = null;

        try {
            cursor = getActivity().getContentResolver().query(ViewedPostProvider.CONTENT_URI, null, null,
                    null, null);

            int countPost = 0;
            ArrayList<String> posts = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext(), countPost++) {
                    posts.add(cursor.getString(cursor
                            .getColumnIndex("postid")));
                }
            }

            for (int index = 0; index < countPost; index++) {
                if (postId.equals(posts.get(index))) {
                    isViewed = true;
                }
            }
        } catch (Exception e) {

            Intent resume = new Intent(getContext(), MainActivity.class);
            resume.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(resume);

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Records a post in the viewed-posts provider; callers guard this with isViewed so one
     * fragment records a post at most once.
     */
    private void addViewed(String pId,String rTitle, String rThumbUrl) {

        ContentValues values = new ContentValues();
        values.put("postid", pId);
        values.put("title", rTitle);
        values.put("url", rThumbUrl);
        getActivity().getContentResolver().insert(ViewedPostProvider.CONTENT_URI, values);
    }

    /**
     * Puts the plain-text form of the post, built in showContent, on the clipboard; the toast is
     * shown even when no clipboard service is returned.
     */
    private void copyToClipboard(String postText) {

        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", postText);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }

        Toast.makeText(getContext(), "Post Copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads a post that was saved as a favourite: the row is found by the _id taken from the last
     * path segment of the intent's "type" URI, and its stored JSON is parsed the same way showPost
     * parses a fetched response.
     */
    private void loadSavedPost(View view) {

        progressView.startAnimation();

        try {

            //We are viewing a post that is already saved.
            Uri uriType = getActivity().getIntent().getParcelableExtra("type");
            String where = "_id=?";
            // Sets isFavourited before the menu is prepared, so the remove item is the one left
            // visible for a saved post.
            checkFavourite();
            Cursor cursor = getActivity().getContentResolver().query(PostProvider.CONTENT_URI, DatabaseHelper.POST_COLUMNS,
                    where, new String[]{uriType.getLastPathSegment()}, null);

            if (cursor != null) {
                cursor.moveToFirst();
            }

            postData = cursor.getString(cursor.getColumnIndex("data"));


            // The saved data column holds the whole response, so the post itself sits under the
            // "post" key, exactly as in showPost.
            JSONObject res = new JSONObject(postData).getJSONObject("post");

            postTitle = cursor.getString(cursor.getColumnIndex("title"));

            thumbUrl = cursor.getString(cursor.getColumnIndex("url"));
            cursor.close();

            postContent = res.getString("content");
            // Uses the first entry of custom_fields.views; unlike showPost this path uses
            // getString and getJSONObject, so a missing field throws JSONException and only an
            // error toast is shown.
            viewCount = res.getJSONObject("custom_fields").getJSONArray("views").get(0).toString();
            authorName = res.getJSONObject("author").getString("name");
            postLink = res.get("url").toString();
            authorSlug = res.getJSONObject("author").getString("slug");
            authorFirstName = res.getJSONObject("author").getString("first_name");
            authorLastName = res.getJSONObject("author").getString("last_name");
            authorDescription = res.getJSONObject("author").getString("description");
            authorId = res.getJSONObject("author").getString("id");

            // Title and thumbnail come from the stored row columns rather than from the JSON, so
            // they match what was shown when the post was saved.
            titleView.setText(Html.fromHtml(postTitle));
            presenter.presentPost(view);
            isLoaded = true;
            progressView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void hideAddFavouriteItem(Menu menu) {
        menu.findItem(R.id.favourite).setVisible(false);
    }

    /**
     * Loads two banner views from the layout; each starts a request and toggles its own visibility
     * from its listener.
     */
    private void setupAdViews(View rootView) {

        final AdView adView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().a();
        adView.loadAd(adRequest);

        // The a() callback makes the banner visible and a load failure hides it, so an empty
        // banner takes no space when nothing loads.
        adView.setAdListener(new AdListener() {
            @Override
            public void a() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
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
        });

        // Second banner, handled exactly like the first with its own request and listener.
        final AdView adView2 = (AdView) rootView.findViewById(R.id.adViewExtra);
        AdRequest adRequest2 = new AdRequest.Builder().a();
        adView2.loadAd(adRequest2);

        adView2.setAdListener(new AdListener() {
            @Override
            public void a() {
                adView2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView2.setVisibility(View.GONE);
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
        });
    }

    private void hideRemoveFavouriteItem(Menu menu) {
        menu.findItem(R.id.favouriteSelected).setVisible(false);
    }

    /**
     * Inflates the post layout and creates the presenter and database helper; only when shouldLoad
     * is true are the views bound and the fetch started here, otherwise the whole post layout is
     * hidden until the page becomes visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.single_view_post, container, false);

        presenter = new PostPresenterImpl(this);
        dataHelper = new DatabaseHelper(getActivity().getApplicationContext());

        try {

            rootView = view;
            postLayout = (CoordinatorLayout) view.findViewById(R.id.singlepost);

            // Recording the id in ViewPost.currentPostId here, and again in setUserVisibleHint,
            // keeps the shared current id equal to the page that actually bound its views.
            if (shouldLoad) {
                ViewPost.currentPostId = postId;
                bindViews(view);
            } else {
                postLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure during binding restarts MainActivity with CLEAR_TOP and finishes the
            // host activity.
            Intent resume = new Intent(getActivity(), MainActivity.class);
            resume.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(resume);
            getActivity().finish();
        }

        return view;
    }

    /**
     * Called by the presenter when the author image arrives; the isAdded check avoids calling
     * getResources after the fragment has been detached.
     */
    @Override
    public void setAvatar(Bitmap icon) {
        if (isAdded()) {
            authorAvatar = new BitmapDrawable(getResources(), icon);
        }
    }

    /**
     * Exactly one of the two favourite items stays visible: the add item is hidden when the post
     * is a favourite, the remove item otherwise; the action bar title is set to the post title in
     * both cases.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (isFavourited) {
            hideAddFavouriteItem(menu);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(postTitle);
        } else {
            hideRemoveFavouriteItem(menu);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(postTitle);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears any items already in the menu before inflating this fragment's menu, so entries from
     * other pages or the activity do not pile up; inflation errors are ignored.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        try {
            if (menu != null) {
                menu.clear();
            }
            inflater.inflate(R.menu.postview, menu);
        } catch (Exception e) {

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Receives the avatar-URL lookup started at the end of showContent; a response without "url"
     * yields the string "null", which is still passed on to fetchAvatarImage.
     */
    @Override
    public void onUrlLoaded(JSONObject response) {

        avatarUrl = response.optString("url", "null");
        presenter.fetchAvatarImage(avatarUrl);
    }

    /**
     * Parses a fetched post response, fills the author and post fields, asks the presenter to
     * present the post, marks it loaded, then starts the related-posts request.
     */
    @Override
    public void showPost(JSONObject result, View view) {

        try {

            if (result.toString() != null) {
                postData = result.toString();
            } else {
                postData = "";
            }

            // The response keeps the post under a "post" key; postData stores the whole response
            // so it can be saved as a favourite and re-parsed later.
            JSONObject jsonPost = new JSONObject(postData).getJSONObject("post");

            titleView.setText(Html.fromHtml(jsonPost.optString("title", "No title available")));

            postContent = jsonPost.optString("content");
            // viewCount is only replaced when custom_fields has "views"; otherwise it keeps its
            // previous value.
            if (jsonPost.getJSONObject("custom_fields").has("views")) {

                viewCount = jsonPost.getJSONObject("custom_fields").getJSONArray("views")
                        .get(0).toString();
            }
            authorName = jsonPost.getJSONObject("author").optString("name");
            postLink = jsonPost.get("url").toString();
            authorSlug = jsonPost.getJSONObject("author").optString("slug");
            authorFirstName = jsonPost.getJSONObject("author").optString("first_name");
            authorLastName = jsonPost.getJSONObject("author").optString("last_name");
            authorDescription = jsonPost.getJSONObject("author").optString("description");
            authorId = jsonPost.getJSONObject("author").optString("id");
            // Written to the static field, so the count shown by showContent is the one from the
            // last post parsed by any instance.
            commentCount = jsonPost.optString("comment_count");

            presenter.presentPost(view);
            contentLayout.setVisibility(View.VISIBLE);
            isLoaded = true;

            // Shared flag on ViewPost telling the host screen that at least one post has finished
            // loading.
            ViewPost.postLoaded=true;

            // Related posts come from the post's first category
            try {
                // Uses the id of the first category, e.g. id 7 gives a request for up to 10 posts
                // of category 7; no categories or any other failure just hides the related list.
                JSONArray jsonCategories = jsonPost.getJSONArray("categories");
                JSONObject firstCat = jsonCategories.getJSONObject(0);
                String catId = firstCat.optString("id");
                String relatedUrl =
                        "https://blog.example/apixyzv1/get_category_posts/?include=title,thumbnail,custom_fields,date&count=10&id="
                                + catId;
                presenter.fetchRelatedPosts(relatedUrl);
            } catch (Exception re) {
                relatedList.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the favourite, unfavourite, copy and up actions; it always returns false, so the
     * activity and other fragments still receive the same item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.favourite:

                // Adding requires three things in order: not already a favourite, the post fully
                // loaded, and non-empty postData; each failure gets its own toast.
                if (!isFavourited) {
                    if (isLoaded) {
                        if (!postData.isEmpty()) {
                            addFavourite(postTitle, thumbUrl, postData);
                            getActivity().invalidateOptionsMenu();
                            isFavourited = true;
                            Toast.makeText(getContext(), "Post added to favourite list", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "Unable to add to favourite list",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "Post is not loaded", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Post is already in the favourite list!!",
                            Toast.LENGTH_SHORT).show();
                }

                break;
            // Deletes the favourite, then asks the activity to rebuild the menu so
            // onPrepareOptionsMenu shows the add item again.
            case R.id.favouriteSelected:

                removeFavourite();
                getActivity().invalidateOptionsMenu();
                isFavourited = false;

                break;
            case R.id.copyNote:

                copyToClipboard(plainText);

                break;

            case android.R.id.home:

                // When opened from a notification, up starts MainActivity instead of going back,
                // then clears the static flag so later screens use normal back handling.
                if (!fromNotification) {
                    getActivity().onBackPressed();
                } else {
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    startActivity(intent);
                    fromNotification = false;
                }

                break;

            default:
        }

        return false;
    }

    /**
     * Tapping a related post opens a new ViewPost screen for it and finishes the current one, so
     * the back stack does not grow with each related tap.
     */
    public void setRelatedClickListener() {
        relatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // position indexes relatedPosts directly, which holds because the adapter was
                    // built on that same list in setupRelatedList.
                    String relatedPostID = relatedPosts.get(position).getId();
                    String relatedPostTitle = relatedPosts.get(position).getTitle();
                    String relatedPostThumb = relatedPosts.get(position).getThumbnail();

                    Intent intent = new Intent(getActivity(), ViewPost.class);
                    intent.putExtra("title", relatedPostTitle);
                    intent.putExtra("postID", relatedPostID);
                    intent.putExtra("thumbUrl", relatedPostThumb);
                    intent.putExtra("fvrt", false);
                    intent.putExtra("position", position);
                    intent.putExtra("relate", true);
                    // The whole related list and the tapped position are passed along, together
                    // with "relate" true and "fvrt" false so the new screen fetches the post
                    // instead of loading a saved one.
                    intent.putExtra("mylist", relatedPosts);
                    startActivity(intent);

                    getActivity().finish();
                } catch (Exception e) {

                    Log.d("Errorrel", e.getMessage());
                }
            }
        });
    }

    /**
     * The adapter is built on relatedPosts itself, so loadRelatedPosts only has to add to that
     * list and call notifyDataSetChanged.
     */
    public void setupRelatedList() {
        relatedPosts = new ArrayList<>();
        relatedAdapter = new PostAdapter(getActivity(), R.layout.list_view_layout,
                R.id.title, relatedPosts);
        relatedList.setAdapter(relatedAdapter);
    }

    /**
     * bringToFront keeps the spinner above the content and error layouts that share its parent.
     */
    @Override
    public void showProgress() {
        progressView.bringToFront();
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();
    }

    @Override
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public Context getAppContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void hideErrorLayout() {
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the author's name, description and, when setAvatar has already run, the avatar; the
     * two branches differ only in whether icon is set.
     */
    @Override
    public void showAuthorDialog() {
        if (authorAvatar != null) {
            new MaterialDialog.Builder(getContext())
                    .title(authorFirstName + " " + authorLastName)
                    .icon(authorAvatar)
                    .limitIconToDefaultSize()
                    .content(authorDescription)
                    .positiveText("More post By " + authorName)
                    .negativeText("Cancel")
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            // Only the positive button acts; cancel just closes the dialog.
                            if (which.name() == "POSITIVE") {

                                // Both MainActivity statics are updated only when they are already
                                // non-null; the flag and slug are left there for MainActivity to
                                // read after it is brought back.
                                if (MainActivity.authorSlug != null &&
                                        MainActivity.authorPending != null) {
                                    MainActivity.authorPending = true;
                                    MainActivity.authorSlug = authorSlug;
                                }

                                // CLEAR_TOP returns to the existing MainActivity and the host
                                // activity is finished, so the back button does not return to this
                                // post.
                                Intent backIntent = new Intent(getContext(), MainActivity.class);
                                backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                ViewPostFragment.this.startActivity(backIntent);
                                getActivity().finish();
                            }
                        }
                    })
                    .show();
        } else {
            new MaterialDialog.Builder(getContext())
                    .title(authorFirstName + " " + authorLastName)
                    .limitIconToDefaultSize()
                    .content(authorDescription)
                    .positiveText("More post By " + authorName)
                    .negativeText("Cancel")
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            if (which.name() == "POSITIVE") {

                                if (MainActivity.authorSlug != null &&
                                        MainActivity.authorPending != null) {
                                    MainActivity.authorPending = true;
                                    MainActivity.authorSlug = authorSlug;
                                }

                                Intent backIntent = new Intent(getContext(), MainActivity.class);
                                backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                ViewPostFragment.this.startActivity(backIntent);
                                getActivity().finish();
                            }
                        }
                    })
                    .show();
        }
    }

    @Override
    public void hideRelatedList() {
        relatedList.setVisibility(View.GONE);
    }

    /**
     * Collects the src attribute of every img tag in postContent, in document order, for the image
     * viewer; parse failures are ignored and leave imageUrls as far as it got.
     */
    @Override
    public void parseImages() {

        try {

            Document doc = Jsoup.parse(postContent);
            imageUrls = new ArrayList<String>();
            String img_url;

            for (Element src: doc.select("img")) {

                img_url = src.attr("src");
                imageUrls.add(img_url);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Finds the views, resolves title and id from the intent when no arguments were given, starts
     * loading the post from the network or the favourites store, and then records the view and
     * sets up ads and related posts.
     */
    public void bindViews(View view) {

        errorLayout = (RelativeLayout) view.findViewById(R.id.errorLoading);
        relatedList = (CustomListView) view.findViewById(R.id.realtedView);
        progressView = (CircularProgressView) view.findViewById(R.id.progress_viewpost);
        contentLayout = (LinearLayout) view.findViewById(R.id.layOut);
        contentLayout.setVisibility(View.GONE);

        reloadButton = (TextView) view.findViewById(R.id.reload);

        // The reload button hides the error layout, shows the spinner and refetches the same post
        // after a 1000 ms delay through a Handler on the calling thread.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                hideErrorLayout();
                showProgress();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presenter.fetchPost(postUrlPrefix + postId, rootView);
                    }
                }, 1000);

            }
        });

        // The host intent decides whether the post comes from favourites ("fvrt") or from a
        // notification; these are read on every bind, even when arguments were supplied.
        Intent i = getActivity().getIntent();
        fromFavourites = i.getBooleanExtra("fvrt", false);

        // Only the intent extras give title, id and thumbnail in this case, and they are copied
        // into ViewPost statics for the host screen.
        if (!hasArguments) {
            postTitle = i.getStringExtra("title");
            ViewPost.currentTitle = postTitle;
            postId = i.getStringExtra("postID");
            thumbUrl = i.getStringExtra("thumbUrl");
            ViewPost.currentThumbUrl = thumbUrl;
        }

        fromNotification = i.getBooleanExtra("notification", false);
        titleView = (TextView) view.findViewById(R.id.viewtitle);
        titleView.setText(Html.fromHtml("<b>" + postTitle + "</b>"));

        // Deferred pages reach here from setUserVisibleHint, so the spinner is shown at once while
        // the fetch runs.
        if (!shouldLoad) {
            hideErrorLayout();
            showProgress();
        }

        // Favourites are shown from the stored JSON without a network request; every other post is
        // fetched by id.
        if (!fromFavourites) { // Check if it is a bookmarked post!
            presenter.fetchPost(postUrlPrefix + postId, view);
        } else {
            loadSavedPost(view);
        }

        // The share button sends the title followed by the post link as plain text through the
        // system chooser; postLink is only known after the post has been parsed.
        FloatingActionButton myFab = (FloatingActionButton) view.findViewById(R.id.fab_send);

        myFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, postTitle + "\n\nবিস্তারিত=> " + postLink);
                startActivity(Intent.createChooser(sendIntent, "Share this post via"));
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both lookups must finish before the viewed check below and before the menu is prepared,
        // since they set the flags those steps read.
        checkFavourite();
        checkViewed();

        // ViewPost.shouldRecordView is cleared after one insert, so only the first page bound on
        // this screen records its view here; other pages are recorded from setUserVisibleHint.
        if (!isViewed && ViewPost.shouldRecordView) {
            addViewed(postId, postTitle, thumbUrl);
            isViewed = true;
            ViewPost.shouldRecordView=false;
       }

        // Ad and related-list setup run last because they need the views found above;
        // setRelatedClickListener needs relatedList bound.
        setupAds();
        setupRelatedList();
        setRelatedClickListener();
        setupAdViews(view);
    }

    @Override
    public void onError(String error) {
    }

    /**
     * Turns the category response into Post items for the related list, skipping the current post,
     * then refreshes the adapter and hides the spinner.
     */
    @Override
    public void loadRelatedPosts(JSONObject result) {

        try {

            JSONArray jsonArray = result.getJSONArray("posts");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                Post post = new Post();

                post.setTitle(jsonObject.getString("title"));

                // Posts without a thumbnail get a fixed default image URL so every list row has
                // something to load.
                if (jsonObject.has("thumbnail")) {
                    post.setThumbnail(jsonObject.get("thumbnail").toString());
                } else {
                    post.setThumbnail( "http://blog.example/wp-content/uploads/2016/12/22/logo-150x150.png");
                }


                if (jsonObject.has("custom_fields") && jsonObject.getJSONObject("custom_fields").has("views")) {
                    post.setViews(jsonObject.getJSONObject("custom_fields").getJSONArray("views")
                            .get(0).toString());
                }

                // Missing id or date fields fall back to fixed defaults, so the substring calls
                // below always have text to cut.
                post.setId(jsonObject.optString("id", "5582"));
                String postDate = jsonObject.optString("date", "2018-02-24 21:32:38");
                post.setFullDate(jsonObject.optString("date", "2018-02-24 21:32:38"));
                // The date string is split by position: the first ten characters form the date and
                // characters 11 to 18 the time, e.g. "yyyy-MM-dd HH:mm:ss" gives "yyyy-MM-dd" and
                // "HH:mm:ss".
                post.setDate(postDate.substring(0,10));
                post.setTime(postDate.substring(11, 19));

                 // The current post is left out by title match; if postTitle is null nothing is
                 // added at all.
                 if (postTitle != null) {
                    if (!post.getTitle().equals(postTitle)) {
                        relatedPosts.add(post);
                    }
                }
            }

            // The list is shown only once all items are added, and the spinner is hidden here
            // because this is the last request of the page load.
            relatedAdapter.notifyDataSetChanged();
            progressView.setVisibility(View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
            try {
                Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (NullPointerException npe) {

                startActivity(new Intent(getActivity(), MainActivity.class));
            }
        }
    }

    /**
     * Fills the content views after the post is parsed: author link, view count, the WebView with
     * the post HTML, link handling, the comments button and the response count, and finally starts
     * the avatar lookup.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void showContent(View view) {

        hideErrorLayout();

        // The HTML is flattened to plain text here so the copy action can put readable text on the
        // clipboard.
        plainText = Html.fromHtml(postContent).toString();

        authorView = (TextView) view.findViewById(R.id.postAuthor);
        // The author line is only set when a name is known; the click listener is attached either
        // way and opens the author dialog through the presenter.
        if (authorName != null && authorName.length() > 0) {
            authorView.setText(Html.fromHtml("<b>Posted by: </b><i><u>" + authorName + "</i></u>"));
        }

        authorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.onAuthorClicked();
            }
        });

        viewsView = (TextView) view.findViewById(R.id.views);
        viewsView.setText(Html.fromHtml("<b>Views: </b>" + viewCount));


        // JavaScript is enabled so scripts or embeds inside the post HTML can run.
        webView = (WebView) view.findViewById(R.id.viewPost);
        webView.getSettings().setJavaScriptEnabled(true);

        // Image loading follows the MainActivity setting in both cases; when that setting is null,
        // showImages keeps its current value, false for a fresh instance.
        if (fromNotification) {
            if (MainActivity.imageLoadEnabled != null) {
                showImages = MainActivity.imageLoadEnabled;
            }
        } else {
            if (MainActivity.imageLoadEnabled != null) {
                showImages = MainActivity.imageLoadEnabled;
            }
        }

        // Adds 5 to the current text zoom, e.g. 100 becomes 105; each further call on the same
        // WebView adds another 5.
        webView.getSettings().setTextZoom(webView.getSettings().getTextZoom() + 5);
        // Called before the HTML is loaded, so the presenter can prepare image data such as
        // parseImages before any link is tapped.
        presenter.onContentReady();

        // Both branches prepend a style block so images and iframes scale with the screen; images
        // may take 75% of the width when shown and 30% when blocked.
        if (showImages) {
            webView.loadData("<style>img{display: inline;height: auto;max-width: 75%;}" +
                    "iframe{display: inline;height: auto;max-width: 100%;}</style>" +
                    postContent, "text/html; charset=utf-8", "UTF-8");
        } else {
            // Blocking network images and automatic loading keeps the WebView from downloading
            // pictures when image loading is off.
            webView.getSettings().setBlockNetworkImage(true);
            webView.getSettings().setLoadsImagesAutomatically(false);
            webView.loadData("<style>img{display: inline;height: auto;max-width: 30%;}" +
                    "iframe{display: inline;height: auto;max-width: 100%;}</style>" +
                    postContent, "text/html; charset=utf-8", "UTF-8");
        }

        // Every link tap is handled here and the WebView never navigates itself; the spinner
        // follows page start and finish events.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {

                    // Any URL containing .png, .jpg or .gif opens the zoom viewer with the tapped
                    // URL, the full image list and the tapped image's position.
                    if (url.contains(".png") | url.contains(".jpg") | url.contains(".gif")) {
                        Intent imageIntent = new Intent(getContext(), ZoomImageView.class);
                        imageIntent.putExtra("url_key", url);

                        try {
                            imageIntent.putExtra("imagelist", imageUrls);

                            // The loop keeps the last index whose URL equals the tapped one; if
                            // imageUrls is null the inner catch skips the list and position and
                            // only the URL is sent.
                            for (int i = 0; i < imageUrls.size(); i++) {
                                if (imageUrls.get(i).equals(url)) {
                                    imageIndex = i;
                                }
                            }

                            imageIntent.putExtra("imgpos", imageIndex);

                        } catch (Exception e) {

                        }

                        startActivity(imageIntent);

                    } else if (url.startsWith("http://play.google")
                            | url.startsWith("https://play.google")) {

                        // Open Play Store links in the market app, falling back to the browser
                        StringBuilder tempUrlString = new StringBuilder();

                        if (url.startsWith("http://")) {
                            for (String s : url.split("http://play.google.com/store/apps/details")) {
                                tempUrlString.append(s);
                            }

                        } else {
                            for (String s : url.split("https://play.google.com/store/apps/details")) {
                                tempUrlString.append(s);
                            }
                        }

                        try {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details" + tempUrlString)));
                        } catch (ActivityNotFoundException anfe) {
                            Intent browserIntent = new Intent(getContext(), BrowserActivity.class);
                            browserIntent.putExtra("url", url);
                            startActivity(browserIntent);
                        }
                    } else {

                        // All other links open in the in-app BrowserActivity rather than in this
                        // WebView.
                        Intent browserIntent = new Intent(getContext(), BrowserActivity.class);
                        browserIntent.putExtra("url", url);
                        startActivity(browserIntent);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
                // Returning true tells the WebView the URL was handled, even when starting the
                // activity threw.
                return true;
            }


            // Spinner shown while the WebView loads and hidden when it finishes.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressView.bringToFront();
                progressView.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                progressView.setVisibility(View.GONE);
            }
        });

        // The comments button starts hidden in the layout and is shown only once content exists;
        // it opens the comment screen for this postId.
        Button commentButton = (Button) view.findViewById(R.id.viewcomments);
        commentButton.setVisibility(View.VISIBLE);

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentIntent = new Intent(getContext(), UserComments.class);
                commentIntent.putExtra("postID", postId);
                startActivity(commentIntent);
            }
        });

        responsesView = (TextView) view.findViewById(R.id.rspns);
        // commentCount is the static value set in showPost, e.g. "3" gives "3 responses to this
        // post".
        responsesView.setText(Html.fromHtml("<b>" + commentCount + " responses to this post</b>"));
        // The response arrives in onUrlLoaded, which fetches the image that later reaches
        // setAvatar, so the dialog has an avatar only after both requests finish.
        presenter.fetchAvatar( "https://blog.example/apixyzv1/blog/get_avatar_url/?id=" + authorId);
    }

    /**
     * Runs each time the pager shows or hides this page; a shown page counts toward the ad
     * threshold, binds its views if it was deferred, and records itself as viewed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        try {

            userVisible = isVisibleToUser;
            //Check if fragment is visible to user
            if (userVisible) {

                // Shared counter read by the ad listener in setupAds, which resets it to 0 when it
                // fires.
                ViewPost.pageViewCount++;

                // A deferred page is revealed here; errorLayout is only assigned in bindViews, so
                // null means the views were never bound and binding runs once.
                if (!shouldLoad) {

                    postLayout.setVisibility(View.VISIBLE);

                    // rootView was saved in onCreateView, so binding here uses the same inflated
                    // layout the pager already holds.
                    if (errorLayout == null) {
                        ViewPost.currentPostId = postId;
                        bindViews(rootView);
                    }

                }

                // Pages bound through this path, or revisited, are recorded here once their title
                // is known; isViewed stops a second insert from the same fragment.
                if (!isViewed) {
                    if (postTitle != null) {
                        addViewed(postId, postTitle, thumbUrl);
                        isViewed = true;
                    }
                }
            }
        } catch (Exception e) {

            // Any failure while binding or recording sends the user back to MainActivity and
            // finishes the host activity.
            Intent resume = new Intent(getActivity(), MainActivity.class);
            resume.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(resume);
            getActivity().finish();
        }
    }

    /**
     * Enables the options menu and reads the arguments before onCreateView, which depends on
     * shouldLoad and postId being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        readArguments();
    }

}
