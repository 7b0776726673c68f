package tek.games.net.jigsawpuzzle.ui.components;

import com.android.billingclient.api.SkuDetails;

/**
 * One coin store offer: a store product (coin or no-ads pack) or a free offer such as the
 * rewarded video. Store items are available from the start; free ones only once enabled.
 */
public class PurchaseItem {
    private final String id;
    private String label;
    private int coins;
    private final boolean noAds;
    private final int iconResId;
    private final int saleValue; // bonus percent shown on the item, 0 for none
    private String price;
    /**
     * Starts equal to storeItem, so free offers stay unavailable until setAvailable(true).
     */
    private boolean available;
    /**
     * Null until updateDetails supplies the store's details.
     */
    private SkuDetails skuDetails = null;

    public PurchaseItem(String id, String label, int coins, boolean noAds, int iconResId, int saleValue, String price, boolean storeItem) {
        this.id = id;
        this.label = label;
        this.coins = coins;
        this.noAds = noAds;
        this.iconResId = iconResId;
        this.saleValue = saleValue;
        this.price = price;
        this.available = storeItem;
    }

    /**
     * Takes the store's title and price; the store's description is not shown.
     */
    public void updateDetails(String title, String description, int baseCoins, String price, SkuDetails skuDetails) {
        // A null or empty store title keeps the label given at construction.
        if (title != null && title.length() > 0) {
            label = title;
        }
        // getCoins and getBaseCoins both return this value.
        this.coins = baseCoins;
        this.price = price;
        this.skuDetails = skuDetails;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getCoins() {
        return coins;
    }

    public int getBaseCoins() {
        return coins;
    }

    public boolean isNoAds() {
        return noAds;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getSaleValue() {
        return saleValue;
    }

    public String getPrice() {
        return price;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
