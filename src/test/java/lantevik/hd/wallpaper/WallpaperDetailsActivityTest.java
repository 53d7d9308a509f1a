/*
 * Runs WallpaperDetailsActivity under Robolectric against a fresh local ApiServer for each test,
 * over the shared Callback.arrayList, and checks the same behaviour as the GIF screen plus more
 * failure paths: a stopped server, a failed download, a granted or refused permission, empty
 * rating and report input, and button colours that fall back to white. Each test loads a feed page
 * through loadPage, opens the screen at a position with its feed type and next page, and waits on
 * the main looper for each background result. The numbers checked are the data's totals plus the
 * one action a test takes.
 */
package lantevik.hd.wallpaper;

import static lantevik.hd.wallpaper.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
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
import lantevik.hd.wallpaper.activity.WallpaperDetailsActivity;
import lantevik.hd.wallpaper.callback.Callback;
import lantevik.hd.wallpaper.item.ItemWallpaper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperDetailsActivityTest {

    private ApiServer server;
    /**
     * Set by open; tearDown closes it only when a test has built the screen.
     */
    private ActivityController<WallpaperDetailsActivity> controller;

    @Before
    public void setUp() throws Exception {
        // startServer also empties the shared lists, clears isPurchases and points
        // Callback.API_URL at the new port.
        server = startServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.close();
        }
        server.stop();
    }

    /**
     * pos is the starting item, posType the feed (0 latest, 1 most viewed, 9 an unknown one here),
     * page the next page to fetch once the last item shows.
     */
    private WallpaperDetailsActivity open(int pos, int posType, int page) {
        controller = Robolectric.buildActivity(WallpaperDetailsActivity.class, intent(WallpaperDetailsActivity.class, pos, posType, page));
        return controller.setup().get();
    }

    private WallpaperDetailsActivity openLatest(int pos) {
        // Page 1 of the latest wallpapers, ten items, newest first.
        Callback.arrayList.addAll(loadPage("get_Latest", 1, "", ""));
        return open(pos, 0, 2);
    }

    @Test
    public void opensOnTheListAndShowsTheItemWithTheServersTotals() {
        WallpaperDetailsActivity activity = openLatest(0);
        assertEquals("Mustard Grid - Abstract", text(activity, R.id.tv_details_cat));
        assertEquals("JPG", text(activity, R.id.tv_details_type));
        // The type and resolution come straight from the item's data.
        assertEquals("1440x2560", text(activity, R.id.tv_details_resolution));
        // The view is reported, and the panel counts it: 25 views in the data, 26 now.
        waitFor(() -> text(activity, R.id.tv_details_views).equals("26"));
        assertEquals("5", text(activity, R.id.tv_details_share));
        assertEquals("8", text(activity, R.id.tv_details_set));
        assertEquals("22", text(activity, R.id.tv_details_downloads));
    }

    @Test
    public void anItemWithNoViewCountCountsItsViewFromZero() {
        Callback.arrayList.addAll(loadPage("get_Latest", 1, "", ""));
        // An empty view total counts as zero, so the report brings the panel to 1.
        Callback.arrayList.get(0).setTotalViews("");
        WallpaperDetailsActivity activity = open(0, 0, 2);
        waitFor(() -> text(activity, R.id.tv_details_views).equals("1"));
    }

    @Test
    public void aSwipeShowsTheNextItemAndReportsItsView() {
        WallpaperDetailsActivity activity = openLatest(0);
        swipeTo(activity, 1);
        assertEquals("Purple Nova - Space", text(activity, R.id.tv_details_cat));
        // The report raises the second item's stored total by one, to 39.
        waitFor(() -> Callback.arrayList.get(1).getTotalViews().equals("39"));
    }

    @Test
    public void reachingTheLastItemAppendsTheNextPageOfTheFeed() {
        Callback.arrayList.addAll(loadPage("get_most_viewed", 1, "", ""));
        // Starts at index 8 of the most viewed feed; the swipe to index 9, the last loaded,
        // fetches page 2.
        WallpaperDetailsActivity activity = open(8, 1, 2);
        swipeTo(activity, 9);
        // Page 2 adds ten more wallpapers.
        waitFor(() -> Callback.arrayList.size() == 20);
        // Page 2 of the most viewed, after page 1: the views keep going down.
        assertTrue(Integer.parseInt(Callback.arrayList.get(10).getTotalViews()) <= Integer.parseInt(Callback.arrayList.get(9).getTotalViews()));
    }

    @Test
    public void anEmptyPageEndsPaging() {
        // Page 3 of the latest feed holds five items, the end of the feed.
        Callback.arrayList.addAll(loadPage("get_Latest", 3, "", ""));
        // Opening at index 3 with page 4 next means the swipe to index 4 fetches page 4, which
        // comes back empty.
        WallpaperDetailsActivity activity = open(3, 0, 4);
        swipeTo(activity, 4);
        waitFor(() -> activity.findViewById(R.id.pb_load).getVisibility() == android.view.View.GONE);
        swipeTo(activity, 3);
        swipeTo(activity, 4);
        // idle runs pending main-thread work, so a request the swipe started would have shown the
        // progress bar.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // isOver stops a second request: no progress shows again.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.pb_load).getVisibility());
        // The empty page added nothing to the five.
        assertEquals(5, Callback.arrayList.size());
    }

    @Test
    public void aRefusedPageShowsTheVerifyDialogAndAddsNothing() {
        // For this user id the server refuses the next page, and the screen shows its message in
        // the verify dialog.
        signIn("u-blocked");
        Callback.arrayList.addAll(loadPage("get_Latest", 1, "", ""));
        WallpaperDetailsActivity activity = open(8, 0, 2);
        swipeTo(activity, 9);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message);
        assertTrue(message.getText().toString().contains("blocked"));
        // The refused page leaves the ten loaded items as they were.
        assertEquals(10, Callback.arrayList.size());
    }

    @Test
    public void anUnknownFeedShowsNoDataFound() {
        Callback.arrayList.addAll(loadPage("get_Latest", 1, "", ""));
        // Feed type 9 is not one the screen knows, so reaching the end shows the no-data snack
        // bar.
        WallpaperDetailsActivity activity = open(8, 9, 2);
        swipeTo(activity, 9);
        waitForSnack(activity, R.string.err_no_data_found);
    }

    @Test
    public void aSignedInHeartTogglesTheFavouriteOnTheServer() {
        signIn("u1");
        WallpaperDetailsActivity activity = openLatest(0);
        LikeButton fav = activity.findViewById(R.id.details_fav);
        // The first click adds wallpaper 25 to u1's favourites on the server and marks the shared
        // item.
        fav.performClick();
        waitFor(() -> Callback.arrayList.get(0).getIsFav());
        assertEquals("25", loadPage("get_favorite_post", 1, "wallpaper", "u1").get(0).getId());
        // A second click removes it, on the item and on the server.
        fav.performClick();
        waitFor(() -> !Callback.arrayList.get(0).getIsFav());
        assertTrue(loadPage("get_favorite_post", 1, "wallpaper", "u1").isEmpty());
    }

    @Test
    public void aFailedRequestShowsServerNotConnected() {
        signIn("u1");
        WallpaperDetailsActivity activity = openLatest(0);
        // The server stops after the screen has opened, so the favourite request is the one that
        // fails.
        server.stop();
        activity.findViewById(R.id.details_fav).performClick();
        waitForSnack(activity, R.string.err_server_not_connected);
        // A failed request leaves the item unmarked.
        assertFalse(Callback.arrayList.get(0).getIsFav());
    }

    @Test
    public void aSignedOutHeartAsksToSignIn() {
        WallpaperDetailsActivity activity = openLatest(0);
        // With no user signed in the click only shows a toast and marks nothing.
        activity.findViewById(R.id.details_fav).performClick();
        assertEquals(activity.getString(R.string.sign_in_to_continue), ShadowToast.getTextOfLatestToast());
        assertFalse(Callback.arrayList.get(0).getIsFav());
    }

    @Test
    public void downloadSavesTheImageOnceAndCountsIt() {
        // Granting READ_MEDIA_IMAGES up front lets the click run the action instead of asking.
        grantStorage();
        WallpaperDetailsActivity activity = openLatest(0);
        waitFor(() -> text(activity, R.id.tv_details_views).equals("26"));
        activity.findViewById(R.id.iv_download).performClick();
        waitForSnack(activity, R.string.wallpaper_saved);
        // A length above zero means the image's bytes were written under Pictures/<app name>.
        assertTrue(saved("25.jpg").length() > 0);
        // 22 downloads in the data plus this one.
        waitFor(() -> text(activity, R.id.tv_details_downloads).equals("23"));
        // The second snack bar would otherwise queue behind the first, so the first is let time
        // out.
        letSnackBarsEnd();
        activity.findViewById(R.id.iv_download).performClick();
        // Downloading the same image again is refused as already saved.
        waitForSnack(activity, R.string.wallpaper_already_saved);
    }

    @Test
    public void aFailedDownloadShowsAnErrorAndSavesNothing() {
        grantStorage();
        WallpaperDetailsActivity activity = openLatest(0);
        // The server stops after the page loaded, so the image request fails.
        server.stop();
        activity.findViewById(R.id.iv_download).performClick();
        waitForSnack(activity, R.string.err_server);
        assertFalse(saved("25.jpg").exists());
        // Neither the image nor a partial .part file is left.
        assertFalse(saved("25.jpg.part").exists());
    }

    @Test
    public void shareCountsSavesAndOpensTheShareSheetWithTheFile() {
        grantStorage();
        WallpaperDetailsActivity activity = openLatest(0);
        activity.findViewById(R.id.iv_share).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose EXTRA_STREAM holds the file as a content Uri
        // from the app's FileProvider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("lantevik.hd.wallpaper.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/25.jpg"));
        // Sharing also leaves the image saved in Pictures.
        assertTrue(saved("25.jpg").exists());
        // 5 shares in the data plus this one.
        waitFor(() -> text(activity, R.id.tv_details_share).equals("6"));
    }

    @Test
    public void setAsWallpaperCountsAndSetsTheDeviceWallpaper() {
        grantStorage();
        WallpaperDetailsActivity activity = openLatest(0);
        activity.findViewById(R.id.iv_setAs).performClick();
        waitForSnack(activity, R.string.wallpaper_set);
        // Robolectric's WallpaperManager shadow keeps the bitmap set for the system wallpaper.
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // 8 sets in the data plus this one.
        waitFor(() -> text(activity, R.id.tv_details_set).equals("9"));
    }

    @Test
    public void aPremiumItemOpensTheSubscribeScreenUntilPurchased() {
        grantStorage();
        // Index 3 of the latest page is premium, saved as 22.jpg.
        WallpaperDetailsActivity activity = openLatest(3);
        assertTrue(Callback.arrayList.get(3).isPremium());
        // A premium item shows the premium badge.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.iv_premium).getVisibility());
        activity.findViewById(R.id.iv_download).performClick();
        // Without a purchase the click opens the subscribe screen and saves nothing.
        assertEquals(BillingSubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(saved("22.jpg").exists());

        // With isPurchases set the same click downloads and starts no other screen.
        Callback.isPurchases = true;
        activity.findViewById(R.id.iv_download).performClick();
        waitForSnack(activity, R.string.wallpaper_saved);
        assertTrue(saved("22.jpg").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aMissingPermissionIsAskedAndTheActionRunsOnceGranted() {
        WallpaperDetailsActivity activity = openLatest(0);
        activity.findViewById(R.id.iv_download).performClick();
        // Without the grant the click only asks for READ_MEDIA_IMAGES.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(saved("25.jpg").exists());
        grantStorage();
        // Answering request code 102 with a grant runs the download that asked for it.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForSnack(activity, R.string.wallpaper_saved);
        assertTrue(saved("25.jpg").exists());
    }

    @Test
    public void aRefusedPermissionShowsTheToastAndSavesNothing() {
        WallpaperDetailsActivity activity = openLatest(0);
        activity.findViewById(R.id.iv_setAs).performClick();
        // A denial of the set-as request shows the toast and writes no file.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());
        assertFalse(saved("25.jpg").exists());
    }

    @Test
    public void ratingSendsTheStarsAndShowsTheNewAverage() {
        signIn("u1");
        WallpaperDetailsActivity activity = openLatest(0);
        activity.findViewById(R.id.iv_star).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rb_add)).setRating(4);
        ((EditText) dialog.findViewById(R.id.et_messages)).setText("Lovely");
        // Submitting sends 4 stars and the message and closes the dialog.
        dialog.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> !dialog.isShowing());
        // With one rating of 4 stars, the average shown becomes 4 and the item's total rate 1.
        waitFor(() -> ((RatingBar) activity.findViewById(R.id.rating_wall_details)).getRating() == 4f);
        assertEquals("1", Callback.arrayList.get(0).getTotalRate());

        // Reopening the dialog prefills the user's earlier stars and message.
        activity.findViewById(R.id.iv_star).performClick();
        android.app.Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.rb_add)).getRating(), 0f);
        assertEquals("Lovely", ((EditText) again.findViewById(R.id.et_messages)).getText().toString());
    }

    @Test
    public void ratingWithNoStarsIsRefusedAndSendsNothing() {
        signIn("u1");
        WallpaperDetailsActivity activity = openLatest(0);
        activity.findViewById(R.id.iv_star).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Submitting with no stars shows a toast and keeps the dialog open.
        dialog.findViewById(R.id.tv_submit).performClick();
        assertEquals(activity.getString(R.string.select_rating), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The server still holds no rating for wallpaper 25.
        assertEquals("0", loadPage("get_Latest", 1, "", "u1").get(0).getTotalRate());
    }

    @Test
    public void theBugItemSendsAReportForTheItem() {
        signIn("u1");
        WallpaperDetailsActivity activity = openLatest(0);
        shadowOf(activity).clickMenuItem(R.id.item_bug);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty message is refused with a toast and no report reaches the server.
        dialog.findViewById(R.id.tv_submit).performClick();
        assertEquals(activity.getString(R.string.err_cannot_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(server.reports().isEmpty());
        ((EditText) dialog.findViewById(R.id.et_messages)).setText("Blurry image");
        dialog.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> !dialog.isShowing());
        // Each report reads type/id/user/message: wallpaper, item 25, u1 and the text typed.
        assertEquals("[wallpaper/25/u1/Blurry image]", server.reports().toString());
    }

    @Test
    public void offlineEachServerJobShowsInternetNotConnected() {
        signIn("u1");
        Callback.arrayList.addAll(loadPage("get_Latest", 1, "", ""));
        // With no active network the app treats every server job as offline.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WallpaperDetailsActivity activity = open(0, 0, 2);
        waitForSnack(activity, R.string.err_internet_not_connected);
        // The rating dialog needs a connection, so none opens.
        activity.findViewById(R.id.iv_star).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // The favourite is not sent offline; idle runs any pending work before the checks.
        activity.findViewById(R.id.details_fav).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(Callback.arrayList.get(0).getIsFav());
        // Nothing reached the server's favourites.
        assertTrue(loadPage("get_favorite_post", 1, "wallpaper", "u1").isEmpty());
        // No view report was sent, so the total stays at the data's 25.
        assertEquals("25", Callback.arrayList.get(0).getTotalViews());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theButtonsTakeTheImagesVibrantColourOrWhiteWhenTheImageFails() {
        Callback.arrayList.addAll(loadPage("get_Latest", 1, "", ""));
        ItemWallpaper next = Callback.arrayList.get(1);
        // Item 1 now points at an image the server does not have, so no colour can be found for
        // it.
        Callback.arrayList.set(1, copyOf(next, next.getId(), next.getImage().replace("/24.jpg", "/missing.jpg")));
        WallpaperDetailsActivity activity = open(0, 0, 2);
        // Native graphics decodes wallpaper 25's real pixels, and the colour found is stored on
        // the item.
        waitFor(() -> Callback.arrayList.get(0).getVibrantColor() != 0);
        int vibrant = Callback.arrayList.get(0).getVibrantColor();
        // Wallpaper 25 is drawn in a yellow-green (a9b80a): its swatch is the same kind of colour.
        assertTrue(Color.green(vibrant) > Color.blue(vibrant) + 60 && Color.red(vibrant) > Color.blue(vibrant) + 60);
        // Each action button is tinted with that colour.
        for (int id : new int[]{R.id.iv_setAs, R.id.iv_download, R.id.iv_star, R.id.iv_share, R.id.iv_fav}) {
            assertEquals(vibrant, activity.findViewById(id).getBackgroundTintList().getDefaultColor());
        }
        swipeTo(activity, 1);
        // When the image fails, the buttons fall back to white and the item's colour stays 0.
        waitFor(() -> activity.findViewById(R.id.iv_share).getBackgroundTintList().getDefaultColor() == Color.WHITE);
        assertEquals(0, Callback.arrayList.get(1).getVibrantColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGarbageCollectionWhileTheImageLoadsKeepsTheColourCallback() {
        Callback.arrayList.addAll(loadPage("get_Latest", 1, "", ""));
        // An id the server does not know fails the view update, which would ask for the colour again.
        ItemWallpaper first = Callback.arrayList.get(0);
        // copyOf keeps the image but gives id 999 and zero views.
        Callback.arrayList.set(0, copyOf(first, "999", first.getImage()));
        WallpaperDetailsActivity activity = open(0, 0, 2);
        // A collection runs while the image still loads, so the colour callback has to outlive it
        // to reach the item and the buttons.
        System.gc();
        waitFor(() -> Callback.arrayList.get(0).getVibrantColor() != 0);
        // The colour found lands on the item and tints the fav button.
        assertEquals(Callback.arrayList.get(0).getVibrantColor(), activity.findViewById(R.id.iv_fav).getBackgroundTintList().getDefaultColor());
    }
}
