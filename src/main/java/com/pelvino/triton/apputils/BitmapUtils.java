/*
 * Static helpers that decode, resize, recolor, rotate, crop and save bitmaps, build tinted or
 * shaped drawables, and probe files for readability, image bounds and media duration. Resource,
 * content-resolver and media-player lookups all go through the static context, so setContext must
 * run before any of those methods. The decoding paths share one two-pass pattern: a bounds-only
 * decode fills BitmapFactory.Options, calculateInSampleSize or a size cap picks a sample factor,
 * and a second decode produces the pixels. Size arguments of -1 mean "no requested size" in
 * decodeSampledResource, decodeSampledFile and loadScaledBitmapFromUri, and most failures come
 * back as null, false or -1 rather than an exception.
 */
package com.pelvino.triton.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.pelvino.triton.CallManager;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    private static String logTag = "g";
    /**
     * Shared by every caller of the class and null until setContext runs, so any method that
     * touches it before then throws NullPointerException.
     */
    private static Context context;

    /**
     * Multiplies each RGB channel by (1 + percent) and clamps it at 255, leaving alpha unchanged.
     * For example, 0xFF804020 with percent 0.5 turns red 128 into 192, green 64 into 96 and blue
     * 32 into 48. A negative percent darkens the colour instead.
     */
    public static int brightenColor(int color, double percent) {
        int A = Color.alpha(color);
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);

        int newRed = brightenChannel(R, percent);
        int newGreen = brightenChannel(G, percent);
        int newBlue = brightenChannel(B, percent);

        return Color.argb(A, newRed, newGreen, newBlue);
    }

    /**
     * The result is clamped first and then truncated toward zero. For example, 200 with 0.5 gives
     * 300, which is clamped to 255, and 200 with -0.25 gives 150. Only the upper bound is clamped.
     */
    private static int brightenChannel(int color, double percent) {
        return (int) Math.min((double) color + (double) color * percent, 255.0);
    }

    /**
     * Returns the largest power of two that still keeps both decoded dimensions above the
     * requested ones, or 1 when the source is no larger than the request in either direction.
     * Example: a 4000x3000 source with 500x500 requested has halves 2000 and 1500. The factor goes
     * 1→2→4 and stops once 1500/4=375 is no longer above 500, so it decodes at 1000x750.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Passing -1 for both sizes decodes at full size in a single pass. If only one size is -1, the
     * bounds pass still runs but the sample size stays 1. Otherwise the first decode only fills
     * outWidth and outHeight, and the second decodes with the computed factor.
     */
    public static Bitmap decodeSampledResource(int rID, int reqWidth, int reqHeight) {

        if (reqWidth == -1 && reqHeight == -1) {
            return BitmapFactory.decodeResource(context.getResources(), rID);
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), rID, options);

            if (reqWidth == -1 || reqHeight == -1) {
                options.inSampleSize = 1;
            } else {
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            }
            // Must be cleared here, or the second decode would again return only bounds and no
            // bitmap.
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(context.getResources(), rID, options);
        }

    }

    /**
     * Returns the full-size bitmap for the URI, or null when the URI is null or the
     * content-resolver lookup throws.
     */
    public static Bitmap loadBitmapFromUri(Uri uri) {

        if (uri != null) {
            try {
                return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            } catch (Exception e) {
                return null;
            }
        }

        return null;

    }

    /**
     * Loads the URI at full size, then stretches it to exactly requestedWidth x requestedHeight
     * without keeping the aspect ratio, unless either size is -1. When the URI is null or loading
     * fails and defaultImage is not -1, the resource defaultImage is decoded instead with the same
     * size arguments. If scaling throws, the unscaled bitmap is kept.
     */
    public static Bitmap loadScaledBitmapFromUri(Uri uri, int requestedWidth, int requestedHeight, int defaultImage) {

        Bitmap uriBitmap = null;

        if (uri != null) {
            try {
                uriBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            } catch (Exception e) {
                // uriBitmap is still null here because the assignment never completed, so this
                // yields the decoded default resource or null.
                return uriBitmap == null && defaultImage != -1 ? decodeSampledResource(defaultImage, requestedWidth, requestedHeight) : uriBitmap;
            }

            if (uriBitmap != null && requestedWidth != -1 && requestedHeight != -1) {
                try {

                    uriBitmap = scaleBitmap(uriBitmap, requestedWidth, requestedHeight);
                } catch (Exception ignored) {
                }
            }
        }
        // time to pick the default image
        return uriBitmap == null && defaultImage != -1 ? decodeSampledResource(defaultImage, requestedWidth, requestedHeight) : uriBitmap;
    }


    /**
     * Passing false selects nearest-neighbour sampling, which is faster but blockier than filtered
     * scaling.
     */
    public static Bitmap scaleBitmap(Bitmap uriBitmap, int width, int height) {
        return Bitmap.createScaledBitmap(uriBitmap, width, height, false);
    }

    /**
     * Works pixel by pixel, so cost grows with width times height. The output is a new bitmap with
     * the source's size and config, and the source is left untouched.
     */
    public static Bitmap recolorBitmap(int color, Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        int width = source.getWidth();
        int height = source.getHeight();
        // every pixel with a non-zero red channel gets the given color, the others stay unset
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (Color.red(source.getPixel(x, y)) != 0) {
                    output.setPixel(x, y, color);
                }
            }
        }
        return output;
    }

    /**
     * Returns null when MediaStorage.isReadableFile rejects the path or when anything throws. With
     * both sizes -1, large images are capped instead: a side over 3000 px decodes with sample size
     * 3 and one over 2000 px with 2, so 3200x1800 gets 3 and 2400x1600 gets 2. With exactly one
     * size -1 the sample size stays 1 and no cap applies.
     */
    public static Bitmap decodeSampledFile(String file, int reqWidth, int reqHeight) {

        if (!MediaStorage.isReadableFile(file)) {
            return null;
        }
        try {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // First decode with inJustDecodeBounds=true to check dimensions
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, options);

            if (reqWidth == -1 || reqHeight == -1) {
                options.inSampleSize = 1;
            } else {
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            }

            // maybe resample a really large image?
            if (reqWidth == -1 && reqHeight == -1) {
                if (options.outWidth > 3000 || options.outHeight > 3000) {
                    options.inSampleSize = 3;
                } else if (options.outWidth > 2000 || options.outHeight > 2000) {
                    options.inSampleSize = 2;
                }
            }

            // Cleared so the second decode returns pixels rather than bounds alone.
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file, options);

        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Replaces the context for every caller of the class; it has to be called before any method
     * that reads resources, the content resolver or media.
     */
    public static void setContext(Context setContext) {
        context = setContext;
    }

    /**
     * Loads drawableResourceID tinted with tintColor (-1 means no colour resource) and rescales it
     * to forceWidth x forceHeight dp. The drawable must be a BitmapDrawable, because scaleDrawable
     * casts to that type.
     */
    public static Drawable getTintedDrawable(int drawableResourceID, int forceWidth, int forceHeight, int tintColor) {
        Drawable theDrawable = loadTintedDrawable(drawableResourceID, -1, tintColor);
        return scaleDrawable(theDrawable, forceWidth, forceHeight);

    }

    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colours with tintColor. mutate()
     * gives this instance its own state, so other users of the same resource keep their colours.
     * Null in gives null out.
     */
    private static Drawable tintDrawable(int tintColor, Drawable theDrawable) {

        if (theDrawable == null) {
            return null;
        }

        Drawable tintedDrawable = theDrawable.mutate();
        tintedDrawable = tintedDrawable.mutate();
        tintedDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        return tintedDrawable;
    }

    /**
     * Sizes are in dp and are converted to pixels before scaling. The result wraps a new bitmap
     * using the static context's resources. Any input that is not a BitmapDrawable throws
     * ClassCastException.
     */
    private static Drawable scaleDrawable(Drawable theDrawable, int forceWidth, int forceHeight) {

        Bitmap bitMap = ((BitmapDrawable) theDrawable).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitMap, ScreenUtils.dpToPx(forceWidth),
                ScreenUtils.dpToPx(forceHeight), false);

        return new BitmapDrawable(context.getResources(), bitmapResized);

    }

    /**
     * Solid rectangle whose four corners are all rounded by rounding dp, converted to pixels.
     */
    public static GradientDrawable createRoundedRectangle(int fillColor, int rounding) {

        GradientDrawable gd = new GradientDrawable();

        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(fillColor);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setSize(-2, -2);
        gd.setCornerRadius(ScreenUtils.dpToPx(rounding));
        return gd;
    }

    /**
     * Writes bm at quality 100 and returns the absolute path written, or null on any exception. An
     * empty path saves to tempimage2.png in MediaStorage.getTempDir(). Otherwise JPEG is used only
     * when MediaStorage.getExtension returns ".jpg" (ignoring case); any other extension writes
     * PNG with ".png" replacing it, so callers should use the returned path.
     */
    public static String saveBitmap(Bitmap bm, String fullPathToFile) {

        try {
            Bitmap.CompressFormat type = Bitmap.CompressFormat.PNG;
            String ext;
            String name;

            if (TextUtils.isEmpty(fullPathToFile)) {
                ext = ".png";
                name = MediaStorage.getTempDir() + "/" + "tempimage2";
            } else {
                ext = MediaStorage.getExtension(fullPathToFile);
                if (!TextUtils.isEmpty(ext) && ext.equalsIgnoreCase(".jpg")) {
                    type = Bitmap.CompressFormat.JPEG;
                }
                name = MediaStorage.removeExtension(fullPathToFile);

            }

            String fullName;
            if (type == Bitmap.CompressFormat.JPEG) {
                fullName = name + ".jpg";
            } else {
                fullName = name + ".png";
            }

            File fullFile = new File(fullName);
            // Any existing file at that path is removed before the new one is written.
            fullFile.delete();
            FileOutputStream out = new FileOutputStream(fullFile.getAbsolutePath());

            bm.compress(type, 100, out);
            out.close();

            return fullFile.getAbsolutePath();


        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Launches the crop activity on newImage for a square 1536x1536 result written to destUri,
     * with the result delivered to m under requestCode. The file is shared through this app's
     * FileProvider authority (package name + ".provider") with read permission granted. If
     * building or starting the intent throws, for instance when no activity handles the crop
     * action, the uncropped newImage goes straight to CallManager.setPicture for cid.
     */
    public static void cropImage(Activity m, int requestCode, String cid, String newImage, Uri destUri) {

        try {
            Uri picUri = Uri.fromFile(new File(newImage));
            // Set before the intent is built, so the value is recorded even when the catch branch
            // runs.
            PermissionHelper.pendingCropPath = newImage;
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            Uri contentUri = FileProvider.getUriForFile(m, m.getPackageName() + ".provider", new File(picUri.getPath()));
            cropIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            cropIntent.putExtra("crop", "true");
            cropIntent.setDataAndType(contentUri, "image/*");
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 1536);
            cropIntent.putExtra("outputY", 1536);
            cropIntent.putExtra("noFaceDetection", true);
            // With return-data false and EXTRA_OUTPUT set, the crop activity writes the result to
            // destUri instead of returning pixels in the result intent.
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
            m.startActivityForResult(cropIntent, requestCode);

        } catch (Exception e) {
            CallManager.setPicture(null, cid, newImage);
        }
    }

    /**
     * Only ImageView instances are tinted (ImageButton counts, as a subclass); other views and
     * views with no drawable are left untouched. SRC_ATOP paints the tint over the opaque areas,
     * and mutate() keeps the tint from spreading to other users of the same drawable resource.
     */
    public static void applyTint(View vw, int tint) {

        Drawable toTint = null;
        if (vw instanceof ImageView) {

            toTint = ((ImageView) vw).getDrawable();
        } else if (vw instanceof ImageButton) {
            toTint = ((ImageButton) vw).getDrawable();
        }
        if (toTint != null) {
            toTint = toTint.mutate();
            toTint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP));
            ((ImageView) vw).setImageDrawable(toTint);
        }
    }

    /**
     * Returns the height that keeps the original aspect ratio at targetWidth, truncated. For
     * example, 1000x500 at 300 gives ratio 2.0 and a height of 150. An originalHeight of 0 with a
     * positive width makes the ratio infinite, and the result is 0.
     */
    public static int computeProportionalSize(int originalWidth, int originalHeight, int targetWidth) {

        float ratio = (float) originalWidth / originalHeight;

        return (int) (targetWidth / ratio);

    }

    /**
     * Rotating by 90 or 270 swaps width and height in the new bitmap. The true argument turns on
     * filtering, which smooths the resampled pixels.
     */
    public static Bitmap rotateBitmap(Bitmap b, int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);

        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /**
     * Reads the EXIF orientation of originalFile, decodes the image with decodeSampledFile's
     * sizing rules, rotates it by 90, 180 or 270 degrees to stand upright, and writes it to
     * savePath at quality 100. Other orientation values, mirrored ones included, are written
     * unchanged. JPEG is chosen only when originalFile ends in ".jpg" (ignoring case), whatever
     * savePath's extension is. Any exception ends the method silently.
     */
    public static void correctOrientationAndSave(String originalFile, String savePath, int requestedWidth, int requestedHeight) {

        try {
            if (!isReadableFile(originalFile)) {
                return;
            }
            ExifInterface ei = new ExifInterface(originalFile);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Bitmap bitmap = decodeSampledFile(originalFile, requestedWidth, requestedHeight);


            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
            }

            if (bitmap != null) {

                FileOutputStream out = new FileOutputStream(savePath);
                Bitmap.CompressFormat ct;

                if (originalFile.toLowerCase().endsWith(".jpg")) {
                    ct = Bitmap.CompressFormat.JPEG;
                } else {
                    ct = Bitmap.CompressFormat.PNG;
                }

                bitmap.compress(ct, 100, out);
                out.close();


            }

        } catch (Exception ignored) {
        }

    }

    /**
     * Reloads rID on every call, so the drawable starts untinted each time. When disabled, it is
     * tinted gray through SRC_IN, which turns every opaque pixel gray.
     */
    public static void setEnabledState(boolean isEnabled, ImageView target, int rID) {
        target.setEnabled(isEnabled);
        Drawable inverted = context.getResources().getDrawable(rID);
        if (!isEnabled) {
            inverted = tintDrawable(Color.GRAY, inverted);
        }

        target.setImageDrawable(inverted);
    }

    /**
     * False for null, blank, missing, zero-length or unreadable paths.
     */
    public static boolean isReadableFile(String fullPath) {
        if (fullPath == null || fullPath.trim().length() == 0) {
            return false;
        }

        File test = new File(fullPath);
        return test.exists() && test.length() != 0 && test.canRead();
    }

    public static boolean saveByteArrayAsPng(byte[] imageBytes, String fullPathToFile) {

        try {
            // The bytes are always written as PNG, whatever extension the path has. Undecodable or
            // null input returns false without writing a file.
            Bitmap theBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (theBitmap == null) {
                return false;
            }

            File fullFile = new File(fullPathToFile);
            // The old file is removed first, so a failed write leaves no earlier copy behind.
            fullFile.delete();
            FileOutputStream out = new FileOutputStream(fullFile.getAbsolutePath());

            theBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Scales the input to targetSize x targetSize when needed, which stretches non-square images.
     * It then draws an opaque disc and composites the bitmap onto it with SRC_IN, so only pixels
     * inside the disc survive and the corners stay transparent. The disc's red never shows,
     * because SRC_IN uses only its alpha.
     */
    public static Bitmap makeCircular(Bitmap bitmap, int targetSize) {

        if (bitmap.getWidth() != targetSize || bitmap.getHeight() != targetSize) {
            bitmap = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, false);
        }

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clears the new ARGB_8888 canvas to fully transparent so the area outside the circle
        // stays empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, paint);
        // Set only after the circle is drawn: the circle is the destination whose alpha masks the
        // bitmap drawn next.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;

    }

    /**
     * Delegates to createCircleWithStroke with a white 2 dp stroke, passing radius as its diameter
     * parameter.
     */
    public static GradientDrawable createFilledCircle(int fillColor, int radius) {
        return createCircleWithStroke(fillColor, radius, Color.WHITE);

    }

    /**
     * A file counts as an image when the bounds-only decode reports both dimensions as at least 1.
     * Unreadable files return false before any decoding.
     */
    public static boolean isImageFile(String fullPath) {
        if (!isReadableFile(fullPath)) {
            return false;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true; //Don't load all bitmap in memory
        BitmapFactory.decodeFile(fullPath, opts);

        return opts.outHeight >= 1 && opts.outWidth >= 1;
    }

    /**
     * A tintColorResourceID other than -1 replaces tintColor with that colour resource. The
     * drawable is mutated before the SRC_IN filter, so the shared resource state keeps its
     * original colours.
     */
    public static Drawable loadTintedDrawable(int drawableResourceID, int tintColorResourceID, int tintColor) {
        Drawable theDrawable = context.getResources().getDrawable(drawableResourceID).mutate();
        int color = tintColor;
        if (tintColorResourceID != -1) {
            color = context.getResources().getColor(tintColorResourceID);
        }
        theDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return theDrawable;
    }

    public static String normalizePath(String fullPath) {

        return MediaStorage.getMimeType(fullPath, true);

    }

    /**
     * Returns null for unreadable paths; otherwise it returns the platform's MICRO_KIND thumbnail,
     * which can itself be null when no frame can be extracted.
     */
    public static Bitmap createVideoThumbnailFromPath(String fullPath) {
        if (!isReadableFile(fullPath)) {
            return null;
        }
        return ThumbnailUtils.createVideoThumbnail(new File(fullPath).getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
    }

    /**
     * Corner radii run top-left, top-right, bottom-right, bottom-left, each as an x,y pair, in
     * pixels with no dp conversion. Style 0 gives the left corners 20 and the right corners
     * rounding; any other style mirrors this. For example, rounding 4 with style 1 rounds the left
     * side by 4 and the right by 20.
     */
    public static GradientDrawable createCornerRadiiDrawable(int fillColor, int rounding, int theStyle) {

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(fillColor);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setSize(-2, -2);
        float[] theStyleCorners;
        if (theStyle == 0) {
            theStyleCorners = new float[]{20, 20, rounding, rounding, rounding, rounding, 20, 20};
        } else {
            theStyleCorners = new float[]{rounding, rounding, 20, 20, 20, 20, rounding, rounding};

        }
        gd.setCornerRadii(theStyleCorners);
        return gd;
    }

    /**
     * Returns the duration in milliseconds reported by MediaPlayer, or -1 when the file is
     * unreadable, the player cannot be created or anything throws. The player is released in
     * finally, so it is freed even if getDuration throws.
     */
    public static int getMediaDuration(String fullPath) {
        int duration = -1;
        try {
            if (BitmapUtils.isReadableFile(fullPath)) {
                Uri uri = Uri.parse(fullPath);

                MediaPlayer mp = MediaPlayer.create(context, uri);
                if (mp != null) {
                    try {
                        duration = mp.getDuration();
                    } finally {
                        mp.release();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return duration;

    }

    /**
     * Oval of diameter dp on both axes with a 2 dp stroke in strokeColor; both sizes go through
     * ScreenUtils.dpToPx.
     */
    public static GradientDrawable createCircleWithStroke(int fillColor, int diameter, int strokeColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setColor(fillColor);
        int sizedp = ScreenUtils.dpToPx(diameter);
        int strokedp = ScreenUtils.dpToPx(2);
        gd.setSize(sizedp, sizedp);
        gd.setStroke(strokedp, strokeColor);
        return gd;


    }


}
