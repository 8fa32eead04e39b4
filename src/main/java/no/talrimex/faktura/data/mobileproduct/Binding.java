/*
 * Serializable binding on a product, typed as terminal or invoice, with a name and a subscribed
 * flag.
 */
package no.talrimex.faktura.data.mobileproduct;

import java.io.Serializable;

public class Binding implements Serializable {

    public String bindingName;
    public TYPE bindingType;
    public boolean isSubscribed;

    public enum TYPE {
        TERMINAL, INVOICE
    }
}
