/*
 * Posts a rating through ApiTask and passes the listener the answer's success, is_rate, message
 * and avg_rate. A failed request or an unreadable answer yields success "0", empty strings and an
 * average of 0. A missing success key also reads as "0".
 */
package lantevik.hd.wallpaper.asyncTask;

import org.json.JSONObject;

import lantevik.hd.wallpaper.interfaces.RatingListener;
import okhttp3.RequestBody;

/**
 * Sends a user's rating, and takes whether it was taken and the new average.
 */
public class LoadRating extends ApiTask {

    private final RatingListener listener;

    public LoadRating(RatingListener listener, RequestBody requestBody) {
        super(requestBody, listener::onStart);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        if (json == null) {
            listener.onEnd("0", "", "", 0);
        } else {
            listener.onEnd(json.optString("success", "0"), json.optString("is_rate"), json.optString("message"), json.optInt("avg_rate"));
        }
    }
}
