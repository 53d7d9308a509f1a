/*
 * Shows a swipeable, full-screen pager over the wallpapers held in the shared Callback.arrayList,
 * with a details panel (views, rating, size, counters, favourite state) for the page in view. Each
 * page change redraws the panel, posts a "view" update to the server and, at the last loaded item,
 * fetches the next page of the list chosen by pos_type. The set, download and share buttons pass a
 * permission check before reaching Helper, whose callback runs performActions; that method either
 * saves the image or, for a locked premium item, opens the subscription screen. A Palette colour
 * taken from each image tints the buttons and is cached on its item, and download counts are
 * posted when a sticky EventAction arrives between onStart and onStop.
 */
package lantevik.hd.wallpaper.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lantevik.lk.AppCompat;
import androidx.lantevik.lk.AppCompatActivity;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import lantevik.hd.wallpaper.R;
import lantevik.hd.wallpaper.asyncTask.LoadStatus;
import lantevik.hd.wallpaper.asyncTask.LoadUpdateTask;
import lantevik.hd.wallpaper.asyncTask.LoadWallpaper;
import lantevik.hd.wallpaper.callback.Callback;
import lantevik.hd.wallpaper.dialog.FeedBackDialog;
import lantevik.hd.wallpaper.dialog.ReviewDialog;
import lantevik.hd.wallpaper.dialog.VerifyDialog;
import lantevik.hd.wallpaper.interfaces.SuccessListener;
import lantevik.hd.wallpaper.interfaces.UpdateListener;
import lantevik.hd.wallpaper.interfaces.WallpaperListener;
import lantevik.hd.wallpaper.item.ItemWallpaper;
import lantevik.hd.wallpaper.utils.ApplicationUtil;
import lantevik.hd.wallpaper.utils.EventAction;
import lantevik.hd.wallpaper.utils.GlobalBus;
import lantevik.hd.wallpaper.utils.SharedPref;
import lantevik.hd.wallpaper.utils.helper.Helper;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WallpaperDetailsActivity extends AppCompatActivity {

    /**
     * Pages are indexed exactly like Callback.arrayList, so an index from getCurrentItem can be
     * used directly on that list.
     */
    ViewPager viewpager;
    ImagePagerAdapter pagerAdapter;
    /**
     * position is the index of the visible wallpaper. pos_type picks the list that paging
     * continues: 0 latest, 1 most viewed, 2 most rated, 3 one category (needs cid), 4 favourites;
     * any other value stops paging with a "no data" message.
     */
    int position = 0, pos_type = 0;
    RelativeLayout coordinatorLayout;
    TextView tv_title, tv_views, tv_resolution, tv_size, tv_type, tv_share, tv_set, tv_downloads;
    RatingBar rating;
    /**
     * Holds the instance built with the action callback in onCreate, which all later calls use.
     */
    Helper helper;
    SharedPref sharedPref;
    LikeButton fav;
    ImageView iv_setAs, iv_download, iv_star ,iv_share, iv_fav;
    /**
     * Next page number for getLatestData. onCreate overwrites it from the "page" extra, where the
     * default 0 turns further loading off, and it only grows after a non-empty batch.
     */
    int page = 2;
    /**
     * isOver becomes true once the server returns an empty batch and is never cleared here.
     * isLoading is false only while a page request is running, so reaching the last page again
     * during that time sends no second request.
     */
    Boolean isOver = false, isLoading = true;
    /**
     * Passed with every list request; getStringExtra returns null when the extra is absent, so
     * this can be null after onCreate.
     */
    String color_ids = "";
    /**
     * Read from the intent only for category lists (pos_type 3); otherwise it stays empty.
     */
    String cid = "";
    /**
     * One request code for all three permission branches in checkPer, matched again in
     * onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 102;
    /**
     * Remembers which button was tapped so the same action can be replayed once a permission
     * prompt is answered with a grant.
     */
    private String selectedAction = "";
    // Picasso holds a Target only weakly: this keeps loadVibrantColor's callback until it is called.
    private Target target;

    /**
     * Order matters here: views are found, the pager gets its adapter and start position, and only
     * then is the first page's data loaded, because the initial setCurrentItem does not reach the
     * page listener added afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No setContentView appears in this method, so the views looked up here must already be
        // inflated by super.onCreate.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout draws under a transparent status bar; the fixed top margin pushes the toolbar
        // down from the very top of the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 55;
        toolbar.setLayoutParams(params);
        // The empty title leaves only the navigation icon and menu on the bar over the image.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Same effect as the home item handled in onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        helper = new Helper(this);
        sharedPref = new SharedPref(this);
        // The callback receives an action string (set wallpaper, download or share) and hands it
        // to performActions, which makes the premium check and the save.
        helper = new Helper(WallpaperDetailsActivity.this, (code, action) -> {
            Log.d("TAG", "onCreate: called");
            performActions(action);
        });

        // The "pos" and "page" extras both default to 0, meaning the first item and no further
        // paging.
        position = getIntent().getIntExtra("pos", 0);
        pos_type = getIntent().getIntExtra("pos_type", 0);
        page = getIntent().getIntExtra("page", 0);
        color_ids = getIntent().getStringExtra("color_ids");
        if (pos_type == 3) {
            cid = getIntent().getStringExtra("cid");
        }

        coordinatorLayout = findViewById(R.id.rl);
        tv_views = findViewById(R.id.tv_details_views);
        tv_title = findViewById(R.id.tv_details_cat);
        tv_resolution = findViewById(R.id.tv_details_resolution);
        tv_size = findViewById(R.id.tv_details_size);
        tv_type = findViewById(R.id.tv_details_type);
        rating = findViewById(R.id.rating_wall_details);
        fav = findViewById(R.id.details_fav);
        iv_setAs = findViewById(R.id.iv_setAs);
        iv_download = findViewById(R.id.iv_download);
        iv_star = findViewById(R.id.iv_star);
        iv_share = findViewById(R.id.iv_share);
        iv_fav = findViewById(R.id.iv_fav);
        tv_share = findViewById(R.id.tv_details_share);
        tv_set = findViewById(R.id.tv_details_set);
        tv_downloads = findViewById(R.id.tv_details_downloads);

        // The adapter must be attached before setCurrentItem, because the pager clamps the index
        // to the adapter's count and ignores it with no adapter.
        pagerAdapter = new ImagePagerAdapter();
        viewpager = findViewById(R.id.vp_wall_details);
        viewpager.setAdapter(pagerAdapter);
        viewpager.setCurrentItem(position);
        // Only onPageSelected does work; the scroll callbacks are required by the interface and
        // left empty.
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // The parameter shadows the field, so the field is set through the outer-class
                // reference; getCurrentItem gives the same index here.
                WallpaperDetailsActivity.this.position = viewpager.getCurrentItem();
                getData();
                // The button colour for the new page is only loaded after this update succeeds,
                // via loadVibrantColor in its onEnd; offline, the new page keeps the previous
                // tint.
                updateData("view", WallpaperDetailsActivity.this.position);

                // Example: 20 items loaded, page 2, user reaches index 19, so page 2 is requested.
                // While it runs isLoading is false, and after an empty answer isOver blocks all
                // later requests.
                if (isLoading && page != 0 && !isOver) {
                    if (WallpaperDetailsActivity.this.position == Callback.arrayList.size() - 1) {
                        getLatestData();
                    }
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // These three calls fill the first page directly, since the listener above is not called
        // for it.
        getData();
        updateData("view", position);
        loadVibrantColor(position);

        // The like listener is attached only for a logged-in user at creation. Otherwise a tap
        // opens the login flow, or toggles the favourite once the user has logged in.
        if (sharedPref.isLogged()) {
            fav.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    try {
                        loadFav();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void unLiked(LikeButton likeButton) {
                    try {
                        loadFav();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            fav.setOnClickListener(view -> {
                if (!sharedPref.isLogged()) {
                    helper.clickLogin();
                } else {
                    loadFav();
                }
            });
        }

        // Each action button stores its action before checkPer, because when checkPer has to ask
        // for permission it returns false and onRequestPermissionsResult replays selectedAction.
        iv_setAs.setOnClickListener(view -> {
            selectedAction = getString(R.string.set_wallpaper);
            if (checkPer()) {
                helper.showInterAd(0, getString(R.string.set_wallpaper));
            }
        });

        iv_download.setOnClickListener(v -> {
            selectedAction = getString(R.string.download);
            if (checkPer()) {
                helper.showInterAd(0, getString(R.string.download));
            }
        });

        iv_share.setOnClickListener(v -> {
            selectedAction = getString(R.string.share);
            if (checkPer()) {
                helper.showInterAd(0, getString(R.string.share));
            }
        });

        // Rating needs no storage permission and goes straight to the dialog.
        iv_star.setOnClickListener(view -> showRateDialog());
    }

    /**
     * Reached from the Helper callback and from onRequestPermissionsResult. Share and
     * set-wallpaper counts are posted here; download counts are posted by onDownload when an
     * EventAction arrives.
     */
    private void performActions(String action) {
        // When is_save is false the save is skipped and the subscription screen opens instead.
        if (is_save()) {
            if (action.equals(getString(R.string.share))) {
                updateData(getString(R.string.share), viewpager.getCurrentItem());
            } else if (action.equals(getString(R.string.set_wallpaper))) {
                updateData(getString(R.string.set_wallpaper), viewpager.getCurrentItem());
            }
            // Saves the current page's image URL with the chosen action; the layout is passed
            // along with it.
            helper.saveImage(Callback.arrayList.get(viewpager.getCurrentItem()).getImage(), action, coordinatorLayout, "wallpaper");
        } else {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing subscription screen in the task instead
            // of stacking another one.
            Intent intent = new Intent(WallpaperDetailsActivity.this, BillingSubscribeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Calls checkPer, which may show the permission prompt as a side effect.
     */
    private boolean is_save() {
        if (checkPer()) {
            Log.d("TAG", "is_save: " + Callback.arrayList.get(viewpager.getCurrentItem()).isPremium());
            // A free item always passes; a premium one passes only when Callback.isPurchases is
            // TRUE, and a null value counts as not purchased.
            return (!Callback.arrayList.get(viewpager.getCurrentItem()).isPremium() || Boolean.TRUE.equals(Callback.isPurchases));
        }
        return false;
    }

    /**
     * Builds the next page request for the current list type, then runs LoadWallpaper
     * asynchronously; results are appended to the shared list that the pager reads.
     */
    private void getLatestData() {
        if (helper.isNetworkAvailable()) {
            RequestBody requestBody = null;
            boolean isError = false;

            // Each list type maps to its own API name with the same page and colour filter; only
            // the category call adds cid.
            if (pos_type == 0) {
                requestBody = helper.getAPIRequest("get_Latest", page, color_ids, "", "", "", new SharedPref(this).getUserId(), "", "", "", "", "", "", "", null);
            } else if (pos_type == 1) {
                requestBody = helper.getAPIRequest("get_most_viewed", page, color_ids, "", "", "", new SharedPref(this).getUserId(), "", "", "", "", "", "", "", null);
            } else if (pos_type == 2) {
                requestBody = helper.getAPIRequest("get_wallpaper_most_rated", page, color_ids, "", "", "", new SharedPref(this).getUserId(), "", "", "", "", "", "", "", null);
            } else if (pos_type == 3) {
                requestBody = helper.getAPIRequest("get_cat_well", page, color_ids, cid, "", "", new SharedPref(this).getUserId(), "", "", "", "", "", "", "", null);
            } else if (pos_type == 4) {
                requestBody = helper.getAPIRequest("get_favorite_post", page, color_ids, "", "", "", new SharedPref(this).getUserId(), "", "", "", "", "", "", "wallpaper", null);
            } else {
                showSnackBar(false, getString(R.string.err_no_data_found));
                isError = true;
            }

            // onStart marks the request as running and shows the spinner; onEnd always clears
            // both, whatever the result.
            LoadWallpaper loadWallpaper = new LoadWallpaper(new WallpaperListener() {
                @Override
                public void onStart() {
                    isLoading = false;
                    findViewById(R.id.pb_load).setVisibility(View.VISIBLE);
                    showSnackBar(false, getResources().getString(R.string.loading));
                }

                @Override
                public void onEnd(String success, String verifyStatus, String message, ArrayList<ItemWallpaper> arrayList) {
                    // Any success other than "1" leaves the list and the page number unchanged, so
                    // the next arrival at the last page tries the same page again.
                    if (success.equals("1")) {
                        if (!verifyStatus.equals("-1")) {
                            // An empty batch marks the end of the list and stops paging for the
                            // rest of this screen.
                            if (arrayList.isEmpty()) {
                                isOver = true;
                            } else {
                                // Example: page 2 returns 10 items, page becomes 3 and the list
                                // grows by 10; notifyDataSetChanged makes the pager see the larger
                                // count.
                                page = page + 1;
                                Callback.arrayList.addAll(arrayList);
                                pagerAdapter.notifyDataSetChanged();
                                showSnackBar(true, getResources().getString(R.string.added));
                            }
                        } else {
                            // A verify status of "-1" shows an unauthorized-access dialog with the
                            // server message instead of adding items.
                            new VerifyDialog(WallpaperDetailsActivity.this, getString(R.string.err_unauthorized_access), message);
                        }
                    }
                    isLoading = true;
                    findViewById(R.id.pb_load).setVisibility(View.GONE);
                }
            }, requestBody);

            if (!isError) {
                loadWallpaper.execute();
            }
        } else {
            showSnackBar(false, getString(R.string.err_internet_not_connected));
        }
    }

    /**
     * Redraws the details panel from the item in view. The counts are stored as strings; an empty
     * one becomes "0" before parsing.
     */
    private void getData() {
        try {
            // Any exception, such as a non-numeric count or an index outside the list, ends the
            // redraw at that point and leaves the remaining views showing their earlier values.
            ItemWallpaper wallpaperItem = Callback.arrayList.get(viewpager.getCurrentItem());
            if (wallpaperItem != null) {
                tv_views.setText(ApplicationUtil.format(Integer.parseInt(wallpaperItem.getTotalViews().isEmpty() ? "0" : wallpaperItem.getTotalViews())));
                // Example: name "Sunset", category "Nature" gives "Sunset - Nature"; an empty name
                // shows the category alone.
                tv_title.setText(wallpaperItem.getImageName().isEmpty() ? wallpaperItem.getCName() : wallpaperItem.getImageName() + " - " + wallpaperItem.getCName());
                tv_resolution.setText(wallpaperItem.getResolution().isEmpty() ? "" : wallpaperItem.getResolution());
                tv_size.setText(wallpaperItem.getSize().isEmpty() ? "" : wallpaperItem.getSize());
                tv_type.setText(ApplicationUtil.getImageType(!wallpaperItem.getImage().isEmpty() ? wallpaperItem.getImage() : ""));
                // The average is parsed as an integer, so the bar only shows whole stars.
                rating.setRating(Integer.parseInt(wallpaperItem.getAverageRate().isEmpty() ? "0" : wallpaperItem.getAverageRate()));
                fav.setLiked(wallpaperItem.getIsFav());

                // The premium badge shows only for a premium item while nothing has been
                // purchased; a null purchase flag counts as not purchased.
                if (wallpaperItem.isPremium()) {
                    findViewById(R.id.iv_premium).setVisibility(!Boolean.TRUE.equals(Callback.isPurchases) ? View.VISIBLE : View.GONE);
                } else {
                    findViewById(R.id.iv_premium).setVisibility(View.GONE);
                }

                tv_share.setText(ApplicationUtil.format(Integer.parseInt(wallpaperItem.getTotalShare().isEmpty() ? "0" : wallpaperItem.getTotalShare())));
                tv_set.setText(ApplicationUtil.format(Integer.parseInt(wallpaperItem.getTotalSet().isEmpty() ? "0" : wallpaperItem.getTotalSet())));
                tv_downloads.setText(ApplicationUtil.format(Integer.parseInt(!wallpaperItem.getTotalDownloads().isEmpty() ? wallpaperItem.getTotalDownloads() : "0")));

                // A cached colour of 0 means none is known yet, so the tint is left as it is until
                // loadVibrantColor or whiteVibrantColor sets it.
                if (wallpaperItem.getVibrantColor() != 0) {
                    try {
                        iv_setAs.setBackgroundTintList(ColorStateList.valueOf(wallpaperItem.getVibrantColor()));
                        iv_download.setBackgroundTintList(ColorStateList.valueOf(wallpaperItem.getVibrantColor()));
                        iv_star.setBackgroundTintList(ColorStateList.valueOf(wallpaperItem.getVibrantColor()));
                        iv_share.setBackgroundTintList(ColorStateList.valueOf(wallpaperItem.getVibrantColor()));
                        iv_fav.setBackgroundTintList(ColorStateList.valueOf(wallpaperItem.getVibrantColor()));
                    } catch (Exception e) {
                        // If tinting fails, the cached colour is cleared and the buttons turn
                        // white.
                        whiteVibrantColor(viewpager.getCurrentItem());
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one counter update for the item at pos. The type must be "view" or one of the
     * download, share or set-wallpaper strings, which map to the API action names "download",
     * "share" and "set_wallpaper".
     */
    private void updateData(final String update_type, final int pos) {
        try {
            if (helper.isNetworkAvailable()) {
                RequestBody requestBody = null;
                boolean isError = false;

                if (update_type.equals("view")) {
                    requestBody = helper.getAPIRequest("single_wallpaper", 0, Callback.arrayList.get(pos).getId(), "", "", "", new SharedPref(this).getUserId(), "", "", "", "", "", "", "view", null);
                } else if (update_type.equals(getString(R.string.download))) {
                    requestBody = helper.getAPIRequest("single_wallpaper", 0, Callback.arrayList.get(pos).getId(), "", "", "", new SharedPref(this).getUserId(), "", "", "", "", "", "", "download", null);
                } else if (update_type.equals(getString(R.string.share))) {
                    requestBody = helper.getAPIRequest("single_wallpaper", 0, Callback.arrayList.get(pos).getId(), "", "", "", new SharedPref(this).getUserId(), "", "", "", "", "", "", "share", null);
                } else if (update_type.equals(getString(R.string.set_wallpaper))) {
                    requestBody = helper.getAPIRequest("single_wallpaper", 0, Callback.arrayList.get(pos).getId(), "", "", "", new SharedPref(this).getUserId(), "", "", "", "", "", "", "set_wallpaper", null);
                } else {
                    // Any other type sends nothing.
                    isError = true;
                }

                // Only onEnd is used: on success it writes the returned totals into the item at
                // pos and redraws the panel.
                LoadUpdateTask loadUpdateTask = new LoadUpdateTask(new UpdateListener() {
                    @Override
                    public void onStart() {
                        // empty
                    }

                    @Override
                    public void onEnd(String success, String totalDown, String totalResolution, String totalSize, String totalSet, String totalShare) {
                        // Anything other than "1" leaves the item unchanged and redraws nothing.
                        if (success.equals("1")) {
                            // A view counts locally as one more, e.g. "12" becomes "13", and an
                            // empty count as zero. The server's totals below overwrite a field
                            // only when non-empty.
                            if (update_type.equals("view")) {
                                int totalViews = Integer.parseInt(Callback.arrayList.get(pos).getTotalViews().isEmpty() ? "0" : Callback.arrayList.get(pos).getTotalViews());
                                Callback.arrayList.get(pos).setTotalViews("" + (totalViews + 1));
                            }

                            if (!totalDown.isEmpty()) Callback.arrayList.get(pos).setTotalDownloads(totalDown);
                            if (!totalResolution.isEmpty()) Callback.arrayList.get(pos).setResolution(totalResolution);
                            if (!totalSize.isEmpty()) Callback.arrayList.get(pos).setSize(totalSize);
                            if (!totalSet.isEmpty()) Callback.arrayList.get(pos).setTotalSet(totalSet);
                            if (!totalShare.isEmpty()) Callback.arrayList.get(pos).setTotalShare(totalShare);
                            // getData reads the page in view, not pos, so a swipe during the
                            // request shows the newer page's data.
                            getData();
                            // This is where a newly shown page gets its colour; if the update
                            // fails or the device is offline, no colour is loaded for that page.
                            loadVibrantColor(pos);
                        }
                    }
                }, requestBody);

                if (!isError) {
                    loadUpdateTask.execute();
                }
            } else {
                // Offline, only the message shows; no counter is changed locally.
                showSnackBar(false, getString(R.string.err_internet_not_connected));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the image's vibrant colour once per item. A cached value other than 0 skips all work.
     */
    private void loadVibrantColor(final int pos) {
        if (Callback.arrayList.get(pos).getVibrantColor() == 0) {
            try {
                // The image is center-cropped to 200 by 200 pixels, a small bitmap that keeps
                // Palette's work cheap.
                Picasso.get().load(Callback.arrayList.get(pos).getImage()).centerCrop().resize(200, 200).into(target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        try {
                            // Palette generates off the main thread and calls back on the main
                            // thread, so the views can be tinted here.
                            Palette.from(bitmap).generate(palette -> {
                                if (palette != null) {
                                    try {
                                        // When the image has no vibrant swatch the default 0 is
                                        // stored, which leaves the item uncached and makes the
                                        // next call try again.
                                        int vibrantColor = palette.getVibrantColor(0);
                                        Callback.arrayList.get(pos).setVibrantColor(vibrantColor);
                                        // The colour is cached for any page, but only tints the
                                        // buttons if that page is still the one in view.
                                        if (pos == viewpager.getCurrentItem()) {
                                            iv_setAs.setBackgroundTintList(ColorStateList.valueOf(vibrantColor));
                                            iv_download.setBackgroundTintList(ColorStateList.valueOf(vibrantColor));
                                            iv_star.setBackgroundTintList(ColorStateList.valueOf(vibrantColor));
                                            iv_share.setBackgroundTintList(ColorStateList.valueOf(vibrantColor));
                                            iv_fav.setBackgroundTintList(ColorStateList.valueOf(vibrantColor));
                                        }
                                    } catch (Exception e) {
                                        whiteVibrantColor(pos);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // A failed download falls back to white buttons and clears the cached
                        // colour.
                        whiteVibrantColor(pos);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // empty
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the cached colour to 0 and tints the buttons white, but only if pos is still the
     * visible page.
     */
    private void whiteVibrantColor(int pos) {
        try {
            // 0 is the "no colour" marker that makes loadVibrantColor fetch again for this item
            // later.
            Callback.arrayList.get(pos).setVibrantColor(0);
            if (pos == viewpager.getCurrentItem()) {
                iv_setAs.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(WallpaperDetailsActivity.this, R.color.white)));
                iv_download.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(WallpaperDetailsActivity.this, R.color.white)));
                iv_star.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(WallpaperDetailsActivity.this, R.color.white)));
                iv_share.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(WallpaperDetailsActivity.this, R.color.white)));
                iv_fav.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(WallpaperDetailsActivity.this, R.color.white)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the review dialog for the page in view with its id and the user's previous rating and
     * message; offline only a message appears.
     */
    private void showRateDialog() {
        if (helper.isNetworkAvailable()) {
            new ReviewDialog(this, new ReviewDialog.RatingDialogListener() {
                @Override
                public void onGetRating(String userRating, String userMessage) {
                    // The user's input is stored at once, before the server answers; each callback
                    // indexes the page in view when it runs, not when the dialog opened.
                    Callback.arrayList.get(viewpager.getCurrentItem()).setUserRating(userRating);
                    Callback.arrayList.get(viewpager.getCurrentItem()).setUserMessage(userMessage);
                }
                @Override
                public void onShow() {
                    // empty
                }
                @Override
                public void onDismiss(String success, String isRate, String message, int avg_rate, String userRating, String userMessage) {
                    // The server message shows on any success, even when no rating was recorded.
                    if (success.equals("1")) {
                        if (isRate.equals("1")) {
                            try {
                                // The average comes back from the server, while the total is
                                // counted up locally: "7" becomes "8", and an empty total becomes
                                // "1".
                                Callback.arrayList.get(viewpager.getCurrentItem()).setAverageRate(String.valueOf(avg_rate));
                                String totalRate = Callback.arrayList.get(viewpager.getCurrentItem()).getTotalRate();
                                Callback.arrayList.get(viewpager.getCurrentItem()).setTotalRate(String.valueOf((totalRate.isEmpty() ? 0 : Integer.parseInt(totalRate)) + 1));
                                Callback.arrayList.get(viewpager.getCurrentItem()).setUserRating(userRating);
                                Callback.arrayList.get(viewpager.getCurrentItem()).setUserMessage(userMessage);
                                rating.setRating(avg_rate);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        showSnackBar(false, message);
                    } else {
                        showSnackBar(false, getString(R.string.err_server_not_connected));
                    }
                }
            }).showDialog(Callback.arrayList.get(viewpager.getCurrentItem()).getId(),
                    Callback.arrayList.get(viewpager.getCurrentItem()).getUserRating(),
                    Callback.arrayList.get(viewpager.getCurrentItem()).getUserMessage(), "wallpaper");
        } else {
            showSnackBar(false, getString(R.string.err_internet_not_connected));
        }
    }

    /**
     * Toggles the favourite for the page in view; without a login it opens the login flow, and
     * offline it only shows a message.
     */
    private void loadFav() {
        if (sharedPref.isLogged()) {
            if (helper.isNetworkAvailable()) {
                // pos is captured when the request is built so the result is written to the item
                // that was toggled, even after a swipe.
                int pos = viewpager.getCurrentItem();
                new LoadStatus(new SuccessListener() {
                    @Override
                    public void onStart() {
                        // Flips the button at once, before the server answers.
                        fav.setLiked(!Callback.arrayList.get(viewpager.getCurrentItem()).getIsFav());
                    }

                    @Override
                    public void onEnd(String success, String isFav, String message) {
                        if (success.equals("1")) {
                            // The server's "1" or other value sets the stored favourite state.
                            Callback.arrayList.get(pos).setIsFav(isFav.equals("1"));
                            // The button then shows the state of whichever page is in view now.
                            fav.setLiked(Callback.arrayList.get(viewpager.getCurrentItem()).getIsFav());
                            showSnackBar(true, message);
                        } else {
                            showSnackBar(false, getString(R.string.err_server_not_connected));
                        }
                    }
                }, helper.getAPIRequest("favorite_post", 0, Callback.arrayList.get(viewpager.getCurrentItem()).getId(), "", "", "", sharedPref.getUserId(), "", "", "", "", "", "", "wallpaper", null)).execute();
            } else {
                showSnackBar(false, getString(R.string.err_internet_not_connected));
            }
        } else {
            helper.clickLogin();
        }
    }

    /**
     * Theme and compat values come from ApplicationUtil and AppCompat for the base class hooks.
     */
    @Override
    public int setApplicationThemes() {
        return ApplicationUtil.isTheme();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    /**
     * Short snackbar on the root layout; success only chooses the success background drawable.
     */
    public void showSnackBar(boolean success, String message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundResource(success ? R.drawable.bg_snack_bar_success : R.drawable.bg_snack_bar);
        snackbar.show();
    }

    /**
     * Returns true only when the permission for this Android version is already granted:
     * READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE from API 29, WRITE_EXTERNAL_STORAGE
     * below. Otherwise it asks for it and returns false, and the action continues in
     * onRequestPermissionsResult.
     */
    private boolean checkPer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(WallpaperDetailsActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return false;
            }
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(WallpaperDetailsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return false;
            }
            return true;
        } else {
            if (ContextCompat.checkSelfPermission(WallpaperDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return false;
            }
            return true;
        }
    }

    /**
     * Only the first grant result is checked, since each request asks for one permission. A grant
     * replays selectedAction; a denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isPermissionGranted = false;

        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = true;
            }

            if (isPermissionGranted) {
                performActions(selectedAction);
            } else {
                Toast.makeText(WallpaperDetailsActivity.this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wallpaper, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returning true marks home and the bug report as handled; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.item_bug) {
            // The bug report is sent with the current wallpaper's id and the "wallpaper" type.
            if (Callback.arrayList.get(viewpager.getCurrentItem()) != null) {
                new FeedBackDialog(this).showDialog(Callback.arrayList.get(viewpager.getCurrentItem()).getId(), "wallpaper");
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Sticky delivery on the main thread: an EventAction posted while this screen was stopped is
     * still delivered when onStart registers it again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDownload(EventAction eventAction) {
        try {
            updateData(getString(R.string.download), viewpager.getCurrentItem());
            // The sticky event is removed on both paths so it is not delivered again at the next
            // registration.
            GlobalBus.getBus().removeStickyEvent(eventAction);
        } catch (Exception e) {
            GlobalBus.getBus().removeStickyEvent(eventAction);
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop; EventBus throws if the same subscriber registers
        // twice.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        GlobalBus.getBus().unregister(this);
        super.onStop();
    }

    /**
     * Layout resource for the base class hook.
     */
    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_wallpaper_details;
    }

    /**
     * Builds one page per entry of the shared list. PagerAdapter's default getItemPosition keeps
     * existing pages, so notifyDataSetChanged after an append only adds pages at the end.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private final LayoutInflater inflater;

        ImagePagerAdapter() {
            inflater = getLayoutInflater();
        }
        /**
         * The count follows the shared list, so any change to it must be followed by
         * notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return Callback.arrayList.size();
        }
        /**
         * instantiateItem returns the page view itself as its key, so a plain equality check
         * matches them.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
        /**
         * Each page inflates a zoomable image view and loads the full image with Picasso, with a
         * dark or light placeholder chosen from the theme.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View imageLayout = inflater.inflate(R.layout.layout_pv_wall, container, false);
            TouchImageView imageView = imageLayout.findViewById(R.id.iv_wallpaper);
            final ProgressBar progressBar = imageLayout.findViewById(R.id.pb_wall_details);

            Log.d("TAG", "instantiateItem: " + Callback.arrayList.get(position).isPremium());

            // The spinner hides on success and on error, so a failed image leaves only the
            // placeholder.
            Picasso.get()
                    .load(Callback.arrayList.get(position).getImage())
                    .placeholder(ApplicationUtil.isDarkMode() ? R.drawable.ic_placeholder_portrait_n : R.drawable.ic_placeholder_portrait_l)
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
            // The view is added and also returned, as the key destroyItem later receives.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        /**
         * The object is the view returned by instantiateItem, so it can be removed directly.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
