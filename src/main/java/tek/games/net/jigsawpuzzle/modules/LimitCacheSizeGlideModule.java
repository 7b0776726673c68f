package tek.games.net.jigsawpuzzle.modules;

import android.content.Context;

import d3.f_2;

import r3.a_2;

import u2.g_2;
import u2.h_2;

public class LimitCacheSizeGlideModule implements a_2 {
    @Override
    public void a(Context context, h_2 builder) {
        // 50 * 1024 * 1024 = 52,428,800 bytes passed as the cache size.
        int sizeInBytes = 50 * 1024 * 1024; // 50MB
        builder.b(new f_2(context, sizeInBytes));
    }

    @Override
    public void b(Context context, g_2 glide) {
    }
}
