/*
 * Keeps an ordered in-memory list of catalog items for one key and stores it as an encrypted JSON
 * file whose name and encryption key both come from that key. The constructor builds the path and
 * loads straight away. Callers then add, find or remove items and must call save to write the list
 * back. Save writes {"items":[...]} encrypted with the key, and load decrypts and parses that same
 * shape, so a saved store reloads as it was.
 */
package app.catalog;

import android.content.Context;

import app.config.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemStore {
    private Context context;
    private String key;
    private String filePath;//the file that contains the list of items
    /**
     * Raw list of CatalogItem objects, so every reader casts. Items added through addItem go to
     * index 0, so the newest are first.
     */
    private ArrayList items;


    public ItemStore(Context context, String key) {
        this.context = context;
        this.key = key;
        // The key names the file, so a key of "recent" gives ".../recent.data" under the puzzle
        // list data directory. The same key also decrypts the file.
        filePath = AppUtils.getPuzzleListDataDir(context) + "/" + key + ".data";
        // Load always assigns a fresh list, so items is never null after construction, even when
        // the file is missing.
        load();
    }

    /**
     * Each item is serialised with toJson(false). Items whose toJson returns null are left out
     * instead of failing the whole array.
     */
    private JSONArray toJsonArray() {
        JSONArray json = new JSONArray();
        JSONObject jo;
        for (int i = 0; i < items.size(); i++) {
            jo = ((CatalogItem) items.get(i)).toJson(false);
            if (jo != null) {
                json.put(jo);
            }
        }
        return json;
    }

    private void load() {
        // The list is replaced before any read, so a missing or unreadable file leaves an empty
        // store and no stale items.
        items = new ArrayList();
        String data = "";
        String secret = "";
        JSONObject jo;
        JSONArray ja;

        try {
            data = "";
            secret = "";
            // A missing or empty file is not an error; the store simply stays empty.
            if (AppUtils.assetExists(context, filePath)) {
                data = AppUtils.readAssetText(context, filePath);
                if (data != null && data.length() > 0) {
                    secret = AppUtils.decryptConfig(key, data);
                    if (secret != null && secret.length() > 0) {
                        jo = new JSONObject(secret);
                        // getJSONArray throws when "items" is absent, which lands in the catch
                        // below and leaves the store empty.
                        ja = jo.getJSONArray("items");
                        if (ja != null) {
                            for (int i = 0; i < ja.length(); i++) {
                                CatalogItem sc = CatalogItem.fromJson(ja.getJSONObject(i));
                                // Items rejected by fromJson are skipped. Items with sub-items get
                                // a 1-based position among the accepted items: if the third
                                // accepted item has sub-items, items.size() is 2 there, so it gets
                                // index 3. Items without sub-items keep the index fromJson gave
                                // them.
                                if (sc != null) {
                                    //set the index
                                    if (sc.getSubItemCount() > 0)
                                        sc.setIndex(items.size() + 1);
                                    items.add(sc);
                                }
                            }
                        }
                    } else {
                        //nothing could be decrypted, remove the file
                        AppUtils.deleteRecursive(filePath);
                    }

                }
            }
        } catch (Exception e) {
            // A failure part way through stops loading. Items parsed before it stay in the list,
            // and nothing is deleted in this path.
            AppUtils.logException(e);
        }
    }


    /**
     * With removeDuplicates, every existing entry with the same uuid (case-insensitive) is removed
     * first, so the item ends up once, at the front.
     */
    public void addItem(CatalogItem item, boolean removeDuplicates) {
        //check for duplicates
        if (removeDuplicates) {
            removeByUuid(item.getUuid(), true);
        }

        items.add(0, item);
    }


    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("items", toJsonArray());
        return jo;
    }

    /**
     * Returns the live list, so changes made by the caller are what the next save writes.
     */
    public ArrayList getItems() {
        return items;
    }

    /**
     * The local list shadows the field. Uuids compare case-insensitively, and with allMatches
     * false the result holds at most one item.
     */
    public List findItems(String uuid, boolean allMatches) {
        List items = new ArrayList();

        for (int i = 0; i < this.items.size(); i++) {
            if (((CatalogItem) this.items.get(i)).getUuid().equalsIgnoreCase(uuid)) {
                items.add((CatalogItem) this.items.get(i));
                if (!allMatches) {
                    break;
                }
            }
        }

        return items;
    }

    /**
     * Searches only one level of sub-items. The break leaves only the inner loop, so with
     * allMatches false the result can still hold one match per top-level item.
     */
    public List findSubItems(String uuid, boolean allMatches) {
        List subItems = new ArrayList();

        List<CatalogItem> temp;
        CatalogItem ci;
        for (Object o : items) {
            ci = (CatalogItem) o;
            if (ci.getSubItems() != null) {
                temp = ci.getSubItems();
                for (CatalogItem ci2 : temp) {
                    if (ci2.getUuid().equalsIgnoreCase(uuid)) {
                        subItems.add(ci2);
                        if (!allMatches) {
                            break;
                        }
                    }
                }
            }

        }

        return subItems;
    }

    /**
     * Only the memory copy is emptied; the file changes on the next save.
     */
    public void clear() {
        items.clear();
    }

    /**
     * An item must match the uuid, the game cut (both case-insensitively) and the rotation flag.
     * Returns true if at least one item was removed.
     */
    public boolean removeItem(String itemUuid, String gameCutUuid, boolean rotated, boolean removeAll) {
        boolean removed = false;

        //main item
        for (Iterator<CatalogItem> ite = items.iterator(); ite.hasNext(); ) {
            CatalogItem ci = ite.next();

            if (ci.getUuid().equalsIgnoreCase(itemUuid)
                    && ci.getGameCut().equalsIgnoreCase(gameCutUuid)
                    && ci.isRotated() == rotated) {
                //remove it
                ite.remove();
                removed = true;
                if (!removeAll) {
                    break;
                }

            }
        }

        return removed;
    }

    /**
     * Removal goes through the iterator, so the list can shrink while it is being walked.
     */
    public boolean removeByUuid(String uuid, boolean removeAll) {
        boolean removed = false;

        //main item
        for (Iterator<CatalogItem> ite = items.iterator(); ite.hasNext(); ) {
            CatalogItem ci = ite.next();

            if (ci.getUuid().equalsIgnoreCase(uuid)) {
                ite.remove();
                removed = true;
                if (!removeAll) {
                    break;
                }
            }
        }

        return removed;
    }

    /**
     * Returns true only after the encrypted text has been written. Any exception from serialising,
     * encrypting or writing is logged and gives false.
     */
    public boolean save() {
        JSONObject jo = null;
        String encPayload;
        String payload;
        try {
            jo = toJson();
            if (jo != null) {
                payload = jo.toString();
                //save the content
                encPayload = AppUtils.encryptPayload(key, payload);
                AppUtils.writeTextFile(filePath, encPayload);
                return true;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return false;
    }
}
