package adformat;

/** Stand-in for the Unity Ads SCAR adapter's ad format. */
public enum AdType {
    BANNER, INTERSTITIAL, REWARDED
}
