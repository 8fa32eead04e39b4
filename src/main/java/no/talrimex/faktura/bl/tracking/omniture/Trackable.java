/*
 * Anything built by an Event builder that can report itself.
 */
package no.talrimex.faktura.bl.tracking.omniture;

public interface Trackable {

	public void send();
}
