// Stand-in for the outside library base type that range.IntProgression extends (origin unknown,
// not served; no members are used, and kotlin.ranges has no base class with a no-argument constructor).
package range;

public abstract class IntSequence {}
