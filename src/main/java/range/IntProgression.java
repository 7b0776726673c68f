/*
 * Abstract subtype of IntSequence that adds no fields, methods or behavior of its own.
 */
package range;

public abstract class IntProgression extends IntSequence {}
