/*
 * Static helpers the screens share: the theme they apply, short count labels, a file type read
 * from a URL, and whether dark colours are in use.
 */
package lantevik.hd.wallpaper.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

import lantevik.hd.wallpaper.R;

public class ApplicationUtil {

    private ApplicationUtil() {}

    /**
     * Returns one fixed style, so every screen that asks gets the same theme.
     */
    public static int isTheme() {
        return R.style.AppClassic;
    }

    /**
     * A count in the panel's short form: 999 stays "999", 1500 becomes "1.5K", 2000000 "2M".
     */
    public static String format(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        String[] units = {"K", "M", "B"};
        double value = count;
        int unit = -1;
        // The guard stops at "B" and keeps unit inside the array, since an int never reaches a
        // thousand billion.
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        // Rounds down rather than to nearest: 1999 gives 1.999, floored to 1.9, so "1.9K"; the US
        // locale keeps the dot as separator.
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return (text.endsWith(".0") ? text.substring(0, text.length() - 2) : text) + units[unit];
    }

    /**
     * The file type that the URL's extension names, upper case ("JPG", "GIF"), or "" without one.
     */
    public static String getImageType(String url) {
        // Query and fragment are cut first, so "a/b.jpg?x=1" gives "JPG", and a dot in a folder
        // name is ignored because only the last segment is searched.
        String path = url.split("[?#]")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toUpperCase(Locale.US);
    }

    public static boolean isDarkMode() {
        int mode = AppCompatDelegate.getDefaultNightMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        }
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        }
        // For follow-system and any other mode, the system's own configuration decides.
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
