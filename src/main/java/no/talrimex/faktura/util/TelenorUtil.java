/*
 * Static helpers used across the app for screen units, device and package queries, number and
 * price formatting, phone number prefixes, usage-unit labels and the Oslo time zone. Most methods
 * reach resources or package data through TelenorApplication.getContext(), so that context must be
 * available before they are called. trackEvents is the only instance method; it records first
 * open, installed version, day and month into TelenorPreference. updateTime and updateInterval are
 * public static non-final fields, so any code can read and reassign them as shared state.
 */
package no.talrimex.faktura.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.data.UsageUnit;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.util.logging.Log;

/**
 * This is utility class contains application wide utility methods.
 */
public class TelenorUtil {

    public static int updateTime = -5; // user preference update feed time interval
    public static int updateInterval = -5; // minimal update interval
    private static float deviceDensity = -5;

    /**
     * Converts density independent set of pixel values to actual pixels. On 160 dpi displays this calculation has no
     * effect, since in that case DP is equivalent to absolute pixels.
     *
     * @param context used to access specific functionality of current application visual environment, such as device resources
     * @param dp      DP dimension to be transformed to actual pixel value
     * @return input parameter converted to actual pixels
     */
    public static int convertDpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel instead of
        // truncating them: at density 1.5, 3 dp gives 4.5 + 0.5 = 5.0, so 5 px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Records the user's first app open, the installed app version and the day and month of opening the app.
     */
    public void trackEvents() {
        TelenorPreference telenorPreference = TelenorPreference.getInstance();
        boolean isUserFirstTime = telenorPreference.getBooleanValue("is_users_first_time", false);
        // The first-time flag only ever moves from false to true; once it is set, later calls
        // leave it alone.
        if (!isUserFirstTime) {
            telenorPreference.setBooleanValue("is_users_first_time", true);
        }
        PackageManager manager = TelenorApplication.getContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    TelenorApplication.getContext().getPackageName(), 0);
            // Defaults to 1 when nothing is stored. The stored version is only raised, never
            // lowered, so installing an older build keeps the higher value.
            int installedVersion = telenorPreference.getIntValue("installed_version", 1);
            if (info != null) {
                if (info.versionCode > installedVersion) {
                    telenorPreference.setIntValue("installed_version", info.versionCode);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is only printed; the day and month tracking
            // below still runs.
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        int usersCurrentDay = cal.get(Calendar.DAY_OF_MONTH);
        int savedDay = telenorPreference.getIntValue("first_time_open_day", -1);
        // Saves the day only when it is later in the month than the saved one. The -1 default
        // makes the first call always save. With 28 saved and today the 3rd, 28 stays stored.
        if (usersCurrentDay > savedDay) {
            telenorPreference.setIntValue("first_time_open_day", usersCurrentDay);
        }

        // Calendar.MONTH is zero-based (January is 0), and the same raise-only rule applies, so in
        // January after a saved December (11) nothing changes.
        int usersCurrentMonth = cal.get(Calendar.MONTH);
        int savedMonth = telenorPreference.getIntValue("first_time_open_month", -1);
        if (usersCurrentMonth > savedMonth) {
            telenorPreference.setIntValue("first_time_open_month", usersCurrentMonth);
        }

    }

    /**
     * Checks if location services are enabled.
     *
     * @return true if they are enabled, false otherwise
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static boolean isLocationServicesEnabled(Activity activity) {
        boolean areAnyEnabled = false;

        // From KitKat on, the single LOCATION_MODE setting is read; earlier releases only expose
        // the list of allowed providers.
        if (isKitKatOrAbove()) {
            try {
                int locationMode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
                switch (locationMode) {
                    case Settings.Secure.LOCATION_MODE_OFF:
                        areAnyEnabled = false;
                        break;
                    // Any mode other than off counts as enabled, whichever providers it uses;
                    // unknown mode values fall to the default and count as disabled.
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        areAnyEnabled = true;
                        break;
                    default:
                        areAnyEnabled = false;
                        break;
                }
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting is logged at debug level and treated as disabled.
                Log.d("No location settings found!", e);
                areAnyEnabled = false;
            }
        } else {
            // pre-KitKat
            String allowedProviders = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list means no provider is allowed.
            areAnyEnabled = !TextUtils.isEmpty(allowedProviders);
        }
        return areAnyEnabled;
    }

    /**
     * @return true if OS is KitKat or above and false otherwise.
     */
    public static boolean isKitKatOrAbove() {
        boolean isKitKatOrAbove = false;
        // Compares the running API level with KitKat (API 19).
        if (android.os.Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.KITKAT) {
            isKitKatOrAbove = true;
        }
        return isKitKatOrAbove;
    }

    /**
     * Returns version name.
     *
     * @return string containing version name, or an empty string if it cannot be read
     */
    public static String getVersionName() {
        String packName = TelenorApplication.getContext().getPackageName();
        // If the package lookup throws, the exception is swallowed and this empty string is
        // returned.
        String versionName = "";
        try {
            PackageInfo info = TelenorApplication.getContext().getPackageManager()
                    .getPackageInfo(packName, 0);
            versionName = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    /**
     * Returns the number with the 47 prefix added when it is missing, or a tel: form when
     * WITH_PREFIX is requested.
     */
    @SuppressWarnings("PMD.StringInstantiation")
    public static String getMsisdFromPhonenumber(String msisdn, MsisdnFormat msisdnFormat) {
        String localMsisdn = msisdn;
        // Null, empty and strings of at most two characters are returned exactly as given, before
        // the two-character prefix check below.
        if (TextUtils.isEmpty(msisdn) || msisdn.length() <= 2) {
            return localMsisdn;
        }
        // The prefix test ignores case and compares only the first two characters: "123" becomes
        // "47123", while "47123" is kept as it is.
        if (!msisdn.substring(0, 2).equalsIgnoreCase("47")) {
            localMsisdn = "47" + msisdn;
        }
        if (msisdnFormat == MsisdnFormat.WITH_PREFIX) {
            localMsisdn = new String("tel:" + msisdn);
        }
        return localMsisdn;
    }

    /**
     * Passes the same count as both minimum and maximum, so the result always shows exactly
     * decimalPlaces digits: (1234.5, 2) gives "1 234,50".
     */
    public static String getNumberFormatted(double number, int decimalPlaces) {
        return getNumberFormatted(number, decimalPlaces, decimalPlaces);
    }

    /**
     * @return {@link DecimalFormat} with space grouping, comma decimals and two fraction digits.
     */
    public static DecimalFormat getPriceFormatter() {
        // Starts from the German locale format and then sets the separators explicitly, so 1234.5
        // formats as "1 234,50" whatever the device locale is.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.GERMAN);
        decimalFormat.setGroupingUsed(true);
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator(',');
        decimalFormat.setDecimalFormatSymbols(symbols);
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        return decimalFormat;
    }

    /**
     * Uses the same separator setup as getPriceFormatter but lets the caller choose the fraction
     * digits: (1234.567, 0, 2) gives "1 234,57" and (5, 0, 2) gives "5".
     */
    public static String getNumberFormatted(double number,
                                            int minDecimalPlaces,
                                            int maxDecimalPlaces) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.GERMAN);
        decimalFormat.setGroupingUsed(true);
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator(',');
        decimalFormat.setDecimalFormatSymbols(symbols);
        decimalFormat.setMaximumFractionDigits(maxDecimalPlaces);
        decimalFormat.setMinimumFractionDigits(minDecimalPlaces);
        return decimalFormat.format(number);
    }

    public static String[] getPriceFormattedForProduct(Product product) {
        // Derives both prices through ProductUtils and passes them to getPriceFormatted, so
        // products follow the same display rules as raw prices.
        double monthlyPrice = ProductUtils.getMonthlyPrice(product);
        double onetimePrice = ProductUtils.getInitialPrice(product);
        return getPriceFormatted(monthlyPrice, onetimePrice);
    }

    public static String[] getPriceFormatted(double monthlyPrice, double onetimePrice) {
        Context context = TelenorApplication.getContext();
        // Index 0 holds the price text and index 1 the qualifier label; both start out empty.
        String[] p = new String[]{"", ""};
        String price;
        String priceQualifier;

        // Zero or NaN in both prices, in any combination, means there is nothing to show, so the
        // price stays empty and only the see-details text is returned.
        if ((monthlyPrice == 0 && onetimePrice == 0)
                || (Double.isNaN(monthlyPrice) && onetimePrice == 0)
                || (Double.isNaN(onetimePrice) && monthlyPrice == 0)
                || (Double.isNaN(onetimePrice) && Double.isNaN(monthlyPrice))) {
            price = "";
            priceQualifier = context.getString(R.string.service_see_details_for_cost);
        } else if (monthlyPrice > 0) {
            // A positive monthly price wins even when a one-time price also exists. The int cast
            // drops decimals, so 199.9 shows as "199,-".
            price = (int) monthlyPrice + ",-";
            priceQualifier = context.getString(R.string.service_monthly_price_suffix);
        } else if (monthlyPrice == 0 && onetimePrice > 0) {
            price = (int) (onetimePrice) + ",-";
            priceQualifier = context.getString(R.string.service_one_time_fee_title);
        } else {
            // Negative prices and the NaN case above end here, with both strings empty.
            price = "";
            priceQualifier = "";
        }

        p[0] = price;
        p[1] = priceQualifier;

        return p;
    }

    /**
     * Method return unit display from usage unit passed in methods.
     *
     * @param usageUnit {@link UsageUnit} type of unit.
     * @return {@link String} unit's display string
     */
    public static String getUsageUnitDisplayName(UsageUnit usageUnit) {
        Context context = TelenorApplication.getContext();
        String unit;
        // Units not listed fall to the default and give an empty string. A null usageUnit makes
        // the enum switch throw NullPointerException.
        switch (usageUnit) {
            case BYTE:
                unit = context.getString(R.string.unit_data_byte);
                break;
            case MB:
                unit = context.getString(R.string.unit_data);
                break;
            case KB:
                unit = context.getString(R.string.unit_data_kb);
                break;
            case GB:
                unit = context.getString(R.string.unit_data_big);
                break;
            case HOUR:
                unit = context.getString(R.string.unit_talk_big);
                break;
            case MINUTE:
                unit = context.getString(R.string.unit_talk);
                break;
            case SECOND:
                unit = context.getString(R.string.usage_unit_second);
                break;
            default:
                unit = "";
        }
        return unit;
    }

    /**
     * Method return server specific Date/Time object to be used accross mobile device for time/dates related work.
     *
     * @return {@link Calendar} with server time
     */
    public static Calendar getServerTime() {
        // Gives the current moment in the Europe/Oslo zone, so fields such as HOUR_OF_DAY follow
        // Oslo wall-clock time and daylight saving whatever zone the device uses.
        return Calendar.getInstance(TimeZone.getTimeZone("Europe/Oslo"));
    }

    /**
     * Utility enum to select format of the MSISDN/phone number
     */
    public enum MsisdnFormat {
        /**
         * Chooses whether getMsisdFromPhonenumber returns a tel: form (WITH_PREFIX) or the plain
         * number.
         */
        WITH_PREFIX, WITHOUT_PREFIX
    }
}
