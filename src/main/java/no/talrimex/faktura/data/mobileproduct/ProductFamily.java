/*
 * Serializable group of products with an id, name, tag and sort position, where families sort by
 * ascending sortOrder. The products list starts empty, and the mutuallyExclusive flag is only
 * carried as data here.
 */
package no.talrimex.faktura.data.mobileproduct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductFamily implements Serializable, Comparable<ProductFamily> {

    public int productFamilyId;
    public String name;
    public int sortOrder;
    public boolean mutuallyExclusive;
    public List<Product> products = new ArrayList<>();
    public TAG productFamilyTag;

    @Override
    public int compareTo(ProductFamily another) {
        // Boxes both sort orders and compares them numerically. For example, 3 against 7 gives a
        // negative result, and equal values give 0.
        return new Integer(sortOrder).compareTo(new Integer(another.sortOrder));
    }

    public enum TAG {
        ABROAD, DATA_SPEED, MIN_SKY, MESSAGES, SPEECH, OTHER, INVOICE_PAYMENT, SMS_MMS, DATA_EXTRAPACKAGES, DATAPACKAGES, SIMCARDS, DATA_ROAMING_ABROAD, MOBILE_BROADBAND, SECURITY, INSURANCE, RESERVATIONS, MBN, BARRINGS, FREE_FAMILY
    }
}
