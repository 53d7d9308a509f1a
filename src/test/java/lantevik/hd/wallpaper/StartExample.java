package lantevik.hd.wallpaper;

import static lantevik.hd.wallpaper.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lantevik.hd.wallpaper.activity.MainActivity;
import lantevik.hd.wallpaper.callback.Callback;
import lantevik.hd.wallpaper.item.ItemWallpaper;
import lantevik.hd.wallpaper.utils.ApplicationUtil;

/**
 * Not a test: the README's start of the app under Robolectric, its host. It does the host's part
 * only (the manifest's Picasso provider), starts the launcher, taps each tab and prints what the
 * opened screen shows. It talks to the API stand-in server that the README starts on port 8080.
 * Run with: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tab : new int[]{R.id.tv_tab_wall, R.id.tv_tabs_gif}) {
            main.findViewById(tab).performClick();
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent intent = shadowOf(main).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) classOf(intent);
            ItemWallpaper item = (tab == R.id.tv_tab_wall ? Callback.arrayList : Callback.arrayListLiveWallpapers).get(0);
            String views = ApplicationUtil.format(Integer.parseInt(item.getTotalViews()) + 1);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // The screen reports the view; the panel then counts it.
            waitFor(() -> text(activity, R.id.tv_details_views).equals(views));
            System.out.println(screen.getSimpleName() + ": " + text(activity, R.id.tv_details_cat)
                    + " | views " + text(activity, R.id.tv_details_views)
                    + " | " + text(activity, R.id.tv_details_resolution) + " " + text(activity, R.id.tv_details_size)
                    + " " + text(activity, R.id.tv_details_type)
                    + " | shares " + text(activity, R.id.tv_details_share)
                    + " | sets " + text(activity, R.id.tv_details_set)
                    + " | downloads " + text(activity, R.id.tv_details_downloads));
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
