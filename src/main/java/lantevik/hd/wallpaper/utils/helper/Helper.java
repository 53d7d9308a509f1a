/*
 * Bundles services the screens share: a network check, the API request body and the interstitial
 * hook. It also covers saving an image and then downloading, sharing or setting it, plus the
 * sign-in prompt. Each instance works through the context it was given. Saves run one at a time on
 * a single background thread shared by all instances, and their results come back on the main
 * thread as a snackbar on the view the caller passed.
 */
package lantevik.hd.wallpaper.utils.helper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lantevik.hd.wallpaper.R;
import lantevik.hd.wallpaper.interfaces.InterAdListener;
import lantevik.hd.wallpaper.utils.EventAction;
import lantevik.hd.wallpaper.utils.GlobalBus;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class Helper {

    /**
     * Static and single-threaded, so saves started from any screen queue behind each other instead
     * of running at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    /**
     * Null unless the two-argument constructor was used, and then showInterAd does nothing.
     */
    private InterAdListener interAdListener;

    public Helper(Context context) {
        this.context = context;
    }

    public Helper(Activity activity, InterAdListener interAdListener) {
        this(activity);
        this.interAdListener = interAdListener;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network at all there is no active network info, and the check returns false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Packs one API call, method first, into a form body; with a file it becomes a multipart body.
     * For the feeds, id carries the colour ids; rate and message carry a rating or a report.
     */
    public RequestBody getAPIRequest(String method, int page, String id, String catId, String searchText, String email,
                                     String userId, String name, String password, String phone, String gender,
                                     String rate, String message, String type, File file) {
        // The two arrays are matched by index, so a new field needs an entry in both at the same
        // place, and keys always go out in this order.
        String[] keys = {"method", "page", "id", "cat_id", "search_text", "email", "user_id", "name", "password",
                "phone", "gender", "rate", "message", "type"};
        String[] values = {method, String.valueOf(page), id, catId, searchText, email, userId, name, password,
                phone, gender, rate, message, type};
        if (file == null) {
            FormBody.Builder builder = new FormBody.Builder();
            for (int i = 0; i < keys.length; i++) {
                // A null value is sent as an empty field, so every key is present in every body.
                builder.add(keys[i], values[i] == null ? "" : values[i]);
            }
            return builder.build();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < keys.length; i++) {
            builder.addFormDataPart(keys[i], values[i] == null ? "" : values[i]);
        }
        // The file part comes last, under the file's own name and sent as generic bytes.
        builder.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")));
        return builder.build();
    }

    /**
     * Stand-in for the interstitial ad network, which is not rebuilt here: it shows no ad and hands
     * the action straight on to the listener.
     */
    public void showInterAd(int position, String type) {
        if (interAdListener != null) {
            interAdListener.onClick(position, type);
        }
    }

    /**
     * Saves the image at url (type "wallpaper") or the GIF (type "live_wall") into the device's
     * Pictures folder under the app's name, off the main thread, then downloads, shares or sets it as
     * the wallpaper, as action says.
     */
    public void saveImage(String url, String action, View view, String type) {
        // Any type other than "live_wall" is treated as a still image.
        boolean isGif = type.equals("live_wall");
        // The file name is the URL's last path segment, so two URLs ending in the same name share
        // one file, and the second counts as already saved.
        File file = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/"
                + context.getString(R.string.app_name)), Uri.parse(url).getLastPathSegment());
        boolean isSaved = file.exists();
        // Only a download stops on an existing file; share and set reuse it without fetching
        // again.
        if (isSaved && action.equals(context.getString(R.string.download))) {
            showSnackBar(view, context.getString(isGif ? R.string.live_wall_already_saved : R.string.wallpaper_already_saved));
            return;
        }
        // Results come back through the main looper, since the snackbar, intents and wallpaper
        // calls must run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // When the file already exists, download is skipped and isDone is true at once.
            boolean isDone = isSaved || download(url, file);
            handler.post(() -> {
                if (isDone) {
                    afterSave(file, action, view, isGif);
                } else {
                    showSnackBar(view, context.getString(R.string.err_server));
                }
            });
        });
    }

    private boolean download(String url, File file) {
        // The data goes to a ".part" file that is renamed only on success, so a broken transfer
        // never leaves a file under the final name that would count as saved.
        File part = new File(file.getPath() + ".part");
        try (InputStream inputStream = new URL(url).openStream()) {
            // Creates the app's Pictures folder when missing; if that fails, the copy throws and
            // the save reports an error.
            file.getParentFile().mkdirs();
            // Files.copy fails when its target exists, so the delete in the catch keeps one failed
            // attempt from blocking the next.
            Files.copy(inputStream, part.toPath());
            // renameTo returns false rather than throwing, and the save then counts as failed.
            return part.renameTo(file);
        } catch (Exception e) {
            part.delete();
            e.printStackTrace();
            return false;
        }
    }

    private void afterSave(File file, String action, View view, boolean isGif) {
        // Actions are matched against the app's string resources; an action matching none of the
        // three does nothing after the save.
        if (action.equals(context.getString(R.string.download))) {
            showSnackBar(view, context.getString(isGif ? R.string.live_wall_saved : R.string.wallpaper_saved));
            // Posted sticky, so a screen that registers on the bus later still receives the latest
            // event.
            GlobalBus.getBus().postSticky(new EventAction());
        } else if (action.equals(context.getString(R.string.share))) {
            // The authority is the package name plus ".fileprovider", and FileProvider throws when
            // no provider with that authority covers the file's folder.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(isGif ? "image/gif" : "image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_wallpaper)));
        } else if (action.equals(context.getString(R.string.set_wallpaper))) {
            // For a GIF this decodes its first frame.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            try {
                // decodeFile returns null instead of throwing on unreadable data, so the null is
                // turned into an exception and one catch shows the error.
                if (bitmap == null) {
                    throw new IOException("The image cannot be decoded: " + file);
                }
                WallpaperManager.getInstance(context).setBitmap(bitmap);
                showSnackBar(view, context.getString(R.string.wallpaper_set));
            } catch (Exception e) {
                e.printStackTrace();
                showSnackBar(view, context.getString(R.string.err_set_wall));
            }
        }
    }

    private void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Stand-in for sign-in, which is not rebuilt here: it asks the user to sign in. A signed-in
     * user is one whose SharedPref keys are set.
     */
    public void clickLogin() {
        Toast.makeText(context, context.getString(R.string.sign_in_to_continue), Toast.LENGTH_SHORT).show();
    }
}
