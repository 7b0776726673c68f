/*
 * Declares callbacks for conflicts, additions and removals of entries keyed by TypeKey.
 */
package config;

import ee.EntryHandler;
import app.functions.Function1;
import od.TypeKey;

public interface SyncListener {
    void onConflict(TypeKey key, TypeKey defaultVal, EntryHandler config);
    void onAdded(TypeKey key, Function1 func);
    void onRemoved(TypeKey key, Function1 func);
}
