/*
 * Host shim, not app code: Robolectric 4.18.1's WallpaperManager shadow names this Android 16
 * class, which SDK 35's android-all lacks, so WallpaperManager can't load without it.
 */
package android.app.wallpaper;

/**
 * Has no members here, unlike Android 16's class of this name.
 */
public final class WallpaperDescription {
}
