package androidx.lantevik.lk;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Base of the app's screens: applies the night mode, the theme and the layout that the subclass
 * names, so the subclass can look its views up right after super.onCreate.
 */
public abstract class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(setAppCompat());
        setTheme(setApplicationThemes());
        super.onCreate(savedInstanceState);
        setContentView(setLayoutResourceId());
    }

    public abstract int setLayoutResourceId();

    public abstract int setApplicationThemes();

    public abstract int setAppCompat();
}
