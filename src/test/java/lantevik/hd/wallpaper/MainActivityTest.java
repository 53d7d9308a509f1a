/*
 * Checks that tapping each launcher tab in MainActivity loads page 1 of its feed into the shared
 * Callback list and opens the matching details screen on item 0 with page 2 next, and that with
 * the server gone or no network it shows the error and opens nothing. setUp starts a fresh local
 * ApiServer and builds the activity; tearDown closes it before stopping the server.
 */
package lantevik.hd.wallpaper;

import static lantevik.hd.wallpaper.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import lantevik.hd.wallpaper.activity.GIFDetailsActivity;
import lantevik.hd.wallpaper.activity.MainActivity;
import lantevik.hd.wallpaper.activity.WallpaperDetailsActivity;
import lantevik.hd.wallpaper.callback.Callback;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ApiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.close();
        server.stop();
    }

    /**
     * Clicks a tab, runs the main looper until the load ends and a screen starts, then takes that
     * intent so the next tap sees only its own.
     */
    private Intent tap(int tab) {
        activity.findViewById(tab).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachTabLoadsTheFirstPageAndOpensItsScreenOnTheFirstItem() {
        Intent wallpapers = tap(R.id.tv_tab_wall);
        assertEquals(WallpaperDetailsActivity.class.getName(), wallpapers.getComponent().getClassName());
        // The tab opens item 0 of the latest feed (pos_type 0), with page 2 as the next to fetch.
        assertEquals(0, wallpapers.getIntExtra("pos", -1));
        assertEquals(0, wallpapers.getIntExtra("pos_type", -1));
        assertEquals(2, wallpapers.getIntExtra("page", -1));
        assertEquals(10, Callback.arrayList.size());
        // Newest first: wallpaper 25 heads page 1.
        assertEquals("25", Callback.arrayList.get(0).getId());

        Intent gifs = tap(R.id.tv_tabs_gif);
        assertEquals(GIFDetailsActivity.class.getName(), gifs.getComponent().getClassName());
        assertEquals(2, gifs.getIntExtra("page", -1));
        assertEquals(10, Callback.arrayListLiveWallpapers.size());
        assertTrue(Callback.arrayListLiveWallpapers.get(0).getImage().endsWith("/gif/12.gif"));
    }

    @Test
    public void withNoConnectionOrAFailedLoadItSaysSoAndOpensNothing() {
        // With the server stopped the load fails; the wait runs the looper until the toast shows.
        server.stop();
        activity.findViewById(R.id.tv_tab_wall).performClick();
        waitFor(() -> activity.getString(R.string.err_server_not_connected).equals(ShadowToast.getTextOfLatestToast()));

        // Offline, the tab shows its toast at once, without a request to wait for.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.tv_tabs_gif).performClick();
        assertEquals(activity.getString(R.string.err_internet_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The failed wallpaper load left the list empty.
        assertTrue(Callback.arrayList.isEmpty());
    }
}
