/*
 * Validates a product list and keeps an immutable copy. An empty list, or entries whose KeyValue
 * values span more than one distinct type, are rejected through throwIllegalArgument.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class ProductBundle {
    public ImmutableList productGroup;

    public void setProducts(ArrayList arrayList) {
        if (arrayList.isEmpty()) {
            DatabaseMapper.throwIllegalArgument("Product list cannot be empty.");
            return;
        }
        HashSet hashSet = new HashSet();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            KeyValue keyValue = (KeyValue) it.next();
            // Entries valued "play_pass_subs" are left out of the type check, so they may sit
            // beside any single other type.
            if (!"play_pass_subs".equals(keyValue.value)) {
                hashSet.add(keyValue.value);
            }
        }
        if (hashSet.size() > 1) {
            DatabaseMapper.throwIllegalArgument("All products should be of the same product type.");
        } else {
            this.productGroup = ImmutableList.copyOf(arrayList);
        }
    }
}
