package perf;

import com.google.firebase.perf.metrics.Trace;

/** Stand-in for Firebase Performance (FirebasePerformance) under the name the app uses. */
public class PerformanceTracer {
    private static final PerformanceTracer instance = new PerformanceTracer();

    public static PerformanceTracer getInstance() {
        return instance;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    public static Trace startTrace(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }
}
