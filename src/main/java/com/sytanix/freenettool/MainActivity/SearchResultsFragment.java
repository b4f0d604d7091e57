/*
 * Reuses RecentPostsFragment's list, paging and refresh with search URLs, which setUrls installs
 * before the first load starts in the parent's onCreateView.
 */
package com.sytanix.freenettool.MainActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchResultsFragment extends RecentPostsFragment {

    private String searchTag = SearchResultsFragment.class.getSimpleName();
    /**
     * MainActivity.searchQuery is read when this instance is constructed, so a later change to it
     * does not reach this fragment.
     */
    private String searchUrl = "https://blog.example/apixyzv1/get_search_results/?include=title,thumbnail,custom_fields,date&cat=460,461,463,464" + "&search=" + MainActivity.searchQuery;
    private String searchPageUrl = "https://blog.example/apixyzv1/get_search_results/?include=title,thumbnail,custom_fields,date&cat=460,461,463,464" + "&search=" + MainActivity.searchQuery + "&page=";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setUrls(searchTag, searchUrl, searchPageUrl);


        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
