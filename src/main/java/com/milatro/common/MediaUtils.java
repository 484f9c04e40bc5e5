package com.milatro.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.milatro.messaging.Message;

import java.io.FileOutputStream;
import java.io.IOException;

/** Sizes and thumbnails of the media files that messages carry. */
public class MediaUtils {
    public static final int THUMBNAIL_SIZE = 200;

    /** @return the image's width over its height, 0 where it can't be read. */
    public static float getImageRatio(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options.outHeight > 0 ? (float) options.outWidth / options.outHeight : 0;
    }

    /** Writes a small JPEG of the photo or of the video's first frame beside it; @return its path. */
    public static String createThumbnail(String filePath, Message.Type type) {
        Bitmap source = type == Message.Type.VIDEO
                ? ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND)
                : BitmapFactory.decodeFile(filePath);
        if (source == null) {
            return null;
        }
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(source.getWidth(), source.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(source, Math.max(1, (int) (source.getWidth() * scale)),
                Math.max(1, (int) (source.getHeight() * scale)), true);
        String path = filePath + ".thumb.jpg";
        try (FileOutputStream out = new FileOutputStream(path)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }
}
