/*
 * Builds backend request URIs by appending fixed path segments to the currently selected backend's
 * URL. Each nested class covers one service: its buildModuleUri adds the service name and version,
 * and its public builders add further segments, including a caller-supplied subscription id where
 * one is taken. The backend is read again on every call, so a change of selection takes effect on
 * the next URI built.
 */
package no.talrimex.faktura.bc;

import android.net.Uri;

import no.talrimex.faktura.bl.backend.BackendSelectionManager;

public class ApiContract {
    private ApiContract() {
    }

    private static Uri getBaseUri() {
        // buildUpon().build() rebuilds the parsed URI unchanged; appendPath in the builders
        // encodes each segment, so an id containing a slash stays one encoded segment.
        return Uri.parse(BackendSelectionManager.getInstance().getSelectedBackend().URL_BASE).buildUpon().build();
    }

    public static class Auth {
        // Path segments
        private static final String PATH_OAUTH = "oauth";
        private static final String PATH_VERSION2 = "v2";
        private static final String PATH_TOKEN = "token";


        private static Uri buildModuleUri() {
            // Uses the selected backend's login URL instead of the base URL shared by the other
            // services.
            return Uri.parse(BackendSelectionManager.getInstance().getSelectedBackend().URL_LOGIN).buildUpon().build();
        }


        public static Uri buildGetTokenUri() {
            // Example: a login URL L gives L/oauth/v2/token.
            return buildModuleUri().buildUpon().appendPath(PATH_OAUTH).appendPath(PATH_VERSION2).appendPath(PATH_TOKEN).build();
        }

    }

    public static class MobileSubscription {

        // Path segments
        private static final String PATH_MOBILE_SUBSCRIPTION = "mobile-subscription";
        private static final String PATH_VERSION1 = "v1";
        private static final String PATH_USER = "user";
        private static final String PATH_OWNER = "owner";
        private static final String PATH_PAYER = "payer";


        private static Uri buildModuleUri() {
            // Every builder in this group shares the prefix base/mobile-subscription/v1.
            return getBaseUri().buildUpon().appendPath(PATH_MOBILE_SUBSCRIPTION).appendPath(PATH_VERSION1).build();
        }


        public static Uri buildUserUri(String subscriptionId) {
            // Example: id 123 gives base/mobile-subscription/v1/123/user; the owner and payer
            // builders differ only in the last segment.
            return buildModuleUri().buildUpon().appendPath(subscriptionId).appendPath(PATH_USER).build();
        }


        public static Uri buildOwnerUri(String subscriptionId) {
            return buildModuleUri().buildUpon().appendPath(subscriptionId).appendPath(PATH_OWNER).build();
        }


        public static Uri buildPayerUri(String subscriptionId) {
            return buildModuleUri().buildUpon().appendPath(subscriptionId).appendPath(PATH_PAYER).build();
        }

    }

    public static class MyTelenorAppService {
        // Path segments
        private static final String PATH_MY_TELENOR_APP_SERVICE = "mytelenor-app-service";
        private static final String PATH_VERSION1 = "v1";
        private static final String PATH_CUSTOMER = "customer";
        private static final String PATH_INFORMATION = "information";
        private static final String PATH_DEVICES = "devices";
        private static final String PATH_LATEST = "latest";


        private static Uri buildModuleUri() {
            return getBaseUri().buildUpon().appendPath(PATH_MY_TELENOR_APP_SERVICE).appendPath(PATH_VERSION1).build();
        }


        /**
         * Gives base/mytelenor-app-service/v1/customer/information, with no subscription id.
         */
        public static Uri buildCustomerInformationUri() {
            return buildModuleUri().buildUpon().appendPath(PATH_CUSTOMER).appendPath(PATH_INFORMATION).build();
        }


        public static Uri buildDevicesLatestUri(String subscriptionId) {
            // The id goes directly after the version:
            // base/mytelenor-app-service/v1/<id>/devices/latest.
            return buildModuleUri().buildUpon().appendPath(subscriptionId).appendPath(PATH_DEVICES).appendPath(PATH_LATEST).build();
        }

    }

    public static class MobileSimService {
        // Path segments
        private static final String PATH_MOBILE_SIM_SERVICE = "mobile-sim-service";
        private static final String PATH_VERSION1 = "v1";
        private static final String PATH_SIMS = "sims";
        private static final String PATH_PUKCODES = "pukcodes";


        private static Uri buildModuleUri() {
            return getBaseUri().buildUpon().appendPath(PATH_MOBILE_SIM_SERVICE).appendPath(PATH_VERSION1).build();
        }


        public static Uri buildPukCodesUri(String subscriptionId) {
            // Here the id follows the sims segment: base/mobile-sim-service/v1/sims/<id>/pukcodes.
            return buildModuleUri().buildUpon().appendPath(PATH_SIMS).appendPath(subscriptionId).appendPath(PATH_PUKCODES).build();
        }

    }

    public static class Customers {
        // Path segments
        private static final String PATH_CUSTOMERS = "customers";
        private static final String PATH_VERSION1 = "v1";
        private static final String PATH_ADDRESSES = "addresses";
        private static final String PATH_RESIDENCE = "residence";
        private static final String PATH_CONTACTDETAILS = "contactdetails";


        private static Uri buildModuleUri() {
            return getBaseUri().buildUpon().appendPath(PATH_CUSTOMERS).appendPath(PATH_VERSION1).build();
        }


        public static Uri buildAddressesResidenceUri() {
            return buildModuleUri().buildUpon().appendPath(PATH_ADDRESSES).appendPath(PATH_RESIDENCE).build();
        }


        public static Uri buildCustomersUri() {
            // Returns the module URI itself, base/customers/v1, with nothing appended.
            return buildModuleUri();
        }


        public static Uri buildContactDetailsUri() {
            // Gives base/customers/v1/contactdetails.
            return buildModuleUri().buildUpon().appendPath(PATH_CONTACTDETAILS).build();
        }

    }
}
