package lantevik.hd.wallpaper;

import static lantevik.hd.wallpaper.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;
import lantevik.hd.wallpaper.activity.WallpaperDetailsActivity;
import lantevik.hd.wallpaper.callback.Callback;

@RunWith(RobolectricTestRunner.class)
public class WallpaperDetailsActivityTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensOnTheListAndShowsTheServersTotals() {
        Callback.arrayList.addAll(loadPage("get_Latest", 1, "", ""));
        WallpaperDetailsActivity activity = Robolectric.buildActivity(WallpaperDetailsActivity.class,
                intent(WallpaperDetailsActivity.class, 0, 0, 2)).setup().get();
        TextView title = activity.findViewById(R.id.tv_details_cat);
        assertEquals("Mustard Grid - Abstract", title.getText().toString());
        waitFor(() -> Callback.arrayList.get(0).getTotalViews().equals("26"));
    }
}
