package app.catalog;

import app.config.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One section of the home list: a string-resource title, a drawable-resource icon, a sort index
 * and its catalog items. Sections are read from and written to the catalog list JSON.
 */
public class PuzzleSection {
    private String uuid;
    private String name;
    private int index;
    private String iconName;
    private boolean titleVisible;
    private int itemsWidthWeight;
    private int displayLimit;
    private int minUsage;
    /**
     * Always the section's own list. The constructor and setItems copy, but getItems hands out
     * this list itself.
     */
    private List<CatalogItem> items;

    private PuzzleSection(String uuid, String name, int index, String iconName, boolean titleVisible, int itemsWidthWeight,
                          int displayLimit, int minUsage, List items) {
        this.uuid = uuid;
        this.name = name;
        this.index = index;
        this.iconName = iconName;
        this.titleVisible = titleVisible;
        this.itemsWidthWeight = itemsWidthWeight;
        this.displayLimit = displayLimit;
        this.minUsage = minUsage;
        this.items = new ArrayList<CatalogItem>(items);
    }

    public static PuzzleSection create(String uuid, String name, String iconName, int displayMode, List items) {
        // displayMode is stored as the items' width weight. Index, displayLimit and minUsage are
        // 0, so the section shows at any usage count.
        return new PuzzleSection(uuid, name, 0, iconName, true, displayMode, 0, 0, items);
    }

    /**
     * A copy of the section's details holding the given items instead of its own.
     */
    public static PuzzleSection withItems(PuzzleSection section, List items) {
        return new PuzzleSection(section.uuid, section.name, section.index, section.iconName, section.titleVisible,
                section.itemsWidthWeight, section.displayLimit, section.minUsage, items);
    }

    public static PuzzleSection fromJson(JSONObject json) {
        return fromJson(json, true, false);
    }

    /**
     * Items that fail to parse are skipped. With assignFreeSubItems, packs get their free and
     * mystery slots as they are read.
     */
    public static PuzzleSection fromJson(JSONObject json, boolean withItems, boolean assignFreeSubItems) {
        try {
            List items = new ArrayList();
            JSONArray array = json.optJSONArray("items");
            // With withItems false the section is built empty, whatever the JSON holds.
            for (int i = 0; withItems && array != null && i < array.length(); i++) {
                CatalogItem item = CatalogItem.fromJson(array.getJSONObject(i));
                if (item != null) {
                    if (assignFreeSubItems) {
                        item.assignFreeSubItems();
                    }
                    items.add(item);
                }
            }
            // "uuid" is the only required key. Without it getString throws and the method returns
            // null.
            return new PuzzleSection(json.getString("uuid"), json.optString("title", ""), json.optInt("index", 0),
                    json.optString("titleImage", ""), json.optBoolean("titleVisibility", true), json.optInt("itemsWidthWeight", 1),
                    json.optInt("displayLimit", 0), json.optInt("minUsage", 0), items);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return null;
    }

    public JSONObject toJson(boolean withItems, boolean strict) {
        try {
            JSONObject json = new JSONObject();
            json.put("uuid", uuid);
            json.put("title", name);
            json.put("index", index);
            json.put("titleImage", iconName);
            json.put("titleVisibility", titleVisible);
            json.put("itemsWidthWeight", itemsWidthWeight);
            json.put("displayLimit", displayLimit);
            // Left out when 0; fromJson reads a missing key as 0, so the value survives a round
            // trip.
            if (minUsage != 0) {
                json.put("minUsage", minUsage);
            }
            JSONArray array = new JSONArray();
            for (int i = 0; withItems && i < items.size(); i++) {
                // Items whose toJson gives null are left out.
                JSONObject item = items.get(i).toJson(strict);
                if (item != null) {
                    array.put(item);
                }
            }
            json.put("items", array);
            return json;
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // A null result makes clone return null too, since fromJson fails on it.
        return null;
    }

    /**
     * A section with "minUsage" shows only from that app usage count on.
     */
    public boolean isVisibleForUsage(int usageCount) {
        // For example, with minUsage 3 the section is hidden at usage 2 and shown from 3 on.
        return usageCount >= minUsage;
    }

    public void applyUsageCount(int usageCount) {
        // The usage gate is per section (isVisibleForUsage); items carry none.
    }

    /**
     * Items switched off with "visibility": false, for example by a remote update, are dropped.
     */
    public void resolveDisplay() {
        // Removing through the iterator avoids ConcurrentModificationException.
        for (Iterator<CatalogItem> it = items.iterator(); it.hasNext(); ) {
            if (!it.next().isVisible()) {
                it.remove();
            }
        }
    }

    public void resolvePaths() {
        for (CatalogItem item : items) {
            item.clearCachedPaths();
        }
    }

    /**
     * Called on every rebuild of the home list, after a store changed: the items look up their
     * ownership and progress again.
     */
    public void prepare() {
        for (CatalogItem item : items) {
            item.resetState();
        }
    }

    /**
     * An item with the same uuid is replaced unless its content is the same; a new item is
     * inserted at position. Returns whether the section changed.
     */
    public boolean updateItem(int position, CatalogItem item) {
        // Matching goes by CatalogItem.equals.
        int i = items.indexOf(item);
        if (i > -1) {
            if (items.get(i).isSameContent(item)) {
                return false;
            }
            items.set(i, item);
        } else {
            // A position past the end appends. A negative position throws
            // IndexOutOfBoundsException.
            items.add(Math.min(position, items.size()), item);
        }
        return true;
    }

    @Override
    public PuzzleSection clone() {
        // Items are copied through JSON with strict off, and re-read without assigning free
        // sub-items.
        return fromJson(toJson(true, false));
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getIconName() {
        return iconName;
    }

    public int getSortIndex() {
        return index;
    }

    public int getDisplayMode() {
        return itemsWidthWeight;
    }

    public List<CatalogItem> getItems() {
        return items;
    }

    /**
     * Keeps a copy, so later changes to the caller's list do not reach the section.
     */
    public void setItems(List items) {
        this.items = new ArrayList<CatalogItem>(items);
    }
}
