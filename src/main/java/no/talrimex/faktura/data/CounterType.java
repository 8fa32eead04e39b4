/*
 * Kinds of usage counter; FAKE marks the placeholder data counter built when no real one is found.
 */
package no.talrimex.faktura.data;

public enum CounterType {
    INCLUDED_IN_SUBSCRIPTION,
    PAY_AS_YOU_GO,
    EXTRA,
    FAKE
}
