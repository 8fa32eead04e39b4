package no.talrimex.faktura;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import com.selsaren.library.manager.PinchManager;

import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import org.robolectric.util.ReflectionHelpers;
import standin.BackendServer;
import standin.PinchServer;

/**
 * The app as the tests and the start command run it (robolectric.properties names it): before the
 * app's own onCreate, its settings point the backend, the install tracking and the campaign server
 * at the stand-ins of stubs/, which run once per JVM, the work and the singletons that the previous
 * test's application left behind are dropped, and the device's Play services (PlayServicesHost)
 * start anew.
 */
public class TestApplication extends TelenorApplication {

    private static BackendServer backend;
    private static PinchServer pinch;

    private static final String[] SINGLETONS = {
            "no.talrimex.faktura.bc.PreferencesConnector", "no.talrimex.faktura.bc.CustomersPreferencesConnector",
            "no.talrimex.faktura.bc.AppServicePreferencesConnector", "no.talrimex.faktura.util.TelenorPreference",
            "no.talrimex.faktura.util.FontManager", "no.talrimex.faktura.database.TelenorDBAdapter",
            "no.talrimex.faktura.bl.UserManager", "no.talrimex.faktura.bl.salestip.SalesTipManager",
            "no.talrimex.faktura.bl.backend.BackendSelectionManager", "no.talrimex.faktura.bl.WelcomeManager",
            "no.talrimex.faktura.bl.usage.DataUsageManager", "no.talrimex.faktura.bl.TelenorRetailerManager",
            "no.talrimex.faktura.bl.LocationManager", "no.talrimex.faktura.bl.billing.InvoiceManager",
            "no.talrimex.faktura.bl.DispatcherManager", "no.talrimex.faktura.bl.simcard.SimCardManager",
            "no.talrimex.faktura.bl.contact.ContactManager", "no.talrimex.faktura.bl.NorSentioManager",
            "no.talrimex.faktura.bl.subscription.SubscriptionManager", "no.talrimex.faktura.security.AlarmUtility",
            "no.talrimex.faktura.security.SecurityManager", "no.talrimex.faktura.security.SecuritySharedPreferencesConnector",
            "com.selsaren.library.manager.PinchManager",
    };

    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                backend = new BackendServer().start();
                pinch = new PinchServer().start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    public static PinchServer pinch() {
        backend();
        return pinch;
    }

    @Override
    public void onCreate() {
        // operations the previous test left on the shared workers are not this test's: the queued
        // ones (non-cancelable too) are dropped and a running one ends first, so its outcome (a
        // logout after a refused token clears the cache) does not reach into this test
        endOperations(OperationController.getInstance());
        endOperations(OperationController.getLowPrioInstance());
        // nor are the background tasks its app left running (the campaign library's 30-second wait
        // before its GCM registration): they end with that app
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #")) thread.interrupt();
        }
        dropSingletons();
        PlayServicesHost.reset();
        // the device's Bluetooth is on, so the campaign server's registration answer prompts for nothing
        BluetoothAdapter.getDefaultAdapter().enable();
        try {
            seedSettings(this, backend().url());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // and they end with the test too, so none that completes later calls back into the next
        // test's setup, before its onCreate
        endOperations(OperationController.getInstance());
        endOperations(OperationController.getLowPrioInstance());
        super.onTerminate();
    }

    private static void endOperations(OperationController controller) {
        controller.cancelAllOperation(OperationController.OperationCancelMode.INCLUDE_RUNNING_OPERATION);
        for (Object worker : (Object[]) ReflectionHelpers.getField(controller, "mCommandThreadRunnables")) {
            Collection<Operation> queued = ReflectionHelpers.callInstanceMethod(worker, "getCommandsQueue");
            queued.forEach(operation -> operation.mOperationCancelled = true);
            // a worker that waits for its next operation has ended the last one
            Thread thread = ReflectionHelpers.getField(worker, "mCommandThread");
            long end = System.currentTimeMillis() + 20000;
            while (!(thread.getState() == Thread.State.WAITING && queued.isEmpty()) && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * The settings a tester would make: the backend and its address, and the two other hosts. The
     * app counts as started before at its version, so its first-start reset does not clear them.
     */
    static void seedSettings(Context context, String backendUrl) throws PackageManager.NameNotFoundException {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("APPLICATION_VERSION", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)
                .putString("BACKEND_KEY", "TEST")
                .putString("BACKEND_URL_KEY", backendUrl)
                .putString("DOUBLECLICK_ACTIVITY_URL", backendUrl + "ddm/activity/")
                .commit();
        context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit()
                .putString("ApiUrl", pinch().url()).commit();
    }

    private static void dropSingletons() {
        for (String name : SINGLETONS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(name)) {
                        field.setAccessible(true);
                        // the campaign library's event bus is static: its old subscriber leaves it
                        if (field.get(null) instanceof PinchManager) PinchManager.eventBus.unregister(field.get(null));
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
