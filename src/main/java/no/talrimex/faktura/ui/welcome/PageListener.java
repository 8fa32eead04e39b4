package no.talrimex.faktura.ui.welcome;

/**
 * Allows Fragments to tell listeners to move to the next page.
 */
public interface PageListener {
	/**
	 * The flag is passed by all pages, but the shown listener ignores it.
	 */
	void moveToNextFragment(boolean isMainOptionAccepted);

	void setBackgroundColor(int color);
}
