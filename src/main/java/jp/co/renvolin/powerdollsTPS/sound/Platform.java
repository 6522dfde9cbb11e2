/*
 * Static helpers around one Android Context: they load drawables, raw resources and private files,
 * save files, build direct buffers for OpenGL, and scale from the design size to the view size.
 * Each loader or saver returns null or false while no context is set or when any exception occurs.
 * randomInRange and randomFloat need initRandom to run first, because random starts unset. Link
 * and wallpaper requests only set fields. openLink and createGalleryBitmap later act on those
 * fields and clear them.
 */
package jp.co.renvolin.powerdollsTPS.sound;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.FloatMath;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;

public final class Platform {
    private static Context context;
    private static Random random;
    /**
     * Current view size, changed through the setters; scaleToView compares it with the design
     * size.
     */
    private static int  viewHeight = 320; // 480 * 320
    private static int  viewWidth  = 480;
    /**
     * Reference layout size that scaleToView scales from.
     */
    public static int  designHeight = 480; //800 * 480
    public static int  designWidth  = 800;
    public static boolean exitRequested = false;

    /**
     * Number of the gallery image for createGalleryBitmap; initRandom sets it to -1, and every
     * path through createGalleryBitmap does the same.
     */
    private static int     galleryIndex;
    private static boolean wallpaperPending = false;
    private static boolean linkPending   = false;    
    private static String  linkUrl       = null;
    public static float distance(final float x1, final float y1
                                 , final float x2, final float y2) {
        // Euclidean distance; for example, (0,0) to (3,4) gives 5.
        return FloatMath.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }
    public static int getViewWidth() {
        return viewWidth;
    }
    public static int randomInRange(int min, int max) {
        // Reversed bounds are accepted: (5, 2) behaves like (2, 5).
        if(min > max) {
            int tmp = max;
            max = min;
            min = tmp;
        }
        // The result is inclusive at both ends: for min 2 and max 5 the modulus is 4, so the
        // result is one of 2, 3, 4 or 5.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }
    public static Bitmap loadImageResource(final String resName) {
        Bitmap bitmap = null;
        // Without a context no lookup is tried and null is returned; a lookup that throws also
        // leaves null.
        if(context != null) {
            try {
                final Resources resources = context.getResources();
                // The drawable is found by name at runtime through getIdentifier, so resName must
                // match a drawable in the app's package.
                bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(resName,
                                                                                         "drawable",
                                                                                         context.getPackageName()));
            } catch(final Exception e) {
                final String msg = "loadResImage " + e.toString();
            }
        }
        return bitmap;
    }
    public static FloatBuffer createFloatBuffer(final float[] item) {
        // Allocates a direct buffer in native byte order, 4 bytes per float, the layout that
        // OpenGL ES vertex arrays need; the position is rewound to 0 so the buffer is read from
        // the first element.
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * item.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        final FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(item);
        floatBuffer.position(0);
        return floatBuffer;
    }
    public static IntBuffer createIntBuffer(final int[] item) {
        // Same layout as createFloatBuffer, for int data.
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * item.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        final IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(item);
        intBuffer.position(0);
        return intBuffer;
    }
    public static void setViewWidth(int width) {
        viewWidth = width;
    }
    public static void setContext(Context context) {
        Platform.context = context;
    }
    public static boolean saveFile(final String path, final byte[] bytes) {
        boolean success = false;
        // Writes to app-private storage, replacing any file with that name; returns false without
        // a context or when any step throws.
        if(context != null) {
            try {
                final FileOutputStream ostream = context.openFileOutput(path, Context.MODE_PRIVATE);
                ostream.write(bytes);
                ostream.close();
                success = true;
            } catch(final Exception e) {/* nop. */}
        }
        return success;
    }
    public static int getViewHeight() {
        return viewHeight;
    }
    public static void setViewHeight(int height) {
        viewHeight = height;
    }
    public static void reset() {/* nop. */}
    public static void openLink(final Context context) {
        // Acts only when requestLink has stored a URL; it then clears the URL and the pending
        // flag, so each request opens once.
        if(linkUrl != null) {
            final Uri uri = Uri.parse(linkUrl);
            // Starts the view through the context passed in, not the stored one.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            linkPending = false;
            linkUrl     = null;
        }
    }
    public static byte[] loadRawResource(final String name) {
        byte[] bytes = null;
        if(context != null) {
            // Copies the raw resource in 1024-byte chunks until end of stream; any failure returns
            // null.
            byte[] buffer = new byte[1024];
            try {
                final Resources resources = context.getResources();
                final InputStream istream = resources.openRawResource(resources.getIdentifier(name, "raw", context.getPackageName()));
                final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                int len;
                while((len = istream.read(buffer)) != -1) {
                    ostream.write(buffer, 0, len);
                }
                final byte[] result = ostream.toByteArray();
                ostream.close();
                istream.close();
                bytes = result;
            } catch(final Exception e) {/* nop. */}
        }
        return bytes;
    }
    public static int scaleToView(final int num) {
        // Uses the smaller axis ratio so content fits both ways: a 480x320 view against an 800x480
        // design gives 0.6 and 0.667, so the scale is 0.6 and 100 becomes 60.
        final float scaleX = (float)viewWidth / Platform.designWidth;
        final float scaleY = (float)viewHeight / Platform.designHeight;
        float scale = scaleX;
        if(scaleX > scaleY) scale = scaleY;
        return (int)(scale * num);
    }
    /**
     * Seeds from the clock. Also clears exitRequested and sets galleryIndex to -1.
     */
    public static void initRandom() {
        random          = new Random(System.currentTimeMillis());
        exitRequested   = false;
        galleryIndex    = -1;
    }
    /**
     * Returns the whole app-private file in one array sized by available(); returns null without a
     * context or on any exception.
     */
    public static byte[] readFile(final String path) {
        byte[] bytes = null;
        if(context != null) {
            try {
                FileInputStream istream = context.openFileInput(path);
                byte[] datas = new byte[istream.available()];
                istream.read(datas);
                istream.close();
                bytes = datas;
            } catch(final Exception e) {/* nop. */}
        }
        return bytes;
    }
    public static float randomFloat() {
        // Takes the remainder by 10000 before abs, giving 0.0 to 0.9999 in steps of 0.0001.
        return Math.abs(random.nextInt() % 10000) * 0.0001f;
    }
    public static Context getContext() {
        return context;
    }
    public static boolean isLinkPending() {
        return linkPending;
    }
    public static void requestLink(final String url) {
        // Only stores the URL; openLink must then be called with a Context to launch it.
        linkUrl     = url;
        linkPending = true;
    }
    public static boolean isWallpaperPending() {
        return wallpaperPending;
    }
    public static void requestWallpaper(final int index) {
        // The pending flag stays set until clearWallpaperPending; createGalleryBitmap does not
        // clear it.
        galleryIndex = index;
        wallpaperPending = true;
    }
    public static void clearWallpaperPending() {
        wallpaperPending = false;
    }
    public static Bitmap createGalleryBitmap() {
        // Images are found by name, so index 3 loads the drawable gallery3.
        final Bitmap source    = loadImageResource("gallery" + galleryIndex);
        final Bitmap logo      = loadImageResource("logo");
        final Bitmap copyright = loadImageResource("copy");
        
        Bitmap result = Bitmap.createBitmap(960, 800, Bitmap.Config.ARGB_8888);
        final Canvas  canvas  = new Canvas(result);
        final Paint   paint   = new Paint();
        canvas.drawColor(Color.BLACK);
        // If any of the three images is missing the result is null, and each branch sets
        // galleryIndex back to -1, so each request is used once.
        if(source != null) {
            canvas.drawBitmap(source, 0, 0, paint);
            // Each image is recycled right after it is drawn, so it cannot be drawn again.
            source.recycle();
            if(logo != null) {
                canvas.drawBitmap(logo, 448, 512, paint);
                logo.recycle();
                if(copyright != null) {
                    canvas.drawBitmap(copyright, 448, 768, paint);
                    copyright.recycle();
                    galleryIndex = -1;
                } else {
                    galleryIndex = -1;
                    result    = null;
                }
            } else {
                galleryIndex = -1;
                result    = null;
            }
        } else {
            galleryIndex = -1;
            result    = null;
        }
        return result;
    }
}
