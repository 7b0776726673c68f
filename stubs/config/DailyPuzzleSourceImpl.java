// Stand-in for the outside library class that config.ConfigHolder builds with five collections
// and a flag (origin unknown, not served); it only keeps what it is given.
package config;

import java.util.Collection;

public class DailyPuzzleSourceImpl implements DailyPuzzleSource {
    final Collection a, b, c, d, e;
    final boolean f;

    public DailyPuzzleSourceImpl(Collection a, Collection b, Collection c, Collection d, Collection e, boolean f) {
        this.a = a; this.b = b; this.c = c; this.d = d; this.e = e; this.f = f;
    }
}
