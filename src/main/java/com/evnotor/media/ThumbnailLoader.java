/*
 * Builds a rounded-corner preview of the newest non-empty JPG or MP4 in the folders
 * MediaUtils.PICTURE_DIR and VIDEO_DIR. loadFiles fills the static files array newest first, and
 * loadThumbnail then reads files[0], so the two share that array and loadFiles runs first. Videos
 * get a micro thumbnail from ThumbnailUtils, while JPGs are decoded downsampled and centre-cropped
 * to 120 by 120. Either result goes through roundCorners.
 */
package com.evnotor.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 加载缩略图
 */
public class ThumbnailLoader {
    private static File[] files;

    public static Bitmap loadThumbnail() {
        Bitmap bitmap = null;
        if (loadFiles()) {
            if (files[0].getPath().endsWith(".mp4") || files[0].getPath().endsWith(".MP4")) {
                bitmap = ThumbnailUtils.createVideoThumbnail(files[0].getPath(),
                        MediaStore.Video.Thumbnails.MICRO_KIND);
            } else if (files[0].getPath().endsWith(".jpg") || files[0].getPath().endsWith(".JPG")) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first decode only reads the image size into opts and allocates no pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(files[0].getPath(), opts);
                opts.inJustDecodeBounds = false;
                final int width = opts.outWidth;
                final int height = opts.outHeight;
                // The sample size is the smaller of the two ratios to 120. For example, 4000x3000
                // gives 33 and 25, so 25; an image under 120 on either side gives 0, which is
                // raised to 1.
                int xScale = width / 120;
                int yScale = height / 120;
                int sampleSize = xScale >= yScale ? yScale : xScale;
                opts.inSampleSize = sampleSize > 0 ? sampleSize : 1;
                Bitmap src = BitmapFactory.decodeFile(files[0].getPath(), opts);
                // OPTIONS_RECYCLE_INPUT lets the downsampled source be recycled once the crop has
                // been made.
                bitmap = ThumbnailUtils.extractThumbnail(src, 120, 120,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            if (bitmap != null) {
                bitmap = roundCorners(bitmap, 10.0f);
            }
        }

        return bitmap;
    }

    /**
     * Paints an opaque rounded rectangle as a mask and then draws the bitmap with SRC_IN, so
     * source pixels survive only inside the mask and the corners stay transparent. Only the mask's
     * alpha matters, not its grey colour. The result is a new ARGB_8888 bitmap of the same size.
     */
    public static Bitmap roundCorners(Bitmap bitmap, float roundPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
                .getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    private static boolean loadFiles() {
        File pictureDir = new File(MediaUtils.PICTURE_DIR);
        File videoDir = new File(MediaUtils.VIDEO_DIR);

        // Accepts regular, non-empty files ending in .jpg, .JPG, .mp4 or .MP4; other mixes of case
        // are skipped.
        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                boolean result = false;
                if (!file.isDirectory()) {
                    if (file.length() > 0) {
                        String name = file.getName();
                        if (name.endsWith(".jpg") || name.endsWith(".JPG") || name.endsWith(".mp4") || name.endsWith(".MP4")) {
                            result = true;
                        }
                    }
                }
                return result;
            }
        };

        File[] pictureList = pictureDir.listFiles(fileFilter);
        File[] videoList = videoDir.listFiles(fileFilter);
        List<File> tempList = new ArrayList<File>();
        // listFiles gives null for a missing or unreadable folder, and that folder is then skipped
        // rather than failing.
        if (pictureList != null) {
            for (File file : pictureList) {
                tempList.add(file);
            }
        }

        if (videoList != null) {
            for (File file : videoList) {
                tempList.add(file);
            }
        }

        Collections.sort(tempList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return compareByModified(o1, o2);
            }

            private int compareByModified(File o1, File o2) {
                // The arguments are swapped so that newer modification times sort first.
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        });

        files = tempList.toArray(new File[tempList.size()]);

        // Returns false when neither folder yields a file, and loadThumbnail then returns null.
        return files.length > 0;
    }
}
