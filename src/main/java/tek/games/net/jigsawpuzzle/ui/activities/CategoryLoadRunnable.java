/*
 * Runs on a worker thread started by loadCategoryItems. It builds the section list for one catalog
 * item and passes the results to a CategoryLoadCallback, which carries rebuild along to
 * SectionsReadyRunnable.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.catalog.CatalogItem;
import app.config.AppUtils;

class CategoryLoadRunnable implements Runnable {
    final PuzzleCategoryActivity_ND activity;
    final CatalogItem item;
    final boolean rebuild;

    CategoryLoadRunnable(PuzzleCategoryActivity_ND activity, CatalogItem item, boolean rebuild) {
        this.activity = activity;
        this.item = item;
        this.rebuild = rebuild;
    }

    @Override
    public void run() {
        try {
            this.activity.buildSectionList(this.item, new CategoryLoadCallback(this));
        } catch (Exception e) {
            // If the build throws, the exception is only logged and no further UI step is posted
            // from here.
            AppUtils.logException(e);
        }
    }
}
