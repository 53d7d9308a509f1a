/*
 * Two tabs drive the launcher, one for still wallpapers and one for GIFs, and both go through
 * open. A tap checks the network, then posts a first-page request through LoadWallpaper. On a
 * usable answer, open fills the tab's list in Callback before it starts the detail screen, so that
 * screen finds its items already in place. Wallpapers use Callback.arrayList with
 * WallpaperDetailsActivity, and GIFs use Callback.arrayListLiveWallpapers with GIFDetailsActivity.
 */
package lantevik.hd.wallpaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.lantevik.lk.AppCompat;
import androidx.lantevik.lk.AppCompatActivity;

import java.util.ArrayList;

import lantevik.hd.wallpaper.R;
import lantevik.hd.wallpaper.asyncTask.LoadWallpaper;
import lantevik.hd.wallpaper.callback.Callback;
import lantevik.hd.wallpaper.dialog.VerifyDialog;
import lantevik.hd.wallpaper.interfaces.WallpaperListener;
import lantevik.hd.wallpaper.item.ItemWallpaper;
import lantevik.hd.wallpaper.utils.ApplicationUtil;
import lantevik.hd.wallpaper.utils.SharedPref;
import lantevik.hd.wallpaper.utils.helper.Helper;
import okhttp3.RequestBody;

/**
 * Launcher: each tab loads the first page of the latest wallpapers or GIFs into the shared list
 * and opens the detail screen on its first item, paging on from page 2.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and kept for the screen's life; open uses it both for the network check and,
     * through the tab listeners, for the request bodies.
     */
    Helper helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the layout inside onCreate, so the findViewById calls below find the
        // tab views only after this call.
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        // Read once, when the screen is created, and "" for a user who never signed in; a later
        // sign-in reaches these requests only after the screen is created again.
        String userId = new SharedPref(this).getUserId();
        // The request body is built afresh on each tap, for page 1 with method "get_Latest" and an
        // empty type slot.
        findViewById(R.id.tv_tab_wall).setOnClickListener(view -> open(Callback.arrayList, WallpaperDetailsActivity.class,
                helper.getAPIRequest("get_Latest", 1, "", "", "", "", userId, "", "", "", "", "", "", "", null)));
        // The GIF tab asks for "gif_latest" and puts "latest" in the type slot.
        findViewById(R.id.tv_tabs_gif).setOnClickListener(view -> open(Callback.arrayListLiveWallpapers, GIFDetailsActivity.class,
                helper.getAPIRequest("gif_latest", 1, "", "", "", "", userId, "", "", "", "", "", "", "latest", null)));
    }

    private void open(ArrayList<ItemWallpaper> list, Class<?> screen, RequestBody requestBody) {
        if (!helper.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.err_internet_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        // Task starts at once; onEnd runs on the main thread, so it may show toasts and start
        // screens directly.
        new LoadWallpaper(new WallpaperListener() {
            @Override
            public void onStart() {
                // empty
            }

            @Override
            public void onEnd(String success, String verifyStatus, String message, ArrayList<ItemWallpaper> arrayList) {
                // Checks run in order: any success other than "1", including the "0" given for a
                // failed request, means a server error; then verify "-1" shows the server's
                // message; then an empty page shows no data.
                if (!success.equals("1")) {
                    Toast.makeText(MainActivity.this, getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                } else if (verifyStatus.equals("-1")) {
                    new VerifyDialog(MainActivity.this, getString(R.string.err_unauthorized_access), message);
                } else if (arrayList.isEmpty()) {
                    Toast.makeText(MainActivity.this, getString(R.string.err_no_data_found), Toast.LENGTH_SHORT).show();
                } else {
                    // Clear before addAll, so the list holds only this page and nothing from an
                    // earlier tap.
                    list.clear();
                    list.addAll(arrayList);
                    Intent intent = new Intent(MainActivity.this, screen);
                    intent.putExtra("pos", 0);
                    intent.putExtra("pos_type", 0);
                    // Page 1 has just been loaded, so further paging starts at 2.
                    intent.putExtra("page", 2);
                    startActivity(intent);
                }
            }
        }, requestBody).execute();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    public int setApplicationThemes() {
        return ApplicationUtil.isTheme();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }
}
