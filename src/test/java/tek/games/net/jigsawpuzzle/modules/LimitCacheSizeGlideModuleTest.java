/*
 * Confirms that Glide's ManifestParser, which reads GlideModule entries from the application
 * manifest, finds exactly one module and that it is LimitCacheSizeGlideModule.
 */
package tek.games.net.jigsawpuzzle.modules;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LimitCacheSizeGlideModuleTest {

    @Test
    public void glideFindsTheModuleInTheManifest() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertEquals(LimitCacheSizeGlideModule.class, modules.get(0).getClass());
    }
}
