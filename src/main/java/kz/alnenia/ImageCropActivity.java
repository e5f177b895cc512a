/*
 * Crops a gallery photo of the order to the proportions of the order's print size. The caller has
 * already copied the photo to "image-path"; Save cuts the largest centred rectangle of
 * aspectX:aspectY out of that copy, writes it back as JPEG to the same path and marks the Image
 * "image-id" as cropped to it.
 */
package kz.alnenia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.FileOutputStream;
import java.io.IOException;

import kz.alnenia.app.BaseActivity;
import kz.alnenia.models.Image;
import kz.alnenia.utils.OrderUtils;

public class ImageCropActivity extends BaseActivity {
    private static final String TAG = "AlneNia.ImageCropActivity";

    private String imagePath;
    private long imageId;
    private int aspectX;
    private int aspectY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        ab.setTitle(getString(R.string.ac_image_crop));

        Intent i = getIntent();
        imagePath = i.getStringExtra("image-path");
        imageId = i.getLongExtra("image-id", 0);
        aspectX = i.getIntExtra("aspectX", 0);
        aspectY = i.getIntExtra("aspectY", 0);

        ((ImageView) findViewById(R.id.imgCropPhoto)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void save() {
        Image image = Image.getById(imageId);

        if (image == null || !cropImage()) {
            Toast.makeText(this, getString(R.string.crop_error), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        image.cropped = true;
        image.cropPath = imagePath;
        image.save();
        OrderUtils.getInstance(this).replaceSelectedImage(image);

        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Cuts the largest centred rectangle of aspectX:aspectY out of the photo and writes it back to
     * imagePath as JPEG. Without a usable aspect the photo is kept whole.
     */
    private boolean cropImage() {
        try {
            Bitmap source = BitmapFactory.decodeFile(imagePath);
            if (source == null) {
                return false;
            }

            int width = source.getWidth();
            int height = source.getHeight();
            int cropWidth = width;
            int cropHeight = height;
            if (aspectX > 0 && aspectY > 0) {
                if ((long) width * aspectY > (long) height * aspectX) {
                    cropWidth = (int) ((long) height * aspectX / aspectY);
                } else {
                    cropHeight = (int) ((long) width * aspectY / aspectX);
                }
            }

            Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

            FileOutputStream out = new FileOutputStream(imagePath);
            boolean written = cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            return written;
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + imagePath, e);
        }

        return false;
    }
}
