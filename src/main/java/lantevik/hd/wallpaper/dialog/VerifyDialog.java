/*
 * Builds and shows the dialog inside the constructor, so a caller need not keep the object. The
 * title and message fill the two text views, and the done button only dismisses the dialog.
 */
package lantevik.hd.wallpaper.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import lantevik.hd.wallpaper.R;

/**
 * Tells the user that the server refused a request, with the server's message.
 */
public class VerifyDialog {

    public VerifyDialog(Activity activity, String title, String message) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_verify);
        ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(message);
        dialog.findViewById(R.id.tv_dialog_done).setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }
}
