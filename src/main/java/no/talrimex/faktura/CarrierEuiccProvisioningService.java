/*
 * Bound service that answers the system's eSIM activation-code requests with a code stored earlier
 * under pending_esim_activation_code in the "main" preferences. Both request methods read and
 * clear that value through getPendingEsim. They pass it to onSuccess, or call onFailure when
 * nothing is pending. After one success, every later request fails until a new code is stored.
 */
package no.talrimex.faktura;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.euicc.ICarrierEuiccProvisioningService;
import android.service.euicc.IGetActivationCodeCallback;
import android.util.Log;

public class CarrierEuiccProvisioningService extends Service {
    /**
     * Built once per service instance and returned from every onBind, so all bound clients share
     * this stub and the single pending code.
     */
    private final ICarrierEuiccProvisioningService.Stub binder = new ICarrierEuiccProvisioningService.Stub() {
        // Reads the pending activation code and removes it, so it is handed out only once
        private String getPendingEsim() {
            SharedPreferences prefs = getBaseContext().getApplicationContext().getSharedPreferences(
                    "main", Context.MODE_PRIVATE);
            String code = prefs.getString("pending_esim_activation_code", null);
            prefs.edit().remove("pending_esim_activation_code").apply();
            return code;
        }

        @Override
        public void getActivationCode(IGetActivationCodeCallback callback) throws RemoteException {
            String code = getPendingEsim();

            Log.d("MTA", "Getting activation code without EID, code present: " + (code != null));

            if (null == code) {
                callback.onFailure();
                return;
            }

            callback.onSuccess(code);
        }

        @Override
        public void getActivationCodeForEid(String eid, IGetActivationCodeCallback callback) throws RemoteException {
            String code = getPendingEsim();

            Log.d("MTA", "Getting activation code with EID: " + eid + ", code present: " + (code != null));

            if (null == code) {
                callback.onFailure();
                return;
            }

            callback.onSuccess(code);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
