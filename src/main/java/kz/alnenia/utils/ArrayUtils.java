package kz.alnenia.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kz.alnenia.models.Image;

/**
 * Tools for {@link Array arrays}
 */
public class ArrayUtils {

    /**
     * Sorts {@link ArrayList<Image>} by {@link Image#fileLength}
     * Sorts from small to large
     *
     * @param images - array to be sorted
     * @return - sorted {@code images}
     */
    public static ArrayList<Image> sortImagesByFileLength(ArrayList<Image> images) {
        return sortImagesByFileLength(images, true);
    }

    /**
     * Sorts {@link ArrayList<Image>} by {@link Image#fileLength}
     *
     * @param images - array to be sorted
     * @param order  - type of sorting: if true, then sorts from small to large,
     *               otherwize sorts from large to small
     * @return - sorted {@code images}
     */
    public static ArrayList<Image> sortImagesByFileLength(ArrayList<Image> images,
                                                          boolean order) {
        Collections.sort(images, new ImageFileLengthComparator(order));
        return images;
    }

    /**
     * Compares {@link Image}s by their {@link Image#fileLength}
     */
    private static class ImageFileLengthComparator implements Comparator<Image> {

        boolean order;

        /**
         * @param order if it is true, then sorts from small to large,
         *              otherwise sorts from large to small
         */
        public ImageFileLengthComparator(boolean order) {
            this.order = order;
        }

        @Override
        public int compare(Image lhs, Image rhs) {
            return order
                    ? Integer.valueOf(lhs.fileLength).compareTo(rhs.fileLength)
                    : Integer.valueOf(rhs.fileLength).compareTo(lhs.fileLength);
        }

    }

}
