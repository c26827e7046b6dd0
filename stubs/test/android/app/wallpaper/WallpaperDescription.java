package android.app.wallpaper;

/**
 * Stands in for the Android host: Robolectric's WallpaperManager shadow names this SDK 36 class,
 * which android-all 15 lacks. Without it WallpaperManager cannot load.
 */
public final class WallpaperDescription {
}
