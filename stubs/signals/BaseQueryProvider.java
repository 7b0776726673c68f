package signals;

import adformat.AdType;

/** Stand-in for the Unity Ads SCAR adapter's signals collector base: the ad string of a format. */
public abstract class BaseQueryProvider {
    public String getAdString(AdType format) {
        return format.name();
    }
}
