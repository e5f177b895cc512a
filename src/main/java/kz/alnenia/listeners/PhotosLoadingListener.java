/*
 * Callbacks for loading photos: onStart when loading begins, onLoaded with the images.
 */
package kz.alnenia.listeners;

import java.util.ArrayList;

import kz.alnenia.models.Image;

public interface PhotosLoadingListener {
    void onStart();

    void onLoaded(ArrayList<Image> images);
}
