/*
 * Shows a report dialog for one item and sends its text. On submit it checks the typed message and
 * then the network. It then posts a "post_report" request through LoadStatus with the item id, the
 * stored user id, the message and the type. The dialog stays open until the server answers success
 * "1", so after a failed send the user can retry with the same text.
 */
package lantevik.hd.wallpaper.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Toast;

import lantevik.hd.wallpaper.R;
import lantevik.hd.wallpaper.asyncTask.LoadStatus;
import lantevik.hd.wallpaper.interfaces.SuccessListener;
import lantevik.hd.wallpaper.utils.SharedPref;
import lantevik.hd.wallpaper.utils.helper.Helper;

/**
 * Sends the user's report about one item to the server.
 */
public class FeedBackDialog {

    private final Activity activity;

    public FeedBackDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * id and type go to the server unchanged; type fills the request's type slot, and each call
     * builds a new dialog.
     */
    public void showDialog(String id, String type) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_feed_back);
        EditText etMessage = dialog.findViewById(R.id.et_messages);
        dialog.findViewById(R.id.tv_submit).setOnClickListener(view -> {
            String message = etMessage.getText().toString().trim();
            // The message is trimmed first, so text made only of spaces counts as empty and
            // nothing is sent.
            if (message.isEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.err_cannot_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            Helper helper = new Helper(activity);
            // The network is checked only after the message, so an empty report shows the
            // empty-text toast even when offline.
            if (!helper.isNetworkAvailable()) {
                Toast.makeText(activity, activity.getString(R.string.err_internet_not_connected), Toast.LENGTH_SHORT).show();
                return;
            }
            new LoadStatus(new SuccessListener() {
                @Override
                public void onStart() {
                    // empty
                }

                @Override
                public void onEnd(String success, String isFav, String serverMessage) {
                    // On success the toast shows the server's own message; any other value,
                    // including the "0" given for a failed request, shows the generic server
                    // error.
                    Toast.makeText(activity, success.equals("1") ? serverMessage : activity.getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                    if (success.equals("1")) {
                        dialog.dismiss();
                    }
                }
            }, helper.getAPIRequest("post_report", 0, id, "", "", "", new SharedPref(activity).getUserId(), "", "", "", "", "", message, type, null)).execute();
        });
        dialog.show();
    }
}
