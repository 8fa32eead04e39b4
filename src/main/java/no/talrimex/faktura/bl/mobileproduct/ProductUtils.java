/*
 * Static helpers over product catalogue data: flattening product families into one product list,
 * removing duplicated or excluded products, filtering by family, roaming flag or quota type, and
 * reading prices, texts, order status and usage quotas. The price getters prefer a discounted
 * price over the list price and return NaN when neither exists, and getPrice(Product) falls back
 * from the monthly to the startup price. The list methods build new lists;
 * removeExcludedProductFamilies also replaces each family's products list in place.
 */
package no.talrimex.faktura.bl.mobileproduct;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import no.talrimex.faktura.data.mobileproduct.Order;
import no.talrimex.faktura.data.mobileproduct.Price;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.data.mobileproduct.ProductText;
import no.talrimex.faktura.data.mobileproduct.UsageQuota;

public class ProductUtils {

    /**
     * Concatenates the products of every family in family order, keeping any duplicates.
     */
    public static List<Product> collectProducts(List<ProductFamily> productFamilyInventories) {
        LinkedList<Product> result = new LinkedList<>();
        for (ProductFamily productFamilyInventory : productFamilyInventories) {
            for (Product inventoryProduct : productFamilyInventory.products) {
                result.add(inventoryProduct);
            }
        }
        return result;
    }

    /**
     * Keeps the first occurrence of each product in input order and checks each product against
     * all kept ones, so the work grows with the square of the list size. Example: of two products
     * with id 5 and no orders only the first is kept, while a third with id 5 and one order is
     * kept as new.
     */
    public static List<Product> removeDuplicatedProducts(List<Product> products) {
        LinkedList<Product> result = new LinkedList<>();
        for (Product product : products) {
            boolean isInResult = false;

            for (Product productInResult : result) {
                // When several kept products share the id, a match with any of them counts.
                if (product.productId == productInResult.productId
                    && isSameProduct(product, productInResult)) {
                    isInResult = true;
                    break;
                }
            }

            if (!isInResult) {
                result.add(product);
            }
        }
        return result;
    }

    /**
     * Counts as the same only when both have no orders, or both have exactly one order with equal
     * inventoryProductId; a product with two or more orders never matches, so such products are
     * never removed as duplicates.
     */
    public static boolean isSameProduct(Product product, Product productInResult) {
        if (product.orders.size() == 0 && productInResult.orders.size() == 0) {
            return true;
        } else if (product.orders.size() == 1 && productInResult.orders.size() == 1
            && product.orders.get(0).inventoryProductId.equals(productInResult.orders.get(0).inventoryProductId)) {
            return true;
        }

        return false;
    }

    /** Remove excluded products from list of products  */
    public static List<Product> removeExcludedProduct(List<Long> excludedProducts, List<Product> inventoryProducts) {
        LinkedList<Product> result = new LinkedList<>();
        for (Product inventoryProduct : inventoryProducts) {
            // The cast makes the argument box to Long, the list's element type; contains compares
            // with equals, and a boxed Integer never equals a Long.
            if (!excludedProducts.contains((long)inventoryProduct.productId)) {
                result.add(inventoryProduct);
            }
        }
        return result;
    }

    /** Remove excluded products and drop product families that then contain no products  */
    public static List<ProductFamily> removeExcludedProductFamilies(List<Long
                                                                        > excludedProducts, List<ProductFamily> productFamilies) {
        List<ProductFamily> result = new LinkedList<>();

        // Remove excluded products
        for (ProductFamily productFamily : productFamilies) {
            // Replaces the products list on the caller's family objects, so families left out of
            // the result are changed as well.
            productFamily.products = ProductUtils
                    .removeExcludedProduct(excludedProducts, productFamily.products);

            // Only add productFamilies that contain products
            if (productFamily.products.size() > 0) {
                // Families left with no products are dropped from the result.
                result.add(productFamily);
            }
        }

        return result;
    }

    /**
     * Counts products whose isActive is true; a family with no products gives 0.
     */
    public static int countActiveProduct(ProductFamily productFamily) {
        int result = 0;
        for (Product product : productFamily.products) {
            if (product.isActive()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Keeps products whose family id equals productGroupId, in input order.
     */
    public static List<Product> filterByProductFamilyId(List<Product> products, int productGroupId) {
        List<Product> result = new LinkedList<>();
        for (Product product : products) {
            if (product.productFamily.productFamilyId == productGroupId) {
                result.add(product);
            }
        }
        return result;
    }

    /**
     * Startup price: the discounted one if present, else the list price, else NaN.
     */
    public static double getInitialPrice(Product inventoryProduct) {
        if (hasPrice(inventoryProduct, Price.TYPE.STARTUP_DISCOUNTED_PRICE)) {
            return getPrice(inventoryProduct, Price.TYPE.STARTUP_DISCOUNTED_PRICE);
        } else {
            return getPrice(inventoryProduct, Price.TYPE.STARTUP_LIST_PRICE);
        }
    }

    public static double getMonthlyPrice(Product inventoryProduct) {
        if (hasPrice(inventoryProduct, Price.TYPE.MONTHLY_DISCOUNTED_PRICE)) {
            return getPrice(inventoryProduct, Price.TYPE.MONTHLY_DISCOUNTED_PRICE);
        } else {
            return getPrice(inventoryProduct, Price.TYPE.MONTHLY_LIST_PRICE);
        }
    }

    /**
     * Monthly price, falling back to the startup price when the monthly one is missing (NaN) or
     * zero. Example: monthly list price 0 and startup list price 199 give 199; with no startup
     * price either, the result is NaN.
     */
    public static double getPrice(Product inventoryProduct) {
        double price = getMonthlyPrice(inventoryProduct);
        if (Double.isNaN(price) || 0. == price) {
            price = getInitialPrice(inventoryProduct);
        }
        return price;
    }

    /**
     * Value of the first price of that type, or NaN when there is none; hasPrice tells a missing
     * price apart from a stored NaN.
     */
    public static double getPrice(Product inventoryProduct, Price.TYPE type) {
        for (Price price : inventoryProduct.prices) {
            if (type.equals(price.type)) {
                return price.value;
            }
        }
        return Double.NaN;
    }

    public static boolean hasPrice(Product inventoryProduct, Price.TYPE type) {
        for (Price price : inventoryProduct.prices) {
            if (type.equals(price.type)) {
                return true;
            }
        }
        return false;
    }

    /** Get the status from the first order */
    public static Order.STATUS getStatus(Product product) {
        // Null when the product has no orders; later orders are ignored.
        return product.orders.size() > 0 ? product.orders.get(0).status : null;
    }

    public static UsageQuota getUsageQuota(Product product) {
        // First usage quota, or null when there is none.
        return product.usageQuotas.size() > 0 ? product.usageQuotas.get(0) : null;
    }

    /**
     * Value of the first text of the requested type, or null when there is none.
     */
    public static String getText(Product product, ProductText.TYPE type) {
        for (ProductText text : product.texts) {
            if (text.type.equals(type)) {
                return text.value;
            }
        }
        return null;
    }

    /**
     * Every product with that id, in input order, as a new list that may be empty.
     */
    public static List<Product> getProductById(List<Product> products, int productId) {
        List<Product> result = new ArrayList<Product>();

        for (Product product : products) {
            if (product.productId == productId) {
                result.add(product);
            }
        }

        return result;
    }

    /**
     * Keeps only products with at least one order.
     */
    public static List<Product> removeEmptyOrderProducts(List<Product> products) {
        List<Product> result = new ArrayList<Product>();

        for (Product product : products) {
            if (product.orders.size() != 0) {
                result.add(product);
            }
        }

        return result;
    }

    /**
     * Keeps products whose roaming flag equals isAbroad and that have at least one DATA quota; the
     * break adds a product only once even when it has several DATA quotas.
     */
    public static List<Product> collectDataProducts(List<Product> allProducts, boolean isAbroad) {
        List<Product> products = new ArrayList<Product>();
        for (Product product : allProducts) {
            if (product.isRoaming == isAbroad) {
                for (UsageQuota usageQuota : product.usageQuotas) {
                    if (usageQuota.trafficType.equals(UsageQuota.TYPE.DATA)) {
                        products.add(product);
                        break;
                    }
                }
            }
        }
        return products;
    }

    /**
     * True when any quota has the given traffic type; false for a product without quotas.
     */
    public static boolean hasUsageQuotaType(Product product, UsageQuota.TYPE needle) {
        for (UsageQuota usageQuota : product.usageQuotas) {
            if (usageQuota.trafficType.equals(needle)) {
                return true;
            }
        }
        return false;
    }

}
