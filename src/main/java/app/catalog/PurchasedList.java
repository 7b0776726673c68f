/*
 * Keeps the user's bought catalog items in an ItemStore saved under key, and mirrors changes with
 * the server when session reports a ready account. addItem saves locally first and then uploads
 * just that item, ignoring the reply. removeItem, when signed in, removes locally only after the
 * server confirms. syncWithRemote sends the whole local list with lastSyncTime and replaces the
 * local items with the server's reply. Each outcome reaches the optional ResultCallback as one
 * boolean.
 */
package app.catalog;

import android.content.Context;

import app.config.AppUtils;

import network.RemoteHttpMethods;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The store of bought packs and puzzles. Every change is saved at once and, with a signed-in
 * account, sent to the server; syncWithRemote takes the server's list.
 */
public class PurchasedList extends ItemStore {
    private PuzzleListDatabase session;
    private long lastSyncTime = 0;

    public PurchasedList(Context context, String key, PuzzleListDatabase session) {
        super(context, key);
        this.session = session;
    }

    public void addItem(CatalogItem item) {
        addItem(item, true);
        // The item is saved before any upload, so the purchase survives a failed request, and the
        // next syncWithRemote sends the full local list with this item in it.
        save();
        if (session.isAccountReady()) {
            JSONArray items = new JSONArray();
            items.put(item.toJson(false));
            RemoteHttpMethods.addUserPurchasedItems(session.getAccountManager().getUserId(), items.toString(), new RemoteHttpMethods.ObjectCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }
    }

    @Override
    public void clear() {
        super.clear();
        save();
    }

    /**
     * Without an account only the local copy is removed. The callback gets whether it was removed.
     */
    public void removeItem(final String uuid, final boolean removeAll, final ResultCallback callback) {
        if (!session.isAccountReady()) {
            // save runs only when removeByUuid returns true; otherwise removed is false.
            boolean removed = removeByUuid(uuid, removeAll) && save();
            if (callback != null) {
                callback.onResult(removed);
            }
            return;
        }
        RemoteHttpMethods.removeUserPurchasedItem(session.getAccountManager().getUserId(), uuid, new RemoteHttpMethods.BooleanCallback() {
            @Override
            public void onSuccess(boolean response) {
                // The local copy goes only when the server answered true; a false reply or an
                // error leaves the list as it was.
                boolean removed = response && removeByUuid(uuid, removeAll) && save();
                if (callback != null) {
                    callback.onResult(removed);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Sends the local items and replaces them with the server's list. The callback gets whether
     * the list changed.
     */
    public void syncWithRemote(final ResultCallback callback) {
        if (!session.isAccountReady()) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        // The time is taken before the request and stored only after the reply is applied, so a
        // failed sync keeps the older lastSyncTime for the next attempt.
        final long syncTime = System.currentTimeMillis();
        final String before = itemsJson();
        RemoteHttpMethods.syncUserPurchasedItems(session.getAccountManager().getUserId(), before, lastSyncTime, new RemoteHttpMethods.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray array) {
                boolean changed = false;
                try {
                    // The reply replaces the list rather than merging with it: local items missing
                    // from the reply are dropped, and entries for which CatalogItem.fromJson gives
                    // null are skipped.
                    getItems().clear();
                    for (int i = 0; i < array.length(); i++) {
                        CatalogItem item = CatalogItem.fromJson(array.getJSONObject(i));
                        if (item != null) {
                            getItems().add(item);
                        }
                    }
                    // This is a plain text comparison, so the same items in a different order also
                    // count as a change.
                    changed = !before.equals(itemsJson());
                    save();
                    lastSyncTime = syncTime;
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                if (callback != null) {
                    callback.onResult(changed);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Gives the store's "items" array as JSON text, or "[]" if it cannot be built. It serves both
     * as the upload payload and as the baseline for the change check.
     */
    private String itemsJson() {
        try {
            return toJson().getJSONArray("items").toString();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return "[]";
    }
}
