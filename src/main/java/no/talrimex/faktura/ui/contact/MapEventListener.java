/*
 * Callback through which a map fragment reports the retailer whose marker was tapped.
 */
package no.talrimex.faktura.ui.contact;

import no.talrimex.faktura.data.TelenorRetailer;

/**
 * Implemented by hosts of TelenorRetailerDetailMapFragment, which forwards marker taps here.
 */
public interface MapEventListener {

    void onRetailerMarkerSelected(TelenorRetailer retailer);
}
