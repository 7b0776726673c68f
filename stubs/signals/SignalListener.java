package signals;

/** Stand-in for the Unity Ads SCAR adapter's signal result listener. */
public interface SignalListener {
    void onSignal(String adUnitId, String query);

    void onSignalFailure(String error);
}
