/*
 * Runs only to relay the system Bluetooth prompt, then closes itself.
 */
package com.selsaren.library.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.selsaren.library.event.OnBluetoothResult;
import com.selsaren.library.manager.PinchManager;

/**
 * Asks the user to turn Bluetooth on and posts the answer as OnBluetoothResult.
 */
public class BluetoothEnableActivity extends Activity {

    private static final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation asks; after a recreation the pending request's result still
        // reaches onActivityResult.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked because this is the only request started; any result other
        // than RESULT_OK, including back, posts false.
        PinchManager.eventBus.post(new OnBluetoothResult(resultCode == RESULT_OK));
        finish();
    }
}
