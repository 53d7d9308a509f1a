/*
 * Posts a feed request through ApiTask and turns each entry of the answer's items array into an
 * ItemWallpaper. It then passes the list, together with the success, verify_status and message
 * fields, to the listener on the main thread. The list passed on is never null: it is empty when
 * the request failed or the answer held no items.
 */
package lantevik.hd.wallpaper.asyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import lantevik.hd.wallpaper.interfaces.WallpaperListener;
import lantevik.hd.wallpaper.item.ItemWallpaper;
import okhttp3.RequestBody;

/**
 * Loads one page of a feed.
 */
public class LoadWallpaper extends ApiTask {

    private final WallpaperListener listener;

    public LoadWallpaper(WallpaperListener listener, RequestBody requestBody) {
        super(requestBody, listener::onStart);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        ArrayList<ItemWallpaper> arrayList = new ArrayList<>();
        if (json == null) {
            listener.onEnd("0", "", "", arrayList);
            return;
        }
        JSONArray items = json.optJSONArray("items");
        // A missing items array leaves the list empty rather than failing, and a missing field in
        // an entry becomes an empty string.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // The two flags count as true only for the exact string "1", so "0", "" and "true" all
            // give false.
            arrayList.add(new ItemWallpaper(o.optString("id"), o.optString("image"), o.optString("image_name"),
                    o.optString("category_name"), o.optString("resolution"), o.optString("size"),
                    o.optString("total_views"), o.optString("total_rate"), o.optString("average_rate"),
                    o.optString("total_share"), o.optString("total_set"), o.optString("total_download"),
                    o.optString("is_favorite").equals("1"), o.optString("is_premium").equals("1"),
                    o.optString("user_rate"), o.optString("user_message")));
        }
        listener.onEnd(json.optString("success", "0"), json.optString("verify_status"), json.optString("message"), arrayList);
    }
}
