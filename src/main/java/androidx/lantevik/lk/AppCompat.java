package androidx.lantevik.lk;

import androidx.appcompat.app.AppCompatDelegate;

public final class AppCompat {

    private AppCompat() {}

    /**
     * The night mode the screens apply: the system's.
     */
    public static int COMPAT() {
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }
}
