/*
 * Shows a swipeable pager of animated GIF items backed by the static shared list
 * arrayListLiveWallpapers, with counts, rating, favourite state and action buttons for the visible
 * item. Each page change refreshes the detail views through getData and reports a view through
 * updateData. At the last item it may fetch the next page through getLatestData, which appends to
 * the same list and notifies the adapter. The set, download and share buttons call
 * helper.showInterAd, and the callback given to Helper checks storage permission and premium
 * access before saving. Button tints come from a Palette of a downscaled copy and are cached on
 * each item.
 */
package lantevik.hd.wallpaper.activity;

import static lantevik.hd.wallpaper.callback.Callback.arrayListLiveWallpapers;
import static lantevik.hd.wallpaper.callback.Callback.isPurchases;
import static lantevik.hd.wallpaper.utils.ApplicationUtil.isDarkMode;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lantevik.lk.AppCompat;
import androidx.lantevik.lk.AppCompatActivity;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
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

/**
 * Pager page indices are indices into arrayListLiveWallpapers, since the adapter's count and items
 * both come from that list, so anything that adds to or reorders the list must call
 * pagerAdapter.notifyDataSetChanged.
 */
public class GIFDetailsActivity extends AppCompatActivity {

    Helper helper;
    SharedPref sharedPref;
    /**
     * Index of the visible page, seeded from the "pos" extra and kept current in onPageSelected.
     */
    int position = 0;
    /**
     * Which list is being paged, from the "pos_type" extra; getLatestData maps it to a request.
     */
    int pos_type = 0;
    /**
     * Next page number to request. The initial 2 is overwritten in onCreate by the "page" extra,
     * which defaults to 0, and a value of 0 turns paging off in onPageSelected.
     */
    int page = 2;
    /**
     * Set once a page request returns an empty list; after that onPageSelected requests no more
     * pages.
     */
    Boolean isOver = false;
    /**
     * True while no page request is in progress: the request's onStart clears it and onEnd sets it
     * again, so onPageSelected cannot start a second fetch while one is running.
     */
    Boolean isLoading = true;
    /**
     * Anchor view for every snack bar and the layout passed to saveImage.
     */
    RelativeLayout coordinatorLayout;
    ImageView iv_setAs, iv_download, iv_star, iv_share, iv_fav;
    RatingBar rating;
    LikeButton fav;
    TextView tv_views, tv_title, tv_size, tv_type, tv_resolution, tv_share, tv_set, tv_downloads;
    ViewPager viewpager;
    /**
     * Reads arrayListLiveWallpapers directly, so it must be notified after getLatestData appends
     * items.
     */
    ImagePagerAdapter pagerAdapter;
    // Picasso holds a Target only weakly: this keeps loadVibrantColor's callback until it is called.
    private Target target;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Draw behind a transparent status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Replaces the toolbar's layout params with full width, wrapped height and a fixed top
        // margin of 55 pixels, since the window now lays out under the status bar.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 55;
        toolbar.setLayoutParams(params);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The navigation icon and the home menu item both end in onBackPressed.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Built without a callback; it is replaced a few lines below before any listener can use
        // it.
        helper = new Helper(this);
        sharedPref = new SharedPref(this);

        // This Helper replaces the one built above and is the one every later call uses. The
        // callback's action is matched against the share and set-wallpaper labels so that
        // counter is reported before saving. Downloads are counted through onDownload instead.
        helper = new Helper(this, (code, action) -> {
            // A missing storage permission is only asked for: the user taps again once it is granted.
            if (!checkPer()) {
                return;
            }
            // Saving needs access to the item. Otherwise the subscribe screen opens.
            if(is_save()) {
                if (action.equals(getString(R.string.share))) {
                    updateData(getString(R.string.share), viewpager.getCurrentItem());
                } else if (action.equals(getString(R.string.set_wallpaper))) {
                    updateData(getString(R.string.set_wallpaper), viewpager.getCurrentItem());
                }
                // Saves the visible item's image with the same action string, the snack bar anchor
                // and the "live_wall" tag; for share and set-wallpaper the counter was reported
                // just above.
                helper.saveImage(arrayListLiveWallpapers.get(viewpager.getCurrentItem()).getImage(), action, coordinatorLayout, "live_wall");
            } else {
                // CLEAR_TOP reuses an existing subscribe screen in the task rather than stacking a
                // second one.
                Intent intent = new Intent(this, BillingSubscribeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Missing extras default to 0, so an intent without "page" turns paging off.
        position = getIntent().getIntExtra( "pos", 0);
        pos_type = getIntent().getIntExtra( "pos_type", 0);
        page = getIntent().getIntExtra( "page", 0);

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

        pagerAdapter = new ImagePagerAdapter();
        viewpager = findViewById(R.id.vp_wall_details);
        viewpager.setAdapter(pagerAdapter);
        // The current item is set before the listener is added, so onPageSelected does not fire
        // for the first page; getData, updateData and loadVibrantColor are called directly below
        // for it.
        viewpager.setCurrentItem(position);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) { }
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) { }
            public void onPageSelected(int pos) {
                position = viewpager.getCurrentItem();
                getData();
                updateData("view", position);
                // A fetch starts only on the last item when no request is running, paging is on
                // and the end has not been seen. Example: with 20 items, selecting index 19 with
                // page 3 requests page 3.
                if(isLoading && page != 0 && !isOver && position == arrayListLiveWallpapers.size()-1) {
                    getLatestData();
                }
            }
        });

        // First fill of the details, a view report and the tint for the starting item, which the
        // page listener does not cover.
        getData();
        updateData("view", position);
        loadVibrantColor(position);

        // For logged-in users liking and unliking both call loadFav, which asks the server to
        // toggle and then shows the state it returns.
        if (sharedPref.isLogged()) {
            fav.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    try {
                        loadFav();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void unLiked(LikeButton likeButton) {
                    try {
                        loadFav();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Logged-out users get a plain click that opens login, since no like listener is
            // attached. Once they have logged in, it toggles the favourite.
            fav.setOnClickListener(view -> {
                if(!sharedPref.isLogged()){
                    helper.clickLogin();
                } else {
                    loadFav();
                }
            });
        }

        // All three actions go through the ad step with the action label; the label decides in the
        // Helper callback which counter is reported.
        iv_setAs.setOnClickListener(view -> helper.showInterAd(0, getString(R.string.set_wallpaper)));
        iv_download.setOnClickListener(view -> helper.showInterAd(0, getString(R.string.download)));
        iv_share.setOnClickListener(view -> helper.showInterAd(0, getString(R.string.share)));
        iv_star.setOnClickListener(view -> showRateDialog());
    }

    /**
     * True only when storage permission is granted and the visible item is free or a purchase is
     * recorded. Example: a premium item with isPurchases null or false gives false even with
     * permission. checkPer may start a permission request as a side effect.
     */
    private boolean is_save(){
        return checkPer() && (!arrayListLiveWallpapers.get( viewpager.getCurrentItem()).isPremium() || Boolean.TRUE.equals(isPurchases));
    }

    /**
     * pos_type chooses the list being paged: 0 is latest, 1 is by total_views, 2 is by total_rate,
     * 3 is favourites keyed by user ID. Any other value shows a message and sends nothing, because
     * isParam stays false.
     */
    private void getLatestData() {
        boolean isParam = false;
        RequestBody requestBody = null;
        if (helper.isNetworkAvailable()) {
            if (pos_type == 0) {
                isParam = true;
                requestBody = helper.getAPIRequest("gif_latest", page, "", "", "", "", new SharedPref(this).getUserId(), "","","","", "", "","latest", null);
            } else if (pos_type == 1) {
                isParam = true;
                requestBody = helper.getAPIRequest("gif_latest", page, "", "", "", "", new SharedPref(this).getUserId(), "","","","", "", "","total_views",null);
            } else if (pos_type == 2) {
                isParam = true;
                requestBody = helper.getAPIRequest("gif_latest", page, "", "", "", "", new SharedPref(this).getUserId(), "","","","", "", "","total_rate",null);
            } else if (pos_type == 3) {
                isParam = true;
                requestBody = helper.getAPIRequest("get_favorite_post", page, "", "", "", "", new SharedPref(this).getUserId(), "","","","", "", "","gif",null);
            } else {
                showSnackBar(false, getString(R.string.err_no_data_found));
            }
            // The listener is built for every pos_type, but the task runs only when isParam was
            // set above.
            LoadWallpaper loadWallpaper = new LoadWallpaper(new WallpaperListener() {
                @Override
                public void onStart() {
                    isLoading = false;
                    findViewById(R.id.pb_load).setVisibility(View.VISIBLE);
                    showSnackBar(false, getResources().getString(R.string.loading));
                }
                @Override
                public void onEnd(String status, String verifyStatus, String message, ArrayList<ItemWallpaper> arrayList) {
                    // A status other than "1" adds nothing but still falls through to reset
                    // isLoading and hide the progress bar.
                    if (status.equals("1")) {
                        // A verifyStatus of "-1" means the session was rejected. A verify dialog
                        // is shown and nothing is added.
                        if (!verifyStatus.equals("-1")) {
                            if (arrayList.isEmpty()) {
                                isOver = true;
                            } else {
                                // The page is advanced only after a non-empty reply. Example: page
                                // 3 returns 20 items, so the next fetch asks for page 4, while an
                                // empty page 3 sets isOver and page stays 3.
                                page++;
                                arrayListLiveWallpapers.addAll(arrayList);
                                pagerAdapter.notifyDataSetChanged();
                                showSnackBar(true, getResources().getString(R.string.added));
                            }
                        } else {
                            new VerifyDialog(GIFDetailsActivity.this, getString(R.string.err_unauthorized_access), message);
                        }
                    }
                    isLoading = true;
                    findViewById(R.id.pb_load).setVisibility(View.GONE);
                }
            }, requestBody);
            if (isParam) {
                loadWallpaper.execute();
            }
        } else {
            showSnackBar(false, getString(R.string.err_internet_not_connected));
        }
    }

    /**
     * Copies the visible item's fields into the detail views. Empty counts show as 0, and an empty
     * image name shows only the category name, otherwise "name - category". Any exception, such as
     * a count that does not parse as an integer, is caught by the outer catch and leaves the
     * remaining views as they were.
     */
    private void getData() {
        try {
            ItemWallpaper itemWallpaper = arrayListLiveWallpapers.get(viewpager.getCurrentItem());
            if (itemWallpaper != null) {
                tv_views.setText(ApplicationUtil.format(Integer.parseInt( itemWallpaper.getTotalViews().isEmpty()? "0" : itemWallpaper.getTotalViews())));
                tv_title.setText(itemWallpaper.getImageName().isEmpty()? itemWallpaper.getCName() : itemWallpaper.getImageName()+" - "+itemWallpaper.getCName());
                tv_resolution.setText(itemWallpaper.getResolution().isEmpty()? "" : itemWallpaper.getResolution());
                tv_size.setText(itemWallpaper.getSize().isEmpty()? "" : itemWallpaper.getSize());
                tv_type.setText(ApplicationUtil.getImageType(itemWallpaper.getImage().isEmpty()? "" : itemWallpaper.getImage()));
                rating.setRating(Integer.parseInt( itemWallpaper.getAverageRate().isEmpty()? "0" : itemWallpaper.getAverageRate()));
                // Matches the like button to the cached favourite flag each time the page changes.
                fav.setLiked(itemWallpaper.getIsFav());
                // The premium badge is hidden for free items and for any item once a purchase is
                // recorded.
                if (itemWallpaper.isPremium()) {
                    findViewById(R.id.iv_premium).setVisibility(Boolean.TRUE.equals(isPurchases) ? View.GONE : View.VISIBLE);
                } else {
                    findViewById(R.id.iv_premium).setVisibility(View.GONE);
                }
                tv_share.setText(ApplicationUtil.format(Integer.parseInt( itemWallpaper.getTotalShare().isEmpty()? "0" : itemWallpaper.getTotalShare())));
                tv_set.setText(ApplicationUtil.format(Integer.parseInt( itemWallpaper.getTotalSet().isEmpty()? "0" : itemWallpaper.getTotalSet())));
                tv_downloads.setText(ApplicationUtil.format(Integer.parseInt( itemWallpaper.getTotalDownloads().isEmpty()? "0" : itemWallpaper.getTotalDownloads())));
                // A colour of 0 means none is cached yet, so the buttons keep their current tint
                // until loadVibrantColor supplies one.
                if (itemWallpaper.getVibrantColor() != 0){
                    try {
                        iv_setAs.setBackgroundTintList(ColorStateList.valueOf(itemWallpaper.getVibrantColor()));
                        iv_download.setBackgroundTintList(ColorStateList.valueOf(itemWallpaper.getVibrantColor()));
                        iv_star.setBackgroundTintList(ColorStateList.valueOf(itemWallpaper.getVibrantColor()));
                        iv_share.setBackgroundTintList(ColorStateList.valueOf(itemWallpaper.getVibrantColor()));
                        iv_fav.setBackgroundTintList(ColorStateList.valueOf(itemWallpaper.getVibrantColor()));
                    } catch (Exception e) {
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
     * Reports one action on the item at pos with a "single_gif" request whose last argument is
     * chosen from updateType: "view" or the download, share and set-wallpaper labels. Any other
     * type sets no request body and the task is not executed. On success the counts in the reply
     * are merged into the item and the views refreshed.
     */
    private void updateData(String updateType, int pos) {
        try {
            boolean isParam = false;
            RequestBody requestBody = null;
            if (helper.isNetworkAvailable()) {
                if (updateType.equals("view")) {
                    isParam = true;
                    requestBody = helper.getAPIRequest("single_gif", 0, arrayListLiveWallpapers.get(pos).getId() , "", "", "", new SharedPref(this).getUserId(), "","","","", "", "","view",null);
                } else if (updateType.equals(getString(R.string.download))) {
                    isParam = true;
                    requestBody = helper.getAPIRequest("single_gif", 0, arrayListLiveWallpapers.get(pos).getId() , "", "", "", new SharedPref(this).getUserId(), "","","","", "", "","download",null);
                } else if (updateType.equals(getString(R.string.share))) {
                    isParam = true;
                    requestBody = helper.getAPIRequest("single_gif", 0, arrayListLiveWallpapers.get(pos).getId() , "", "", "", new SharedPref(this).getUserId(), "","","","", "", "","share",null);
                } else if (updateType.equals(getString(R.string.set_wallpaper))) {
                    isParam = true;
                    requestBody = helper.getAPIRequest("single_gif", 0, arrayListLiveWallpapers.get(pos).getId() , "", "", "", new SharedPref(this).getUserId(), "","","","", "", "","set_wallpaper",null);
                }
                // The listener reads pos and updateType, so the reply is applied to the item that
                // was reported, even if the user has swiped on since.
                LoadUpdateTask loadUpdateTask = new LoadUpdateTask(new UpdateListener() {
                    @Override
                    public void onStart() {}
                    @Override
                    public void onEnd(String status, String ttlDownload, String ttlResolution, String ttlSize, String ttlSet, String ttlShared) {
                        if (status.equals("1")) {
                            if (updateType.equals("view")) {
                                // The view count is raised locally by one rather than read from
                                // the response, e.g. "41" becomes "42". An empty count is zero.
                                int ttlView = Integer.parseInt(arrayListLiveWallpapers.get(pos).getTotalViews().isEmpty()? "0" : arrayListLiveWallpapers.get(pos).getTotalViews());
                                arrayListLiveWallpapers.get(pos).setTotalViews(ttlView + 1 + "");
                            }
                            // Each total from the reply replaces the cached value only when
                            // non-empty, so an empty field keeps the old count.
                            if (!ttlDownload.isEmpty()) {
                                arrayListLiveWallpapers.get(pos).setTotalDownloads(ttlDownload);
                            }
                            if (!ttlResolution.isEmpty()) {
                                arrayListLiveWallpapers.get(pos).setResolution(ttlResolution);
                            }
                            if (!ttlSize.isEmpty()) {
                                arrayListLiveWallpapers.get(pos).setSize(ttlSize);
                            }
                            if (!ttlSet.isEmpty()) {
                                arrayListLiveWallpapers.get(pos).setTotalSet(ttlSet);
                            }
                            if (!ttlShared.isEmpty()) {
                                arrayListLiveWallpapers.get(pos).setTotalShare(ttlShared);
                            }
                            // getData reads the visible page, not pos: if the user swiped away
                            // before the reply, pos's counts are stored but the views show the
                            // current item.
                            getData();
                            loadVibrantColor(pos);
                        }
                    }
                }, requestBody);
                if (isParam) {
                    loadUpdateTask.execute();
                }
            } else {
                showSnackBar(false, getString(R.string.err_internet_not_connected));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the button tint for the item at pos only when none is cached (0). Picasso decodes a
     * 200 by 200 centre crop and Palette generates the colours asynchronously; the vibrant colour
     * is stored on the item and applied to the buttons only if pos is still the visible page.
     * Because 0 means uncached, an item with no vibrant swatch is sampled again on each call.
     */
    private void loadVibrantColor(int pos) {
        if (arrayListLiveWallpapers.get(pos).getVibrantColor() == 0){
            try {
                Picasso.get()
                        .load(arrayListLiveWallpapers.get(pos).getImage())
                        .centerCrop()
                        .resize(200, 200)
                        .into(target = new Target() {
                            @Override
                            public void onBitmapLoaded (Bitmap bitmap, Picasso.LoadedFrom from){
                                try {
                                    Palette.from(bitmap).generate(palette -> {
                                        if (palette != null) {
                                            try {
                                                // 0 is the fallback when Palette finds no vibrant
                                                // swatch.
                                                int color = palette.getVibrantColor(0);
                                                arrayListLiveWallpapers.get(pos).setVibrantColor(color);
                                                if (pos == viewpager.getCurrentItem()) {
                                                    iv_setAs.setBackgroundTintList(ColorStateList.valueOf(color));
                                                    iv_download.setBackgroundTintList(ColorStateList.valueOf(color));
                                                    iv_star.setBackgroundTintList(ColorStateList.valueOf(color));
                                                    iv_share.setBackgroundTintList(ColorStateList.valueOf(color));
                                                    iv_fav.setBackgroundTintList(ColorStateList.valueOf(color));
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
                            public void onBitmapFailed (Exception e , Drawable errorDrawable){
                                // A failed load falls back to white buttons and leaves the cache
                                // at 0.
                                whiteVibrantColor(pos);
                            }
                            @Override
                            public void onPrepareLoad (Drawable placeHolderDrawable) {}
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores 0 as the item's colour, so a later loadVibrantColor tries again, and tints the
     * buttons white only when pos is the visible page.
     */
    private void whiteVibrantColor(int pos){
        try {
            arrayListLiveWallpapers.get(pos).setVibrantColor(0);
            if (pos == viewpager.getCurrentItem()) {
                iv_setAs.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.white)));
                iv_download.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.white)));
                iv_star.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.white)));
                iv_share.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.white)));
                iv_fav.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.white)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the review dialog for the visible item with its current user rating and message and
     * the "gif" type; without a network only a snack bar is shown.
     */
    private void showRateDialog() {
        if (helper.isNetworkAvailable()) {
            new ReviewDialog(this, new ReviewDialog.RatingDialogListener() {
                @Override
                public void onGetRating(String rate, String review) {
                    // The rating and review are stored on the item as soon as the dialog returns
                    // them, before the server's answer in onDismiss.
                    arrayListLiveWallpapers.get(viewpager.getCurrentItem()).setUserRating(rate);
                    arrayListLiveWallpapers.get(viewpager.getCurrentItem()).setUserMessage(review);
                }
                @Override
                public void onShow() {}
                @Override
                public void onDismiss(String status, String isRate, String message, int avgRate, String myRate, String myReview) {
                    if (status.equals("1")) {
                        // The average and count change only when both status and isRate are "1".
                        // Other successful statuses just show message.
                        if (isRate.equals("1")) {
                            try {
                                arrayListLiveWallpapers.get(viewpager.getCurrentItem()).setAverageRate(String.valueOf(avgRate));
                                String totalRate = arrayListLiveWallpapers.get(viewpager.getCurrentItem()).getTotalRate();
                                // An empty total counts as zero before adding one. Example: ""
                                // becomes "1" and "4" becomes "5".
                                arrayListLiveWallpapers.get(viewpager.getCurrentItem()).setTotalRate(String.valueOf(totalRate.isEmpty() ? 1 : Integer.parseInt(totalRate) + 1));
                                arrayListLiveWallpapers.get(viewpager.getCurrentItem()).setUserRating(myRate);
                                arrayListLiveWallpapers.get(viewpager.getCurrentItem()).setUserMessage(myReview);
                                rating.setRating(avgRate);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The server message is shown for every status of "1", whether or not the
                        // average changed.
                        showSnackBar(false, message);
                    } else {
                        showSnackBar(false, getString(R.string.err_server_not_connected));
                    }
                }
            }).showDialog(arrayListLiveWallpapers.get(viewpager.getCurrentItem()).getId(),
                    arrayListLiveWallpapers.get(viewpager.getCurrentItem()).getUserRating(),
                    arrayListLiveWallpapers.get(viewpager.getCurrentItem()).getUserMessage(),
                    "gif");
        } else {
            showSnackBar(false, getString(R.string.err_internet_not_connected));
        }
    }

    /**
     * Sends a "favorite_post" request for the visible item. Logged-out users are sent to login,
     * and no request is made without a network.
     */
    private void loadFav() {
        if (sharedPref.isLogged()) {
            if (helper.isNetworkAvailable()) {
                // Captured before the request, so the server's favourite state is stored on the
                // item that was tapped even if the page changes before the reply.
                int pos = viewpager.getCurrentItem();
                new LoadStatus(new SuccessListener() {
                    @Override
                    public void onStart() {
                        // Flips the button at once to the opposite of the cached state, before the
                        // server answers.
                        fav.setLiked(!arrayListLiveWallpapers.get(viewpager.getCurrentItem()).getIsFav());
                    }
                    @Override
                    public void onEnd(String status, String fav_status, String message) {
                        if (status.equals("1")) {
                            arrayListLiveWallpapers.get(pos).setIsFav(fav_status.equals("1"));
                            // The button is set from the visible item's flag, which differs from
                            // pos if the user swiped during the request.
                            fav.setLiked(arrayListLiveWallpapers.get(viewpager.getCurrentItem()).getIsFav());
                            showSnackBar(true, message);
                        } else {
                            showSnackBar(false, getString(R.string.err_server_not_connected));
                        }
                    }
                }, helper.getAPIRequest("favorite_post", 0, arrayListLiveWallpapers.get(viewpager.getCurrentItem()).getId() , "", "", "", sharedPref.getUserId(), "","","","", "", "","gif",null)).execute();
            } else {
                showSnackBar(false, getString(R.string.err_internet_not_connected));
            }
        } else {
            helper.clickLogin();
        }
    }

    @Override
    public int setApplicationThemes() {
        return ApplicationUtil.isTheme();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * Inflates with the activity's inflater, so pages pick up its theme.
         */
        private final LayoutInflater inflater = getLayoutInflater();
        ImagePagerAdapter () {}
        @Override
        public int getCount () { return arrayListLiveWallpapers.size(); }
        @Override
        public boolean isViewFromObject (View view, Object object) { return view.equals(object); }
        @NonNull
        @Override
        public Object instantiateItem (ViewGroup container, final int position){
            final View imageLayout = inflater.inflate(R.layout.layout_pv_wall, container, false);
            final TouchImageView imageView = imageLayout.findViewById(R.id.iv_wallpaper);
            final ProgressBar progressBar = imageLayout.findViewById(R.id.pb_wall_details);
            // Loads the item's image as an animated GIF into the zoomable view, with a placeholder
            // chosen by dark mode.
            Glide.with(GIFDetailsActivity.this)
                    .asGif()
                    .load(arrayListLiveWallpapers.get(position).getImage())
                    .placeholder(isDarkMode() ? R.drawable.ic_placeholder_portrait_n : R.drawable.ic_placeholder_portrait_l)
                    .listener(new RequestListener<GifDrawable>() {
                        @Override
                        public boolean onLoadFailed (@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<GifDrawable> target, boolean isFirstResource){
                            // Both callbacks only hide the spinner and return false, so Glide
                            // still shows the result or the failure itself.
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady (GifDrawable resource, Object model, com.bumptech.glide.request.target.Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource){
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(imageView);
            // Adds the page to the container before returning it, as PagerAdapter expects of
            // instantiateItem.
            container.addView(imageLayout, 0);
            return imageLayout;
        }
        @Override
        public void destroyItem (ViewGroup container,int position, @NonNull Object object) { container.removeView((View) object); }
    }

    @Override
    public int setLayoutResourceId(){
        return R.layout.activity_wallpaper_details;
    }

    /**
     * scs picks the success background; false uses the error background.
     */
    public void showSnackBar(boolean scs, String msg) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundResource(scs? R.drawable.bg_snack_bar_success : R.drawable.bg_snack_bar);
        snackbar.show();
    }

    /**
     * Checks the storage permission that matches the API level: READ_MEDIA_IMAGES on Android 13
     * (TIRAMISU) and above, READ_EXTERNAL_STORAGE on Android 10 (Q) to 12, WRITE_EXTERNAL_STORAGE
     * below that. When missing, it requests it with code 102 and returns false at once; the answer
     * arrives later in onRequestPermissionsResult.
     */
    private boolean checkPer() {
        boolean value;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                value = false;
                requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                value = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                value = false;
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                value = true;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                value = false;
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                value = true;
            }
        }
        return value;
    }

    /**
     * Request code shared by all three permission requests in checkPer.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 102;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is cancelled, counts as denied.
        boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Only a denial gets a toast; a grant does nothing here, so the user taps the action
        // again.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && !isPermissionGranted) {
            Toast.makeText(this, getResources().getString(R.string.err_cannot_use_features),Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the report item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_wallpaper, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.item_bug) {
            // Reports against the visible item's ID, tagged as "gif".
            if (arrayListLiveWallpapers.get(viewpager.getCurrentItem()) != null) {
                new FeedBackDialog(this).showDialog(arrayListLiveWallpapers.get(viewpager.getCurrentItem()).getId(),"gif");
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Sticky so a download event posted while this activity is stopped is delivered when onStart
     * registers it again. Removing the event afterwards, also when updateData throws, keeps the
     * same download from being counted again on the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDownload(EventAction eventAction) {
        try {
            updateData(getString(R.string.download), viewpager.getCurrentItem());
            GlobalBus.getBus().removeStickyEvent(eventAction);
        } catch (Exception e) {
            GlobalBus.getBus().removeStickyEvent(eventAction);
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so download events reach this activity only while it
        // is started.
        GlobalBus.getBus().register(this);
    }
    @Override
    public void onStop() {
        GlobalBus.getBus().unregister(this);
        super.onStop();
    }
}
