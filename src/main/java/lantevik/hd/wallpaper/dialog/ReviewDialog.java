/*
 * Opens a rating dialog for one item, prefilled with the user's earlier stars and message, and on
 * submit posts a "post_rating" request through LoadRating. RatingDialogListener lets the caller
 * follow each step. onShow comes once the dialog is up, and onGetRating comes with the chosen
 * values before the request goes out. onDismiss comes with the server's answer together with the
 * values that were sent.
 */
package lantevik.hd.wallpaper.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import lantevik.hd.wallpaper.R;
import lantevik.hd.wallpaper.asyncTask.LoadRating;
import lantevik.hd.wallpaper.interfaces.RatingListener;
import lantevik.hd.wallpaper.utils.SharedPref;
import lantevik.hd.wallpaper.utils.helper.Helper;

/**
 * Lets the user rate one item with stars and a message, and sends the rating to the server.
 */
public class ReviewDialog {

    /**
     * The callbacks run on the main thread, and onDismiss comes for failed answers too, with
     * success "0" and an average of 0.
     */
    public interface RatingDialogListener {
        void onGetRating(String rate, String message);

        void onShow();

        void onDismiss(String success, String isRate, String message, int avgRate, String userRating, String userMessage);
    }

    private final Activity activity;
    private final RatingDialogListener listener;

    public ReviewDialog(Activity activity, RatingDialogListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void showDialog(String id, String userRating, String userMessage, String type) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_review);
        RatingBar ratingBar = dialog.findViewById(R.id.rb_add);
        EditText etMessage = dialog.findViewById(R.id.et_messages);
        // A null or empty earlier rating shows no stars; otherwise the string is read as a number,
        // so "4" shows four stars.
        ratingBar.setRating(userRating == null || userRating.isEmpty() ? 0 : Float.parseFloat(userRating));
        etMessage.setText(userMessage);
        dialog.findViewById(R.id.tv_submit).setOnClickListener(view -> {
            // Stars are cut to a whole number, so 3.5 sends "3", and anything below one star
            // becomes 0 and is refused with a toast.
            int rate = (int) ratingBar.getRating();
            if (rate == 0) {
                Toast.makeText(activity, activity.getString(R.string.select_rating), Toast.LENGTH_SHORT).show();
                return;
            }
            String rating = String.valueOf(rate);
            String message = etMessage.getText().toString().trim();
            listener.onGetRating(rating, message);
            Helper helper = new Helper(activity);
            new LoadRating(new RatingListener() {
                @Override
                public void onStart() {
                    // empty
                }

                @Override
                public void onEnd(String success, String isRate, String serverMessage, int avgRate) {
                    // Closes whatever the answer was, so after a failure the caller must offer the
                    // dialog again; the sent values reach onDismiss either way.
                    dialog.dismiss();
                    listener.onDismiss(success, isRate, serverMessage, avgRate, rating, message);
                }
            }, helper.getAPIRequest("post_rating", 0, id, "", "", "", new SharedPref(activity).getUserId(), "", "", "", "", rating, message, type, null)).execute();
        });
        dialog.show();
        listener.onShow();
    }
}
