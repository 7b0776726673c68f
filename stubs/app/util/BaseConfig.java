// Stand-in for the outside library base type that app.util.ConfigBase extends (origin unknown,
// not served; no members are used).
package app.util;

public abstract class BaseConfig {}
