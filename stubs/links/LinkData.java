package links;

import android.net.Uri;

/** Stand-in for Firebase Dynamic Links' PendingDynamicLinkData under the name the app uses. */
public class LinkData {
    private final Uri link;

    public LinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
