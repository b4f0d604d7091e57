/*
 * Shows the favourite posts stored through PostProvider in a list fed by a CursorLoader, opens a
 * post in ViewPost on tap, and deletes one after a yes/no dialog on long press. Loader 0 is
 * started in onCreateView and restarted in onResume and after each delete, and every run queries
 * the whole content URI and swaps the new cursor into the adapter. A tap reads its row again by
 * _id so that ViewPost gets postid, title and url. The ad view and its container are hidden when
 * the ad request fails.
 */
package com.sytanix.freenettool.MainActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.sytanix.freenettool.DataBase.DatabaseHelper;
import com.sytanix.freenettool.DataBase.LovedPostAdapter;
import com.sytanix.freenettool.DataBase.PostProvider;
import com.sytanix.freenettool.R;
import com.sytanix.freenettool.Viewpost.ViewPost;

public class FavouritesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Static, so every instance shares one adapter, and each onCreateView replaces it with a new
     * one bound to that view's list.
     */
    public static CursorAdapter adapter;
    public ListView favouriteList;
    String postId;
    String title;
    String url;

    /**
     * Any cursor from an earlier run is dropped and the query runs again, so deletes and additions
     * made elsewhere show up.
     */
    public void restartLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    @Override
    public void onResume() {
        super.onResume();

        restartLoader();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {


        // A null projection, selection and sort order return every column of every row in the
        // provider's default order.
        return new CursorLoader(getContext(), PostProvider.CONTENT_URI, null, null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader still owns the cursor it delivered, so the adapter only swaps it in and does
        // not close it.
        adapter.swapCursor(data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor so the adapter stops reading a cursor the loader is about to
        // release.
        adapter.swapCursor(null);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fvrt, container, false);
        // The adapter starts with no cursor and flags 0, so it registers no content observer, and
        // new data arrives only through the loader.
        adapter = new LovedPostAdapter(getContext(), null, 0);
        favouriteList = (ListView) view.findViewById(R.id.fvrtList);

        favouriteList.setAdapter(adapter);
        View emptyView = view.findViewById(R.id.noHistory);

        // The empty view shows whenever the adapter holds no rows, including before the first load
        // finishes.
        favouriteList.setEmptyView(emptyView);


        getLoaderManager().initLoader(0, null, this);


        favouriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getActivity(), ViewPost.class);
                // With a CursorAdapter, id is the row's _id. For id 7 the URI ends in "/7" and
                // select becomes "_id=7".
                Uri postUri = Uri.parse(PostProvider.CONTENT_URI + "/" + id);
                intent.putExtra("type", postUri);
                String select = "_id=" + postUri.getLastPathSegment();

                // get info from db
                Cursor cursor = getActivity().getContentResolver().query(PostProvider.CONTENT_URI,
                        DatabaseHelper.POST_COLUMNS, select, null, null);

                // The row is expected to exist, since the tapped id came from the same table.
                cursor.moveToFirst();

                // Columns are looked up by name, so DatabaseHelper.POST_COLUMNS must include postid, title
                // and url.
                postId = cursor.getString(cursor.getColumnIndex("postid"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                url = cursor.getString(cursor.getColumnIndex("url"));
                cursor.close();
                intent.putExtra("fvrt", true);
                intent.putExtra("postID", postId);
                intent.putExtra("title", title);
                intent.putExtra("thumbUrl", url);


                startActivity(intent);

            }

        });

        favouriteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                Uri postUri = Uri.parse(PostProvider.CONTENT_URI + "/" + id);
                // Final so the dialog listener below can capture it.
                final String select = "_id=" + postUri.getLastPathSegment();

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Deletes through the base URI with the _id selection, so only the
                                // long-pressed row goes.
                                getActivity().getContentResolver().delete(PostProvider.CONTENT_URI, select, null);

                                Toast.makeText(getContext(), "Post Removed", Toast.LENGTH_SHORT).show();
                                // Re-queries so the removed row disappears from the list.
                                restartLoader();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Remove from favourite list?").setPositiveButton(getString(android.R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(android.R.string.no), dialogClickListener).show();

                // Returning true consumes the long press, so the item click listener does not also
                // open the post.
                return true;
            }

        });


        ViewCompat.setNestedScrollingEnabled(favouriteList, true);
        loadNativeAd(view);
        return view;
    }


    /**
     * Expects the inflated view to contain nativead and natived; the listener toggles both views
     * together.
     */
    private void loadNativeAd(View view) {
        final NativeExpressAdView adView = (NativeExpressAdView) view.findViewById(R.id.nativead);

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
                // Makes both the ad and its container visible again, undoing a hide from an
                // earlier failed request.
                adView.setVisibility(View.VISIBLE);
                nativeLayout.setVisibility(View.VISIBLE);
            }
        });
    }


}
