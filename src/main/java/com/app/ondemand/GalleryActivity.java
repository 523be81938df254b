/*
 * Shows an ad's photos in a horizontal Gallery, where a tap on an item switches between its
 * thumbnail and its full photo. init_data fills adPhotos from SearchFragment.selectedAdsPhotoView
 * when a selection exists, otherwise from the fixed IMAGES list. ImageAdapter then builds each
 * item view with both images and keeps them in a PhotoViewHolder stored as the view's tag. An item
 * click stores the clicked view in mCurrentViewSelected and calls zoomInOutPhotoView. That method
 * flips the holder's isZoom flag and animates the photo in or out, fixing visibility when the
 * animation ends. mHandler re-reads adPhotos into the list when it receives UPDATE_DATASET_VIEW.
 */
package com.app.ondemand;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.app.ondemand.provider.AdPhoto;

import java.util.ArrayList;

public class GalleryActivity extends Activity {
    private final String TAG = "DowloadedPhotos";
    private int SCREEN_W = 480;
    private int SCREEN_H = 640;
    private Gallery gallery;

    private GestureDetector gestureScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_activity);

        // Replaces the 480x640 defaults with the real display size in pixels.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        SCREEN_H = displaymetrics.heightPixels;
        SCREEN_W = displaymetrics.widthPixels;

        // Must run before the adapter is set, because getCount reads adPhotos and an empty list
        // would show no items.
        init_data();

        gallery = (Gallery) findViewById(R.id.galleryPhoto);
        mAdapter = new ImageAdapter(this);

        gallery.setAdapter(mAdapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v,
                                    int position, long id) {
                // zoomInOutPhotoView reads its target from this field rather than a parameter, so
                // the click must be recorded first.
                mCurrentViewSelected = v;
                zoomInOutPhotoView();
            }
        });

        findViewById(R.id.btnCloseGallery).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // onDoubleTap in MyGestureDetector also calls zoomInOutPhotoView, which acts on whatever
        // item the last click recorded.
        this.gestureScanner = new GestureDetector(
                new MyGestureDetector());
    }

    @Override
    protected void onDestroy() {
        // Clears the shared selection on exit so that a later open without a fresh selection falls
        // back to the IMAGES list; a rotation keeps it for the recreated gallery.
        if (isFinishing()) SearchFragment.selectedAdsPhotoView = null;
        super.onDestroy();
    }

    private void init_data() {

        if (SearchFragment.selectedAdsPhotoView != null) {
            // Uses the selected object's list reference directly instead of building a new list.
            adPhotos = SearchFragment.selectedAdsPhotoView.adPhotos;
        } else {

            // Each fallback URL serves as both thumbnail and full image, giving one entry per
            // IMAGES string.
            for (int i = 0; i < IMAGES.length; i++) {
                AdPhoto img = new AdPhoto();
                img.thumb = IMAGES[i];
                img.url = IMAGES[i];
                adPhotos.add(img);
            }
        }
    }

    /**
     * Caches the two ImageViews of an item view so getView and zoomInOutPhotoView skip
     * findViewById. isZoom starts true, so the first tap zooms out.
     */
    static class PhotoViewHolder {
        ImageView photo;
        ImageView thumb;
        boolean isZoom = true;
    }

    View mCurrentViewSelected;

    /**
     * Toggles the flag first and then picks the animation from the new value. From the initial
     * true, the first tap sets false and plays out_anim, ending with the thumbnail visible and the
     * photo gone. The second tap sets true and plays in_anim over a hidden thumbnail.
     */
    private void zoomInOutPhotoView() {
        final PhotoViewHolder viewHolder = (PhotoViewHolder) mCurrentViewSelected
                .getTag();
        viewHolder.isZoom = !viewHolder.isZoom;

        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs after either animation. Zooming in keeps the thumbnail hidden; zooming out
                // restores the thumbnail and removes the photo only once the out animation has
                // finished, so the photo stays visible while it plays.
                if (viewHolder.isZoom) {
                    viewHolder.thumb.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.thumb.setVisibility(View.VISIBLE);
                    viewHolder.photo.setVisibility(View.GONE);
                }

            }
        };
        if (viewHolder.isZoom) {
            Animation anim_in = AnimationUtils.loadAnimation(this,
                    R.anim.in_anim);
            anim_in.setAnimationListener(listener);
            // The photo must be visible before the animation starts, because it may have been set
            // to GONE by a previous zoom out.
            viewHolder.photo.setVisibility(View.VISIBLE);
            viewHolder.photo.startAnimation(anim_in);

            viewHolder.thumb.setVisibility(View.INVISIBLE);
        } else {
            Animation anim_out = AnimationUtils.loadAnimation(this,
                    R.anim.out_anim);
            anim_out.setAnimationListener(listener);
            viewHolder.photo.startAnimation(anim_out);
        }
    }

    public class ImageAdapter extends BaseAdapter {
        int GalItemBg;
        private Context cont;

        public ImageAdapter(Context c) {
            cont = c;
        }

        public int getCount() {
            return adPhotos.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView and its tagged holder when the Gallery supplies one. Otherwise it
         * inflates a new item view and tags it with a fresh holder, so getTag in
         * zoomInOutPhotoView always finds a holder.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) cont
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.gallery_photo_item, parent,
                        false);

                // holder for better performance
                viewHolder = new PhotoViewHolder();
                viewHolder.thumb = (ImageView) convertView
                        .findViewById(R.id.ivAdPhotoThumb);
                viewHolder.photo = (ImageView) convertView
                        .findViewById(R.id.ivAdPhoto);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PhotoViewHolder) convertView.getTag();

            }

            AdPhoto img = adPhotos.get(position);
            // A null entry binds no images, so a recycled view keeps the images of the item it
            // showed before.
            if (img != null) {
                BaseApplication.displayFadeInOutImage(img.url,
                        viewHolder.photo, false);

                BaseApplication.displayImage(img.thumb, viewHolder.thumb, false);
            }

            return convertView;
        }
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            zoomInOutPhotoView();

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            return false;
        }

    }

    private ImageAdapter mAdapter;
    // Handling message that update data set
    private final int UPDATE_DATASET_VIEW = 101;
    /**
     * Refreshes the Gallery when a message with what equal to UPDATE_DATASET_VIEW arrives. The
     * mAdapter check covers messages handled before onCreate has created the adapter.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case UPDATE_DATASET_VIEW:

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    ArrayList<AdPhoto> adPhotos = new ArrayList<AdPhoto>();

    /**
     * Source list used by init_data only when no ad selection is shared.
     */
    final String[] IMAGES = new String[]{
            "https://lh6.googleusercontent.com/-8HO-4vIFnlw/URquZnsFgtI/AAAAAAAAAbs/WT8jViTF7vw/s1024/Antelope%252520Hallway.jpg",
            "https://lh4.googleusercontent.com/-WIuWgVcU3Qw/URqubRVcj4I/AAAAAAAAAbs/YvbwgGjwdIQ/s1024/Antelope%252520Walls.jpg",
            "https://lh5.googleusercontent.com/-bvmif9a9YOQ/URquea3heHI/AAAAAAAAAbs/rcr6wyeQtAo/s1024/Bee%252520and%252520Flower.jpg",
            "https://lh5.googleusercontent.com/-n7mdm7I7FGs/URqueT_BT-I/AAAAAAAAAbs/9MYmXlmpSAo/s1024/Bonzai%252520Rock%252520Sunset.jpg",
            "https://lh6.googleusercontent.com/-4CN4X4t0M1k/URqufPozWzI/AAAAAAAAAbs/8wK41lg1KPs/s1024/Caterpillar.jpg",
            "https://lh3.googleusercontent.com/-rrFnVC8xQEg/URqufdrLBaI/AAAAAAAAAbs/s69WYy_fl1E/s1024/Chess.jpg"};
}
