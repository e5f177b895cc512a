package kz.alnenia.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import kz.alnenia.app.MyApplication;
import kz.alnenia.models.Image;

/**
 * Tools for {@link File files}
 */
public class FileUtils {

    private static final String TAG = "AlneNia.ContentUtils";

    /* *****************************
     *                             *
     *           CONSTANTS         *
     *                             *
     ***************************** */

    private static final Context context = MyApplication.getAppContext();

    /**
     * Path to external storage
     */
    public static final String EXTERNAL_STORAGE_PATH =
            Environment.getExternalStorageDirectory().toString();

    /**
     * Path to app's storage
     */
    public static final String APP_PATH =
            EXTERNAL_STORAGE_PATH + "/Android/data/" + context.getPackageName();

    /**
     * Path to storage for cropped images
     */
    public static final String CROPPED_IMAGES_PATH =
            APP_PATH + "/cropped_images";

    public static final String SIZE_ICONS_PATH =
            APP_PATH + "/size_icons";

    public static final String BG_IMAGE = "bg_main.jpg";

    /**
     * Map of paths to storage directories, where this app will create or
     * may create files
     */
    private static final HashMap<String, Boolean> PATHS = new HashMap<String, Boolean>();

    // Initializing map
    static {
        PATHS.put(APP_PATH, false);
        PATHS.put(CROPPED_IMAGES_PATH, false);
        PATHS.put(SIZE_ICONS_PATH, false);
    }

    /** Files DB columns to query */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };

    /** Directories that should be excluded */
    private static ArrayList<String> EXCLUDE_PATHS = new ArrayList<String>();

    // Initialize EXCLUDE_PATHS
    static {
        EXCLUDE_PATHS.add(MediaStore.Images.Media.DATA);
    }

    /** Selection that excludes <pre>EXCLUDE_PATHS</pre> paths */
    private static final String EXCLUDE_PATH_SELECTION =
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ?";

    /** Selection constant for {@link ContentResolver#query(Uri, String[],
     * String, String[], String)} argument: "selection" */
    private static final String MIME_TYPE_SELECTION =
            MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " +
                    MediaStore.Images.Media.MIME_TYPE + " = ?";

    /** Selection constant for
     * {@link ContentResolver#query(Uri, String[], String, String[], String)}
     * argument: "sortOrder".
     * <p>Retrieved files are sorted by date taken and from latest to oldest */
    private static final String ORDER =
            MediaStore.Images.Media.DATE_TAKEN + " DESC";

    // Get mime types of allowed files by extension
    private static final String JPG_MIME_TYPE =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");

    // Get mime types of allowed files by extension
    private static final String PNG_MIME_TYPE =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");

    // Media files DB
    private static final Uri EXTERNAL_URI =
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /* *****************************
     *                             *
     *           METHODS           *
     *                             *
     ***************************** */

    /**
     * Creates {@link ArrayList<Image>} of standard images paths
     *
     * @param context - {@link Context} for {@link ContentResolver}
     * @param offset  - starting offset
     * @param limit   - maximum number of images
     * @return list of images, or null if none were found
     */
    public static ArrayList<Image> getMediaImages(Context context,
                                                  String offset, String limit) {
        // Prepare selection: for every path in EXCLUDE_PATHS there should be
        // "bucket_display_name != ?"; for the last one there is no "AND"
        String excludeSelection = "";
        int len = EXCLUDE_PATHS.size(); // size before adding "image/jpeg" and "image/png"

        // Prepare first part of selection
        for (int i = 0; i < len; i++) {
            excludeSelection += EXCLUDE_PATH_SELECTION;
            if (i != len - 1) excludeSelection += " AND ";
        }
        excludeSelection += " AND " + "(" + MIME_TYPE_SELECTION + ")";

        // Prepare selectionArgs
        ArrayList<String> selectionArgs = new ArrayList<String>(EXCLUDE_PATHS);
        selectionArgs.add(JPG_MIME_TYPE);
        selectionArgs.add(PNG_MIME_TYPE);

        String sortOrder = ORDER + " LIMIT " + limit + " OFFSET " + offset;

        String[] whereArray = new String[selectionArgs.size()];
        Cursor c = context.getContentResolver().query(EXTERNAL_URI, PROJECTION,
                excludeSelection, selectionArgs.toArray(whereArray), sortOrder);
        ArrayList<Image> result = null;

        // Proceed cursor
        if (c != null) {
            if (c.moveToFirst()) {
                result = new ArrayList<Image>();

                int idColumn = c.getColumnIndex(MediaStore.Images.Media._ID);
                int dataColumn = c.getColumnIndex(MediaStore.Images.Media.DATA);
                int sizeColumn = c.getColumnIndex(MediaStore.Images.Media.SIZE);
                int albumNameColumn = c.getColumnIndex(
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                // Looping through all rows and adding to list
                do {
                    // Get id, path and file size
                    String id = c.getString(idColumn);
                    String path = c.getString(dataColumn);
                    int fileSize = c.getInt(sizeColumn);

                    // Make list from media
                    Image image = new Image();
                    image.mediaId = id;
                    image.fileLength = fileSize;
                    image.type = Constants.TYPE_GALLERY;
                    image.standard = path;

                    result.add(image);
                } while (c.moveToNext());
            }
            c.close();
        }
        return result;
    }

    /**
     * Creates app's directories on external storage if it is present
     */
    public static void createDirectories() {
        if (isSDPresent()) {
            for (String path : PATHS.keySet()) {
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                if (!PATHS.get(path)) {
                    // Creating .nomedia in app's directory for not scanning pictures
                    File nomediaFile = new File(dir, ".nomedia");
                    try {
                        if (!nomediaFile.exists()) {
                            nomediaFile.createNewFile();
                        }
                    } catch (IOException ex) {
                        Log.e(TAG, "Error creating nomedia file in " + path, ex);
                    }
                }
            }
        }
    }

    /**
     * Copies file
     *
     * @param source - path to original file
     * @param dest   - path to copied file
     * @throws IOException
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void copyFile(String source, String dest) throws IOException {
        File sourceFile = new File(source);
        File destFile = new File(dest);
        File destDirectory = destFile.getParentFile();
        if (destDirectory != null &&
                (!destDirectory.exists() && !destDirectory.mkdirs())) {
            throw new IOException("Cannot create directory " +
                    destDirectory.getAbsolutePath());
        }
        InputStream in = new FileInputStream(sourceFile);
        OutputStream out = new FileOutputStream(destFile);

        // Transferring bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Saves bitmap to {@link FileUtils#BG_IMAGE}
     *
     * @param context
     * @param bitmap  - image to be saved
     * @return path where image was saved
     */
    public static String saveLoadImage(Context context, Bitmap bitmap) {
        String path;
        if (FileUtils.isSDPresent()) {
            path = APP_PATH + "/" + BG_IMAGE;
            try {
                FileOutputStream out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                path = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                path = null;
            }
        } else {
            ContextWrapper cw = new ContextWrapper(context);
            File directoryFile = cw.getDir("cropped_images",
                    Context.MODE_PRIVATE);
            File mypath = new File(directoryFile, BG_IMAGE);
            try {
                FileOutputStream out = new FileOutputStream(mypath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return null;
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
            path = mypath.getAbsolutePath();
        }
        return path;

    }

    public static String saveSizeIcon(Bitmap bitmap) {
        String path;
        if (FileUtils.isSDPresent() && null != bitmap) {
            path = SIZE_ICONS_PATH + "/" + System.currentTimeMillis() + ".png";
            try {
                FileOutputStream out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                path = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                path = null;
            }
        } else {
            return null;
        }
        return path;
    }

    /**
     * Removes the file at <pre>filePath</pre> path
     *
     * @param filePath path to the file to remove
     */
    public static void deleteFile(String filePath) {

        File file = new File(filePath);
        if (null != file && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Checks if external storage is available for read and write
     *
     * @return true if external storage is available for read and write,
     * false otherwise
     */
    public static boolean isSDPresent() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

}
