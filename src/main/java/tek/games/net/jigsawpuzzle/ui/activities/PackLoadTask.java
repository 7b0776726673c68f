/*
 * Runs one pack load on a worker thread started by loadPuzzleList and hands the results to a new
 * PackLoadForwarder. An exception is only logged, so no callback fires and no result runnable is
 * posted for that load.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.config.AppUtils;

import app.catalog.CatalogItem;

class PackLoadTask implements Runnable {
    PackLoadTask(final PuzzleCategoryActivity_ND_SPP puzzleCategoryActivity_ND_SPP,
            final CatalogItem packItem,
            final boolean reloadRequired) {
        this.activity = puzzleCategoryActivity_ND_SPP;
        this.pack = packItem;
        this.reload = reloadRequired;
    }

    final PuzzleCategoryActivity_ND_SPP activity;
    final CatalogItem pack;
    final boolean reload;

    @Override
    public void run() {
        try {
            this.activity.loadSortedPuzzles(pack, new PackLoadForwarder(this));
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
