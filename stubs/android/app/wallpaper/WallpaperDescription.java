// Stand-in for an API 36 class that Robolectric's wallpaper shadow names in its method signatures;
// the SDK 35 runtime lacks it, so without it Context.setWallpaper fails here. Never instantiated.
package android.app.wallpaper;

public final class WallpaperDescription {
}
