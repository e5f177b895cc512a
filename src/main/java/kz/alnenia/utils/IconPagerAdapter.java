package kz.alnenia.utils;

/**
 * Icon pager adapter
 */
public interface IconPagerAdapter {
	/**
	 * Get icon representing the page at {@code index} in the adapter.
	 */
	String getIconPath(int index);

	/**
	 * @return Number of pages
	 */
	int getCount();
}
