/*
 * Collects products, promotions, product impressions grouped under string keys, and an optional
 * product action. copyTo appends into another ProductData rather than replacing, so copying twice
 * doubles the lists. getProducts and getPromotions return read-only views, while getImpressions
 * returns the live map. toString leaves out empty collections but always includes productAction,
 * whether or not it is null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ProductData extends Hit {
    private ProductAction productAction;
    private final List<Product> products = new ArrayList();
    private final List<Promotion> promotions = new ArrayList();
    private final Map<String, List<Product>> impressions = new HashMap();

    public final ProductAction getProductAction() {
        return this.productAction;
    }

    @Override
    public final void copyTo(Hit hit) {
        // Throws ClassCastException when hit is not a ProductData.
        ProductData target = (ProductData)hit;
        target.products.addAll(this.products);
        target.promotions.addAll(this.promotions);
        // Merges impressions key by key, dropping null products and filing a null key under the
        // empty string. For example, a map here of {null: [p1, null]} adds p1 to the target's list
        // at "", creating that list when it is absent.
        Iterator entries = this.impressions.entrySet().iterator();

        while(entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String)entry.getKey();
            Iterator values = ((List)entry.getValue()).iterator();

            while(values.hasNext()) {
                Product product = (Product)values.next();
                if(product != null) {
                    if(key == null) {
                        key = "";
                    }

                    if(!target.impressions.containsKey(key)) {
                        target.impressions.put(key, new ArrayList());
                    }

                    ((List)target.impressions.get(key)).add(product);
                }
            }
        }

        // A null action here keeps the target's action.
        if(this.productAction != null) {
            target.productAction = this.productAction;
        }

    }

    public final List<Product> getProducts() {
        return Collections.unmodifiableList(this.products);
    }

    /**
     * The map is not wrapped, so changes made by callers alter this hit's impressions.
     */
    public final Map<String, List<Product>> getImpressions() {
        return this.impressions;
    }

    public final List<Promotion> getPromotions() {
        return Collections.unmodifiableList(this.promotions);
    }

    @Override
    public final String toString() {
        HashMap map = new HashMap();
        if(!this.products.isEmpty()) {
            map.put("products", this.products);
        }

        if(!this.promotions.isEmpty()) {
            map.put("promotions", this.promotions);
        }

        if(!this.impressions.isEmpty()) {
            map.put("impressions", this.impressions);
        }

        map.put("productAction", this.productAction);
        return format((Object) map);
    }
}
