/*
 * Declares one lookup that returns an Object for a key and a LayoutHelper.
 */
package values;

import od.LayoutHelper;

public interface ValueGetter {
    public Object getValue(Object key, LayoutHelper helper);
}
