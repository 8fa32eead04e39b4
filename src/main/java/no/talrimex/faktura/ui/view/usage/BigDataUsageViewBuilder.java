/*
 * Declares a builder with a single build method typed to BigDataUsageView.
 */
package no.talrimex.faktura.ui.view.usage;

public class BigDataUsageViewBuilder {
	
	public BigDataUsageView build() {
		return null;
	}
}
