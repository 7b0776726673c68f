/*
 * Caps Glide's disk cache, kept in the app's internal cache directory, at a fixed size and
 * registers no extra components.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

import com.bumptech.glide.module.GlideModule;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class LimitCacheSizeGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 50 * 1024 * 1024 = 52,428,800 bytes, well inside int range.
        int sizeInBytes = 50 * 1024 * 1024; // 50MB
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, sizeInBytes));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
