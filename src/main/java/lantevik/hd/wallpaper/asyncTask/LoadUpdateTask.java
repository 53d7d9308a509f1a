/*
 * Posts a view, download, share or set update through ApiTask and gives the listener the success
 * flag plus the item's totals as strings. A null answer yields success "0" and five empty strings.
 * An answer without a success key also reads as "0".
 */
package lantevik.hd.wallpaper.asyncTask;

import org.json.JSONObject;

import lantevik.hd.wallpaper.interfaces.UpdateListener;
import okhttp3.RequestBody;

/**
 * Reports a view, download, share or set, and takes the item's totals from the answer.
 */
public class LoadUpdateTask extends ApiTask {

    private final UpdateListener listener;

    public LoadUpdateTask(UpdateListener listener, RequestBody requestBody) {
        super(requestBody, listener::onStart);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        if (json == null) {
            listener.onEnd("0", "", "", "", "", "");
        } else {
            listener.onEnd(json.optString("success", "0"), json.optString("total_download"), json.optString("resolution"),
                    json.optString("size"), json.optString("total_set"), json.optString("total_share"));
        }
    }
}
