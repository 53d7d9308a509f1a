package lantevik.hd.wallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import lantevik.hd.wallpaper.asyncTask.LoadWallpaper;
import lantevik.hd.wallpaper.callback.Callback;
import lantevik.hd.wallpaper.interfaces.WallpaperListener;
import lantevik.hd.wallpaper.item.ItemWallpaper;
import lantevik.hd.wallpaper.utils.SharedPref;
import lantevik.hd.wallpaper.utils.helper.Helper;

/**
 * Does the host's part for the tests: a fresh API stand-in server on a free local port, the
 * providers that Robolectric does not create, empty shared lists, and waiting for the app's
 * background work.
 */
public final class TestSupport {

    private TestSupport() {}

    public static ApiServer startServer() throws Exception {
        ApiServer server = ApiServer.start(0, "stubs/apiserver/data.tsv");
        Callback.API_URL = "http://localhost:" + server.port() + "/api";
        Callback.arrayList.clear();
        Callback.arrayListLiveWallpapers.clear();
        Callback.isPurchases = false;
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The snack bar queue is a process-wide singleton: one left showing by an earlier test,
        // whose looper is gone, would hold back every later snack bar.
        Field queue = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        queue.setAccessible(true);
        queue.set(null, null);
        // FileProvider keeps the storage roots that it saw first, and each test has its own folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void signIn(String userId) {
        context().getSharedPreferences(SharedPref.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(SharedPref.KEY_IS_LOGGED, true).putString(SharedPref.KEY_USER_ID, userId).commit();
    }

    /** Runs the main looper, and its clock, until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Loads one feed page through the app's own request and task, as the launcher does. */
    public static ArrayList<ItemWallpaper> loadPage(String method, int page, String type, String userId) {
        ArrayList<ItemWallpaper> result = new ArrayList<>();
        boolean[] done = {false};
        new LoadWallpaper(new WallpaperListener() {
            @Override
            public void onStart() {}

            @Override
            public void onEnd(String success, String verifyStatus, String message, ArrayList<ItemWallpaper> arrayList) {
                result.addAll(arrayList);
                done[0] = true;
            }
        }, new Helper(context()).getAPIRequest(method, page, "", "", "", "", userId, "", "", "", "", "", "", type, null)).execute();
        waitFor(() -> done[0]);
        return result;
    }

    /** The item's image and names under another id or image, with zero views and no other totals. */
    public static ItemWallpaper copyOf(ItemWallpaper item, String id, String image) {
        return new ItemWallpaper(id, image, item.getImageName(), item.getCName(), "", "", "0", "", "", "", "", "", false, false, "", "");
    }

    public static Intent intent(Class<?> screen, int pos, int posType, int page) {
        return new Intent(context(), screen).putExtra("pos", pos).putExtra("pos_type", posType).putExtra("page", page);
    }

    /** The texts of the snack bars now on the screen. */
    public static List<String> snackTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(snackTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Lets the snack bars on screen time out. One queued behind another is held only weakly by the
     * snack bar queue, so a test that expects a second one lets the first end before.
     */
    public static void letSnackBarsEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    public static void waitForSnack(Activity activity, int stringId) {
        waitFor(() -> snackTexts(activity.getWindow().getDecorView()).contains(activity.getString(stringId)));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void swipeTo(Activity activity, int item) {
        ((ViewPager) activity.findViewById(R.id.vp_wall_details)).setCurrentItem(item);
    }

    /** Where the app saves the file of that name. */
    public static File saved(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/"
                + context().getString(R.string.app_name)), name);
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }
}
