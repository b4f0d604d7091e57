/*
 * Shows a pager of images taken from the "imagelist" extra, or a single image from "url_key" when
 * the list is absent, starting at "imgpos". Each page is a NetworkImageView loaded through the
 * shared image loader. The view is created when the pager asks for it and removed when the pager
 * drops it. Every image has its own pinch detector, so zoom is kept per page and is lost when that
 * page is destroyed.
 */
package com.sytanix.freenettool.Viewpost.imageview;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.sytanix.freenettool.VolleyHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The post's images, large, opened at the tapped one; a pinch zooms the image shown.
 */
public class ZoomImageView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> images = (List<String>) getIntent().getSerializableExtra("imagelist");
        // A missing list becomes a one-item list holding the "url_key" URL, so the adapter handles
        // both cases alike.
        if (images == null) {
            images = new ArrayList<>();
            images.add(getIntent().getStringExtra("url_key"));
        }
        final List<String> imageUrls = images;

        ViewPager pager = new ViewPager(this);
        setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageUrls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page object, so an identity check
                // is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                NetworkImageView image = zoomableImage(container.getContext());
                image.setImageUrl(imageUrls.get(position), VolleyHelper.getInstance(container.getContext()).getImageLoader());
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("imgpos", 0));
    }

    private NetworkImageView zoomableImage(Context context) {
        final NetworkImageView image = new NetworkImageView(context);
        final ScaleGestureDetector detector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    // This image's current zoom, starting unzoomed at 1.
                    private float scale = 1f;

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Multiplies by this step's factor and clamps the result to between 1 and
                        // 5. At 4.5, a factor of 1.2 gives 5.4, held at 5. At 1, a factor of 0.8
                        // gives 0.8, held at 1.
                        scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                        image.setScaleX(scale);
                        image.setScaleY(scale);
                        return true;
                    }
                });
        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every touch goes to the detector, and its result decides whether the event is
                // consumed.
                return detector.onTouchEvent(event);
            }
        });
        return image;
    }
}
