package com.unity3d.scar.adapter.common;

/**
 * Stand-in for the Unity Ads SCAR adapter's dispatch group, handed along with a signal request;
 * nothing is called on it.
 */
public class DispatchGroup {
}
