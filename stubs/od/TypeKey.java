// Stand-in for an outside library type that config.SyncListener takes as a parameter (origin
// unknown, not served; no members are used).
package od;

public interface TypeKey {}
