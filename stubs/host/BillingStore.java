/*
 * Stands in for the store's billing service (Play's in-app billing cannot be had here), the one
 * store behind both the anjlab BillingProcessor stand-in and the app's com.milavio.utils.Iab helper.
 * It knows the app's products and their prices, and owns nothing: a purchase never goes through.
 * Only a test's own call to recordPurchaseForTest makes a product owned (for both billing paths).
 */
package host;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class BillingStore {

    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";

    /** The products the app sells: sku -> {type, price, title}. */
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("simpler_pro", new String[]{TYPE_INAPP, "$4.99", "Pro"});
        PRODUCTS.put("auto_backup_subscription_yearly_3", new String[]{TYPE_SUBS, "$9.99", "Auto backup (yearly)"});
        PRODUCTS.put("auto_backup_subscription_monthly_2", new String[]{TYPE_SUBS, "$1.99", "Auto backup (monthly)"});
    }

    private static final Set<String> owned = new HashSet<>();

    private BillingStore() {
    }

    /** The product's type (TYPE_INAPP or TYPE_SUBS), or null for a product the store doesn't sell. */
    public static String getType(String sku) {
        String[] product = PRODUCTS.get(sku);
        return product == null ? null : product[0];
    }

    /** The product's price as the store shows it, or null for a product the store doesn't sell. */
    public static String getPrice(String sku) {
        String[] product = PRODUCTS.get(sku);
        return product == null ? null : product[1];
    }

    public static String getTitle(String sku) {
        String[] product = PRODUCTS.get(sku);
        return product == null ? null : product[2];
    }

    public static synchronized boolean isOwned(String sku) {
        return owned.contains(sku);
    }

    /** The owned products of the given type. */
    public static synchronized Set<String> getOwned(String type) {
        Set<String> result = new HashSet<>();
        for (String sku : owned) {
            if (type.equals(getType(sku))) {
                result.add(sku);
            }
        }
        return result;
    }

    /** For tests only: the store now says sku is bought. */
    public static synchronized void recordPurchaseForTest(String sku) {
        owned.add(sku);
    }

    /** For tests only: the store owns nothing again (it outlives a test, like any static). */
    public static synchronized void clearPurchasesForTest() {
        owned.clear();
    }
}
