/*
 * Stands in for the phone's media store (content://media/external/images/media): the photos of
 * a camera folder on the external storage, made here as plain JPEG files of a few sizes, in a
 * SQLite table with the media store's columns, so the app's own queries run on them.
 */
package com.standin.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GalleryProvider extends ContentProvider {
    /** Every third photo is small, under the print sizes' pixel minimum. */
    public static final int PHOTOS = 24;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + Media._ID + " INTEGER PRIMARY KEY, " + Media.DATA + " TEXT, "
                + Media.SIZE + " INTEGER, " + Media.BUCKET_DISPLAY_NAME + " TEXT, " + Media.MIME_TYPE + " TEXT, "
                + Media.DATE_TAKEN + " INTEGER)");
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        folder.mkdirs();
        for (int i = 1; i <= PHOTOS; i++) {
            File photo = new File(folder, "IMG_" + (1000 + i) + ".jpg");
            boolean small = i % 3 == 0;
            BufferedImage image = new BufferedImage(small ? 320 : 1600, small ? 240 : 1200, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor(i / (float) PHOTOS, 0.6f, 0.9f));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            try {
                ImageIO.write(image, "jpg", photo);
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot write " + photo, ex);
            }
            ContentValues row = new ContentValues();
            row.put(Media._ID, i);
            row.put(Media.DATA, photo.getAbsolutePath());
            row.put(Media.SIZE, photo.length());
            row.put(Media.BUCKET_DISPLAY_NAME, "Camera");
            row.put(Media.MIME_TYPE, "image/jpeg");
            row.put(Media.DATE_TAKEN, 1400000000000L + i * 60000L);
            db.insert("images", null, row);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The gallery is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The gallery is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The gallery is read only");
    }
}
