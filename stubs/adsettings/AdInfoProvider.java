package adsettings;

import android.os.Bundle;

/** Stand-in for the Unity Ads SCAR adapter's request extras: the request agent and network extras. */
public interface AdInfoProvider {
    String getRequestAgent();

    Bundle getNetworkExtras();
}
