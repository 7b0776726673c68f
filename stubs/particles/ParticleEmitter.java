/*
 * The one-shot and continuous entry points share a private emit, which first cancels any earlier
 * run, records the emitter's bounds relative to the activity's content view, and lays a full-size
 * drawing view over it. A ticker posted every 16 ms adds particles until the running count reaches
 * the rate times the elapsed ms, drops each particle older than its time to live, and stores the
 * age of the rest. Each draw places a particle at its start point plus speed times age plus half
 * the acceleration times age squared, then cancel removes the layer once the emitting time plus
 * the time to live has passed.
 */
package particles;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Random;

/**
 * Stand-in for the Leonids particle-system library (imported by the app as particles.ParticleEmitter
 * and, under minified names, as sb.d_2), which no registry here serves. It draws its drawable as
 * particles on a layer over the activity: each starts inside the emitting view, moves with its
 * speed and acceleration, keeps its scale and rotation, and fades out at the end of its time to
 * live. Speeds are in dp per ms, accelerations in dp per ms², angles in degrees (0 = right,
 * 90 = down). Only the members the app calls.
 */
public class ParticleEmitter {

    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final float density;
    private final Random random = new Random();
    private final ArrayList<float[]> particles = new ArrayList<>();

    private float minScale = 1f, maxScale = 1f;
    private float minSpeed, maxSpeed;
    private int minAngle = 0, maxAngle = 360;
    private int minRotation, maxRotation;
    private float accelX, accelY;
    private long fadeOut;
    private Interpolator fadeInterpolator = new LinearInterpolator();

    private static final long FRAME_MS = 16;

    private final int[] origin = new int[4];
    private float particlesPerMs;
    private long emitTime;
    private int emitted;
    private Runnable ticker;
    private View layer;

    public ParticleEmitter(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawable = activity.getResources().getDrawable(drawableResId, activity.getTheme()).mutate();
        this.timeToLive = timeToLive;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    public ParticleEmitter setScaleRange(float min, float max) {
        minScale = min;
        maxScale = max;
        return this;
    }

    public ParticleEmitter setSpeedRange(float min, float max) {
        minSpeed = min;
        maxSpeed = max;
        return this;
    }

    public ParticleEmitter setSpeedModuleAndAngleRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        setSpeedRange(minSpeed, maxSpeed);
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    public ParticleEmitter setRotationRange(int min, int max) {
        minRotation = min;
        maxRotation = max;
        return this;
    }

    public ParticleEmitter setAcceleration(float value, int angle) {
        accelX = (float) (value * Math.cos(Math.toRadians(angle)));
        accelY = (float) (value * Math.sin(Math.toRadians(angle)));
        return this;
    }

    /** The last ms of each particle's life, in which it fades out. */
    public ParticleEmitter setDuration(long fadeOutMs, Interpolator interpolator) {
        fadeOut = fadeOutMs;
        fadeInterpolator = interpolator;
        return this;
    }

    /** One shot: count particles at once. */
    public void emitFrom(View emitter, int count) {
        emit(emitter, 0f, 0L);
        for (int i = 0; i < Math.min(count, maxParticles); i++) {
            addParticle(0L);
        }
    }

    /** Continuous: particlesPerSecond for emittingTime ms. */
    public void emit(View emitter, int particlesPerSecond, int emittingTime) {
        emit(emitter, particlesPerSecond / 1000f, emittingTime);
    }

    public void cancel() {
        if (layer != null) {
            layer.removeCallbacks(ticker);
            ((ViewGroup) layer.getParent()).removeView(layer);
            layer = null;
        }
    }

    private void emit(View emitter, float perMs, long time) {
        cancel();
        final ViewGroup root = activity.findViewById(android.R.id.content);
        int[] rootPos = new int[2];
        root.getLocationInWindow(rootPos);
        emitter.getLocationInWindow(origin);
        origin[0] -= rootPos[0];
        origin[1] -= rootPos[1];
        origin[2] = emitter.getWidth();
        origin[3] = emitter.getHeight();
        particlesPerMs = perMs;
        emitTime = time;
        emitted = 0;
        particles.clear();

        layer = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawParticles(canvas);
            }
        };
        final View added = layer;
        root.addView(added, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final long start = SystemClock.uptimeMillis();
        ticker = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis() - start;
                while (now < emitTime && emitted < particlesPerMs * now) {
                    addParticle(now);
                }
                for (int i = particles.size() - 1; i >= 0; i--) {
                    if (now - particles.get(i)[0] > timeToLive) {
                        particles.remove(i);
                    } else {
                        particles.get(i)[7] = now - particles.get(i)[0];
                    }
                }
                if (now < emitTime + timeToLive) {
                    added.invalidate();
                    added.postDelayed(this, FRAME_MS);
                } else {
                    cancel();
                }
            }
        };
        added.postDelayed(ticker, FRAME_MS);
    }

    /** A particle: {start, x, y, speed x, speed y, scale, rotation, age}. */
    private void addParticle(long now) {
        emitted++;
        if (particles.size() >= maxParticles) {
            return;
        }
        double angle = Math.toRadians(minAngle + random.nextFloat() * (maxAngle - minAngle));
        float speed = (minSpeed + random.nextFloat() * (maxSpeed - minSpeed)) * density;
        particles.add(new float[] {
                now,
                origin[0] + random.nextFloat() * origin[2],
                origin[1] + random.nextFloat() * origin[3],
                (float) (speed * Math.cos(angle)),
                (float) (speed * Math.sin(angle)),
                minScale + random.nextFloat() * (maxScale - minScale),
                minRotation + random.nextFloat() * (maxRotation - minRotation),
                0f
        });
    }

    private void drawParticles(Canvas canvas) {
        int w = (drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (int) (24 * density)) / 2;
        int h = (drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (int) (24 * density)) / 2;
        drawable.setBounds(-w, -h, w, h);
        for (float[] p : particles) {
            float age = p[7];
            float alpha = 1f;
            if (fadeOut > 0 && age > timeToLive - fadeOut) {
                alpha = 1f - fadeInterpolator.getInterpolation(Math.min(1f, (age - (timeToLive - fadeOut)) / fadeOut));
            }
            canvas.save();
            canvas.translate(p[1] + p[3] * age + accelX * density * age * age / 2,
                    p[2] + p[4] * age + accelY * density * age * age / 2);
            canvas.rotate(p[6]);
            canvas.scale(p[5], p[5]);
            drawable.setAlpha((int) (255 * alpha));
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
