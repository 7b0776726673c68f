/*
 * Extends kotlin.Function without adding any methods of its own.
 */
package app.functions;

public interface FunctionMarkerW extends kotlin.Function {
}
