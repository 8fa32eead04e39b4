/*
 * Three subscription kinds: VOICE, MBB and M2M.
 */
package no.talrimex.faktura.data;

public enum SubscriptionType {
    VOICE, MBB, M2M
}
