package lantevik.hd.wallpaper.asyncTask;

import android.os.AsyncTask;

import org.json.JSONObject;

import lantevik.hd.wallpaper.callback.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs onStart, then posts one request body to the API server off the main thread. The answer
 * reaches onPostExecute on the main thread as JSON, or as null when the request or the parse failed.
 */
abstract class ApiTask extends AsyncTask<Void, Void, JSONObject> {

    private static final OkHttpClient client = new OkHttpClient();
    private final RequestBody requestBody;
    private final Runnable onStart;

    ApiTask(RequestBody requestBody, Runnable onStart) {
        this.requestBody = requestBody;
        this.onStart = onStart;
    }

    @Override
    protected void onPreExecute() {
        onStart.run();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        Request request = new Request.Builder().url(Callback.API_URL).post(requestBody).build();
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
