/*
 * Ties one progress bar to an image load: shown when loading starts, and hidden on each of the
 * three ways a load can end.
 */
package kz.alnenia.listeners;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Shows the progress bar while the image loads
 */
public class ProgressImageLoadingListener extends SimpleImageLoadingListener {
    private ProgressBar progressBar;

    public ProgressImageLoadingListener(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Hiding the bar on failure and cancel, not just on success, keeps the spinner from
        // staying on screen. GONE also frees its layout space.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        progressBar.setVisibility(View.GONE);
    }
}
