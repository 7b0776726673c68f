/*
 * Keeps one process-wide catalog of puzzle sections and the user's puzzle lists, and tells
 * registered listeners how the visible sections changed. The constructor builds the local catalog
 * store, four item stores, a purchased list, a progress source and a daily-puzzle source, and may
 * point the shared HTTP helper at base URLs saved in the local store. Methods that change a list
 * write it, call rebuildSections to recompute the cached sections list, look up the section's
 * index in that list, and send an added, updated or deleted notice carrying that index and the
 * section count. The sync methods count pending remote operations so the caller's callback fires
 * when the count returns to zero. Many counters and ad hooks are forwarded to the progress source
 * and return a neutral value when it is absent.
 */
package app.catalog;

import android.content.Context;
import android.os.Bundle;

import app.config.AccountInfo;
import app.config.AppUtils;
import app.config.DeviceInfo;
import network.RemoteHttpMethods;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tek.games.net.jigsawpuzzle.ui.components.ProgressListener;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Singleton reached through getInstance or initInstance; the private constructor does all wiring,
 * so every public method assumes the stores below already exist.
 */
public class PuzzleListDatabase {

    /**
     * Callbacks sent after a section changes. The position is an index into the list returned by
     * getSections, and sectionsCount is the size of that list, except after a catalog refresh,
     * where 1 is passed.
     */
    public interface DataChangeListener {
        void onDataReset();
        void onItemAdded(String section, int position, int sectionsCount);
        void onItemUpdated(String section, int position, int sectionsCount);
        void onItemDeleted(String section, int position, int sectionsCount);
    }

    /**
     * Created lazily by the first getInstance or initInstance call; only that first call's
     * progress listener is ever used.
     */
    private static PuzzleListDatabase instance=null;
    private PuzzleListManager localStore;
    private UserPuzzleProgress remoteSource;
    private DailyPuzzleList dailyPuzzleSource;
    private AccountInfo accountManager;
    private Context context;
    private ItemStore madeByUserList;
    private ItemStore pausedList;
    private ItemStore downloadedList;
    private PurchasedList purchasedList;
    private ItemStore favouritesList;
    /**
     * Cached PuzzleSection entries; null until the first rebuild. rebuildSections clears and
     * refills this same list object, so a reference obtained from getSections sees later rebuilds.
     */
    private ArrayList sections;
    /**
     * Listeners are notified in registration order; add and remove adjust this list one entry at a
     * time.
     */
    private ArrayList<DataChangeListener> dataChangeListeners= new ArrayList<>();
    /**
     * Set to true if any of the syncPurchases operations reports a change; reset at the start of
     * each sync.
     */
    private boolean purchaseChanged=false;

    /**
     * Reports steps 1 to 8 in order to progress when it is not null, one step after each store is
     * built and the last after the URLs are applied. Creating the daily source reports no separate
     * step, so 7 is followed directly by 8.
     */
    private PuzzleListDatabase(Context context, final ProgressListener progress){
        this.context=context;
        accountManager=AccountInfo.getInstance(context);
        localStore=new PuzzleListManager(this.context);
        if (progress!=null){
            progress.onProgress(1);
        }
        madeByUserList=new ItemStore(this.context, "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
        if (progress!=null){
            progress.onProgress(2);
        }
        pausedList=new ItemStore(this.context, "E777052E-BE76-49E8-B994-5A06544D138B");
        if (progress!=null){
            progress.onProgress(3);
        }
        downloadedList=new ItemStore(this.context, "C539B220-95C1-4251-9737-4FB1B9D314FD");
        if (progress!=null){
            progress.onProgress(4);
        }
        purchasedList=new PurchasedList(this.context, "750BF63D-EE94-4505-AA5F-BB6684AC43D4", this);
        if (progress!=null){
            progress.onProgress(5);
        }
        favouritesList=new ItemStore(this.context, "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
        if (progress!=null){
            progress.onProgress(6);
        }
        remoteSource=new UserPuzzleProgress(this.context, "3aa1d06a-a2f9-4843-8710-13f9157f6345", this);
        if (progress!=null){
            progress.onProgress(7);
        }
        dailyPuzzleSource=new DailyPuzzleList(this.context, "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
        String url=localStore.getHttpBaseUrl();
        String imageBaseUrl=localStore.getImageBaseUrl();
        if (url !=null && url.length()>0 && url.toLowerCase().indexOf("http")>-1) {
            RemoteHttpMethods.baseUrl = url;
            RemoteHttpMethods.deviceInfoSource=new DeviceInfo(this.context);
        }
        // The image base URL is checked the same way but set independently, so either URL can be
        // applied without the other.
        if (imageBaseUrl !=null && imageBaseUrl.length()>0 && imageBaseUrl.toLowerCase().indexOf("http")>-1) {
            RemoteHttpMethods.setImageBaseUrl(imageBaseUrl);
        }
        if (progress!=null){
            progress.onProgress(8);
        }
    }

    /**
     * The try surrounds the whole loop, so an exception thrown by one listener is logged and the
     * listeners after it are not called for this event. The three notify methods below follow the
     * same pattern.
     */
    private void notifyDataReset(){
        if (hasListeners()) {
            try {
                for (DataChangeListener listener : dataChangeListeners) {
                    if (listener != null) {
                        listener.onDataReset();
                    }
                }
            }
            catch(Exception ex){
                AppUtils.logException(ex);
            }
        }
    }

    private void notifyItemAdded(String section, int position, int changes){
        if (hasListeners()) {
            try {
                for (DataChangeListener listener : dataChangeListeners) {
                    if (listener != null) {
                        listener.onItemAdded(section, position,changes);
                    }
                }
            }
            catch(Exception ex){
                AppUtils.logException(ex);
            }
        }
    }

    private void notifyItemUpdated(String section, int position, int changes){
        if (hasListeners()) {
            try {
                for (DataChangeListener listener : dataChangeListeners) {
                    if (listener != null) {
                        listener.onItemUpdated(section, position,changes);
                    }
                }
            }
            catch(Exception ex){
                AppUtils.logException(ex);
            }
        }
    }

    private void notifyItemDeleted(String section, int position, int changes){
        if (hasListeners()) {
            try {
                for (DataChangeListener listener : dataChangeListeners) {
                    if (listener != null) {
                        listener.onItemDeleted(section, position,changes);
                    }
                }
            }
            catch(Exception ex){
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * Rebuilds the cached sections in the local store's order. A section whose id maps to a user
     * list (getSectionPuzzles returns a list) is replaced by a copy carrying that list's items,
     * kept when either the list or the template has items. Any other section is kept as is when it
     * has items.
     */
    private void rebuildSections(){
        // These sections must come from the local store; a report is sent if any is absent.
        boolean madeSectionMissing = true;
        // The three flags are cleared only in the branch for sections that are not backed by a
        // user list, and only when such a section is kept because it has items.
        boolean otherSectionMissing = true;
        boolean dailySectionMissing = true;
        if (sections==null){
            sections=new ArrayList();
        }
        else{
            sections.clear();
        }
        ArrayList localSections= localStore.getSections();
        for (Object item0 : localSections) {
            PuzzleSection localSection = (PuzzleSection) item0;
            ArrayList puzzles=getSectionPuzzles(localSection.getUuid());
            if (puzzles!=null){
                if (puzzles.size()>0 || localSection.getItems().size()>0) {
                    PuzzleSection section = PuzzleSection.withItems(localSection,puzzles);
                    section.prepare();
                    sections.add(section);
                }
            }
            else {
                if (localSection.getItems().size()>0) {
                    localSection.prepare();
                    sections.add(localSection);
                    if (localSection.getUuid().equalsIgnoreCase("38EF3D7D-15EB-469E-AC97-9529BB836538")) {
                        madeSectionMissing = false;
                    }
                    if (localSection.getUuid().equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685")) {
                        otherSectionMissing = false;
                    }
                    if (localSection.getUuid().equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")) {
                        dailySectionMissing = false;
                    }
                }
            }
        }
        // If any of the three fixed ids was not kept, an info line is logged and the local store
        // is asked to report it; this runs on every rebuild where a section is absent.
        if (madeSectionMissing || otherSectionMissing || dailySectionMissing) {
            AppUtils.logInfo("PuzzleListDatabase","refreshAllPuzzleListSections missing section(s)");
            localStore.reportMissingSection();
        }
    }

    /**
     * Only the images of sub-items are removed; an item without sub-items is skipped here. Each
     * deletion still checks the other lists, so an image still used elsewhere stays on disk.
     */
    private void deleteImagesOf(List puzzles){
        if (puzzles!=null) {
            if (puzzles.size()>0) {
                for (CatalogItem puzzle : ((List<CatalogItem>) puzzles)) {
                    List subItems = puzzle.getSubItems();
                    if (subItems != null) {
                        if (subItems.size()>0) {
                            for (CatalogItem subItem : ((List<CatalogItem>) subItems)) {
                                deleteCachedImage(subItem.getUuid(),false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null until an instance exists and never creates one.
     */
    public static PuzzleListDatabase peekInstance(){
        return instance;
    }


    /**
     * Creates the instance without progress reporting if none exists; a later initInstance call
     * will then ignore its listener.
     */
    public static PuzzleListDatabase getInstance(Context context){
        if (instance==null){
            instance=new PuzzleListDatabase(context,null);
        }
        return instance;
    }

    /**
     * The progress listener is used only when this call creates the instance.
     */
    public static PuzzleListDatabase initInstance(Context context, final ProgressListener progress){
        if (instance==null){
            instance=new PuzzleListDatabase(context,progress);
        }
        return instance;
    }

    /**
     * Gathers up to count playable puzzles other than uuid for a related-puzzles list. Candidates
     * come, in order, from the list that contains uuid, the daily section, favourites, downloaded,
     * purchased, a fixed coming-soon section, paused, and a fixed section from the local store. A
     * candidate is taken when it has no sub-items, is paused, subscribed or free, and has no
     * recorded progress in the progress source. Any exception is logged and the items collected so
     * far are returned.
     */
    private ArrayList collectPuzzles(String uuid, int count){
        ArrayList result=new ArrayList();
        ArrayList list=new ArrayList();
        try{
            List puzzles=findPuzzleList(uuid);
            PuzzleSection dailySection=findSectionById("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
            PuzzleSection commingSoonSection=findSectionById("E4F0444F-313E-4648-8C85-D2334ED9DA62");
            PuzzleSection wasMadeSection=findSectionById("38EF3D7D-15EB-469E-AC97-9529BB836538");
            addPuzzles(puzzles,list);
            addSectionItems(dailySection,list);
            addPuzzles(favouritesList.getItems(), list);
            addPuzzles(downloadedList.getItems(), list);
            addPuzzles(purchasedList.getItems(), list);
            addSectionItems(commingSoonSection, list);
            addPuzzles(pausedList.getItems(), list);
            addSectionItems(wasMadeSection,list);
            // The candidate list is only read inside the loop, so its size is taken once.
            int size=list.size();
            for (int z=0;z<size;z++){
                CatalogItem p=(CatalogItem) list.get(z);
                if (!p.getUuid().equalsIgnoreCase(uuid)) {
                        // refreshSubscriptionStatus(false) runs only when the item has no
                        // sub-items and is not paused, because the || operators short-circuit.
                        if (p.getSubItems().size()==0 && (p.isPaused() || p.refreshSubscriptionStatus(false) || p.getPrice()==0)) {
                           if (remoteSource.getPuzzle(p.getUuid()) == null) {
                               if (!result.contains(p)) {
                                   // A clone is returned so setting the unlocked flag does not
                                   // alter the stored item; the flag copies isPendingOwnership.
                                   CatalogItem newItem = p.clone();
                                   newItem.setUnlocked(p.isPendingOwnership());
                                   result.add(newItem);
                                   // The check runs after each add, so a count of 0 or less still
                                   // returns one item: with count 0 the first match makes the size
                                   // 1, and 1 >= 0 ends the loop.
                                   if (result.size() >= count) {
                                       break;
                                   }
                               }
                            }
                        }
                    }
            }
        }
        catch(Exception e){
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Returns the sibling list that contains uuid, or null. Purchased groups are searched first by
     * their sub-items. Then each local section is scanned: a plain item match returns the whole
     * section's items, while a group's sub-items are searched only if the group is paused,
     * subscribed or free.
     */
    private List findPuzzleList(String uuid){
        //purchasedList...
        if (purchasedList!=null){
            ArrayList list=purchasedList.getItems();
            for (Object item0: list) {
                CatalogItem item=(CatalogItem)item0;
                for (CatalogItem p : ((List<CatalogItem>) item.getSubItems())) {
                    if (p.getUuid().equalsIgnoreCase(uuid)) {
                        return item.getSubItems();
                    }
                }
            }
        }
        // localStore...
        if (localStore!=null){
            ArrayList sections=localStore.getSections();
            for (Object item0: sections){
                PuzzleSection item=(PuzzleSection)item0;
                for (CatalogItem puzzle : ((List<CatalogItem>) item.getItems())) {
                    if (puzzle.getSubItems().size()==0) {
                        if (puzzle.getUuid().equalsIgnoreCase(uuid)) {
                            return item.getItems();
                        }
                    }
                    else{
                        if (puzzle.isPaused() || puzzle.refreshSubscriptionStatus(false) || puzzle.getPrice()==0) {
                            for (CatalogItem p : ((List<CatalogItem>) puzzle.getSubItems())) {
                                if (p.getUuid().equalsIgnoreCase(uuid)) {
                                    return puzzle.getSubItems();
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the sub-items of the top-level item with this uuid, checking local sections first
     * and then purchased items. Purchased items are searched only when the local store exists;
     * null when nothing matches.
     */
    private List findPuzzleChildren(String uuid){
        if (localStore!=null){
            ArrayList sections=localStore.getSections();
            for (Object item0: sections){
                PuzzleSection item=(PuzzleSection)item0;
                for (CatalogItem puzzle : ((List<CatalogItem>) item.getItems())) {
                    if (puzzle.getUuid().equalsIgnoreCase(uuid)){
                        return puzzle.getSubItems();
                    }
                }
            }
            if (purchasedList!=null){
                ArrayList purchasedPuzzles=purchasedList.getItems();
                for (Object item0: purchasedPuzzles) {
                    CatalogItem puzzle=(CatalogItem)item0;
                    if (puzzle.getUuid().equalsIgnoreCase(uuid)){
                        return puzzle.getSubItems();
                    }
                }
            }
        }
        return null;
    }


    /**
     * Searches the local store's template sections, not the cached list, so a list-backed section
     * is returned without the user list's items.
     */
    private PuzzleSection findSectionById(String uuid){
        if (localStore!=null) {
            if (uuid!=null) {
                if (uuid.length()>0) {
                    ArrayList localSections = localStore.getSections();
                    for (Object item0 : localSections) {
                        PuzzleSection section=(PuzzleSection)item0;
                        if (section.getUuid().equalsIgnoreCase(uuid)) {
                            return section;
                        }
                    }
                }
            }
        }
    return null;
    }

    /**
     * Maps the five user-list section ids to their stores; null for any other id, which
     * rebuildSections uses to tell list-backed sections from catalog sections. sectionUuid must
     * not be null because equalsIgnoreCase is called on it.
     */
    private ArrayList getSectionPuzzles(String sectionUuid){

        if (sectionUuid.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B")) {
            return madeByUserList.getItems();
        }
        if (sectionUuid.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")) {
            return pausedList.getItems();
        }
        if (sectionUuid.equalsIgnoreCase("C539B220-95C1-4251-9737-4FB1B9D314FD")) {
            return downloadedList.getItems();
        }
        if (sectionUuid.equalsIgnoreCase("750BF63D-EE94-4505-AA5F-BB6684AC43D4")) {
            return purchasedList.getItems();
        }
        if (sectionUuid.equalsIgnoreCase("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810")) {
            return favouritesList.getItems();
        }


        return null;
    }

    /**
     * Uses the cached list as is and rebuilds only when it was never built. The counter advances
     * for every entry, null ones included, so the result is a real index; for sections [A, B, C]
     * and C the loop returns 2, and -1 when no entry matches.
     */
    private int indexOfSection(String sectionUuid){
        if (sections == null) {
            rebuildSections();
        }
        int index=-1;
        List sections0 = sections;
        for (Object section0: sections0){
            PuzzleSection section=(PuzzleSection) section0;
            index++;
            if (section!=null) {
                if (section.getUuid() != null) {
                    if (sectionUuid != null) {
                        if (section.getUuid().equalsIgnoreCase(sectionUuid)) {
                            return index;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Appends playable entries: a group is expanded into its sub-items only when it is paused,
     * subscribed or free, and a locked group adds nothing. A plain item is added unless its
     * call-to-action is "oldDailyPuzzles"; getCallToAction must not return null here.
     */
    private void addPuzzles(List puzzles,ArrayList list){
        if (puzzles!=null) {
            if (list!=null) {
                for (CatalogItem puzzle : (List<CatalogItem>)puzzles) {
                    if (puzzle != null) {
                        if (puzzle.getSubItems() != null && puzzle.getSubItems().size()>0) {
                            boolean watch=puzzle.refreshSubscriptionStatus(false);
                            if (puzzle.isPaused() || watch || puzzle.getPrice()==0) {
                                list.addAll(puzzle.getSubItems());
                            }
                        }
                        else{
                            if (!puzzle.getCallToAction().equalsIgnoreCase("oldDailyPuzzles")) {
                                list.add(puzzle);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Null-safe wrapper that runs addPuzzles over a section's items; a null or empty section adds
     * nothing.
     */
    private void addSectionItems(PuzzleSection section, ArrayList list){
        if (section!=null) {
            if (list!=null) {
                if (section.getItems()!=null) {
                    if (section.getItems().size()>0) {
                        addPuzzles(section.getItems(),list);
                    }
                }
            }
        }
    }

    /**
     * Logs the listener count on every call; entries are never null because addDataChangeListener
     * rejects null.
     */
    private boolean hasListeners(){
        if (dataChangeListeners!=null){
            if (dataChangeListeners.size()>0){
                AppUtils.logInfo("PuzzleListDatabase","dataChangedListener: " + dataChangeListeners.size());
                return true;
            }

        }
        return false;
    }

    public static boolean isInitialized(){
        return instance!=null;
    }

    public void onNativeOpened() {
        if(remoteSource!=null) {
            remoteSource.onNativeOpened();
        }
    }

    /**
     * True when the purchased list has at least one match for uuid; findItems is expected to
     * return a list, never null.
     */
    public boolean isPurchasedPuzzle(String uuid) {
        List puzzles=purchasedList.findItems(uuid, false);
        return puzzles.size()>0;

    }

    public void onNativeImpression() {
        if(remoteSource!=null) {
            remoteSource.onNativeImpression();
        }

    }

    /**
     * Like isPurchasedPuzzle but matches through findSubItems, so it answers for a template held
     * inside a purchased entry.
     */
    public boolean isPurchasedFolder(String template){
        List list=purchasedList.findSubItems(template, false);
        return list.size()>0;
    }

    public void onAdShown() {
        if(remoteSource!=null) {
            remoteSource.onAdShown();
        }
    }

    /**
     * Returns true at once when the pack is already recorded as completed. Otherwise every puzzle
     * must have recorded progress; one without progress returns false and nothing is saved. An
     * empty list records the pack and returns true. Without a progress source the result is false.
     */
    public boolean tryUnlockPuzzles(String template, List puzzles) {
        if(remoteSource!=null){
            if (!remoteSource.isPackCompleted(template)) {
                for (CatalogItem puzzle : ((List<CatalogItem>)puzzles)) {
                    if (remoteSource.getPuzzle(puzzle.getUuid()) == null) {
                        return false;
                    }
                }
                remoteSource.addCompletedPack(template);
            }
            return true;
        }
        return false;

    }

    public void onVideoShown() {
        if(remoteSource!=null) {
            remoteSource.onVideoShown();
        }
    }

    /**
     * Removing the existing entry with the same uuid, cut and rotation first keeps a single paused
     * entry per combination; the list is saved before any notice.
     */
    public void addToPaused(CatalogItem value,boolean notify) {
        pausedList.removeItem(value.getUuid(),value.getGameCut(),value.isRotated(),true);
        pausedList.addItem(value, false);
        pausedList.save();
        if (notify) {
            AppUtils.logDebug("PuzzleListDatabase", "addToPausedPuzzlesList");
            rebuildSections();
            int position=indexOfSection("E777052E-BE76-49E8-B994-5A06544D138B");
            if (position!=-1){
                // After the add, a size above 1 means the section already had entries, so it is
                // updated; a size of exactly 1 means this puzzle created it, so it is announced as
                // added.
                if(getSectionPuzzles("E777052E-BE76-49E8-B994-5A06544D138B").size()>1) {
                    notifyItemUpdated("E777052E-BE76-49E8-B994-5A06544D138B", position, sections.size());
                }
                else {
                    notifyItemAdded("E777052E-BE76-49E8-B994-5A06544D138B", position, sections.size());
                }
            }
        }
    }

    /**
     * Purchased items are made non-deletable and placed at index 0; the progress source is told
     * about the purchase after listeners are notified.
     */
    public void addToPurchased(CatalogItem value) {
        value.setDeletable(false);
        value.setIndex(0);
        purchasedList.addItem(value);
        AppUtils.logDebug("PuzzleListDatabase", "addToPurchasedPuzzlesList");
        rebuildSections();
        int position=indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
        if (position != -1) {
            if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size()>1) {
                notifyItemUpdated("750BF63D-EE94-4505-AA5F-BB6684AC43D4", position, sections.size());
            }
            else {
                notifyItemAdded("750BF63D-EE94-4505-AA5F-BB6684AC43D4", position, sections.size());
            }
        }
        if (remoteSource != null) {
            remoteSource.onPuzzlePurchased();
        }
    }

    /**
     * Runs only while signed in; afterwards accountManager is null, so isAccountReady,
     * getAccountManager and getUserName fall back until setAccount supplies a signed-in account.
     */
    public void close() {
        if (isAccountReady()) {
            accountManager.signOut();
            accountManager.bindContext(context);
            accountManager=null;
        }
    }


    /**
     * Non-positive values are ignored; a positive value is added both to the coin count and to the
     * purchased-coin count.
     */
    public void addScore(int value) {
        if (remoteSource != null) {
            if (value > 0) {
                remoteSource.addCoins(value);
                remoteSource.addPurchasedCoins(value);
            }
        }
    }

    /**
     * Number of refreshAllData operations that have not yet reported. It is zeroed at the start of
     * each refresh and read by the callbacks below.
     */
    int pendingRemoteOps = 0;
    /**
     * Starts up to three operations: the purchased-list sync and the progress sync when signed in,
     * and the catalog refresh in every case. Each completion reports progress 1 and decrements the
     * counter; when it reaches 0 progress 2 is reported and callback receives true whatever the
     * individual results were. Signed in, the counter reaches 3 and the third completion fires the
     * callback; signed out, the catalog refresh alone does.
     */
    public void refreshAllData(final ResultCallback callback, final ProgressListener listener) {
        try {
            pendingRemoteOps = 0;
            final ResultCallback onAllDone = new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (listener != null) listener.onProgress(1);
                    pendingRemoteOps--;
                    if (callback != null && pendingRemoteOps == 0) {
                        if (listener != null) listener.onProgress(2);
                        callback.onResult(true);
                    }
                }
            };

            if (isAccountReady()) {
                // The purchased count before the sync decides whether a successful sync announces
                // the section as updated (it had items) or added (it was empty).
                final int before = purchasedList.getItems().size();
                pendingRemoteOps++;
                purchasedList.syncWithRemote(new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        if (result instanceof Boolean) {
                            if ((Boolean) result) {
                                if (hasListeners()) {
                                    AppUtils.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-syncDataWithRemoteSource");
                                    rebuildSections();
                                    int position = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                                    if (position != -1) {
                                        if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                            if (before > 0) {
                                                notifyItemUpdated("750BF63D-EE94-4505-AA5F-BB6684AC43D4", position, sections.size());
                                            } else {
                                                notifyItemAdded("750BF63D-EE94-4505-AA5F-BB6684AC43D4", position, sections.size());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The completion is counted on every path, including failure and a
                        // non-Boolean result, so the counter can still reach zero.
                        if (onAllDone != null) onAllDone.onResult(result);
                    }
                });
                pendingRemoteOps++;
                remoteSource.syncProgressRemote(onAllDone);
            }
            pendingRemoteOps++;
            // The refresh hands back a map from section id to a status string. Listener notices
            // are sent only for a successful refresh with at least one change and when listeners
            // exist.
            localStore.refresh(new PuzzleListManager.UpdateCallback() {
                @Override
                public void onComplete(boolean success, long lastFetchTime, HashMap data) {
                    if (success) {
                        if (data.size()>0) {
                            if (hasListeners()) {
                                AppUtils.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-updateSectionDataFromRemote");
                                rebuildSections();
                                // Fewer than five changes get one notice each with count 1; a
                                // DELETED status sends a full reset and stops the loop, and
                                // unknown statuses are skipped. For example {A: ADDED, B: UPDATED}
                                // sends one added and one updated notice, while five or more
                                // changes send a single reset.
                                if (data.size()<5) {
                                    for (Object item : data.keySet()) {
                                        String uuid = (String) item;
                                        String status = (String) data.get(uuid);
                                        int position = indexOfSection(uuid);
                                        if (status.equalsIgnoreCase("ADDED")) {
                                            notifyItemAdded(uuid, position, 1);
                                        } else {
                                            if (status.equalsIgnoreCase("UPDATED")) {
                                                notifyItemUpdated(uuid, position, 1);
                                            } else {
                                                if (status.equalsIgnoreCase("DELETED")) {
                                                    notifyDataReset();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                else{
                                    notifyDataReset();
                                }
                            }
                        }
                    }
                    // Runs whether or not the refresh succeeded. Up to 4 current daily puzzles,
                    // based on the fetch time, replace the daily section's items, but only when
                    // that section is present in the cached list.
                    ArrayList list = dailyPuzzleSource.getDailyPuzzles(lastFetchTime, 4, true);
                    if (list != null && list.size() > 0) {
                        int position = indexOfSection("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
                        if (position != -1) {
                            localStore.updateSectionItems("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1", list, true);
                            if (hasListeners()) {
                                AppUtils.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-getCurrentDailyPuzzles");
                                notifyItemUpdated("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1", position, 1);
                            }
                        }
                    }
                    if (onAllDone != null) onAllDone.onResult(success);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the operations land here; the callback then
            // gets false, and a later completion may still call it again.
            if (callback != null) callback.onResult(false);
            AppUtils.logInfo("PuzzleListDatabase", e.getMessage());
        }
    }

    /**
     * Like addScore, but the coins go through addCoinsWithAdFree with true; non-positive values
     * are ignored.
     */
    public void addBonus(int value) {
        if (remoteSource != null) {
            if (value > 0) {
                remoteSource.addCoinsWithAdFree(value,true);
                remoteSource.addPurchasedCoins(value);
            }
        }
    }

    /**
     * Deletes the cached image only when no paused item, made-by-user item or downloaded sub-item
     * still uses this id. The checks stop at the first non-zero count: a puzzle still in the
     * paused list gives 1 and the file is kept. With skipStore true the local store's record is
     * left in place.
     */
    public void deleteCachedImage(String puzzleId, boolean skipStore) {
        String image = AppUtils.getPuzzleImagesDir(context) + "/" + puzzleId + ".jpg";
        if (AppUtils.assetExists(context, image)) {
            int count = pausedList.findItems(puzzleId,false).size();
            if (count == 0) {
                count = madeByUserList.findItems(puzzleId, false).size();
            }
            if (count == 0) {
                count = downloadedList.findSubItems(puzzleId, false).size();

            }
            if (count == 0) {
                AppUtils.deleteRecursive(image);
                if (!skipStore) {
                    localStore.clearPuzzle(puzzleId);
                }
            }
        }
    }

    /**
     * Null is ignored; the same listener added twice is stored twice and gets each event twice.
     */
    public void addDataChangeListener(DataChangeListener value){
        if (value!=null){
            this.dataChangeListeners.add(value);
            AppUtils.logInfo("PuzzleListDatabase","dataChangedListener: " + dataChangeListeners.size());
        }
    }

    /**
     * Delegates to the progress source when signed in; otherwise, or on a synchronous exception,
     * the callback gets false.
     */
    public void removeAllUserData(ResultCallback callback){
        try {
            if (isAccountReady()) {
                remoteSource.removeAllUserData(callback);
            } else {
                if(callback!=null) {
                    callback.onResult(false);
                }
            }
        }
        catch(Exception e){
            if(callback!=null) {
                callback.onResult(false);
            }
            AppUtils.logInfo("PuzzleListDatabase",e.getMessage());
        }
    }

    /**
     * Adds only positive amounts and only when a progress source exists.
     */
    public void addCoins(int amount) {
        if (remoteSource != null && amount>0) {
                remoteSource.addCoins(amount);
        }
    }

    /**
     * Matching items are captured before removal so their images can be deleted afterwards. The
     * section index comes from the cached list before it is rebuilt; the section is announced as
     * updated if entries remain and as deleted otherwise.
     */
    public boolean removeFromDownloadedList(String template) {
        List items = downloadedList.findItems(template, false);
        if (downloadedList.removeByUuid(template, true)) {
            downloadedList.save();
            int position=indexOfSection("C539B220-95C1-4251-9737-4FB1B9D314FD");
            if(position != -1) {
                AppUtils.logDebug("PuzzleListDatabase", "removeFromDownloadedPuzzlesList");
                rebuildSections();
                if(getSectionPuzzles("C539B220-95C1-4251-9737-4FB1B9D314FD").size()>0) {
                    notifyItemUpdated("C539B220-95C1-4251-9737-4FB1B9D314FD", position, sections.size());
                }
                else {
                    notifyItemDeleted("C539B220-95C1-4251-9737-4FB1B9D314FD", position, sections.size());
                }
            }
            deleteImagesOf(items);
            return true;
        }
        return false;
    }

    public List getRemoteSourceData() {
        if (remoteSource != null) {
            return remoteSource.getAllPuzzles();
        }
        return null;
    }

    /**
     * Same flow as removeFromDownloadedList, applied to the favourites list and section.
     */
    public boolean removeFromFavouritesList(String template) {
        List items = favouritesList.findItems(template, false);
        if (favouritesList.removeByUuid(template, true)) {
            favouritesList.save();
            int position=indexOfSection("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
            if(position != -1) {
                AppUtils.logDebug("PuzzleListDatabase", "removeFromFavouritePuzzlesList");
                rebuildSections();
                if(getSectionPuzzles("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810").size()>0) {
                    notifyItemUpdated("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810", position, sections.size());
                }
                else{
                    notifyItemDeleted("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810", position, sections.size());
                }
            }
            deleteImagesOf(items);
            return true;
        }
        return false;
    }

    /**
     * Returns the live cached list rather than a copy; passing true rebuilds it in place first.
     */
    public ArrayList getSections(boolean refresh){
        if (refresh || sections==null) {
            rebuildSections();
        }
        return this.sections;
    }

    /**
     * Tries made-by-user, then downloaded, then favourites, stopping at the first success; paused
     * and purchased lists are not touched.
     */
    public boolean removePuzzle(String template) {
        boolean result=removeFromMadeByUserList(template);
        if (!result){
            result=removeFromDownloadedList(template);
        }
        if (!result){
            result=removeFromFavouritesList(template);
        }
        return result;
    }

    /**
     * Returns getBannerNativeCtr from the progress source, or 0 without one.
     */
    public double getRating(){
        if (remoteSource != null) {
            return remoteSource.getBannerNativeCtr();
        }
        return 0d;
    }

    /**
     * Unlike the other removals, an updated notice is sent whether or not entries remain, and the
     * image of the template id itself is deleted rather than the images of sub-items.
     */
    public boolean removeFromMadeByUserList(String template) {
        if(madeByUserList.removeByUuid(template,true)) {
            madeByUserList.save();
            int position=indexOfSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
            if(position != -1) {
                AppUtils.logDebug("PuzzleListDatabase", "removeFromMadeByUserPuzzlesList");
                rebuildSections();
                if(getSectionPuzzles("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B").size()>0) {
                    notifyItemUpdated("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B", position, sections.size());
                }
                else{
                    notifyItemUpdated("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B", position, sections.size());
                }
            }
            deleteCachedImage(template,false);
            return true;
        }
        return false;
    }

    /**
     * Returns null unless an account is bound and signed in.
     */
    public AccountInfo getAccountManager(){
        if (isAccountReady()) {
            return accountManager;
        }
        return null;
    }

    /**
     * Matches by uuid, cut rules and rotation, with category passed through to the store; the
     * image is deleted only when deleting is true, and deleteCachedImage keeps it if another list
     * still uses it.
     */
    public boolean removeFromPausedList(String template, String rules,boolean rotated,boolean category,boolean deleting) {
        if (pausedList.removeItem(template, rules, rotated,category)) {
            pausedList.save();
            int position=indexOfSection("E777052E-BE76-49E8-B994-5A06544D138B");
                if(position != -1) {
                    AppUtils.logDebug("PuzzleListDatabase", "removeFromPausedPuzzlesList");
                    rebuildSections();
                    if(getSectionPuzzles("E777052E-BE76-49E8-B994-5A06544D138B").size()>0) {
                        notifyItemUpdated("E777052E-BE76-49E8-B994-5A06544D138B", position, sections.size());
                    }
                    else{
                        notifyItemDeleted("E777052E-BE76-49E8-B994-5A06544D138B", position, sections.size());
                    }
                }
            if(deleting) {
                deleteCachedImage(template,false);
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to the user id when the name is null or empty; returns an empty string when not
     * signed in.
     */
    public String getUserName(){
        if (isAccountReady()) {
            String result = accountManager.getUserName();
            if (result == null || result.length() == 0) {
                result = accountManager.getUserId();
            }
            return result;
        }
        return "";
    }

    /**
     * Removal finishes asynchronously; the callback gets true only for a Boolean true result and
     * false for a Boolean false or any other result.
     */
    public void removeFromPurchasedList(String template, final ResultCallback callback) {
        // Captured before removal, since the removed entries are no longer found afterwards and
        // their images are deleted in the callback.
        final List items=purchasedList.findItems(template,false);
        purchasedList.removeItem(template, true, new ResultCallback(){

            @Override
            public void onResult(Object result) {
                if (result instanceof Boolean) {
                    if ((Boolean) result) {
                        int position=indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                        if(position != -1) {
                            AppUtils.logDebug("PuzzleListDatabase", "removeFromPurchasedPuzzlesList");
                            rebuildSections();
                            if(getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size()>0) {
                                notifyItemUpdated("750BF63D-EE94-4505-AA5F-BB6684AC43D4", position, sections.size());
                            }
                            else{
                                notifyItemDeleted("750BF63D-EE94-4505-AA5F-BB6684AC43D4", position, sections.size());
                            }
                        }
                        deleteImagesOf(items);
                        if(callback!=null) {
                            callback.onResult(true);
                        }
                        return;
                    }
                    else{
                        if(callback!=null) {
                            callback.onResult(false);
                        }
                        return;
                    }
                }
                if(callback!=null) {
                    callback.onResult(false);
                }
            }});
    }

    /**
     * Saves the catalog after a change made to one of its items, such as a new price.
     */
    public void saveItem(CatalogItem item) {
        localStore.saveList();
    }

    /**
     * Returns the progress source's coin count, or 0 without a source.
     */
    public int getCoins(){
        if (remoteSource != null) {
            return remoteSource.getCoinCount();
        }
        return 0;
    }


    /**
     * The section index is taken before the reset and rebuild, and the notice sent is an added
     * notice at that old index. Any exception, including the absence of a progress source, is only
     * logged.
     */
    public void resetPurchases() {
        try {
            int position = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
            remoteSource.reset();
            purchasedList.clear();
            AppUtils.logDebug("PuzzleListDatabase", "resetPurchaseAndProgressDataToNone");
            rebuildSections();
            if (position != -1) {
                notifyItemAdded("750BF63D-EE94-4505-AA5F-BB6684AC43D4", position, sections.size());
            }
        } catch (Exception e) {
            AppUtils.logInfo("PuzzleListDatabase", e.getMessage());
        }
    }

    public int getTotalStars() {
        if (remoteSource != null) {
            return remoteSource.getStarCount();
        }
        return 0;
    }

    /**
     * Delegates to the progress source, which decides whether coins are granted; false without
     * one.
     */
    public boolean addCoinsForAchievement(int seconds, String uuid, long serverStamp) {
        if (remoteSource != null) {
            return remoteSource.addCoinsForAchievement(seconds, uuid, serverStamp);
        }
        return false;
    }

    /**
     * Returns an empty list when there is no daily source; otherwise whatever the daily source
     * returns is passed through unchanged.
     */
    public ArrayList getOldestDailyPuzzles(CatalogItem currentItem, final int maxSize, boolean isRandom, boolean forceVideos) {
        ArrayList result=new ArrayList();
        if (dailyPuzzleSource!=null){
            result=dailyPuzzleSource.getOldestPuzzles(currentItem,maxSize,isRandom,forceVideos);
        }
        return result;
    }

    /**
     * Only a non-null account that is already signed in replaces the current one; anything else
     * leaves the current account as it is.
     */
    public void setAccount(AccountInfo account){
        if (account!=null) {
            if (account.isSignedIn()) {
                this.accountManager=account;
                this.accountManager.bindContext(context);
        }
        }
    }

    /**
     * Stats are recorded only when both coinCount and durationMilliseconds are positive.
     */
    public void updateStats(int coinCount, int starCount, int pieceCount, long durationMilliseconds) {
        if (remoteSource != null) {
            if (coinCount > 0 && durationMilliseconds>0) {
                remoteSource.onPuzzleCompleted(coinCount, starCount, pieceCount, durationMilliseconds);
            }
        }
    }


    /**
     * Returns the first paused entry for this template whose cut matches ignoring case and whose
     * rotation flag equals rotated; null when none matches.
     */
    public CatalogItem findPausedPuzzle(String template, String rules, boolean rotated) {
        if (pausedList!=null){
            List list=pausedList.findItems(template,true);
            for (Object item: (List)list){
                CatalogItem puzzle=(CatalogItem)item;
                if (puzzle.getGameCut().equalsIgnoreCase(rules)){
                    if (puzzle.isRotated()==rotated){
                        return puzzle;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Spends only positive amounts and only when a progress source exists.
     */
    public void spendCoins(int amount) {
        if (remoteSource != null) {
            if (amount>0){
            remoteSource.spendCoins(amount);
            }
        }
    }

    /**
     * Returns an empty list without a progress source; otherwise the source's entries since the
     * given time.
     */
    public List getRemoteEntries(long lastFetchTime) {
        ArrayList result=new ArrayList();
        if (remoteSource != null) {
            return remoteSource.getPuzzlesSince(lastFetchTime);
        }
        return result;
    }


    /**
     * Number of syncPurchases operations still pending; two are started when signed in.
     */
    private int syncPendingAtTime=0;
    /**
     * Syncs the purchased list and progress in parallel and passes the callback true if either
     * reported true. For example, a purchase sync giving false and a progress sync giving true
     * yield true. When not signed in, or on a synchronous exception, the callback gets false at
     * once.
     */
    public void syncPurchases(final ResultCallback callback) {
        try {
            syncPendingAtTime=0;
            purchaseChanged=false;
            if (isAccountReady()) {
                final ResultCallback dataSync = new ResultCallback() {
                    @Override
                    public void onResult(Object value) {
                        // Anything other than a Boolean counts as no change.
                        boolean changed = ((value instanceof Boolean) ? ((Boolean) value) : false);
                        purchaseChanged = purchaseChanged || changed;
                        syncPendingAtTime--;
                        if (callback != null) {
                            if (syncPendingAtTime == 0) {
                                callback.onResult(purchaseChanged);
                            }
                        }
                    }
                };

                // The purchased count before the sync; the notice depends on how it compares with
                // the count afterwards.
                final int before = getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size();
                syncPendingAtTime ++;
                purchasedList.syncWithRemote(new ResultCallback(){
                    @Override
                    public void onResult(Object result) {
                        if (result instanceof Boolean) {
                            if ((Boolean) result) {
                                if (hasListeners()) {
                                    AppUtils.logDebug("PuzzleListDatabase", "syncPurchaseAndProgressDataWithRemoteSource-syncDataWithRemoteSource");
                                    rebuildSections();
                                    int position = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                                    if (position!=-1){
                                        // With items before, a changed count sends updated while
                                        // items remain (2 to 3) or deleted when none remain (2 to
                                        // 0); an unchanged count sends nothing. With none before,
                                        // a non-empty result is announced as added.
                                        if (before > 0) {
                                            if (before != getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size()) {
                                                if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                                    notifyItemUpdated("750BF63D-EE94-4505-AA5F-BB6684AC43D4", position, sections.size());
                                                } else {
                                                    notifyItemDeleted("750BF63D-EE94-4505-AA5F-BB6684AC43D4", position, sections.size());
                                                }
                                            }
                                        } else if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                            notifyItemAdded("750BF63D-EE94-4505-AA5F-BB6684AC43D4", position, sections.size());
                                        }
                                    }
                                }
                            }
                        }
                        if (dataSync!=null) {
                            dataSync.onResult(result);
                        }
                    }
                });
                syncPendingAtTime ++;
                remoteSource.syncProgressRemote(dataSync);
            }
            else {
                if(callback!=null){
                    callback.onResult(false);
                }
            }
        }
        catch(Exception e){
            if(callback!=null){
                callback.onResult(false);
            }
            AppUtils.logInfo("PuzzleListDatabase",e.getMessage());
        }
    }


    /**
     * Removes one occurrence of the listener; a listener added twice needs two removals.
     */
    public void removeDataChangeListener(DataChangeListener value){
       if (value!=null){
            this.dataChangeListeners.remove(value);
            AppUtils.logInfo("PuzzleListDatabase","dataChangedListener: "+dataChangeListeners.size());
        }
    }

    /**
     * Returns the progress source's analytics bundle, or null without a source.
     */
    public Bundle getRemoteBundle() {
        if (remoteSource!=null){
        return remoteSource.buildAnalyticsBundle();
        }
        return null;
    }

    /**
     * Returns the progress source's last achievement time, or 0 without a source.
     */
    public long getRemoteTimestamp() {
        if (remoteSource!=null){
            return remoteSource.getLastAchievementTime();
        }
        return 0;
    }

    /**
     * Runs collectPuzzles on a new background thread, so the callback is invoked on that thread
     * and UI work must be posted to the main thread. On failure the callback gets an empty list.
     */
    public  void loadPuzzlesAsync(final String exceptPuzzleId, final int relatedPuzzlesMax, final ResultCallback callback) {
        try {
            new Thread(new Runnable(){

                @Override
                public void run() {
                    try {
                            ArrayList result=collectPuzzles(exceptPuzzleId,relatedPuzzlesMax);
                            if (callback != null) {
                                callback.onResult(result);
                            }
                    }
                    catch(Exception e){
                        AppUtils.logException(e);
                        if (callback != null) {
                        callback.onResult(new ArrayList());
                        }

                    }
                }
            }).start();
        }
        catch(Exception e){
            AppUtils.logException(e);
            if (callback != null) {
                callback.onResult(new ArrayList());
            }
        }
    }

    /**
     * Returns the progress source's completed count, or 0 without a source.
     */
    public int getRemoteCount() {
        if (remoteSource!=null){
            return remoteSource.getCompletedCount();
        }
        return 0;
    }

    /**
     * Counts top-level purchased entries, not the puzzles inside them.
     */
    public int getPurchasedCount() {
            return purchasedList.getItems().size();
    }

    /**
     * Returns the recorded progress for one puzzle id; null means none is recorded or there is no
     * progress source.
     */
    public PuzzleInfo getRemoteProgress(String puzzleId) {
        if (remoteSource!=null){
            return remoteSource.getPuzzle(puzzleId);
        }
        return null;
    }

    /**
     * The current device time is used only when there is no local store; otherwise the store's
     * last fetch time is returned as given.
     */
    public long getServerTime(){
        long result=new Date().getTime();
        if (localStore!=null){
            result=localStore.getLastFetchTime();
        }
        return result;
    }

    /**
     * Searches the cached sections, rebuilding them only if never built, so list-backed sections
     * carry their current items; null when no id matches.
     */
    public PuzzleSection findSection(String sectionUuid){
        if (sections==null){
            rebuildSections();
        }
        for (Object section0: sections) {
            PuzzleSection section = (PuzzleSection) section0;
            if (section.getUuid().equalsIgnoreCase(sectionUuid)){
                return section;
            }
        }
        return null;
    }

    /**
     * Both ids must be non-null, since isEmpty is called on them; an empty id returns null. Only
     * top-level items of the cached section are matched, not sub-items.
     */
    public CatalogItem findPuzzle(String sectionUuid, String uuid){
        if (localStore!=null) {
            if (!sectionUuid.isEmpty()) {
                if (!uuid.isEmpty()) {
                        PuzzleSection section = findSection(sectionUuid);
                        if (section!=null){
                            for(Object item0 : section.getItems()){
                                CatalogItem item=(CatalogItem)item0;
                                if (item.getUuid().equalsIgnoreCase(uuid)){
                                    return item;
                                }
                            }
                        }
                }
            }
        }
        return null;
    }


    /**
     * Collects the ids of the children of this entry and returns whatever the progress source's
     * filterPuzzles makes of them; null when there are no children or no progress source.
     */
    public List getRemotePuzzleIds(String sectionUuid){
        if (remoteSource!=null){
            List puzzles=findPuzzleChildren(sectionUuid);
            if (puzzles!=null) {
                if (puzzles.size() > 0) {
                    List result = new ArrayList();
                    for (Object puzzle0 : puzzles) {
                        CatalogItem puzzle = (CatalogItem) puzzle0;
                        result.add(puzzle.getUuid());
                    }
                    result = remoteSource.filterPuzzles(result);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Scans only top-level items of the local store's template sections; the labelled break stops
     * at the first match across all sections, and sub-items are not searched.
     */
    public CatalogItem findPuzzleById(String puzzleuuid) {
       CatalogItem result=null;
       if (localStore!=null){
           if (result==null){
                ArrayList sections=localStore.getSections();
                OuterLoop:
                for (Object item0: sections){
                    PuzzleSection section=(PuzzleSection) item0;
                    for (Object subPuzzle: section.getItems()){
                        CatalogItem puzzle=((CatalogItem)subPuzzle);
                        if (puzzle.getUuid().equalsIgnoreCase(puzzleuuid)){
                            result=puzzle;
                            break OuterLoop;
                        }
                    }
                }
           }
       }
       return result;
    }

    /**
     * Returns the progress source's toShortDebugString, or an empty string without a source.
     */
    public String getRemoteUserId() {
        if (remoteSource!=null){
            return remoteSource.toShortDebugString();
        }
        return "";
    }

    /**
     * Returns the progress source's toDebugString, or an empty string without a source.
     */
    public String getRemoteToken() {
        if (remoteSource!=null){
            return remoteSource.toDebugString();
        }
        return "";

    }

    /**
     * Reports whether the progress source records an ad as shown; false without one.
     */
    public boolean isAdShown(){
        if (remoteSource!=null){
            return remoteSource.isAdShown();
        }
        return false;
    }

    /**
     * Saved only with positive coins, a positive play time and a non-empty uuid.
     */
    public void saveRemoteProgress(String uuid, int coins, int stars, String cut, int pieces, boolean rotated, long playSeconds) {
        if (remoteSource != null) {
            if (coins > 0 && playSeconds > 0) {
                if (uuid != null) {
                    if (uuid.length() > 0) {
                        remoteSource.addCompletedPuzzle(uuid, coins, stars, cut, pieces, rotated, playSeconds);
                    }
                }
            }
        }
    }

    /**
     * True only when an account is bound and reports itself signed in; the sync, sign-out and
     * user-data methods all depend on it.
     */
    public boolean isAccountReady(){
        return accountManager!=null && accountManager.isSignedIn();
    }

    /**
     * Downloaded items are made non-deletable and placed at index 0, saved, then announced:
     * updated when the section already had entries (size above 1 after the add), added when this
     * item is its first.
     */
    public void addToDownloaded(CatalogItem value) {
        value.setDeletable(false);
        value.setIndex(0);
        downloadedList.addItem(value, true);
        downloadedList.save();
        AppUtils.logDebug("PuzzleListDatabase", "addToDownloadedPuzzlesList");
        rebuildSections();
        int position = indexOfSection("C539B220-95C1-4251-9737-4FB1B9D314FD");
        if (position!=-1) {
            if (getSectionPuzzles("C539B220-95C1-4251-9737-4FB1B9D314FD").size() > 1) {
                notifyItemUpdated("C539B220-95C1-4251-9737-4FB1B9D314FD", position, sections.size());
            } else {
                notifyItemAdded("C539B220-95C1-4251-9737-4FB1B9D314FD", position, sections.size());
            }
        }
        if (remoteSource!=null){
            remoteSource.onPuzzleDownloaded();
        }
    }

    /**
     * Same flow as addToDownloaded for the favourites list, ending with the favourite-listed hook
     * on the progress source.
     */
    public void addToFavourites(CatalogItem value) {
        value.setDeletable(false);
        value.setIndex(0);
        favouritesList.addItem(value, true);
        favouritesList.save();
        AppUtils.logDebug("PuzzleListDatabase","addToFavouritePuzzlesList");
        rebuildSections();
        int position=indexOfSection("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
        if (position!=-1) {
            if (getSectionPuzzles("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810").size()>1) {
                notifyItemUpdated("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810", position, sections.size());
            }
            else{
                notifyItemAdded("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810", position, sections.size());
            }
        }
        if (remoteSource!=null){
            remoteSource.onPuzzleFavListed();
        }
    }

    /**
     * Made-by-user items are the only ones marked deletable here, and an updated notice is sent
     * whether or not the section was empty before.
     */
    public void addToMadeByUser(CatalogItem value) {
        value.setDeletable(true);
        value.setIndex(0);
        madeByUserList.addItem(value, true);
        madeByUserList.save();
        AppUtils.logDebug("PuzzleListDatabase","addToMadeByUserPuzzlesList");
        rebuildSections();
        int position=indexOfSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
        if (position!=-1) {
            if (getSectionPuzzles("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B").size()>1) {
                notifyItemUpdated("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B", position, sections.size());
            }
            else{
                notifyItemUpdated("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B", position, sections.size());
            }
        }
        if (remoteSource!=null){
            remoteSource.onPuzzleMade();
        }
    }

    /**
     * Returns the progress source's ad-free flag; false without one.
     */
    public boolean isAdFree() {
        if (remoteSource!=null){
            return remoteSource.isAdFree();
        }
        return false;
    }

    public void onBannerOpened() {
        if (remoteSource!=null){
            remoteSource.onBannerOpened();
        }
    }

    public void onBannerImpression() {
        if (remoteSource!=null){
            remoteSource.onBannerImpression();
        }
    }

    public void onInterstitialShown() {
        if (remoteSource!=null){
            remoteSource.onInterstitialShown();
        }
    }


    /**
     * True when the downloaded list has at least one match for this id.
     */
    public boolean isDownloaded(String seed) {
        List puzzles=downloadedList.findItems(seed,false);
        return puzzles.size()>0;
    }

    public boolean isFavourite(String seed) {
        List puzzles=favouritesList.findItems(seed,false);
        return puzzles.size()>0;
    }


    /**
     * Checks the paused list with the same matching as findPausedPuzzle: cut compared ignoring
     * case and isGrid compared with the item's rotation flag.
     */
    public boolean isMadeByUserPuzzle(String seed, String ruleText, boolean isGrid) {
        List puzzles=pausedList.findItems(seed,true);
        for (Object puzzle0: (List)puzzles){
            CatalogItem puzzle=(CatalogItem)puzzle0;
            if (puzzle.getGameCut().equalsIgnoreCase(ruleText)){
                if (puzzle.isRotated()==isGrid){
                    return true;
                }
            }
        }
        return false;
    }
}
