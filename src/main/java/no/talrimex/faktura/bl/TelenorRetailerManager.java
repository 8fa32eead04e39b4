/*
 * Keeps one in-memory list of retailers, fetched once through a queued retailers operation and
 * reused by every later request. Each request, cached or fresh, passes through
 * callBackWithRetailers. That method recomputes each retailer's distance from the last location
 * set, sorts by distance when a location exists or by name otherwise, and rebuilds a store-ID map
 * before handing the shared list to the listener. getClosestRetailer and getRetailerById wrap
 * getRetailers and pick index 0 or a map entry from that state. SearchDelegate filters the same
 * cached list by text. setCurrentLocation has to be called before a request for distance order to
 * apply.
 */
package no.talrimex.faktura.bl;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import no.talrimex.faktura.data.TelenorRetailer;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.operation.TelenorRetailersOperation;

/**
 * Class to manage Telenor retailers requests. Other components interested in this data
 * can call the Telenor retailer manager.
 * The Telenor retailer manager will handle all necessary communication with the
 * Telenor retailer framework service.
 *
 */
public class TelenorRetailerManager {

    /**
     * Created on the first getInstance call; every caller shares this instance and therefore the
     * same cached retailers.
     */
    private static TelenorRetailerManager mInstance;
    /**
     * Last location passed to setCurrentLocation; while it is null, results fall back to name
     * order.
     */
    private Location mCurrentLocation;
    /**
     * Null until the first operation completes; once set, getRetailers never queues another
     * operation. The same list object is sorted in place and passed to listeners.
     */
    private ArrayList<TelenorRetailer> mRetailers;
    /**
     * Rebuilt after every sort, so its iteration order follows the sorted list; if two retailers
     * share a store ID, the one later in that order wins. An empty list leaves it null or with its
     * previous contents.
     */
    private LinkedHashMap<Long, TelenorRetailer> mRetailerIdRetailer; // retailers keyed by their store ID

    public static TelenorRetailerManager getInstance() {
        if (mInstance == null) {
            mInstance = new TelenorRetailerManager();
        }
        return mInstance;
    }

    private TelenorRetailerManager() {
    }

    /**
     * Set current location
     *
     * @param currentLocation Used for calculate distance to retailer
     */
    public void setCurrentLocation(Location currentLocation) {
        this.mCurrentLocation = currentLocation;
    }

    /**
     * Check if we have a valid location
     *
     * @return true if we have
     */
    public boolean hasLocation() {
        return mCurrentLocation != null;
    }

    /**
     * Fetch a retailer with a specific ID
     *
     * @param operationContext The calling context
     * @param retailerId Telenor retailer's unique ID
     * @param retailerListener The calling callback listener
     */
    public void getRetailerById(Operation.OperationContext operationContext,
                                final long retailerId,
                                final ServerCallBackListener<TelenorRetailer> retailerListener) {
        // The list argument of the inner callback is not used; the lookup goes through the ID map,
        // which callBackWithRetailers has rebuilt just before this callback runs.
        getRetailers(operationContext, new ServerCallBackListener<ArrayList<TelenorRetailer>>() {

            @Override
            public void commandStarted() {
                retailerListener.commandStarted();
            }

            @Override
            public void commandCompleted(ArrayList<TelenorRetailer> telenorRetailers) {
                if (mRetailerIdRetailer != null && !mRetailerIdRetailer.isEmpty()) {
                    // An ID that is not in the map yields null, the same result as an empty cache.
                    retailerListener.commandCompleted(mRetailerIdRetailer.get(new Long(retailerId)));
                } else {
                    retailerListener.commandCompleted(null);
                }
            }

            @Override
            public void commandFailed(String message, Exception exception) {
                retailerListener.commandFailed(message, exception);
            }
        });
    }

    /**
     * Fetch the closest Telenor retailer
     *
     * @param operationContext The calling context
     * @param retailerListener The calling callback listener
     */
    public void getClosestRetailer(Operation.OperationContext operationContext,
                                   final ServerCallBackListener<TelenorRetailer> retailerListener) {
        getRetailers(operationContext, new ServerCallBackListener<ArrayList<TelenorRetailer>>() {

            @Override
            public void commandStarted() {
                retailerListener.commandStarted();
            }

            @Override
            public void commandCompleted(ArrayList<TelenorRetailer> telenorRetailers) {
                if (telenorRetailers != null && !telenorRetailers.isEmpty()) {
                    // Index 0 is the nearest retailer only when a location was set; without one
                    // the list is name-sorted, so this returns the alphabetically first retailer.
                    retailerListener.commandCompleted(telenorRetailers.get(0));
                } else {
                    retailerListener.commandCompleted(null);
                }
            }

            @Override
            public void commandFailed(String message, Exception exception) {
                retailerListener.commandFailed(message, exception);
            }
        });
    }

    /**
     * Fetch a list of Telenor retailers
     *
     * @param operationContext The calling context
     * @param retailerListener The calling callback listener
     */
    public void getRetailers(Operation.OperationContext operationContext,
                             ServerCallBackListener<ArrayList<TelenorRetailer>> retailerListener) {

        // The cached path answers synchronously and never calls commandStarted; only the network
        // path reports a start. Calls made before the first fetch completes each queue their own
        // operation, because the list is still null.
        if (mRetailers != null) {
            callBackWithRetailers(retailerListener);
        } else {
            startTelenorRetailersOperation(operationContext, retailerListener);
        }
    }

    /**
     * Call the caller with retailers
     *
     * @param retailerListener The calling callback listener
     */
    private void callBackWithRetailers(ServerCallBackListener<ArrayList<TelenorRetailer>> retailerListener) {
        // Order matters: distances must be set before sorting by them, and the map is built from
        // the already sorted list.
        boolean hasDistance = calculateRetailerDistances();
        sortRetailers(hasDistance);
        createRetailersSet();

        retailerListener.commandCompleted(mRetailers);
    }

    /**
     * Sets calculated distance to all retailer objects
     *
     * @return true if we have calculated something
     */
    private boolean calculateRetailerDistances() {
        boolean calculated = false;

        // Distances are recomputed on every callback, so a newer location reorders the cached list
        // on the next request.
        if (mCurrentLocation != null && mRetailers != null && !mRetailers.isEmpty()) {
            for (TelenorRetailer retailer : mRetailers) {
                Location retailerLocation = new Location("");
                retailerLocation.setLatitude(retailer.getLatitude());
                retailerLocation.setLongitude(retailer.getLongitude());

                // distanceTo returns metres as a float, which is stored on each retailer for the
                // distance sort.
                retailer.setDistanceInMetres(mCurrentLocation.distanceTo(retailerLocation));
            }

            calculated = true;
        }

        return calculated;
    }

    /**
     * Sort retailers by distance from current location, otherwise by name
     *
     * @param shouldSortByDistance true to sort by distance
     */
    private void sortRetailers(boolean shouldSortByDistance) {
        if (shouldSortByDistance) {
            sortRetailersByDistance();
        } else {
            sortRetailersByName();
        }
    }

    /**
     * Sort retailers by distance from current location
     */
    private void sortRetailersByDistance() {
        if (mRetailers != null) {
            // Ascending order, so the nearest retailer ends up at index 0.
            Collections.sort(mRetailers, new Comparator<TelenorRetailer>() {
                @Override
                public int compare(TelenorRetailer retailer1, TelenorRetailer retailer2) {
                    return Double.compare(retailer1.getDistanceInMetres(), retailer2.getDistanceInMetres());
                }
            });
        }
    }

    /**
     * Sort retailers by Name
     */
    private void sortRetailersByName() {
        if (mRetailers != null) {
            Collections.sort(mRetailers, new Comparator<TelenorRetailer>() {
                @Override
                public int compare(TelenorRetailer lhs, TelenorRetailer rhs) {
                    // String.compareTo compares UTF-16 values and is case-sensitive, so uppercase
                    // initials sort before lowercase ones, e.g. "Zeta" before "alpha".
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
    }

    /**
     * Create a set of retailers used to fetch a specific retailer
     */
    private void createRetailersSet() {
        if (mRetailers != null && !mRetailers.isEmpty()) {
            mRetailerIdRetailer = new LinkedHashMap<>();
            for (TelenorRetailer telenorRetailer : mRetailers) {
                mRetailerIdRetailer.put(new Long(telenorRetailer.getTelenorStoreId()), telenorRetailer);
            }
        }
    }

    private void startTelenorRetailersOperation(
            Operation.OperationContext operationContext,
            final ServerCallBackListener<ArrayList<TelenorRetailer>> retailerListener) {

        IOperationListener retailerOperationListener = new IOperationListener() {

            @Override
            public void commandQueued(Operation operation) {
            }

            @Override
            public void commandCancelled(Operation operation) {
            }

            @Override
            public void commandInProgress(Operation operation) {
            }

            @Override
            public void commandFailed(Operation operation) {
                Exception e = operation.getOperationException();
                String logMessage = operation.getOperationException().getMessage();
                retailerListener.commandFailed(logMessage, e);
            }

            @Override
            public void commandCompleted(Operation operation) {
                // Caches the result for all later calls before delivering it. A null result leaves
                // the cache null, so the next request queues a new operation.
                mRetailers = ((TelenorRetailersOperation) operation).getRetailers();
                callBackWithRetailers(retailerListener);
            }

            @Override
            public void commandStarted(Operation operation) {
                retailerListener.commandStarted();
            }
        };

        TelenorRetailersOperation retailersOperation =
                new TelenorRetailersOperation(operationContext, retailerOperationListener);
        // The operation runs through the shared controller, and its outcome comes back through the
        // listener built above.
        OperationController.getInstance().queueCommand(retailersOperation);
    }

    /**
     * Delegate class to search for retailers. It also handles cancel
     */
    public class SearchDelegate {

        /**
         * Once set, it stays true for this delegate. Later searches with a non-empty expression
         * break on the first retailer and complete with an empty list.
         */
        private boolean mIsCancelled;

        public void cancel() {
            mIsCancelled = true;
        }

        /**
         * Search Retailers matching the search expression
         *
         * @param context          Parent context
         * @param searchExpression Expression used for search
         * @param retailerListener The caller callback listener
         */
        public void search(Operation.OperationContext context,
                           final String searchExpression,
                           final ServerCallBackListener<ArrayList<TelenorRetailer>> retailerListener) {

            getRetailers(context, new ServerCallBackListener<ArrayList<TelenorRetailer>>() {

                @Override
                public void commandStarted() {
                    retailerListener.commandStarted();
                }

                @Override
                public void commandCompleted(
                        ArrayList<TelenorRetailer> retailers) {

                    // The list argument is replaced; filtering works on the cached list directly.
                    retailers = searchBy(searchExpression);

                    if (retailers != null && !retailers.isEmpty()) {
                        // Collections.sort is stable, so within one county the distance or name
                        // order from callBackWithRetailers is kept.
                        retailers = sortSearchResultsByCounty(retailers);
                    }

                    retailerListener.commandCompleted(retailers);
                }

                @Override
                public void commandFailed(String message, Exception exception) {
                    retailerListener.commandFailed(message, exception);
                }
            });
        }

        private ArrayList<TelenorRetailer> searchBy(String searchExpression) {
            ArrayList<TelenorRetailer> retailers = new ArrayList<>();

            if (mRetailers != null) {
                if (!TextUtils.isEmpty(searchExpression)) {
                    for (TelenorRetailer retailer : mRetailers) {
                        if (!mIsCancelled) {
                            // A retailer matches if any of these five fields contains the
                            // expression after normalisation; the || chain stops at the first
                            // field that matches.
                            if (containsExpression(retailer.getCity(), searchExpression)
                                    || containsExpression(retailer.getName(), searchExpression)
                                    || containsExpression(retailer.getAddress(), searchExpression)
                                    || containsExpression(retailer.getCounty(), searchExpression)
                                    || containsExpression(retailer.getPostCode(), searchExpression)) {
                                retailers.add(retailer);
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // A null or empty expression returns the cached list object itself rather than
                    // a new list.
                    retailers = mRetailers;
                }
            }

            return retailers;
        }

        /**
         * Check if a string contains an expression
         */
        private boolean containsExpression(String value, String expression) {
            boolean contains;

            // Both sides are lower-cased and have "ae" folded to "æ", so typing "vaer" matches
            // "Vær".
            value = replaceSpecificNorgeCharactersIn(value.toLowerCase());
            expression = replaceSpecificNorgeCharactersIn(expression.toLowerCase());

            // java.text.Normalizer exists only from API level 9; older devices compare lower-cased
            // text without stripping accents.
            if (Build.VERSION.SDK_INT >= 9) {
                String ascValue = removeDiacriticalMarks(value);
                String ascExpression = removeDiacriticalMarks(expression);

                // NFD splits a letter such as é into e plus a combining mark, which is then
                // removed, so "kafe" matches "Kafé". The letter å likewise becomes a, while æ and
                // ø have no decomposition and stay as they are.
                contains = ascValue.contains(ascExpression);
            } else {
                contains = value.toLowerCase().contains(expression);
            }

            return contains;
        }

        /**
         * Replace ae with Norwegian character, æ.
         */
        private String replaceSpecificNorgeCharactersIn(String value) {
            // Every occurrence is replaced, e.g. "aerial" becomes "ærial"; the pattern has no
            // regex metacharacters.
            return value.replaceAll("ae", "\u00E6");
        }

        private String removeDiacriticalMarks(String string) {
            return Normalizer
                    .normalize(string, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        }

        /**
         * Sort Retailers by county
         */
        private ArrayList<TelenorRetailer> sortSearchResultsByCounty(ArrayList<TelenorRetailer> searchResults) {
            Collections.sort(searchResults, new Comparator<TelenorRetailer>() {
                @Override
                public int compare(TelenorRetailer lhs, TelenorRetailer rhs) {
                    // Sorts the given list in place and returns that same list.
                    return lhs.getCounty().compareTo(rhs.getCounty());
                }
            });

            return searchResults;
        }
    }
}
