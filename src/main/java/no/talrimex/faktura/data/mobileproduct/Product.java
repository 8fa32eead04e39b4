/*
 * A mobile product, with lists of texts, bindings, discounts, prices, quotas and orders that all
 * start empty. A product is active when it has at least one order. Products sort by sortOrder.
 * Equality compares productId and the active state, while the hash uses only productId, so an
 * active and an inactive copy of the same product are unequal but hash alike. Copying goes through
 * Java serialization.
 */
package no.talrimex.faktura.data.mobileproduct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Product implements Serializable, Comparable<Product> {


    public int productId;
    public String productName;
    public String serviceTag;
    public String productCategory;
    public boolean isCancellable;
    public boolean isRoaming;
    public ProductFamily productFamily;
    public int sortOrder;
    public List<ProductText> texts = new ArrayList<>();
    public List<Binding> bindings = new ArrayList<>();
    public List<Discount> discounts = new ArrayList<>();
    public List<Price> prices = new ArrayList<>();
    public List<UsageQuota> usageQuotas = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();

    public Order getOrder() {
        // Returns null when there are no orders. When there are several, only the first is
        // returned.
        return orders.size() == 0 ? null : orders.get(0);
    }

    public boolean isActive() {
        return orders.size() == 0 ? false : true;
    }

    /** Deep copy through serialization; returns null if the copy fails. */
    public static Product copy(Product from) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Product to = null;
        try {
            ObjectOutputStream out = new ObjectOutputStream(bos);
            // Serializing also writes the referenced ProductFamily and, through its list, every
            // product in that family, so the copy brings its own copy of the whole family.
            out.writeObject(from);
            out.flush();
            out.close();
            bos.close();
            byte[] byteData = bos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
            to = (Product) new ObjectInputStream(bais).readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return to;
    }

    @Override
    public int compareTo(Product another) {
        // Orders by sortOrder alone, so two different products with the same sortOrder compare as
        // 0 even though equals tells them apart.
        return new Integer(sortOrder).compareTo(new Integer(another.sortOrder));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Product) {
            return ((Product) o).productId == productId && ((Product) o).isActive() == isActive();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return productId;
    }
}
