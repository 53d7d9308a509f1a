package android.app.wallpaper;

/**
 * Host fix, not app code: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class,
 * which the SDK 35 android-all jar lacks, so every WallpaperManager call failed to link. The shadow
 * only needs the name to resolve; the app never uses it.
 */
public final class WallpaperDescription {
}
