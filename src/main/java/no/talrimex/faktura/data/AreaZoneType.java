/*
 * Lists the two area zones a counter can belong to.
 */
package no.talrimex.faktura.data;

public enum AreaZoneType {
    NATIONAL,
    ROAMING
}
