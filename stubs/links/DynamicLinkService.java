package links;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Dynamic Links (FirebaseDynamicLinks) under the name the app uses; the
 * service no longer exists. The link is the launching Intent's own data, or none.
 */
public class DynamicLinkService {
    private static final DynamicLinkService instance = new DynamicLinkService();

    public static DynamicLinkService getInstance() {
        return instance;
    }

    public Task<LinkData> getDynamicLink(Intent intent) {
        return Tasks.forResult(intent != null && intent.getData() != null ? new LinkData(intent.getData()) : null);
    }
}
