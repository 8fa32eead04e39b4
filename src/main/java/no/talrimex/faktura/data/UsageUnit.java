/*
 * Units for usage amounts; the fake data counter uses MB.
 */
package no.talrimex.faktura.data;

public enum UsageUnit {BYTE, KB, MB, GB, HOUR, MINUTE, SECOND, MBPS, UNIT, MMS, SMS, ORE, NOK}
