/*
 * Opens the private "setting_pref" preferences each time it is constructed and reads two keys from
 * them. A user who never signed in reads as not logged in, with an empty user id.
 */
package lantevik.hd.wallpaper.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the signed-in state that sign-in stores in the app's preferences.
 */
public class SharedPref {

    public static final String PREF_NAME = "setting_pref";
    public static final String KEY_IS_LOGGED = "is_logged";
    public static final String KEY_USER_ID = "user_id";

    private final SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLogged() {
        return sharedPreferences.getBoolean(KEY_IS_LOGGED, false);
    }

    public String getUserId() {
        return sharedPreferences.getString(KEY_USER_ID, "");
    }
}
