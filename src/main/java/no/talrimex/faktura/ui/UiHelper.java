/*
 * Static helpers: a dp-to-pixel conversion and a third of the screen width, both read from the
 * display metrics. The nested NumberFormat builds a new DecimalFormat on every call.
 */
package no.talrimex.faktura.ui;

import android.content.Context;
import android.util.TypedValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Screen size helpers and the number formats used for prices and data amounts.
 */
public class UiHelper {

	/**
	 * Converts a size in dp to whole pixels, rounded to the nearest pixel.
	 */
	public static int dpToPixel(Context context, float dp) {
		// Adding 0.5 before the int cast rounds positive values half up; at density 1.5, 3 dp
		// gives 4.5 + 0.5 = 5.0, so 5 pixels.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()) + 0.5f);
	}

	/**
	 * A third of the current screen width in pixels; usage circles are sized by it.
	 */
	public static int getThirdScreenWidth(Context context) {
		// Integer division drops the remainder; for example, 1080 and 1082 pixels both give 360.
		return context.getResources().getDisplayMetrics().widthPixels / 3;
	}

	/**
	 * Numbers with space grouping and a decimal comma, e.g. 1234.5 as a price gives "1 234,50".
	 * No unit or currency is added.
	 */
	public static class NumberFormat {

		public static String formatPrice(double price) {
			// Always two decimals; 5 gives "5,00".
			return create(2, 2).format(price);
		}

		public static String formatData(double amount) {
			// Up to two decimals with no zero padding; 5 gives "5" and 1.234 gives "1,23".
			return create(0, 2).format(amount);
		}

		public static String formatMaxOneFractionDigits(double amount) {
			// At most one decimal; 3.14 gives "3,1" and 2.0 gives "2".
			return create(0, 1).format(amount);
		}

		private static DecimalFormat create(int minFractionDigits, int maxFractionDigits) {
			// A fresh instance per call, because DecimalFormat is mutable and not thread-safe. The
			// locale sets the grouping size of three, and its separators are overwritten below.
			DecimalFormat decimalFormat = (DecimalFormat) java.text.NumberFormat.getInstance(Locale.GERMAN);
			decimalFormat.setGroupingUsed(true);
			DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
			// A plain space, so a line break can fall between the groups of a number.
			symbols.setGroupingSeparator(' ');
			symbols.setDecimalSeparator(',');
			decimalFormat.setDecimalFormatSymbols(symbols);
			decimalFormat.setMinimumFractionDigits(minFractionDigits);
			decimalFormat.setMaximumFractionDigits(maxFractionDigits);
			return decimalFormat;
		}
	}
}
