/*
 * Loads the product variants of one item from a content provider on a background thread and
 * returns the rows that belong to the loader's feature. Each returned row is labelled with the
 * display names of the cheapest and the dearest variant hashes that share its value and pass the
 * exclusion check. loadVariants groups every row by variant hash, drops hashes that conflict with
 * the excluded selections, then names each feature row from what is left. cancellationSignal is
 * shared between the loading thread and cancelLoadInBackground under the loader's own lock, and
 * the last result is cached in items so it can be delivered again on start.
 */
package unnamed;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariantLoader extends AsyncTaskLoader<List<ProductVariant>> {

    /**
     * Column order matters: loadVariants reads by index, so index 0 is variant_definitions.value
     * and index 7 is features.name.
     */
    private static final String[] PROJECTION = {
            "variant_definitions.value",
            "variants.variant_hash",
            "variants.pretty_price",
            "variants.price",
            "variants.price_discount",
            "variants.promotional_price",
            "features.metadata",
            "features.name",
            "features.type"
    };

    /**
     * Last result set through setResult, which onStartLoading delivers again without reloading
     * unless content changed.
     */
    private List<ProductVariant> items;
    /**
     * Non-null only while a query runs, so cancelLoadInBackground can cancel exactly that query.
     */
    private CancellationSignal cancellationSignal;
    private final int itemId;
    private final String featureName;
    /**
     * Holds the given selections minus those whose getId equals featureName, as filtered in the
     * constructor.
     */
    private final List<ProductVariant> excludedItems;

    @Override
    public void deliverResult(final List<ProductVariant> data) {
        // Routes through setResult so the result is cached and delivered only while the loader is
        // started.
        setResult(data);
    }

    @Override
    public List<ProductVariant> loadInBackground() {
        return loadVariants();
    }

    @Override
    public void onCanceled(final List<ProductVariant> data) {
        discardResult(data);
    }

    public List<ProductVariant> loadVariants() {
        // The check and the assignment share the lock, so a cancel that arrives before the signal
        // exists raises OperationCanceledException instead of starting the query.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            cancellationSignal = new CancellationSignal();
        }

        // The LinkedHashSet keeps cursor order and drops rows that are equal by equals and
        // hashCode.
        final Set<ProductVariant> products = new LinkedHashSet<>();

        try {
            final ContentResolver resolver = getContext().getContentResolver();
            // itemId is an int, so the selection is a plain numeric clause, and rows without
            // pretty_price never reach the cursor.
            final String where = "item_id = " + itemId + " AND pretty_price IS NOT NULL";

            final Cursor cursor = resolver.query(DataContract.Variants.CONTENT_URI, PROJECTION, where, null, null, cancellationSignal);

            if (cursor != null) {
                try {
                    // Forces the cursor window to be filled before reading
                    cursor.getCount();
                } catch (RuntimeException e) {
                    // Closed here because the finally that closes it later has not been entered
                    // yet.
                    cursor.close();
                    throw e;
                }
                // allProducts groups every row by variant hash, and productLookup maps each value
                // of the selected feature to its rows keyed by variant hash.
                final Map<String, List<ProductVariant>> allProducts = new HashMap<>();
                final Map<String, HashMap<String, ProductVariant>> productLookup = new HashMap<>();

                try {
                while (cursor.moveToNext()) {
                    final String feature = cursor.getString(7);
                    final String value = cursor.getString(0);
                    final String itemHash = cursor.getString(1);
                    String prettyName = cursor.getString(2);
                    final double price = cursor.getDouble(3);
                    final double priceDiscount = cursor.getDouble(4);
                    final String metadata = cursor.getString(6);
                    final String type = cursor.getString(8);
                    final String promotionalPrice = cursor.getString(5);

                    // Rows with no feature type are logged and skipped, so they reach neither map.
                    if (type == null) {
                        Log.d("ACCA", "Error");
                        continue;
                    }
                    final ProductVariant product = new ProductVariant(prettyName, price, metadata, value, type, feature, priceDiscount, promotionalPrice);

                    // Only rows of the loader's feature are returned, but rows of other features
                    // still go into allProducts for the exclusion check.
                    if (featureName.equals(feature)) {
                        products.add(product);
                        HashMap<String, ProductVariant> idMap;
                        if (!productLookup.containsKey(value)) {
                            idMap = new HashMap<>();
                            productLookup.put(value, idMap);
                        } else {
                            idMap = productLookup.get(value);
                        }
                        idMap.put(itemHash, product);
                    }
                    List<ProductVariant> variantList;

                    if (!allProducts.containsKey(itemHash)) {
                        variantList = new ArrayList<>();
                        allProducts.put(itemHash, variantList);
                    } else {
                        variantList = allProducts.get(itemHash);
                    }
                    variantList.add(product);
                }
                } finally {
                    cursor.close();
                }

                final Map<String, List<ProductVariant>> allowedProducts;

                // A hash is kept only if none of its rows matches an excluded item's getId while
                // having a different getKey. For example, an excluded item with id "size" and key
                // "M" rejects a hash whose "size" row has key "L" and keeps one whose row has "M".
                if (excludedItems.size() > 0) {
                    allowedProducts = new HashMap<>();
                    for (final Map.Entry<String, List<ProductVariant>> sublist : allProducts.entrySet()) {
                        boolean allAllowed = true;
                        final List<ProductVariant> list = sublist.getValue();

                        for (final ProductVariant product : list) {
                            for (final ProductVariant filtered : excludedItems) {
                                if (filtered.getId().equals(product.getId()) && !filtered.getKey().equals(product.getKey())) {
                                    allAllowed = false;
                                }
                            }
                        }
                        if (allAllowed) {
                            allowedProducts.put(sublist.getKey(), sublist.getValue());
                        }
                    }
                } else {
                    allowedProducts = allProducts;
                }
                // Each returned row takes its names from the allowed hashes stored under its key
                // in productLookup.
                for (final ProductVariant item : products) {
                    final Map<String, ProductVariant> currentFeatures = productLookup.get(item.getKey());
                    final Collection<ProductVariant> list = new ArrayList<>();
                    for (final Map.Entry<String, ProductVariant> product : currentFeatures.entrySet()) {
                        if (allowedProducts.containsKey(product.getKey())) {
                            list.add(product.getValue());
                        }
                    }
                    // With allowed prices 10 and 15, the name comes from the variant priced 10 and
                    // the secondary name from the one priced 15. With a single allowed variant,
                    // both names are the same.
                    if (list.size() > 0) {
                        final String minName = ((ProductVariant) Collections.min(list, new ItemComparator())).getDisplayName();
                        item.setSecondaryName(((ProductVariant) Collections.max(list, new ItemComparator())).getDisplayName());
                        item.setName(minName);
                    } else {
                        // When no hash is allowed, the row is still returned, with blank names and
                        // stock set to -1.
                        item.setSecondaryName("");
                        item.setName("");
                        item.setStock(-1);
                    }
                }
            }
            return new ArrayList<>(products);
        } finally {
            // Cleared in finally so that a later cancel never touches a query that has already
            // finished.
            synchronized (this) {
                cancellationSignal = null;
            }
        }
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();

        // Uses the same lock as loadVariants, so the signal is not read while it is being created
        // or cleared.
        synchronized (this) {
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
        }
    }

    public void setResult(final List<ProductVariant> data) {
        // After a reset nothing is stored. While stopped, the data is stored but only delivered on
        // the next onStartLoading.
        if (!isReset()) {
            items = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    public VariantLoader(final Context context, final int id, final String featureName, final Iterable<ProductVariant> excluded) {
        super(context);

        this.itemId = id;
        this.featureName = featureName;
        this.excludedItems = new ArrayList<>();
        if (excluded != null) {
            for (final ProductVariant item : excluded) {
                // Selections whose getId equals the loader's feature name are left out, so they
                // cannot filter this feature's own rows.
                if (!featureName.equals(item.getId())) {
                    this.excludedItems.add(item);
                }
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (items != null) {
            setResult(items);
        }
        // Reloads when there is no cached result or when content changed while stopped.
        if (takeContentChanged() || items == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Cancelled results need no cleanup, so nothing is released here.
     */
    public void discardResult(final List<ProductVariant> data) {
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any pending load after the base reset.
        onStopLoading();
    }

    /**
     * A raw Comparator that orders by getPrice through compareTo; passing anything other than a
     * ProductVariant fails the cast.
     */
    static class ItemComparator implements Comparator {
        @Override
        public int compare(final Object item, final Object other) {
            return compareItems((ProductVariant) item, (ProductVariant) other);
        }

        public int compareItems(final ProductVariant item, final ProductVariant other) {
            return item.getPrice().compareTo(other.getPrice());
        }

        private ItemComparator() {
        }
    }
}
