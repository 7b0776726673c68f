package signals;

import android.content.Context;

import adformat.AdType;

import com.unity3d.scar.adapter.common.DispatchGroup;

/** Stand-in for the Unity Ads SCAR adapter's signals collector interface. */
public interface QueryProvider {
    void getSignal(Context context, AdType format, DispatchGroup callback, SignalListener listener);

    void getSignalWithAdString(Context context, String adString, AdType format, DispatchGroup callback, SignalListener listener);
}
