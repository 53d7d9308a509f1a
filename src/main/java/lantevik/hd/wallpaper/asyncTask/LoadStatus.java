package lantevik.hd.wallpaper.asyncTask;

import org.json.JSONObject;

import lantevik.hd.wallpaper.interfaces.SuccessListener;
import okhttp3.RequestBody;

/**
 * Sends a request that answers with a status: a favourite's new state, or a report's receipt.
 */
public class LoadStatus extends ApiTask {

    private final SuccessListener listener;

    public LoadStatus(SuccessListener listener, RequestBody requestBody) {
        super(requestBody, listener::onStart);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        if (json == null) {
            listener.onEnd("0", "", "");
        } else {
            listener.onEnd(json.optString("success", "0"), json.optString("is_favorite"), json.optString("message"));
        }
    }
}
