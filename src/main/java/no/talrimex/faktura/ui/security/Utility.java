/*
 * Static helpers for the security screens that turn protection and scan state into string or
 * colour resource ids or formatted text, style action bar titles, and split file paths. Helpers
 * that take no Context get strings through the private getContext, which returns the
 * application-wide context, so they need that context to exist when called. prepareActionBar sets
 * up navigation and then passes the title through ActionBarStyler before it is set on the bar.
 */
package no.talrimex.faktura.ui.security;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;

import com.obdator.engine.DefinitionCategoryEnum;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.util.ActionBarStyler;

public class Utility {
	public static int getSafeBrowsingStatusText(boolean safeBrowsingActive) {
		return safeBrowsingActive ? R.string.security_safe_browsing_active_detailed
				: R.string.security_safe_browsing_inactive_detailed;
	}

	public static int getSecurityStatusColor(boolean active) {
		return active ? R.color.security_active : R.color.security_inactive;
	}

	public static int getSecurityStatusText(boolean active) {
		return active ? R.string.security_active : R.string.security_inactive;
	}

	/**
	 * A new formatter is built on every call with the default locale, so the month abbreviation
	 * follows the device language. In an English locale, March 5 gives "5 Mar", which lowercasing
	 * turns into "5 mar".
	 */
	public static String getFormattedLastScanDay(Calendar calendar) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM");
		return dateFormatter.format(calendar.getTime()).toLowerCase();
	}

	/**
	 * Enables the up arrow and hides both the logo and the home icon, so only the arrow and the
	 * styled title show.
	 */
	public static void prepareActionBar(Context context, ActionBar actionBar, String title) {
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		setActionBarTitle(context, actionBar, title);
	}

	public static void setActionBarTitle(Context context, ActionBar actionBar, String title) {
		SpannableString titleSpan = ActionBarStyler.getActionbarStyledTitle(
				context, title);
		Utility.setActionBarTitle(actionBar, titleSpan);
	}

	public static void setActionBarTitle(ActionBar actionBar, SpannableString titleSpan) {
		actionBar.setTitle(titleSpan);
	}

	/**
	 * Only a count of exactly 1 uses the singular string. Every other count, including 0, fills
	 * the count into the format string.
	 */
	public static String getMalwareFoundSummaryText(Context context, int dangerCount) {
		if (dangerCount == 1) {
			return context.getResources().getString(R.string.security_one_item_found_during_virus_scan);
		} else {
			return context.getResources().getString(R.string.security_other_item_found_during_virus_scan, dangerCount);
		}
	}

	/**
	 * A category with no case returns the initial value unchanged. A null category throws
	 * NullPointerException at the switch.
	 */
	public static String getVirusDescription(Context context, DefinitionCategoryEnum definitionCategoryEnum) {
		String definitionDescription = "";
		switch (definitionCategoryEnum) {
			case Unclassified:
				definitionDescription = context.getString(R.string.security_virus_description_unclassified);
				break;
			case Adware:
				definitionDescription = context.getString(R.string.security_virus_description_adware);
				break;
			case PUAAdSDK:
				definitionDescription = context.getString(R.string.security_virus_description_pauadsdk);
				break;
			case PUA:
				definitionDescription = context.getString(R.string.security_virus_description_pua);
				break;
			case Spyware:
				definitionDescription = context.getString(R.string.security_virus_description_spyware);
				break;
			case SystemMonitor:
				definitionDescription = context.getString(R.string.security_virus_description_system_monitor);
				break;
			case Trojan:
				definitionDescription = context.getString(R.string.security_virus_description_trojan);
				break;
			case Worm:
				definitionDescription = context.getString(R.string.security_virus_description_worm);
				break;
			case Rootkit:
				definitionDescription = context.getString(R.string.security_virus_description_rootkit);
				break;
		}
		return definitionDescription;
	}

	/**
	 * A null calendar means no scan has ever completed. Otherwise the formatted day is placed into
	 * the completed-scan string.
	 */
	public static String getLastScanText(Calendar lastScan) {
		return lastScan == null ? getContext().getString(R.string.security_scan_never_completed)
				: getContext().getString(R.string.security_last_scan_completed, getFormattedLastScanDay(lastScan));
	}

	/**
	 * With no scan date only the plain active or inactive text is shown. With a date, the enabled
	 * flag picks which last-scan string receives the formatted day.
	 */
	public static String getAntivirusStatusText(boolean antiVirusEnabled, Calendar lastScan, Context context) {
		return lastScan == null ? context.getString(getSecurityStatusText(antiVirusEnabled))
				: antiVirusEnabled ? context.getString(R.string.security_active_last_scan, getFormattedLastScanDay(lastScan))
						: context.getString(R.string.security_inactive_last_scan, getFormattedLastScanDay(lastScan));
	}

	/**
	 * For "/sdcard/app.apk" the last slash is at 7, so startIndex is 8 and the result is
	 * "app.apk". With no slash, -1 + 1 gives 0 and the whole string is returned.
	 */
	public static String getFileName(String filePath) {
		int startIndex = filePath.lastIndexOf("/") + 1;
		return filePath.substring(startIndex, filePath.length());
	}

	/**
	 * The returned directory keeps its trailing slash, so "/sdcard/app.apk" gives "/sdcard/". A
	 * path with no slash gives an empty string.
	 */
	public static String getDirectory(String filePath) {
		int endIndex = filePath.lastIndexOf("/") + 1;
		return filePath.substring(0, endIndex);
	}

	/**
	 * A count of 0 returns a prompt to select items, 1 returns the singular text, and any other
	 * count is filled into the plural format.
	 */
	public static String getWhitelistTitle(int count) {
		if (count == 0) {
			return getContext().getString(R.string.security_select_item_to_erase);
		} else if (count == 1) {
			return getContext().getResources().getString(R.string.security_one_erase_item);
		} else {
			return getContext().getResources().getString(R.string.security_other_erase_item, count);
		}
	}

	private static Context getContext() {
		return TelenorApplication.getTelenorApplicationContext();
	}
}
