/*
 * Contract for objects that expose an integer error code.
 */
package no.talrimex.faktura.util;

public interface ErrorCodeContent {

	int getErrorCode();
}
