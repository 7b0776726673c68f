// Stand-in for the outside library type of config.ConfigHolder's default instance (origin unknown,
// not served; no members are used).
package config;

public interface DailyPuzzleSource {}
