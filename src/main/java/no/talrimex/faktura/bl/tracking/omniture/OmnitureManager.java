/*
 * Wraps the analytics library. A lazily created single instance configures the library from a
 * bundled asset chosen by build flags, forwards state and action reports from State and Action,
 * and keeps the persisted sale source that Action.Builder.addSaleSource reads. It also hands out
 * new builders and forwards activity lifecycle collection.
 */
package no.talrimex.faktura.bl.tracking.omniture;

import android.app.Activity;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;

public class OmnitureManager {

    private static final String CONFIG_PATH_LOCAL = "ADBMobileConfig.json";
    private static final String CONFIG_PATH_DJUICE_DEV = "ADBMobileConfigDjuiceDev.json";
    private static final String CONFIG_PATH_DJUICE_PROD = "ADBMobileConfigDjuiceProd.json";
    private static final String CONFIG_PATH_TELENOR_DEV = "ADBMobileConfigTelenorDev.json";
    private static final String CONFIG_PATH_TELENOR_PROD = "ADBMobileConfigTelenorProd.json";

    private static OmnitureManager mInstance;

    
    private OmnitureManager() {
    	
    }
    
    /**
     * The first call creates the instance and runs init(), so configuration happens before any
     * report is forwarded through it.
     */
    public static OmnitureManager getInstance() {
        if (mInstance == null) {
            mInstance = new OmnitureManager();
            mInstance.init();
        }
        return mInstance;
    }
    
    /**
     * The context is set before the config stream is overridden. If the asset cannot be opened,
     * the exception is only printed and the instance is still used.
     */
    private void init() {
        Config.setContext(TelenorApplication.getContext());
        InputStream configInput;
		try {
			configInput = TelenorApplication.getContext().getAssets().open(getConfigFile());
            Config.overrideConfigStream(configInput);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    }
    
    private String getConfigFile() {
    	// The local-tracking flag takes precedence; otherwise the brand flag picks a pair of files
    	// and dev mode picks one of the pair, so not local, isDjuice true and not dev gives
    	// CONFIG_PATH_DJUICE_PROD.
    	return TelenorApplication.isLocalOmnitureTracking() ? CONFIG_PATH_LOCAL :
    			TelenorApplication.isDjuice() ?
    					(TelenorApplication.isDevMode() ? CONFIG_PATH_DJUICE_DEV : CONFIG_PATH_DJUICE_PROD) :
    					(TelenorApplication.isDevMode() ? CONFIG_PATH_TELENOR_DEV : CONFIG_PATH_TELENOR_PROD);
    }
    
    
    void trackState(String state, Map<String, Object> contextData) {
    	Analytics.trackState(state, contextData);
    }
    
    void trackAction(String state, Map<String, Object> contextData) {
    	Analytics.trackAction(state, contextData);
    }
    
    
    
    public void saveSalesSource(Action.SALES_TYPE salesType, Action.SALES_LOCATION salesLocation) {
		PreferencesConnector.getInstance().saveSalesLocation(salesLocation);
		PreferencesConnector.getInstance().saveSalesType(salesType);
	}
	
	/**
	 * True only when both the saved type and the saved location differ from NONE.
	 */
	public boolean salesSourceSaved() {
		return !Action.SALES_TYPE.NONE.equals(getSalesType()) && !Action.SALES_LOCATION.NONE.equals(getSalesLocation());
	}
	
	public Action.SALES_LOCATION getSalesLocation() {
		return PreferencesConnector.getInstance().getSalesLocation();
	}
	
	public Action.SALES_TYPE getSalesType() {
		return PreferencesConnector.getInstance().getSalesType();
	}
    
    
    public static Action.Builder getActionBuilder() {
    	return new Action.Builder();
    }
    
    public static State.Builder getStateBuilder() {
    	return new State.Builder();
    }
    
    public void collectLifecycleData(Activity activity) {
    	Config.collectLifecycleData(activity);	
    }
    
    public void pauseCollectingLifecycleData() {
    	Config.pauseCollectingLifecycleData();	
    }
}
