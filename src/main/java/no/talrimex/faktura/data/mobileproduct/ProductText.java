/*
 * Serializable text attached to a product and tagged by kind: a full description, a one-line
 * description, or a per-platform variant.
 */
package no.talrimex.faktura.data.mobileproduct;

import java.io.Serializable;

public class ProductText implements Serializable {
    public TYPE type;
    public String value;

    public enum TYPE {
        PRODUCT_DESCRIPTION, ONE_LINE_DESCRIPTION, IOS, ANDROID, WINDOWS_DESKTOP, WINDOWS_PHONE, WINDOWS
    }
}
