package no.talrimex.faktura.data.mobileproduct;

import java.io.Serializable;

/**
 * Value added tax of a price; the product responses carry no tax details.
 */
public class Tax implements Serializable {
}
