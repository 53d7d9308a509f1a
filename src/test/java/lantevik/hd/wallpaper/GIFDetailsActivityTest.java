/*
 * Drives GIFDetailsActivity under Robolectric against a fresh local ApiServer for each test,
 * checking the totals it shows, paging through the shared Callback.arrayListLiveWallpapers,
 * favourites, download, share, set as wallpaper, premium gating, the storage permission, rating,
 * bug reports, offline behaviour and the colour callback. Each test fills the shared list first,
 * mostly through openLatest, then builds the screen with an intent naming the start position, the
 * feed type and the next page to fetch. Results of the app's background requests are awaited with
 * waitFor or waitForSnack, which run the main looper until the expected state shows.
 */
package lantevik.hd.wallpaper;

import static lantevik.hd.wallpaper.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.like.LikeButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import lantevik.hd.wallpaper.activity.BillingSubscribeActivity;
import lantevik.hd.wallpaper.activity.GIFDetailsActivity;
import lantevik.hd.wallpaper.asyncTask.LoadStatus;
import lantevik.hd.wallpaper.callback.Callback;
import lantevik.hd.wallpaper.interfaces.SuccessListener;
import lantevik.hd.wallpaper.item.ItemWallpaper;
import lantevik.hd.wallpaper.utils.helper.Helper;

@RunWith(RobolectricTestRunner.class)
public class GIFDetailsActivityTest {

    private ApiServer server;
    /**
     * Set by open; tearDown closes it only when a test has built the screen.
     */
    private ActivityController<GIFDetailsActivity> controller;

    @Before
    public void setUp() throws Exception {
        // startServer also points Callback.API_URL at the new port, empties both shared lists,
        // clears isPurchases and resets the snack bar queue and FileProvider cache, so each test
        // starts from the same data.
        server = startServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is closed before the server stops.
            controller.close();
        }
        server.stop();
    }

    /**
     * pos is the item the pager starts on, posType the feed it pages through (0 latest, 1 most
     * viewed, 3 favourites in these tests, 9 an unknown one), and page the next page to fetch once
     * the last item is reached; setup takes the screen through to resumed, which starts the view
     * report.
     */
    private GIFDetailsActivity open(int pos, int posType, int page) {
        controller = Robolectric.buildActivity(GIFDetailsActivity.class, intent(GIFDetailsActivity.class, pos, posType, page));
        return controller.setup().get();
    }

    /** The GIF feed, newest first: page 1 holds GIFs 12 down to 3. */
    private GIFDetailsActivity openLatest(int pos) {
        // Page 1 of the latest GIFs holds ten items, so with page 2 next the screen fetches more
        // only when the pager reaches index 9.
        Callback.arrayListLiveWallpapers.addAll(loadPage("gif_latest", 1, "latest", ""));
        return open(pos, 0, 2);
    }

    @Test
    public void opensOnTheListAndShowsTheItemWithTheServersTotals() {
        GIFDetailsActivity activity = openLatest(0);
        assertEquals("Purple Haze - Abstract", text(activity, R.id.tv_details_cat));
        assertEquals("GIF", text(activity, R.id.tv_details_type));
        // GIF 12 has 47 views in the data; the view report makes it 48.
        waitFor(() -> text(activity, R.id.tv_details_views).equals("48"));
        // Shares, sets and downloads come straight from the data; only the view count changes on
        // opening.
        assertEquals("1", text(activity, R.id.tv_details_share));
        assertEquals("6", text(activity, R.id.tv_details_set));
        assertEquals("17", text(activity, R.id.tv_details_downloads));
    }

    @Test
    public void anItemWithNoViewCountCountsItsViewFromZero() {
        Callback.arrayListLiveWallpapers.addAll(loadPage("gif_latest", 1, "latest", ""));
        // An empty view total counts as zero, so the report brings the panel to 1.
        Callback.arrayListLiveWallpapers.get(0).setTotalViews("");
        GIFDetailsActivity activity = open(0, 0, 2);
        waitFor(() -> text(activity, R.id.tv_details_views).equals("1"));
    }

    @Test
    public void aSwipeShowsTheNextItemAndReportsItsView() {
        GIFDetailsActivity activity = openLatest(0);
        // swipeTo sets the pager's current item, as a swipe would.
        swipeTo(activity, 1);
        assertEquals("Sea Wave - Nature", text(activity, R.id.tv_details_cat));
        // The report raises the second item's stored total by one, to 11.
        waitFor(() -> Callback.arrayListLiveWallpapers.get(1).getTotalViews().equals("11"));
    }

    @Test
    public void reachingTheLastItemAppendsTheNextPageAndAnEmptyPageEndsPaging() {
        // Most viewed: page 2 holds the two least viewed GIFs, 7 (12 views) and 11 (10 views).
        Callback.arrayListLiveWallpapers.addAll(loadPage("gif_latest", 1, "total_views", ""));
        // Starts at index 8 of the most viewed feed with page 2 next; index 9 is the last of the
        // ten loaded, so the swipe there fetches page 2.
        GIFDetailsActivity activity = open(8, 1, 2);
        swipeTo(activity, 9);
        // Page 2 holds two GIFs, so the list grows from 10 to 12.
        waitFor(() -> Callback.arrayListLiveWallpapers.size() == 12);
        assertEquals("7", Callback.arrayListLiveWallpapers.get(10).getId());
        assertEquals("11", Callback.arrayListLiveWallpapers.get(11).getId());

        // Index 11 is now last, so page 3 is fetched and the progress bar shows while it loads.
        swipeTo(activity, 11);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_load).getVisibility());
        waitFor(() -> activity.findViewById(R.id.pb_load).getVisibility() == View.GONE);
        // Leaving the last item and coming back would fetch again if paging had not ended.
        swipeTo(activity, 10);
        swipeTo(activity, 11);
        // Page 3 was empty, so no further request starts.
        assertEquals(View.GONE, activity.findViewById(R.id.pb_load).getVisibility());
        assertEquals(12, Callback.arrayListLiveWallpapers.size());
    }

    @Test
    public void aRefusedPageShowsTheVerifyDialogAndAddsNothing() {
        // For this user id the server refuses the next page, and the screen shows its message in
        // the verify dialog.
        signIn("u-blocked");
        GIFDetailsActivity activity = openLatest(8);
        swipeTo(activity, 9);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message);
        assertTrue(message.getText().toString().contains("blocked"));
        // A refused page leaves the ten loaded items as they were.
        assertEquals(10, Callback.arrayListLiveWallpapers.size());
    }

    @Test
    public void anUnknownFeedShowsNoDataFound() {
        Callback.arrayListLiveWallpapers.addAll(loadPage("gif_latest", 1, "latest", ""));
        // Feed type 9 is not one the screen knows, so reaching the end shows the no-data snack bar
        // and appends nothing.
        GIFDetailsActivity activity = open(8, 9, 2);
        swipeTo(activity, 9);
        waitForSnack(activity, R.string.err_no_data_found);
        assertEquals(10, Callback.arrayListLiveWallpapers.size());
    }

    @Test
    public void favouritesPageTwoHoldsTheSignedInUsersFavourites() {
        // u1 favourites GIFs 1 to 11; the server lists them newest first, so page 2 holds GIF 1.
        for (int id = 1; id <= 11; id++) {
            // Each favourite goes through the app's LoadStatus task and is awaited before the
            // next, so the server holds all eleven before the feed is read.
            boolean[] done = {false};
            new LoadStatus(new SuccessListener() {
                @Override public void onStart() {}
                @Override public void onEnd(String success, String isFav, String message) { done[0] = true; }
            }, new Helper(context()).getAPIRequest("favorite_post", 0, String.valueOf(id), "", "", "", "u1", "", "", "", "", "", "", "gif", null)).execute();
            waitFor(() -> done[0]);
        }
        // The screen's requests carry the signed-in user, so page 2 is u1's favourites.
        signIn("u1");
        // Page 1 holds ten of the eleven favourites, newest first.
        Callback.arrayListLiveWallpapers.addAll(loadPage("get_favorite_post", 1, "gif", "u1"));
        assertEquals(10, Callback.arrayListLiveWallpapers.size());
        // posType 3 pages through the favourites feed.
        GIFDetailsActivity activity = open(8, 3, 2);
        swipeTo(activity, 9);
        waitFor(() -> Callback.arrayListLiveWallpapers.size() == 11);
        assertEquals("1", Callback.arrayListLiveWallpapers.get(10).getId());
        // Items from the favourites feed arrive marked as favourites.
        assertTrue(Callback.arrayListLiveWallpapers.get(10).getIsFav());
    }

    @Test
    public void aSignedInHeartTogglesTheFavouriteOnTheServer() {
        signIn("u1");
        GIFDetailsActivity activity = openLatest(0);
        LikeButton fav = activity.findViewById(R.id.details_fav);
        // The first click adds GIF 12 to u1's favourites; the wait holds until the task has marked
        // the shared item.
        fav.performClick();
        waitFor(() -> Callback.arrayListLiveWallpapers.get(0).getIsFav());
        // The server's favourites list now begins with GIF 12.
        assertEquals("12", loadPage("get_favorite_post", 1, "gif", "u1").get(0).getId());
        // A second click removes it again, on the item and on the server.
        fav.performClick();
        waitFor(() -> !Callback.arrayListLiveWallpapers.get(0).getIsFav());
        assertTrue(loadPage("get_favorite_post", 1, "gif", "u1").isEmpty());
    }

    @Test
    public void aSignedOutHeartAsksToSignIn() {
        GIFDetailsActivity activity = openLatest(0);
        // With no user signed in the click only shows a toast and marks nothing.
        activity.findViewById(R.id.details_fav).performClick();
        assertEquals(activity.getString(R.string.sign_in_to_continue), ShadowToast.getTextOfLatestToast());
        assertFalse(Callback.arrayListLiveWallpapers.get(0).getIsFav());
    }

    @Test
    public void downloadSavesTheGifOnceAndCountsIt() {
        // Granting READ_MEDIA_IMAGES up front lets the click run the action instead of asking for
        // permission.
        grantStorage();
        GIFDetailsActivity activity = openLatest(0);
        // The view report finishes first, so the panel's later update is the download's.
        waitFor(() -> text(activity, R.id.tv_details_views).equals("48"));
        activity.findViewById(R.id.iv_download).performClick();
        waitForSnack(activity, R.string.live_wall_saved);
        // saved points under Pictures/<app name>; a length above zero means the GIF's bytes were
        // written.
        assertTrue(saved("12.gif").length() > 0);
        // 17 downloads in the data plus this one.
        waitFor(() -> text(activity, R.id.tv_details_downloads).equals("18"));
        // The second snack bar would otherwise queue behind the first, so the first is let time
        // out.
        letSnackBarsEnd();
        activity.findViewById(R.id.iv_download).performClick();
        // Downloading the same GIF again is refused as already saved.
        waitForSnack(activity, R.string.live_wall_already_saved);
    }

    @Test
    public void shareCountsAndOpensTheShareSheetWithTheGif() {
        grantStorage();
        GIFDetailsActivity activity = openLatest(0);
        activity.findViewById(R.id.iv_share).performClick();
        // peek leaves the intent in place for the get below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose EXTRA_STREAM holds the GIF as a content Uri.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri is served by the app's FileProvider authority.
        assertEquals("lantevik.hd.wallpaper.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/12.gif"));
        // One share in the data plus this one.
        waitFor(() -> text(activity, R.id.tv_details_share).equals("2"));
    }

    @Test
    public void setAsWallpaperCountsAndSetsTheDeviceWallpaper() {
        grantStorage();
        GIFDetailsActivity activity = openLatest(0);
        activity.findViewById(R.id.iv_setAs).performClick();
        waitForSnack(activity, R.string.wallpaper_set);
        // Robolectric's WallpaperManager shadow keeps the bitmap set for the system wallpaper.
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // 6 sets in the data plus this one.
        waitFor(() -> text(activity, R.id.tv_details_set).equals("7"));
    }

    @Test
    public void aPremiumGifOpensTheSubscribeScreenUntilPurchased() {
        grantStorage();
        // Index 2 of the latest page is a premium GIF, saved as 10.gif.
        GIFDetailsActivity activity = openLatest(2);
        assertTrue(Callback.arrayListLiveWallpapers.get(2).isPremium());
        activity.findViewById(R.id.iv_download).performClick();
        // Without a purchase the click opens the subscribe screen and saves nothing.
        assertEquals(BillingSubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(saved("10.gif").exists());

        // With isPurchases set, the same click downloads and starts no other screen.
        Callback.isPurchases = true;
        activity.findViewById(R.id.iv_download).performClick();
        waitForSnack(activity, R.string.live_wall_saved);
        assertTrue(saved("10.gif").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTapWithoutPermissionOnlyAsksForIt() {
        GIFDetailsActivity activity = openLatest(0);
        activity.findViewById(R.id.iv_download).performClick();
        // Without the grant, the click asks for READ_MEDIA_IMAGES and does nothing else.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started screen; no subscribe screen follows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The test answers request code 102 with a denial; the screen shows the toast and the
        // download never runs.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());
        assertFalse(saved("12.gif").exists());
    }

    @Test
    public void ratingSendsTheStarsAndShowsTheNewAverage() {
        signIn("u1");
        GIFDetailsActivity activity = openLatest(0);
        // The star opens the rating dialog; it needs a signed-in user and a connection.
        activity.findViewById(R.id.iv_star).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rb_add)).setRating(4);
        ((EditText) dialog.findViewById(R.id.et_messages)).setText("Smooth loop");
        // Submitting sends 4 stars and the message for GIF 12 and closes the dialog.
        dialog.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> !dialog.isShowing());
        // With one rating of 4 stars, the average shown becomes 4.
        waitFor(() -> ((RatingBar) activity.findViewById(R.id.rating_wall_details)).getRating() == 4f);
        // The item's total rate becomes 1.
        assertEquals("1", Callback.arrayListLiveWallpapers.get(0).getTotalRate());

        // Reopening the dialog prefills the user's earlier stars and message.
        activity.findViewById(R.id.iv_star).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.rb_add)).getRating(), 0f);
        assertEquals("Smooth loop", ((EditText) again.findViewById(R.id.et_messages)).getText().toString());
    }

    @Test
    public void theBugItemFilesAGifReport() {
        signIn("u1");
        GIFDetailsActivity activity = openLatest(0);
        // clickMenuItem runs the options item as a tap would.
        shadowOf(activity).clickMenuItem(R.id.item_bug);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_messages)).setText("Frames skip");
        dialog.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> !dialog.isShowing());
        // server.reports() lists each report as type/id/user/message: here gif, GIF 12, u1 and the
        // text typed.
        assertEquals("[gif/12/u1/Frames skip]", server.reports().toString());
    }

    @Test
    public void offlineShowsInternetNotConnectedAndOpensNoRatingDialog() {
        Callback.arrayListLiveWallpapers.addAll(loadPage("gif_latest", 1, "latest", ""));
        // With no active network the app treats every server job as offline.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GIFDetailsActivity activity = open(0, 0, 2);
        waitForSnack(activity, R.string.err_internet_not_connected);
        activity.findViewById(R.id.iv_star).performClick();
        // The rating dialog needs a connection, so none opens.
        assertNull(ShadowDialog.getLatestDialog());
        // No view report was sent, so the total stays at the data's 47.
        assertEquals("47", Callback.arrayListLiveWallpapers.get(0).getTotalViews());
    }

    /**
     * Native graphics makes Robolectric decode the image's real pixels, which the vibrant colour
     * is worked out from.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGarbageCollectionWhileTheImageLoadsKeepsTheColourCallback() {
        Callback.arrayListLiveWallpapers.addAll(loadPage("gif_latest", 1, "latest", ""));
        // An id the server does not know fails the view update, which would ask for the colour again.
        ItemWallpaper first = Callback.arrayListLiveWallpapers.get(0);
        // copyOf keeps the image and names but gives id 999 and zero views.
        Callback.arrayListLiveWallpapers.set(0, copyOf(first, "999", first.getImage()));
        GIFDetailsActivity activity = open(0, 0, 2);
        // A collection runs while the image still loads, so the colour callback has to outlive it
        // to reach the item and the buttons.
        System.gc();
        waitFor(() -> Callback.arrayListLiveWallpapers.get(0).getVibrantColor() != 0);
        // The colour found lands on the item and tints the fav button.
        assertEquals(Callback.arrayListLiveWallpapers.get(0).getVibrantColor(), activity.findViewById(R.id.iv_fav).getBackgroundTintList().getDefaultColor());
    }
}
