/*
 * Shows the puzzle catalog's sections as swipeable pages with a tab strip, and sends picks from
 * those pages to a configuration dialog, a category screen or a delete prompt. onCreate shows a
 * loading state and, after a short delay, restoreSection loads the filtered sections from
 * PuzzleListDatabase, builds the pager and tabs, and registers this activity for database changes
 * and pending ad rewards. Database callbacks rebuild the adapter's section list on the handler's
 * thread. Picking a puzzle that needs no further browsing goes through the DialogHost selector,
 * whose result starts the play or interstitial screen and finishes this task's activities.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import ads.AdManager;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import app.catalog.PuzzleSection;

import app.config.AppUtils;

import dialogs.ConfirmationDialog;
import dialogs.DialogHost;

import com.bumptech.glide.Glide;

import puzzlelist.PuzzleListListener;
import sections.SectionPagerAdapter;
import sections.SectionsDialogs;

import java.lang.reflect.Field;
import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;

public class PuzzleSectionActivity_ND extends CustomAppThemedActivityBase
        implements PuzzleListListener, SectionsDialogs.LoadingListener, PuzzleListDatabase.DataChangeListener,
        AdManager.PendingRewardListener
{

    /**
     * Created while the activity is constructed on its main thread, so every posted task (the
     * delayed restore, data reloads and delayed starts) runs on that thread.
     */
    final Handler  handler  =  new Handler();
    /**
     * UUID of the tab the user is on. selectSection keeps it in step, and onSaveInstanceState
     * saves it so a recreated activity reopens the same tab.
     */
    private String selectedSectionUUID = "";

    private SectionPagerAdapter  adapter;
    private ViewPager2           viewPager;
    private TabLayout            tabLayout;
    /**
     * Section of the selected tab. It stays null until setupViewPager runs, and while it is null
     * the analytics helpers log nothing.
     */
    private PuzzleSection        currentSection;
    /**
     * Non-null only while a delete confirmation is open. Both dismissal paths reset it, so the
     * next request builds a fresh dialog.
     */
    private ConfirmationDialog   confirmDialog;
    /**
     * Filled in later by DialogHost's ready callback. Until then addItemToConfig ignores puzzle
     * picks.
     */
    private DialogHost configSelector;

    /**
     * Logs eventName with the current section's name and UUID and the given action. It is skipped
     * if no section is selected yet.
     */
    private void sendSectionEvent(String eventName, String action) {
        if (currentSection != null) {
            Bundle bundle = new Bundle();
            bundle.putString("section_name", currentSection.getName());
            bundle.putString("section_uuid", currentSection.getUuid());
            bundle.putString("action", action);
            AppUtils.logAnalyticsEvent(getApplicationContext(), eventName, bundle);
        }
    }

    /**
     * Called right after sendSectionEvent in restoreSection, with the same null guard, but uses
     * the item_name and item_id keys.
     */
    private void logViewItem() {
        if (currentSection != null) {
            Bundle bundle = new Bundle();
            bundle.putString("item_name", currentSection.getName());
            bundle.putString("item_id", currentSection.getUuid());
            bundle.putString("item_category", "puzzle_section");
            AppUtils.logAnalyticsEvent(getApplicationContext(), "view_item", bundle);
        }
    }

    //========================================================================
    // Utilities
    //========================================================================
    private void initConfigSelector() {
        // Creates the host only while configSelector is unset. The instance is stored later,
        // through onReady, rather than returned here.
        if (configSelector == null) {
            DialogHost.show(   this
                             , new DialogHost.ResultListener() {
                            @Override
                            public void onResult  (Intent results) {
                                AppUtils.logInfo("PuzzleSectionActivity_ND", "onConfigurationSelected");
                                // The result intent carries the chosen configuration and is
                                // retargeted rather than copied. With showInterstitial set it goes
                                // to the interstitial screen after 150 ms; otherwise it goes
                                // straight to the play activity after 300 ms.
                                if (results.getBooleanExtra("showInterstitial", false)) {
                                    results.setClass(PuzzleSectionActivity_ND.this, TransientInterstitialActivity.class);
                                    startActivityDelayed(results, 150L);
                                } else {
                                    results.setClass(PuzzleSectionActivity_ND.this, AppUtils.getPlayActivityClass(PuzzleSectionActivity_ND.this));
                                    startActivityDelayed(results, 300L);
                                }

                            }
                            @Override
                            public void onCompleted() {
                            }
                        }
                     , new DialogHost.ReadyCallback() {
                            @Override
                            public void onReady(DialogHost instance) {
                                configSelector = instance;
                            }
                        }
                );
        }
    }

    /**
     * Binds sections to the pager and tab strip and selects sectionIndex. A negative index (UUID
     * not found) falls back to the first page. It expects a non-empty list, as restoreSection
     * checks, because it reads sections.get(sectionIndex).
     */
    private void setupViewPager(final ArrayList sections, int sectionIndex) {
        if (viewPager == null)
            viewPager = findViewById(R.id.puzzleSectionViewPager);
        if (tabLayout == null)
            tabLayout = findViewById(R.id.puzzleSectionTabLayout);

        Configuration config = getResources().getConfiguration();

        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        int []  screenSize   = AppUtils.getScreenSize(this);
        int []  viewSize     = { viewPager.getWidth(), viewPager.getHeight() };
        // Fallback page width taken from the screen size: the first entry in landscape, the second
        // otherwise. The pager's own width replaces it below once the pager has been laid out and
        // reports a non-zero width.
        int     itemWidth    = landscape ? screenSize[0] : screenSize[1];

        if (viewSize[0] != 0)
            itemWidth        =  viewSize [0];

        adapter =
            new        SectionPagerAdapter
               (       this
                   ,   sections
                   ,   itemWidth
                   ,   this
                   ,   this
               );

        viewPager.setAdapter(adapter);

        if (sectionIndex < 0)
            sectionIndex = 0;

        // Jumps without animation, so the restored tab opens directly.
        viewPager         .setCurrentItem
            (sectionIndex, false);

        // currentSection and selectedSectionUUID must match the initial page, so that analytics
        // and saved state are right before any tab is tapped.
        currentSection   =  (   PuzzleSection  )
            sections.get    (    sectionIndex    );
        selectedSectionUUID
                         =  currentSection.getUuid();

        // With autoRefresh set, the mediator rebuilds the tabs whenever the adapter reports
        // changes, so onConfigureTab also runs after each data reload; smoothScroll animates page
        // changes driven by tabs.
        new TabLayoutMediator
            (   tabLayout
            ,   viewPager
            ,   true
            ,   true
            ,   new TabLayoutMediator.TabConfigurationStrategy
                        (      ) {
                            @Override
                            public void onConfigureTab(TabLayout.Tab tab, int position) {
                                PuzzleSection section = adapter.getSection(position);
                                // For the label, a string resource whose name matches the section
                                // name wins, and the raw name is the fallback. A drawable resource
                                // matching the icon name is optional. A section with an empty name
                                // gets a blank tab.
                                if(section.getName().length() > 0) {
                                    int sectionNameResId
                                            = AppUtils.getStringResId(PuzzleSectionActivity_ND.this, section.getName());
                                    if (sectionNameResId > 0)
                                        tab.setText(sectionNameResId);
                                    else
                                        tab.setText
                                                (   section.getName()
                                                );

                                    int sectionIconResId
                                            = AppUtils.getDrawableResId(PuzzleSectionActivity_ND.this, section.getIconName());
                                    if (sectionIconResId > 0)
                                        tab.setIcon(sectionIconResId);
                                }
                                else
                                {
                                    tab.setText("");
                                }

                                // Only the current tab is gold and fully opaque; the others are
                                // white at alpha 165 of 255. The selection listener below keeps
                                // this in step. A tab without an icon has nothing to tint.
                                if (tab.getIcon() == null) return;
                                if (position == viewPager.getCurrentItem()) {
                                    tab.getIcon().setColorFilter(getResources().getColor(R.color.colorGold), PorterDuff.Mode.SRC_IN);
                                    tab.getIcon().setAlpha(255);
                                } else {
                                    tab.getIcon().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                                    tab.getIcon().setAlpha(165);
                                }
                            }
                        }
            ).attach();


        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });

        // The mediator links tabs and pages, so a swipe also selects a tab and lands here. That
        // way selectSection sees every page change, not only taps.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getIcon() != null) tab.getIcon().setColorFilter(getResources().getColor(R.color.colorGold), PorterDuff.Mode.SRC_IN);
                if (tab.getIcon() != null) tab.getIcon().setAlpha(255);
                selectSection(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getIcon() == null) return;
                tab.getIcon().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                tab.getIcon().setAlpha(165);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Reveals the body and hides the loading state set in onCreate.
        super.setBodyVisibilityHideLoading(View.VISIBLE);

        // The configuration selector is prepared only once the sections are on screen.
        initConfigSelector();

        // Runs once per successful restore, so the slop is multiplied a single time.
        increaseTouchSlop();
    }

    /**
     * Linear search for the first section whose UUID matches uuid, ignoring case. It returns -1
     * when nothing matches or uuid is null. For UUIDs [a, B, c] and "b" the result is 1.
     */
    private int indexOfSection(String uuid, ArrayList sections) {
        int result = -1;
        for (    int  i  =  0,  n  =  sections.size();  i  <  n;  ++i) {
                        PuzzleSection  section  =
                        (PuzzleSection)   sections.get( i )           ;
            if (        section                       != null       &&
                        section.getUuid()             != null       &&
                        uuid                          != null       &&
                        section.getUuid().equalsIgnoreCase( uuid )          ) {
                result = i;
                break;
            }
        }

        return        result;
    }

    /**
     * Builds a fresh list from the database on each call, in database order, so positions line up
     * with the adapter's pages. An uninitialized database or a null section list gives an empty
     * list. An exception stops the scan and returns what was collected so far.
     */
    private ArrayList loadSections() {
        ArrayList result = new ArrayList();

        try {
            if (PuzzleListDatabase.isInitialized()) {
                PuzzleListDatabase db = PuzzleListDatabase.peekInstance();
                ArrayList sections = db.getSections(false);
                if (sections != null) {
                    for (int i = 0, n = sections.size(); i < n; ++i) {
                        PuzzleSection section = (PuzzleSection) sections.get(i);
                        int sectionItemCount = section.getItems().size();
                        // leave out two reserved sections, a third one unless it has more than two items, and empty ones
                        if (   !section.getUuid().equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")
                               && !section.getUuid().equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")
                               && (   !section.getUuid().equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B")
                                      || sectionItemCount > 2)
                               && sectionItemCount > 0
                               ) {
                            // For example, a section with the third UUID and 2 items is dropped,
                            // while with 3 items it is kept; any other non-reserved section is
                            // kept with just 1 item.
                            result.add(section);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return result;
    }

    /**
     * The starting section comes from the SectionUUID extra, overridden by the UUID saved in
     * savedInstanceState when the activity is recreated. Any failed precondition (no extras,
     * database not ready, no showable sections) or any exception leaves through onBackPressed,
     * which closes the screen.
     */
    private void restoreSection(Bundle bundle, Bundle savedInstanceState) {
        try {
            if(bundle != null) {
                String sectionUUID = bundle.getString("SectionUUID", "");
                if (savedInstanceState != null)
                    sectionUUID = savedInstanceState.getString("selectedSectionUUID", sectionUUID);

                if (PuzzleListDatabase.isInitialized()) {
                    PuzzleListDatabase db = PuzzleListDatabase.peekInstance();
                    // Paired with removeDataChangeListener in onDestroy.
                    db.addDataChangeListener(this);
                    ArrayList sections = loadSections();
                    if (sections.size() > 0) {
                        int index = indexOfSection(sectionUUID, sections);
                        setupViewPager(sections, index);
                        if (AdManager.isInitialized()) {
                            // Routes pending ad rewards to onPendingReward once the ad manager is
                            // ready.
                            AdManager.getInstance().setPendingRewardListener(this);
                        }
                        sendSectionEvent("puzzle_section_view", "open_section");
                        logViewItem();
                    }
                    else
                        onBackPressed();
                }
                else
                    onBackPressed();
            }
            else
                onBackPressed();
        } catch (Exception e) {
            AppUtils.logException(e);
            onBackPressed();
        }
    }

    //   ======================
    //   Reward related methods
    //   ======================

    private void processRewardedReward(String rewardCode, Intent intent, final int coinReward, int itemId, int tabIndex) {
        // A null rewardCode, an unknown code, or PUZZLE_REWARD without an intent does nothing.
        // Codes are compared ignoring case.
        if(rewardCode != null) {
            // COIN_REWARD credits the coins through addCoins, and only for positive amounts;
            // PUZZLE_REWARD opens the play screen with the intent that was handed over.
            if (rewardCode.equalsIgnoreCase("COIN_REWARD")) {
                AppUtils.logDebug("PuzzleSectionActivity_ND", "processRewardedVideoReward -> COIN_REWARD");
                // Nothing is credited if the database is not initialized.
                if (PuzzleListDatabase.isInitialized()) {
                    if (coinReward > 0) {
                        PuzzleListDatabase db = PuzzleListDatabase.peekInstance();
                        db.addCoins(coinReward);
                    }
                }
            } else if (rewardCode.equalsIgnoreCase("PUZZLE_REWARD") && intent != null) {
                AppUtils.logDebug("PuzzleSectionActivity_ND", "processRewardedVideoReward -> PUZZLE_REWARD");
                // Goes through startActivityDelayed, so after 300 ms this activity and those below
                // it with the same affinity are also finished.
                intent.setClass(this, AppUtils.getPlayActivityClass(this));
                startActivityDelayed(intent, 300L);
            }
        }
    }

    /*
        use reflection to make the touch slop of the view pager's inner
        RecyclerView four times larger, so the pager is less touchy
        ------------------------------------------------------------------------------
    */

    private void increaseTouchSlop()
    {
        // Both fields are private library internals looked up by name. If either lookup or access
        // fails, the stack trace is printed and the default slop stays. For example, a slop of 8
        // becomes 32.
        try {
            Class<?> viewPagerClazz = ViewPager2.class;
            Field recyclerViewField = viewPagerClazz.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(viewPager);
            Class<?> recyclerViewClazz = RecyclerView.class;
            Field touchSlopField = recyclerViewClazz.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            int t = (int) touchSlopField.get(recyclerView);
            touchSlopField.set(recyclerView, t * 4);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
    }

    //========================================================================
    // Event Handlers: lifecycle
    //========================================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the page width is refreshed here: it is recomputed from the screen size for the new
        // orientation and every page is rebound. Before the sections load (adapter null) nothing
        // happens, and exceptions are printed rather than thrown.
        try {
            super.onConfigurationChanged(newConfig);

            if(adapter != null) {
                boolean landscape   = newConfig
                    .orientation    == Configuration
                    .ORIENTATION_LANDSCAPE;
                int    [ ]  screenSize
                            =  AppUtils.getScreenSize(this);
                int itemWidth
                            =  landscape ? screenSize[0] : screenSize[1];
                adapter    .
                      updateWidth
                        (this, itemWidth);
                adapter   .
                         notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class refuses content, the activity stops here, with no layout and no
        // restore scheduled.
        if (!isContentAllowed()) return;

        // Content layout
        // =============================
        super.setContentView(R.layout.activity_puzzle_section_nd);

        // Title bar
        // ==========
        super.setTitleText          (-1);
        super.setTitleIcon          (-1);
        super.setBackStackVisibility(View.VISIBLE);

        // Title bar background
        // --------------------
        super.setTitleBackground(R.drawable.title_bar_frame_no_border);

        // The loading state stays until setupViewPager reveals the body; if the restore fails, the
        // screen is closed instead.
        super.setBodyVisibilityShowLoading(View.INVISIBLE);

        // The restore runs 300 ms later on the handler. Until then adapter and viewPager are null,
        // so data-change callbacks and configuration changes skip their work.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreSection(getIntent().getExtras(), savedInstanceState);
            }
        }, 300L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees Glide's memory cache, then unregisters the data-change listener added in
        // restoreSection.
        Glide.get(this).clearMemory();
        if(PuzzleListDatabase.isInitialized()) {
            PuzzleListDatabase db = PuzzleListDatabase.peekInstance();
            db.removeDataChangeListener(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty UUID is not saved, so restoreSection then keeps the one from the intent extras.
        if(selectedSectionUUID != null && selectedSectionUUID.length() > 0)
            outState.putString("selectedSectionUUID", selectedSectionUUID);
    }


    @Override
    public void    onBackPressed() {
        // finish() follows super so that the screen closes in every case, then the right-hand
        // slide transition plays. restoreSection also uses this method to abandon the screen.
        super.onBackPressed ();
        finish();
        overridePendingTransition(  R.anim.activity_slide_to_right,
                R.anim.activity_leave_to_right   );
    }

    //========================================================================
    // Event Handlers: PuzzleListListener, etc.
    //========================================================================

    @Override
    public void onPendingReward(String rewardCode, Intent intent, final int coinReward, int itemId, int tabIndex) {
        AppUtils.logInfo("PuzzleSectionActivity_ND", "onRewardedVideoPendingReward");
        // Entry point for AdManager's pending rewards; processRewardedReward does the work.
        processRewardedReward(rewardCode, intent, coinReward, itemId, tabIndex);
    }

    @Override
    public void onItemAdded(final String uuid, int sectionCount, int itemCount)
    {
        try {
            // Callbacks that arrive before the pager is built are ignored. After that, the reload
            // is posted to the handler so it runs on the activity's thread, whichever thread sends
            // the notice. loadSections reapplies the section filter, so a new item can make a
            // hidden section appear.
            if (viewPager == null  ||
                adapter   == null     ) return;

            Runnable  task  =  new Runnable(   ) {
                              @Override
                              public void run(   ) {
                                try {
                                        if(AppUtils.isTestDevice())
                                       showToastMessage("onSectionAdded");
                                        AppUtils.logDebug("PuzzleSectionActivity_ND", "onSectionAdded " + uuid);
                                        adapter .setSections(loadSections());
                                        adapter .notifyDataSetChanged();
                                    }
                                catch (Exception e) {
                                        AppUtils.logException(e);
                                    }
                                }
                             };
            handler.post         (task );
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void    onItemUpdated(final String uuid, int sectionCount, int itemCount) {
                try {
                    // Unlike the add and delete paths, an update swaps in the new list only when
                    // the changed UUID still matches a shown section, and then asks the adapter to
                    // select that index. If the section is now filtered out or gone, nothing
                    // changes.
                    if (viewPager == null  ||
                        adapter   == null     ) return;

                    Runnable  task  =   new Runnable(    ) {
                                                    @Override
                                                    public void run(    ) {
                                                           try {
                                                               if(AppUtils.isTestDevice())
                                                               showToastMessage("onSectionChanged");

                                                               ArrayList   sections
                                                                     =     loadSections   (         );
                                                               if(sections.size()>0) {
                                                                  int index =    indexOfSection   (
                                                                                                    uuid
                                                                                                  , sections
                                                                                                );
                                                                  if(index!=-1) {
                                                                   adapter    .setSections(sections);
                                                                   adapter    .selectIndex(   index);
                                                                   AppUtils   .logDebug   (
                                                                                          "PuzzleSectionActivity_ND",
                                                                                          "onSectionChanged " + index
                                                                                          );
                                                                   }
                                                               }
                                                           } catch (Exception e) {
                                                               AppUtils.logException(e);
                                                           }
                                                        }
                                                };
                    handler.post(   task   );
                }
                catch (Exception e) {
                    AppUtils.logException(e);
                }
    }

    @Override
    public void onItemDeleted(final String uuid, int sectionCount, int itemCount) {
        try {
            // Same reload as onItemAdded. A section that drops to zero items disappears from the
            // pages.
            if (viewPager == null  ||
                adapter   == null     ) return;

            Runnable  task  =  new Runnable() {
                                    @Override
                                    public void run(   ) {
                                        try {
                                            if(AppUtils.isTestDevice())
                                              showToastMessage("onSectionRemoved");
                                              AppUtils.logDebug("PuzzleSectionActivity_ND", "onSectionRemoved " + uuid);
                                              adapter  .       setSections(loadSections());
                                              adapter  .       notifyDataSetChanged();
                                    } catch (  Exception   e     ) {
                                             AppUtils .  logException(e);
                                     }
                                    }
                                 };
            handler.post(   task   );
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
    
    @Override
    public void onDataReset() {
        try {
            // A full data reset reloads all sections in the same way.
            if (viewPager == null  ||
                adapter   == null     ) return;

            Runnable  task  =   new Runnable(                  ) {
                                                @Override
                                                public void run(                  ) {
                                                    try {
                                                         if(AppUtils.isTestDevice())
                                                            showToastMessage("onMajorChange");
                                                         AppUtils.logDebug("PuzzleSectionActivity_ND", "onMajorChange ");
                                                         adapter .setSections(    loadSections());
                                                         adapter .notifyDataSetChanged();
                                                    } catch (Exception e) {
                                                             AppUtils.logException(e);
                                                    }
                                                }
                                            };
            handler.post(   task   );
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onSectionSelected(PuzzleSection section)
    {
    }

    @Override
    public void   onPuzzleSelected(CatalogItem  item, String sectionUUID) {
        // Leaf items (no sub-items) go to the configuration dialog to start a puzzle. Items with
        // sub-items open as a category screen that is given the parent section UUID.
        if (item.getSubItems().size() == 0) {
            addItemToConfig(item);
        }
        else {
            openCategory(item, sectionUUID);
        }
    }

    private void selectSection(int tabIndex) {
        try {
            // A negative index, or a null section from the adapter, leaves the previous selection
            // in place. Exceptions are logged, not thrown.
            if (adapter != null  &&
                tabIndex > -1       )
            {
                PuzzleSection section = adapter.getSection(tabIndex);
                if (section != null) {
                    currentSection = section;
                    selectedSectionUUID = section.getUuid();
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }


    private void openCategory(CatalogItem item, String sectionUUID) {
        // The category screen receives the item as JSON, its parent section UUID and the item's
        // rank under paletteColor. This activity stays on the back stack, unlike on the play path.
        Intent activity  =  new Intent(this, PuzzleCategoryActivity_ND.class);
        activity.putExtra   ("PuzzleListSectionItem" , item    .toJsonString ());
        activity.putExtra   ("parentSectionUUID"     , sectionUUID             );
        activity.putExtra   ("paletteColor"          , item    .             getRank());

        Glide.get(this)
                  .clearMemory(  );
        startActivity(activity);
        overridePendingTransition(
                R.anim.activity_slide_to_left,
                R.anim.activity_leave_to_left
        );
    }

    @Override
    public void    onLoadingChanged(boolean loading) {
        // The title bar shows while a page is loading and hides once loading ends.
        if (loading)
            super.showTitleBar();
        else
            super.hideTitleBar();
    }

    private void addItemToConfig(CatalogItem item) {
        // Does nothing until the DialogHost is ready. An item is offered only if
        // refreshSubscriptionStatus(true) returns true or its price is 0; other items are ignored
        // here.
        if(configSelector != null) {
           if (item.refreshSubscriptionStatus(true) || item.getPrice() == 0) {
            configSelector.setPuzzle(item);
            configSelector.showDialog();
           }
        }
   }

    private void startActivityDelayed(final Intent intent, long delay) {
        // Waits delay ms, then starts the intent and plays the left slide. finishAffinity then
        // finishes this activity and those below it in the task with the same affinity, and the
        // selector is made non-cancelable. Nothing is posted for a null intent.
        if (intent != null && handler   != null) {
            Runnable task   =  new Runnable () {
                                @Override
                                public void run() {
                                    startActivity              (intent               );
                                    overridePendingTransition  (
                                                                 R.anim.activity_slide_to_left,
                                                                 R.anim.activity_leave_to_left
                                                               );
                                    ActivityCompat.finishAffinity(PuzzleSectionActivity_ND.this);
                                    configSelector.setCancelableFlag(false);
                                }
                            };

            handler.postDelayed          (task , delay);
        }
    }

    @Override
    public void onDeleteRequested(final CatalogItem item) {
        // Only deletable items get the prompt, and only when the database instance is available.
        // An open confirmation is reused rather than stacked, and configure refreshes its texts
        // and icons before show.
        if (item.isDeletable()) {
            final PuzzleListDatabase  database   =  PuzzleListDatabase.peekInstance();
            if (database != null) {
                // ask the user to confirm the delete operation...
                // -----------------------------------------------
                if (confirmDialog == null) {
                    confirmDialog =  new ConfirmationDialog(
                                                               this
                                                             , true
                                                             , new  ConfirmationDialog.ConfirmationListener() {
                                                                                @Override
                                                                                public void onDismissed() {
                                                                                    confirmDialog = null;
                                                                                }
                                                                                @Override
                                                                                public void onResponse(String result) {
                                                                                    // The null check ignores a response that comes after
                                                                                    // the dialog has already been cleared. Only a
                                                                                    // Positive result, compared ignoring case, removes
                                                                                    // the puzzle by UUID; any other answer just closes
                                                                                    // the dialog.
                                                                                    if (confirmDialog != null) {
                                                                                        if (result.equalsIgnoreCase("Positive")) {
                                                                                            database.removePuzzle(item.getUuid());
                                                                                        }
                                                                                        confirmDialog.dismiss();
                                                                                        confirmDialog  =  null;
                                                                                    }
                                                                                }
                                                                             }
                                                           );
                }
                confirmDialog.configure
                        (
                            R.string.please_confirm
                          , R.drawable.ic_highlight_off_white_48dp

                            // message

                          , R.string.agree_to_delete_list_item

                            // yes button

                          , R.string.yes_sure
                          , R.drawable.ic_check_gold_48dp

                            // no button

                          , R.string.cancel
                          , R.drawable.ic_clear_white_48dp
                          , -1
                          , -1
                        );
                confirmDialog.show();
            }
        }
   }
}
