/*
 * Kinds of usage; one unbilled record lists several in its usageTypes.
 */
package no.talrimex.faktura.data.usage;

public enum UsageType {
    DATA,
    TALK,
    SMS,
    MMS,
    OTHER,
    BANDWIDTH
}
