/*
 * Lists three data source values: CACHE, SERVER and FRESH_CACHE.
 */
package no.talrimex.faktura.data;

public enum DataSource {
    CACHE,
    SERVER,
    FRESH_CACHE
}
