/*
 * Converts between bitmaps and base64 JPEG text, and stores bitmaps in the system gallery or in
 * the game's static_actimg folder.
 */
package com.lorlerix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片与 base64 互转, 保存到相册和游戏目录
 */
public class SaveImg {
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90, so any transparency is lost. NO_WRAP keeps the base64 text on one
        // line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Null when the data is no image. */
    public static Bitmap decoderBase64File(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** 保存到系统相册 */
    public static void saveImageToGallery(Context context, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("no image");
        }
        // insertImage returns null when the gallery does not store the image; that case is turned
        // into an IOException.
        String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "IMG_" + System.currentTimeMillis(), null);
        if (uri == null) {
            throw new IOException("gallery refused the image");
        }
    }

    /** 保存活动图片: static_actimg/Activity<id>.jpg in the game folder, as shareToLine reads it */
    public static boolean saveImageToStatic_assets(int id, Bitmap bitmap) {
        // Id 7 gives Activity7.jpg.
        File file = WebViewActivity.getFile("Activity" + id + ".jpg", "http/egret/game/static_actimg/");
        if (file == null || bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Returns compress's own result, so false means the encoding failed, not only the
            // write.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
