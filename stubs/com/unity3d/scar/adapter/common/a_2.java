package com.unity3d.scar.adapter.common;

/**
 * Stand-in for a Unity Ads SCAR adapter type known only by its minified name (the dispatch group
 * handed along with a signal request); nothing is called on it.
 */
public class a_2 {
}
