/*
 * Bridges AltBeacon's monitor and range callbacks to one IBeaconEvent listener. The constructor
 * makes sure the shared application BeaconManager has a parser for IBEACON_LAYOUT. startDetection
 * then registers this object as notifier and starts monitoring and ranging the wildcard region,
 * and stopDetection undoes those steps in reverse. The running flag makes repeated calls to either
 * method do nothing, and a detector built disabled never starts.
 */
package com.selsaren.library;

import android.content.Context;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Monitors and ranges iBeacons of any id with the AltBeacon library and reports them to an
 * IBeaconEvent. Detection runs only between startDetection() and stopDetection(), and only when
 * the detector was built enabled.
 */
public class BeaconDetector implements RangeNotifier, MonitorNotifier {

    /**
     * Compared by string equality with the layouts already registered, so this parser is added to
     * the shared manager only once per process.
     */
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    private final BeaconManager beaconManager;
    private final IBeaconEvent listener;
    private final boolean enabled;
    private final Region region = new Region("PinchBeaconRegion", null, null, null);
    private boolean running;

    public BeaconDetector(Context context, IBeaconEvent listener, Boolean enabled) {
        this.listener = listener;
        // A null Boolean counts as disabled.
        this.enabled = enabled != null && enabled;
        beaconManager = BeaconManager.getInstanceForApplication(context.getApplicationContext());
        for (BeaconParser parser : beaconManager.getBeaconParsers()) {
            // Returning here still leaves a usable detector, since every field was assigned above.
            if (IBEACON_LAYOUT.equals(parser.getLayout())) return;
        }
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
    }

    public boolean isRunning() {
        return running;
    }

    public void startDetection() {
        if (!enabled || running) return;
        // Notifiers are added before monitoring and ranging start, so no early callback arrives
        // before this object is registered.
        beaconManager.addMonitorNotifier(this);
        beaconManager.addRangeNotifier(this);
        beaconManager.startMonitoring(region);
        beaconManager.startRangingBeacons(region);
        running = true;
    }

    public void stopDetection() {
        if (!running) return;
        // Ranging and monitoring stop before the notifiers are removed, the reverse of
        // startDetection.
        beaconManager.stopRangingBeacons(region);
        beaconManager.stopMonitoring(region);
        beaconManager.removeRangeNotifier(this);
        beaconManager.removeMonitorNotifier(this);
        running = false;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // the listener removes beacons from the collection it gets
        listener.onBeaconsInRegion(new ArrayList<>(beacons), region);
    }

    @Override
    public void didEnterRegion(Region region) {
        listener.onEnterRegion(region);
    }

    @Override
    public void didExitRegion(Region region) {
        listener.onExitRegion(region);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // state is passed through as AltBeacon's region state value without translation.
        listener.onRegionStateChanged(state, region);
    }

    public interface IBeaconEvent {
        void onBeaconsInRegion(Collection<Beacon> beacons, Region region);

        void onEnterRegion(Region region);

        void onExitRegion(Region region);

        void onRegionStateChanged(int state, Region region);
    }
}
