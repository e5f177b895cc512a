/*
 * Callback without arguments for a click on the image pager.
 */
package kz.alnenia.listeners;

public interface ImagePagerClickListener {
    void onClick();
}
