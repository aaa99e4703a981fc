package com.valvino.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a smaller JPEG copy of a picked image in the app's files dir. The returned file:// Uri is
 * stored with the application and read back later through the ContentResolver.
 */
public class ImageResize {

    /**
     * Longest side of the copy, in pixels.
     */
    private static final int MAX_SIDE = 1024;
    private static final int JPEG_QUALITY = 85;

    private Context ctx;

    public ImageResize(Context context) {
        ctx = context;
    }

    /**
     * Returns the Uri of the scaled copy. tag (the picture slot) and mode (callers pass "file")
     * name the file, with the time so earlier copies stay valid for rows not yet sent. When the
     * image can't be read or written, src itself is returned.
     */
    public Uri Do(Uri src, int tag, String mode) {
        if (src == null)
            return null;
        ContentResolver cr = ctx.getContentResolver();
        InputStream in = null;
        OutputStream out = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = cr.openInputStream(src);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            // Decode at the largest power-of-two reduction that still leaves the longest side
            // at least MAX_SIDE, then scale to MAX_SIDE exactly.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            opts.inSampleSize = 1;
            while (longest / (opts.inSampleSize * 2) >= MAX_SIDE)
                opts.inSampleSize *= 2;
            in = cr.openInputStream(src);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            in = null;
            if (bitmap == null)
                return src;

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (Math.max(w, h) > MAX_SIDE) {
                float f = (float) MAX_SIDE / Math.max(w, h);
                int nw = Math.max(1, Math.round(w * f));
                int nh = Math.max(1, Math.round(h * f));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
                if (scaled != bitmap)
                    bitmap.recycle();
                bitmap = scaled;
            }

            File file = new File(ctx.getFilesDir(),
                    (mode == null || mode.equals("") ? "img" : mode) + "_" + tag + "_" + System.currentTimeMillis() + ".jpg");
            out = new FileOutputStream(file);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.close();
            out = null;
            bitmap.recycle();
            if (!ok) {
                file.delete();
                return src;
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            return src;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
