/*
 * Abstract subclass of BaseConfig that declares nothing of its own.
 */
package app.util;

public abstract class ConfigBase extends BaseConfig {
}
