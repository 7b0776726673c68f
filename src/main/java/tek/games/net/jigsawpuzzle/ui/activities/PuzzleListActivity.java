/*
 * Builds and runs the main puzzle list screen: it loads the catalog off the main thread, binds it
 * to a RecyclerView, then creates a set of reusable dialogs and decides which startup prompt to
 * show, if any. Startup is a chain of delayed posts on uiHandler: onCreate, startDataLoad,
 * buildPuzzleList (background thread), setupRecyclerView, first global layout, postLayoutInit,
 * initConsentAndAds, and finally showStartupDialogs once consent handling reports back. Persistent
 * state (session counter, reward and booster flags, timestamps, hint counters) lives in
 * SettingManager string settings, and many decisions compare those values against elapsed-realtime
 * or wall-clock milliseconds. Coins flow through PuzzleListDatabase and reward videos through
 * AdManager, whose callbacks end in grantVideoReward or grantRewardAfterDelay. Catalog change
 * callbacks are relayed to the adapter on the UI thread.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import ads.AdManager;
import ads.PersonalizedAdsConsentManager;

import app.catalog.CatalogItem;
import app.catalog.PuzzleItem;
import app.catalog.PuzzleListDatabase;
import app.catalog.PuzzleSection;

import app.config.AppUtils;
import app.config.BoardConfig;
import app.config.CounterStore;
import app.config.LaunchParams;
import app.config.NotificationScheduler;
import app.config.PermissionHelper;
import app.config.SettingManager;

import dialogs.ConfirmationDialog;
import dialogs.DialogHost;
import dialogs.PurchaseDialog;
import dialogs.RewardDialog;
import dialogs.SortSectionDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import listing.PuzzleListAdapter;
import listing.PuzzleListRow;
import listing.PuzzleViewHolder;
import puzzlelist.PuzzleListListener;
import sorting.SortOrder;


import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Main list activity; it also receives catalog change events, list clicks and pending
 * rewarded-video results, and is registered for the last two only after the list has been laid
 * out.
 */
public
class PuzzleListActivity extends CustomAppThemedActivityBase implements PuzzleListListener, PuzzleListDatabase.DataChangeListener, AdManager.PendingRewardListener
{
	/**
	 * Adapter built on the background thread in buildPuzzleList and attached in setupRecyclerView;
	 * null until then, so callbacks check it first.
	 */
	private PuzzleListAdapter puzzleAdapter;

	/**
	 * Shared catalog and coin store; set in buildPuzzleList, cleared and unregistered in
	 * onDestroy.
	 */
	private PuzzleListDatabase puzzleRepository;

	private CustomLinearLayoutManager layoutManager;
	/**
	 * Package-visible and assigned only in setupRecyclerView, so any use before the first layout
	 * must null-check it.
	 */
	RecyclerView                      puzzleRecycler;

	/**
	 * The dialogs below are created asynchronously in setupDialogs and assigned inside their
	 * creation callbacks, so each one can still be null for a short time after startup.
	 */
	private DialogHost configSelectionDialog;
	private ConfirmationDialog deleteConfirmDialog;
	private ConfirmationDialog rateDialog;
	private ConfirmationDialog shareDialog;
	private ConfirmationDialog dailyRewardDialog;
	private PurchaseDialog   purchaseDialog;
	/**
	 * Item passed to the last showPurchaseDialog call; the purchase listener reads it when the
	 * user confirms.
	 */
	private CatalogItem      purchaseItem;
	private RewardDialog     rewardNotificationDialog;
	private ConfirmationDialog iosAnnouncementDialog;
	private ConfirmationDialog reconsentDialog;
	private SortSectionDialog  sortDialog;

	/**
	 * Created with no explicit Looper, so it binds to the thread that constructs the activity (the
	 * main thread); every delayed UI step and the work from background threads is posted through
	 * it.
	 */
	final Handler uiHandler           = new Handler();
	/**
	 * Epoch milliseconds of the most recent scroll state change; refreshVisibleItems skips its
	 * refresh until a full second has passed since this time.
	 */
	long          lastScrollTime      = 0L;
	/**
	 * Re-entry guard for requestRewardVideo; set before a video is requested and cleared by
	 * grantVideoReward, by an unwatched close, or when the daily reward dialog is rebuilt.
	 */
	private boolean rewardVideoPending = false;

	private AdManager rewardVideoManager;
	private CounterStore counterStore;

	/**
	 * Logs an analytics event with a single "action" string parameter.
	 */
	private void trackEvent(String eventName, String action){
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		AppUtils.logAnalyticsEvent(this.getApplicationContext(), eventName, bundle);
	}

	/**
	 * Only the dialogs made in setupDialogs are checked; the delete and sort dialogs are created
	 * on demand and are not needed at startup.
	 */
	private boolean areDialogsReady(){
		return configSelectionDialog != null && rateDialog != null && shareDialog != null
			&& dailyRewardDialog != null && purchaseDialog != null && rewardNotificationDialog != null
			&& iosAnnouncementDialog != null && reconsentDialog != null;
	}

	/**
	 * Persists the user's notification choice as a string setting. Refusal is logged as a user
	 * property and event; acceptance asks for the system notification permission after 1500 ms if
	 * it is still required.
	 */
	private void setLocalNotifications(boolean isAllowed){
		SettingManager.getInstance(this).putSetting("allowLocalNotifications", String.valueOf(isAllowed));
		if(!isAllowed){
			AppUtils.setAnalyticsUserProperty(this, "allow_rewardNotification", String.valueOf(isAllowed));
			Bundle allowNotificationsAppEventParams = new Bundle();
			allowNotificationsAppEventParams.putBoolean("allowNotifications", isAllowed);
			AppUtils.logAnalyticsEvent(this, "own_notification_refused", allowNotificationsAppEventParams);
		}
		else
		{
			NotificationScheduler
				  .showNotificationPermissionDialogIfNeeded(this, 1500L);
		}
	}

	/**
	 * After one second, refreshes every visible row holder, but only when the list has been idle
	 * and no scroll state change has happened for at least 1000 ms. The loop stops as soon as
	 * scrolling resumes, so a fling mid-refresh leaves the remaining rows untouched.
	 */
	private void refreshVisibleItems(){
		if(uiHandler != null){
			uiHandler.postDelayed(new Runnable(){
				@Override
				public void run(){
					try {
						Date currentTime = new Date();
						long timeDiff = currentTime.getTime() - lastScrollTime;
						if (timeDiff >= 1000 && layoutManager != null
								&& puzzleRecycler != null
								&& puzzleRecycler.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
							// Positions are layout positions; findViewHolderForLayoutPosition
							// returns null for rows not currently attached, which the instanceof
							// check filters out.
							int start = layoutManager.findFirstVisibleItemPosition();
							int end = layoutManager.findLastVisibleItemPosition();
							for (int position = start; position <= end; position++) {
								if (puzzleRecycler.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
									RecyclerView.ViewHolder holder = puzzleRecycler.findViewHolderForLayoutPosition(position);
									if (holder instanceof PuzzleViewHolder) {
										((PuzzleViewHolder) holder).refreshPosition(position);
									}
								} else {
									break;
								}
							}
						}
					}catch (Exception e){AppUtils.logException(e);}
				}
			}, 1000);
		}
	}

	/**
	 * Reports whether any startup or prompt dialog is on screen; the sort dialog is not included,
	 * so it never blocks startup prompts.
	 */
	private boolean isDialogShowing(){
		boolean isShowing = false;
		if(configSelectionDialog != null && configSelectionDialog.isShowing()){ isShowing = true; }
		if(deleteConfirmDialog != null && deleteConfirmDialog.isShowing()){ isShowing = true; }
		if(rateDialog != null && rateDialog.isShowing()){ isShowing = true; }
		if(shareDialog != null && shareDialog.isShowing()){ isShowing = true; }
		if(dailyRewardDialog != null && dailyRewardDialog.isShowing()){ isShowing = true; }
		if(purchaseDialog != null && purchaseDialog.isShowing()){ isShowing = true; }
		if(rewardNotificationDialog != null && rewardNotificationDialog.isShowing()){ isShowing = true; }
		if(iosAnnouncementDialog != null && iosAnnouncementDialog.isShowing()){ isShowing = true; }
		if(reconsentDialog != null && reconsentDialog.isShowing()){ isShowing = true; }
		return isShowing;
	}

	/**
	 * Final step for a daily-reward video: dismisses the daily dialog, queues the coin grant 150
	 * ms later with bonus display and permission prompt enabled, logs the result and releases the
	 * rewardVideoPending guard. onWatched false still grants rewardAmount but marks the analytics
	 * payload with hasError.
	 */
	private void grantVideoReward(int rewardAmount, int bonusCoins, int bonusValue, boolean onWatched){
		try {
			AppUtils.logDebug("PuzzleListActivity", "awardCoinsForWatchingRewardVideo");
			if (dailyRewardDialog != null) {
				dailyRewardDialog.dismiss();
			}

			// Coins are added immediately inside grantRewardAfterDelay; only the feedback runnable
			// waits for the 150 ms delay.
			grantRewardAfterDelay(rewardAmount, bonusCoins, bonusValue, onWatched, 150, true, true);

			/* rewarded video analytics */
			Bundle payload = new Bundle();
			payload.putString("purchase_item_price", String.valueOf(rewardAmount));
			payload.putString("purchase_item_id", "dailyRewardVideo");
			payload.putString("action", "on_reward_Video_watched");
			payload.putBoolean("hasError", !onWatched);
			AppUtils.logAnalyticsEvent(this.getApplicationContext(), "in_app_billing", payload);

			if(!onWatched){
				trackEvent("rewarded_video_stats", "dailyRVideo_watched_has_error");
			}
			else
			{
				trackEvent("rewarded_video_stats", "dailyRVideo_watched");
			}
			rewardVideoPending = false;

		}catch (Exception e){AppUtils.logException(e);}
	}

	/**
	 * Runs on the background thread started by startDataLoad. It reads the sections, chooses the
	 * sort order from settings and builds the adapter, then hands the view work back to the UI
	 * thread because views may only be touched there.
	 */
	private void buildPuzzleList(final Bundle savedInstanceState){
		counterStore = CounterStore.getInstance(this);
		puzzleRepository = PuzzleListDatabase.getInstance(this);
		ArrayList rootItems = puzzleRepository.getSections(true);

		// build layouts
		int[] screenSizes = AppUtils.getScreenSize(this);
		boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		int deviceWidth = isLandscape ? screenSizes[0] : screenSizes[1];
		int deviceHeight = isLandscape ? screenSizes[1] : screenSizes[0];

		// Sorting defaults to putting completed items last unless the user turned that setting
		// off.
		SortOrder sortOrder = SettingManager.getInstance(this)
			  .getBoolean("sortItemsByCompletedLast", true) ?
			  SortOrder.DEFAULT_COMPLETED_LAST : SortOrder.DEFAULT;

		puzzleAdapter = new PuzzleListAdapter(rootItems,
			  sortOrder,
			  deviceWidth,
			  deviceHeight,
			  this,
			  this
		);

		// The RecyclerView setup must run on the UI thread; posting through uiHandler moves it off
		// this background thread.
		uiHandler.postDelayed(new Runnable(){
			@Override
			public void run(){
				setupRecyclerView(savedInstanceState);
			}
		}, 50);

		trackEvent("PuzzleListActivity", "buildData");
	}

	/**
	 * Creates every reusable dialog. Each creation is asynchronous and stores the dialog into its
	 * field from the ready callback, which is why showStartupDialogs polls areDialogsReady before
	 * using them. Responses arrive as the strings "Positive", "Negative" or "Neutral", compared
	 * case-insensitively.
	 */
	private void setupDialogs(){

		DialogHost.show(this, new DialogHost.ResultListener(){
			@Override
			public void onResult(Intent result){
				AppUtils.logInfo("PuzzleListActivity", "onConfigurationSelected");

				// The chosen configuration comes back as an Intent; it is reused as the launch
				// Intent and only its target class changes, going through an interstitial screen
				// first when the result asks for one.
				if(result.getBooleanExtra("showInterstitial", false)){
					result.setClass(PuzzleListActivity.this, TransientInterstitialActivity.class);
					startActivityDelayed(result, 150);
				}else{
					result.setClass(PuzzleListActivity.this, AppUtils.getPlayActivityClass(PuzzleListActivity.this));
					startActivityDelayed(result, 300);
				}

			}

			@Override
			public void onCompleted(){

			}
		}, new DialogHost.ReadyCallback(){

			@Override
			public void onReady(DialogHost dialog){
				configSelectionDialog = dialog;
			}
		});

		PurchaseDialog.show(
			  PuzzleListActivity.this,
			  new PurchaseDialog.PurchaseDialogListener(){
				  @Override
				  public void onPurchase(CatalogItem item, int listIndex){
					  // purchaseItem is the item remembered by showPurchaseDialog; when it is null
					  // the dialog is only dismissed.
					  if(purchaseItem != null){
						  // the puzzle is stored as bought, for free, and its price spent
						  purchaseItem.setPrice(0);
						  // listIndex from the dialog is what is handed to spendCoins, after which
						  // the coin labels and visible rows are refreshed.
						  puzzleRepository.addToPurchased(CatalogItem.fromJson(purchaseItem.toJson(false)));
						  puzzleRepository.spendCoins(listIndex);
						  refreshResourceLabelsOnUi(true);
						  refreshVisibleItems();
					  }
					  purchaseDialog.dismiss();
				  }

				  @Override
				  public void onPurchaseRefused(){
					  if(purchaseDialog != null){
						  purchaseDialog.dismiss();
					  }
				  }

				  @Override
				  public void onPlayOthers(ArrayList itemsToRestore){
					  if(purchaseDialog != null){
						  purchaseDialog.dismiss();
					  }
				  }


				  @Override
				  public void onBuyCoins(){
					  if(purchaseDialog != null){
						  // The coin store opens before the purchase dialog closes.
						  openInAppPurchase(false);
						  purchaseDialog.dismiss();
					  }
				  }

				  @Override
				  public void onClosed(){

				  }

			  },
			  new PurchaseDialog.PurchaseDialogCallback(){

				  @Override
				  public void onCreated(PurchaseDialog dialog){
					  purchaseDialog = dialog;
				  }
			  });

		ConfirmationDialog.createAsync(
			  PuzzleListActivity.this,
			  true,
			  new ConfirmationDialog.ConfirmationListener(){
				  @Override
				  public void onResponse(String response){
					  if(rateDialog != null){
						  // Button roles for the rate dialog: Positive is "not now", Negative is
						  // "never", Neutral is "rate now"; any response dismisses it.
						  if(response.equalsIgnoreCase("Positive")){
							  // NOT now
							  trackEvent("PeriodicalRate", "cancel");
						  }
						  else if(response.equalsIgnoreCase("Negative")){
							  // NEVER
							  trackEvent("PeriodicalRate", "never");
							  // "Never" is stored only for users with at least 12 sessions;
							  // earlier refusals leave askUserToRate on, so the prompt can come
							  // back.
							  int counter = SettingManager.getInstance(PuzzleListActivity.this).getInt("appUsageCounter", 0);
							  if(counter >= 12){
								  SettingManager.getInstance(PuzzleListActivity.this)
										.putSetting("askUserToRate", "false");
							  }
						  }
						  else if(response.equalsIgnoreCase("Neutral")){
							  // RATE now
							  trackEvent("PeriodicalRate", "rate");
							  requestInAppReview(new ResultCallback(){
								  @Override
								  public void onResult(Object result){
									  try {
										  // A true result means the ReviewManager flow ran;
										  // setting inAppReviewCounter to 10 makes
										  // requestInAppReview's counter-equals-zero gate fail on
										  // later calls, and LastRateTime becomes non-zero, which
										  // stops the periodic rate prompt.
										  if ((Boolean) result) {
											  trackEvent("PeriodicalRate", "rateInApp");
											  SettingManager.getInstance(PuzzleListActivity.this)
													.putSetting("LastRateTime", String.valueOf(new Date().getTime()));
											  SettingManager.getInstance(PuzzleListActivity.this)
													.putSetting("inAppReviewCounter", "10");
										  } else {
											  trackEvent("PeriodicalRate", "rateDialog");

											  // When the ReviewManager flow is unavailable, the
											  // settings fragment's own rate dialog is used
											  // instead.
											  if (settingsMenuFragment != null) {
												  settingsMenuFragment.showRateDialog(false);
											  }
										  }
									  }catch (Exception e){AppUtils.logException(e);}
								  }
							  });
						  }

						  rateDialog.dismiss();
					  }
				  }

				  @Override
				  public void onDismissed(){
					  trackEvent("PeriodicalRate", "close");
				  }

			  },
			  new ConfirmationDialog.ConfirmationCallback(){

				  @Override
				  public void onCreated(ConfirmationDialog dialog){
					  rateDialog = dialog;
					  // The nine configure arguments are title, icon, message, then label and icon
					  // for the positive, negative and neutral buttons; -1 leaves a button unset.
					  rateDialog.configure(
							R.string.enjoying_game,
							R.drawable.ic_grade_white_48dp,
							R.string.please_rate_us_message,
							-1,
							-1,
							R.string.no_thanks,
							R.drawable.ic_close_white_48dp,
							R.string.rate,
							R.drawable.ic_grade_gold_48dp
					  );
					  rateDialog.usePositiveDefaultStyle();
					  rateDialog.useNeutralRecommendedStyle();
					  rateDialog.setCanceledOnTouchOutside(false);
					  rateDialog.setCloseVisible(true);
				  }

			  });

		ConfirmationDialog.createAsync(
			  PuzzleListActivity.this,
			  true,
			  new ConfirmationDialog.ConfirmationListener(){
				  @Override
				  public void onResponse(String response){
					  if(shareDialog != null){
						  // Only "never" is persisted; "not now" simply dismisses and the share
						  // prompt stays eligible.
						  if(response.equalsIgnoreCase("Positive")){
							  // NOT now
						  }
						  else if(response.equalsIgnoreCase("Negative")){
							  // NEVER
							  SettingManager.getInstance(PuzzleListActivity.this)
									.putSetting("askUserToShare", "false");
						  }
						  else if(response.equalsIgnoreCase("Neutral")){
							  // SHARE now
							  if(settingsMenuFragment != null){
								  settingsMenuFragment.shareApp();
							  }
						  }

						  shareDialog.dismiss();
					  }
				  }

				  @Override
				  public void onDismissed(){

				  }

			  },
			  new ConfirmationDialog.ConfirmationCallback(){

				  @Override
				  public void onCreated(ConfirmationDialog dialog){
					  shareDialog = dialog;
					  shareDialog.configure(
							R.string.share_us,
							R.drawable.ic_share_white_48dp,
							R.string.please_share_us_message,
							-1,
							-1,
							R.string.no_thanks,
							R.drawable.ic_close_white_48dp,
							R.string.share,
							R.drawable.ic_share_gold_48dp
					  );
					  shareDialog.usePositiveDefaultStyle();
					  shareDialog.useNeutralRecommendedStyle();
					  shareDialog.setCanceledOnTouchOutside(false);
					  shareDialog.setCloseVisible(true);
				  }

			  });

		ConfirmationDialog.createAsync(
			  PuzzleListActivity.this,
			  true,
			  new ConfirmationDialog.ConfirmationListener(){
				  @Override
				  public void onResponse(String response){
					  // Neutral collects 50 free coins after 100 ms. Positive starts a rewarded
					  // video worth 150 coins and leaves the dialog open; the video callbacks
					  // dismiss or reconfigure it later.
					  if(dailyRewardDialog != null){
						  Bundle reward_called_event = new Bundle();
						  if(response.equalsIgnoreCase("Neutral")){
							  reward_called_event.putBoolean("collect_returning_reward", true);
							  dailyRewardDialog.dismiss();
							  grantRewardAfterDelay(50, 0, 0, true, 100, false, true);
						  }
						  else if(response.equalsIgnoreCase("Negative")){
							  // cancel
							  reward_called_event.putBoolean("cancel_returning_reward", true);
							  dailyRewardDialog.dismiss();
						  }
						  else if(response.equalsIgnoreCase("Positive")){
							  // reward video
							  reward_called_event.putBoolean("collect_returning_reward_video", true);
							  requestRewardVideo(150);
						  }

						  AppUtils.logAnalyticsEvent(PuzzleListActivity.this, "returning_reward", reward_called_event);
					  }
				  }

				  @Override
				  public void onDismissed(){
					  // Closing the dialog by any path also hides the returning-reward button.
					  setReturningRewardOnUi(View.GONE, null, false, false);
				  }

			  },
			  new ConfirmationDialog.ConfirmationCallback(){

				  @Override
				  public void onCreated(ConfirmationDialog dialog){
					  dailyRewardDialog = dialog;
					  dailyRewardDialog.configure(
							R.string.daily_reward,
							R.drawable.ic_reward_with_star_white_48dp,
							R.string.daily_reward_message,
							R.string.collect_more_reward,
							R.drawable.ic_ad_play_white_48dp,
							R.string.cancel,
							R.drawable.ic_clear_white_48dp,
							R.string.collect_reward,
							R.drawable.ic_puzzle_gold_coin_48dp
					  );
				  }

			  });


		RewardDialog.show(PuzzleListActivity.this, true,
			  new RewardDialog.RewardDialogCallback(){

				  @Override
				  public void onCreated(RewardDialog dialog){
					  rewardNotificationDialog = dialog;
					  rewardNotificationDialog.setCanceledOnTouchOutside(false);
				  }
			  });

		ConfirmationDialog.createAsync(
			  PuzzleListActivity.this,
			  true,
			  new ConfirmationDialog.ConfirmationListener(){
				  @Override
				  public void onResponse(String response){
					  if(iosAnnouncementDialog != null){
						  // Only the Neutral "share" button has an effect: it stores a seen count
						  // of 100, far above the limit of 2 checked in showPeriodicDialogs, so
						  // the announcement is not offered again.
						  if(response.equalsIgnoreCase("Positive")){
							  // NOT now
						  }
						  else if(response.equalsIgnoreCase("Negative")){
							  // NEVER
						  }
						  else if(response.equalsIgnoreCase("Neutral")){
							  // share & hide
							  if(settingsMenuFragment != null){
								  SettingManager.getInstance(PuzzleListActivity.this)
										.putSetting("seenIosAnnouncementCount", "100");
								  settingsMenuFragment.shareApp();
							  }
						  }

						  iosAnnouncementDialog.dismiss();
					  }
				  }

				  @Override
				  public void onDismissed(){

				  }

			  },
			  new ConfirmationDialog.ConfirmationCallback(){

				  @Override
				  public void onCreated(ConfirmationDialog dialog){
					  iosAnnouncementDialog = dialog;
					  iosAnnouncementDialog.configure(
							R.string.ios_version,
							R.drawable.ic_apple_logo_48dp,
							R.string.please_share_ios_version_message,
							R.string.close,
							R.drawable.ic_clear_white_48dp,
							-1,
							-1,
							R.string.share,
							R.drawable.ic_share_gold_48dp
					  );
					  iosAnnouncementDialog.usePositiveDefaultStyle();
					  iosAnnouncementDialog.useNeutralRecommendedStyle();
					  iosAnnouncementDialog.setCanceledOnTouchOutside(false);
				  }

			  });

		ConfirmationDialog.createAsync(
			  PuzzleListActivity.this,
			  true,
			  new ConfirmationDialog.ConfirmationListener(){
				  @Override
				  public void onResponse(String response){
					  if(reconsentDialog != null){
						  // Accepting opens the consent form and sets the hint count to 100.
						  if(response.equalsIgnoreCase("Positive")){
							  // OK - load consent form
							  // 100 = ok
							  trackEvent("cmp_consent_amendment", "positive");
							  PersonalizedAdsConsentManager consentManager =
									PersonalizedAdsConsentManager.getOrCreate(PuzzleListActivity.this);
							  consentManager.showConsentForm(PuzzleListActivity.this, getConsentOptions());
							  SettingManager.getInstance(PuzzleListActivity.this)
									.putSetting("reconsentingDialogHintCount", "100");
						  }
						  else if(response.equalsIgnoreCase("Negative")){
							  // CANCEL
							  trackEvent("cmp_consent_amendment", "negative");
							  // The count read here was already incremented when the dialog was
							  // shown. Trace: shown at 0 stores 1, at 1 stores 2, at 2 stores 3,
							  // so a refusal on the third showing sees 3 and is stored as 100.
							  int counter = SettingManager.getInstance(PuzzleListActivity.this)
									.getInt("reconsentingDialogHintCount", 0);
							  if(counter > 2){
								  // don't bother showing again
								  SettingManager.getInstance(PuzzleListActivity.this)
										.putSetting("reconsentingDialogHintCount", "100");
							  }
						  }
						  reconsentDialog.dismiss();
					  }
				  }

				  @Override
				  public void onDismissed(){

				  }

			  },
			  new ConfirmationDialog.ConfirmationCallback(){

				  @Override
				  public void onCreated(ConfirmationDialog dialog){
					  reconsentDialog = dialog;
					  reconsentDialog.configure(
							R.string.reconsent_dialog_title_1,
							R.drawable.ic_info_outline_white_48dp,
							R.string.reconsent_dialog_body_1,
							R.string.reconsent_dialog_positive_button1,
							R.drawable.ic_check_gold_48dp,
							R.string.no_thanks,
							R.drawable.ic_clear_white_48dp,
							-1,
							-1
					  );
					  reconsentDialog.setCanceledOnTouchOutside(false);
				  }

			  });

	}

	/**
	 * Runs on the UI thread once the adapter exists. Attaches a vertical layout manager, skips the
	 * larger view cache on low memory, and waits for the first global layout before revealing the
	 * list and continuing startup.
	 */
	private void setupRecyclerView(final Bundle savedInstanceState){
		try {
			layoutManager = new CustomLinearLayoutManager(PuzzleListActivity.this,
				  LinearLayoutManager.VERTICAL, false);

			puzzleRecycler = findViewById(R.id.puzzleLists);
			puzzleRecycler.setLayoutManager(layoutManager);
			puzzleRecycler.setHasFixedSize(true);
			if(!AppUtils.isLowMemory()){
				puzzleRecycler.setItemViewCacheSize(puzzleAdapter.getCacheSize());
			}
			puzzleRecycler.setAdapter(puzzleAdapter);
			// Every scroll state change stamps lastScrollTime; when scrolling stops, the title bar
			// is shown only if the very first item is fully visible, and the visible rows are
			// refreshed.
			puzzleRecycler.addOnScrollListener(new RecyclerView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState){
					super.onScrollStateChanged(recyclerView, newState);
					Date currentTime = new Date();
					lastScrollTime = currentTime.getTime();
					if(newState == RecyclerView.SCROLL_STATE_IDLE){
						int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
						if(firstCompletelyVisibleItemPosition == 0){
							PuzzleListActivity.super.showTitleBar();
						}else{
							PuzzleListActivity.super.hideTitleBar();
						}
						refreshVisibleItems();
					}
				}
			});

			puzzleRecycler.getViewTreeObserver()
				  .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					  @Override
					  public void onGlobalLayout(){
						  // The listener is removed before the work runs so that later layout
						  // passes do not restart the startup chain.
						  puzzleRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						  setBodyVisibilityHideLoading(View.VISIBLE);
						  postLayoutInit(savedInstanceState);
					  }
				  });
		} catch(Exception e){ AppUtils.logException(e); }
	}

	/**
	 * A pending booster with no active one is offered through the booster dialog when nothing else
	 * is on screen, and the pending flag is cleared only if that dialog actually showed. If
	 * another dialog is already up, the booster is activated directly instead. Any other state
	 * just clears the pending flag.
	 */
	private void checkPendingBooster(){
		boolean activeRewardBooster = SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false);
		boolean pendingRewardBooster = SettingManager.getInstance(this)
			  .getBoolean("hasPendingRewardBooster", false);
		if(pendingRewardBooster && !activeRewardBooster){
			// show pending booster dialog
			if(!isDialogShowing()){
				boolean dialogIsShowing = showBoosterDialog("pendingBooster", 1);
				if(dialogIsShowing){
					// the pending booster has been offered
					SettingManager.getInstance(this)
						  .putSetting("hasPendingRewardBooster", "false");
				}
			}else{
				// set rocket as active
				SettingManager.getInstance(this)
					  .putSetting("hasPendingRewardBooster", "false");
				SettingManager.getInstance(this)
					  .putSetting("hasActiveRewardBooster", "true");

				updateScoreBoosterOnUi(false);
			}
		}else{
			SettingManager.getInstance(this)
				  .putSetting("hasPendingRewardBooster", "false");
		}

	}

	/**
	 * The region flag is what gets passed to the consent manager as its option value.
	 */
	private boolean getConsentOptions(){
		return AppUtils.isUsRegion(this);
	}

	/**
	 * Called before every navigation away from this screen.
	 */
	private void pauseAds(){
		AdManager.initialize(this).onPause();
	}

	/**
	 * Resets both booster flags and redraws the booster indicator as inactive.
	 */
	private void clearBoosterState(){
		SettingManager.getInstance(this).putSetting("hasActiveRewardBooster", "false");
		SettingManager.getInstance(this).putSetting("hasPendingRewardBooster", "false");
		updateScoreBoosterOnUi(false);
	}

	/**
	 * Second half of startup, run after the first layout. Dialog creation starts here, then this
	 * activity subscribes to catalog changes and pending rewards, and finally the consent check
	 * runs with a ResultDelayer that carries the bundle forward.
	 */
	private void initConsentAndAds(Bundle savedInstanceState){

		setupDialogs();

		if(puzzleRepository != null) {
			puzzleRepository.addDataChangeListener(this);
		}

		if(rewardVideoManager != null){
			rewardVideoManager.setPendingRewardListener(this);
		}

		PersonalizedAdsConsentManager consentManager =
			  PersonalizedAdsConsentManager.getOrCreate(PuzzleListActivity.this);
		consentManager.checkAdsEligibility(PuzzleListActivity.this, false, getConsentOptions(),
			  new ResultDelayer(this, savedInstanceState));
	}

	/**
	 * Shows at most one startup prompt, in priority order: a notification payload, then a launch
	 * event, then the periodic prompts. If the async dialogs are not all created yet it retries
	 * every 500 ms while attempt is below 6 and then gives up silently. Returning-reward, hint
	 * top-up and pending-booster checks always run once the dialogs exist.
	 */
	final void showStartupDialogs(final Bundle savedInstanceState, final int attempt){
		try {
			if(uiHandler != null && !isDialogShowing()) {
				// maybe show startup dialogs
				boolean allAsyncDialogsFinishedInflating = areDialogsReady();

				if (!allAsyncDialogsFinishedInflating) {
					if(attempt < 6) {
						AppUtils.logInfo("PuzzleListActivity", "allAsyncDialogsFinishedInflating = false -> wait & retry " + attempt);
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showStartupDialogs(savedInstanceState, attempt + 1);
							}
						}, 500);
					}
					return;
				} else {
					AppUtils.logInfo("PuzzleListActivity", "allAsyncDialogsFinishedInflating = true " + attempt);
				}

				// savedInstanceState here is the launch Intent's extras passed down from onCreate,
				// not a restored state bundle.
				if(puzzleRepository != null &&
					 configSelectionDialog != null &&
					 purchaseDialog != null &&
					rewardNotificationDialog != null)
				{
					// Short-circuit order matters: a handled notification stops the launch event
					// from being processed and both suppress the periodic prompts.
					if(!handleNotificationIntent(savedInstanceState) &&
					   !handleInAppEvent() &&
					   !configSelectionDialog.isShowing() && !purchaseDialog.isShowing())
					{
						showPeriodicDialogs();
					}

					offerReturningReward();

					// top up piece location hints
					this.topUpPieceLocationHints();

					// handle pending reward
					this.checkPendingBooster();
				}

				// Seasonal animation runs 250 ms later only if no dialog or interstitial is
				// showing; the coin sale button check runs either way.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (!PuzzleListActivity.this.isDialogShowing() &&
									(rewardVideoManager != null &&
											!rewardVideoManager.isInterstitialShowing())) {
								playSeasonalAnimation();
							}
							// coins sale
							checkCoinSaleButton();
						}catch (Exception e){AppUtils.logException(e);}
					}
				}, 250);

			}else if (uiHandler != null) {
				// dialogs already showing: still handle pending reward
				this.checkPendingBooster();
			}
		} catch(Exception e){ AppUtils.logException(e); }
	}

	/**
	 * Adds rewardCoins to the balance right away, then posts a RewardCoinRunnable after
	 * playRewardSoundDelay ms with the remaining options. Nothing happens when either singleton is
	 * not initialized or when rewardCoins is zero or negative.
	 */
	private void grantRewardAfterDelay(int rewardCoins, int bonusCoins, int bonusValue, boolean hasVideo,
									   int playRewardSoundDelay, boolean showBonus,
									   boolean askPermission)
	{
		try {
			if(AdManager.isInitialized() && PuzzleListDatabase.isInitialized()) {
				if (rewardCoins > 0) {
					PuzzleListDatabase.peekInstance().addCoins(rewardCoins);
					uiHandler.postDelayed(new RewardCoinRunnable(this, rewardCoins,
								  bonusCoins, hasVideo, showBonus, bonusValue, askPermission),
							playRewardSoundDelay);
				}
			}
		}catch (Exception e){ AppUtils.logException(e); }
	}

	/**
	 * After delayMs, plays the booster sound, shows the burst over the list and redraws the
	 * booster indicator as active; skipped entirely until the ad manager, repository and list
	 * exist.
	 */
	private void scheduleBooster(int delayMs){
		try {
			if(rewardVideoManager != null && puzzleRepository != null && puzzleRecycler != null) {
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						playSound(50L, "booster_received");
						showBoosterBurst( puzzleRecycler, 6, 700L);
						updateScoreBoosterOnUi(true);
					}
				}, delayMs);
			}
		} catch(Exception e){ AppUtils.logException(e); }
	}

	/**
	 * Reads key as a string and parses it; an absent or empty value, or one that fails to parse,
	 * returns the supplied default. Example: "150" gives 150, "abc" leaves the default.
	 */
	private int parseIntOrDefault(Bundle data, String key, int value){
		try{
			String strValue = data.getString(key, "");
			if(strValue != "" && strValue.length() > 0){
				value = Integer.parseInt(strValue);
			}
		}catch (NumberFormatException e){ /* do nothing */ }
		return value;
	}

	/**
	 * Items with a call to action are commands rather than puzzles: the two crop actions open the
	 * image cropper with the item's price, the daily action opens the daily puzzles screen, and
	 * any other value does nothing.
	 */
	private void handlePuzzleAction(CatalogItem item){
		String cta = item.getCallToAction();
		int actionPrice = item.getPrice();

		/*** this is an action ***/
		if(cta.equalsIgnoreCase("cameraCrop") || cta.equalsIgnoreCase("galleryCrop")){
			openImageCrop(cta, actionPrice);
		}
		else if(cta.equalsIgnoreCase("oldDailyPuzzles"))
		{
			openDailyPuzzles();
		}
	}

	/**
	 * Shows the loading state, starts preloading the rewarded video and the interstitial, and
	 * builds the puzzle list on a new thread because catalog loading is slow.
	 */
	private void startDataLoad(final Bundle savedInstanceState){
		try {
			setBodyVisibilityShowLoading(View.VISIBLE);
			rewardVideoManager = AdManager.initialize(PuzzleListActivity.this);
			rewardVideoManager.loadRewardedVideo(PuzzleListActivity.this, null);
			rewardVideoManager.loadInterstitial(PuzzleListActivity.this, null);

			// build data & show puzzle list (long time task)
			Thread background = new Thread(new Runnable(){
				public void run(){
					try {
						buildPuzzleList(savedInstanceState);
					}catch (Exception e){ AppUtils.logException(e); }
				}
			});
			background.start();
		}catch (Exception e){AppUtils.logException(e);}
	}

	/**
	 * Decides whether the returning-reward button appears. A reward already marked active is shown
	 * again; otherwise eligibility needs the feature on and more than 2 sessions. The first offer
	 * is immediate, later ones wait the configured interval in hours, e.g. 24 hours requires more
	 * than 86,400,000 ms since the last offer.
	 */
	private void offerReturningReward(){
		try{
			boolean showReturningReward;
			int sessionCounter = SettingManager.getInstance(this)
				  .getInt("appUsageCounter", 0);
			long lastReturningRewardOfferTime = SettingManager.getInstance(this).getLong("LastReturningRewardOfferTime", 0L);
			long lastReturningRewardOfferTimeAlt = SettingManager.getInstance(this).getLong("LastReturningRewardOfferTimeAlt", 0L);
			boolean offerDailyReward = SettingManager.getInstance(this)
				  .getBoolean("offerDailyReward", true);
			boolean has_active_returning_reward = SettingManager.getInstance(this)
				  .getBoolean("hasActiveReturningReward", false);

			// The alternate wall-clock time is written for future calls only; the local variable
			// stays 0, so this call still falls back to device uptime if needed.
			if(lastReturningRewardOfferTimeAlt == 0) {
				// initialise the wall-clock fallback time
				SettingManager.getInstance(this).putSetting("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));
			}

			if(offerDailyReward &&
					!has_active_returning_reward &&
					sessionCounter > 2)
			{
				// show returning reward as soon as eligible
				if(lastReturningRewardOfferTime == 0)
				{
					showReturningReward = true;
				}
				else
				{
					// elapsedRealtime restarts at boot, so a non-positive difference means a
					// reboot; the wall-clock time then stands in, and without one the uptime since
					// boot is used.
					long timeSinceLastOffer = SystemClock.elapsedRealtime() - lastReturningRewardOfferTime;
					if(timeSinceLastOffer <= 0){
						// elapsed-realtime clock restarted: fall back to wall-clock time
						if(lastReturningRewardOfferTimeAlt > 0){
							timeSinceLastOffer = new Date().getTime() - lastReturningRewardOfferTimeAlt;
						}else{
							timeSinceLastOffer = SystemClock.elapsedRealtime();
						}
					}
					showReturningReward = timeSinceLastOffer > BoardConfig.getReturningRewardIntervalHours(this)*3600*1000L;
				}
			}
			else
			{
				// Reached when the feature is off, the session count is too low or a reward is
				// already active; only the active case shows the button.
				showReturningReward = has_active_returning_reward;
			}

			if(showReturningReward){
				SettingManager.getInstance(this)
					  .putSetting("hasActiveReturningReward", String.valueOf(true));
				// The last argument is true only for a newly activated offer.
				setReturningRewardOnUi(View.VISIBLE, new View.OnClickListener(){
					@Override
					public void onClick(View v){
						setReturningRewardOnUi(View.GONE, null, true, false);
						showReturningRewardDialog(false);
					}
				}, true, !has_active_returning_reward);

				if(has_active_returning_reward){
					long timeSinceLastOffer = SystemClock.elapsedRealtime() - lastReturningRewardOfferTime;
					if(timeSinceLastOffer <= 0){
						// elapsed-realtime clock restarted: fall back to wall-clock time
						if(lastReturningRewardOfferTimeAlt > 0){
							timeSinceLastOffer = new Date().getTime() - lastReturningRewardOfferTimeAlt;
						}else{
							timeSinceLastOffer = SystemClock.elapsedRealtime();
						}
					}
					// The multiplier 10800 is three times 3600, so the dialog opens on its own
					// only after three full intervals, e.g. 72 hours for a 24-hour interval, and
					// only when no dialog is up and a rewarded video can be shown.
					if(timeSinceLastOffer > BoardConfig.getReturningRewardIntervalHours(this)*10800*1000L &&
						!isDialogShowing() && rewardVideoManager.canShowRewarded())
					{
						uiHandler.postDelayed(new Runnable(){
							@Override
							public void run(){
								try {
									setReturningRewardOnUi(View.GONE, null, false, false);
									showReturningRewardDialog(false);
								}catch(Exception e){AppUtils.logException(e);}
							}
						}, 1250);
					}
				}

				// animate button
				uiHandler.postDelayed(new Runnable(){
					@Override
					public void run(){
						try {
							if (rewardVideoManager != null && rewardVideoManager.canShowRewarded()) {
								pulseReturningReward();
							}
						}catch(Exception e){AppUtils.logException(e);}
					}
				}, 3000);

				Bundle reward_called_event = new Bundle();
				reward_called_event.putBoolean("offer_returning_reward", true);
				AppUtils.logAnalyticsEvent(this, "returning_reward", reward_called_event);

			}else{
				setReturningRewardOnUi(View.GONE, null, true, false);
			}

		}catch(Exception e){ AppUtils.logException(e); }
	}

	/**
	 * Defers initConsentAndAds by 50 ms after the first layout has been handled.
	 */
	private void postLayoutInit(final Bundle savedInstanceState){
		if(uiHandler != null){
			uiHandler.postDelayed(new Runnable(){
				@Override
				public void run(){
					initConsentAndAds(savedInstanceState);
				}
			}, 50);
		}
	}

	/**
	 * Reads a notification payload from the launch extras and shows the matching dialog or screen.
	 * Numbers may arrive as ints or strings, so each zero int is retried through
	 * parseIntOrDefault. Returns true only when something was shown; any exception logs and
	 * returns false.
	 */
	private boolean handleNotificationIntent(Bundle savedInstanceState){
		String notificationType = "";
		boolean dialogShownForType = false;
		if(savedInstanceState != null)
		{
			try {
				if(rewardNotificationDialog != null &&
				   savedInstanceState.get("notificationSource") != null)
				{
					String notificationSource = savedInstanceState.getString("notificationSource", "");
					int notificationTypeId = savedInstanceState.getInt("notificationId", 0);
					String userMsgTitle = savedInstanceState.getString("userMsgTitle", "");
					String userMsgBody = savedInstanceState.getString("userMsgBody", "");
					int rewardBooster = savedInstanceState.getInt("rewardBooster", 0);
					int rewardCoins = savedInstanceState.getInt("rewardCoins", 0);
					int rewardStars = savedInstanceState.getInt("rewardStars", 0);
					String uuidPuzzlePack = savedInstanceState.getString("puzzlePackUUID", "");

					// values may arrive as strings
					if(notificationTypeId == 0){
						notificationTypeId = parseIntOrDefault(savedInstanceState, "notificationId", 0);
					}
					if(rewardBooster == 0){
						rewardBooster = parseIntOrDefault(savedInstanceState, "rewardBooster", 0);
					}
					if(rewardCoins == 0){
						rewardCoins = parseIntOrDefault(savedInstanceState, "rewardCoins", 0);
					}
					if(rewardStars == 0){
						rewardStars = parseIntOrDefault(savedInstanceState, "rewardStars", 0);
					}

					// Each id selects a named type and its handler; an id outside the list leaves
					// notificationType empty, so only the unexpected-id event is logged.
					switch(notificationTypeId){
						case 238420:
							notificationType = "REMOTE_REWARD";
							dialogShownForType = showRemoteRewardDialog(notificationSource, rewardCoins, rewardStars);
							break;
						case 345173:
							notificationType = "BOOSTER_REWARD";
							dialogShownForType = showBoosterDialog(notificationSource, rewardBooster);
							break;
						case 424417:
							notificationType = "MESSAGE_TO_USER";
							dialogShownForType = showMessageDialog(userMsgTitle, userMsgBody);
							break;
						case 436284:
							notificationType = "STAGE_1_REWARD";
							dialogShownForType = showStage1RewardDialog(notificationSource, rewardCoins, rewardStars);
							break;
						case 627495:
							notificationType = "STAGE_2_REWARD";
							dialogShownForType = showStage2RewardDialog(notificationSource, rewardBooster, rewardCoins, rewardStars);
							break;
						case 129846:
							notificationType = "NEW_PUZZLE_PACK";
							// A pack id is only opened if the catalog is loaded and contains it;
							// otherwise nothing is shown and false is returned.
							if(uuidPuzzlePack != null && uuidPuzzlePack.length() > 0){
								if(PuzzleListDatabase.isInitialized()){
									CatalogItem selectedItem = PuzzleListDatabase.peekInstance().findPuzzleById(uuidPuzzlePack);
									if(selectedItem != null){
										openPuzzleCategory(selectedItem, "");
										dialogShownForType = true;
									}
								}
							}
							break;
						default:
							// unknown notification type
							Bundle appEventParams = new Bundle();
							appEventParams.putInt("unexpected_id", notificationTypeId);
							appEventParams.putString("notificationSource", notificationSource);
							AppUtils.logAnalyticsEvent(this, "own_notification_open", appEventParams);
							break;
					}

					if(notificationType.length() > 0){
						Bundle appEventParams = new Bundle();
						appEventParams.putInt("rewardCoins", rewardCoins);
						appEventParams.putInt("rewardStars", rewardStars);
						appEventParams.putInt("rewardBooster", rewardBooster);
						appEventParams.putBoolean("dialogShown", dialogShownForType);
						appEventParams.putString("notificationSource", notificationSource);
						appEventParams.putString("newPuzzlePackUUID", uuidPuzzlePack);
						appEventParams.putString("notificationType", notificationType);
						AppUtils.logAnalyticsEvent(this, "own_notification_open", appEventParams);
					}
				}

			}catch (Exception e){
				AppUtils.logException(e);
				dialogShownForType = false;
			}
		}

		return dialogShownForType;
	}

	/**
	 * True when the catalog's server time differs from the device clock by more than 12 hours
	 * (43,200,000 ms) in either direction, because of the absolute value; onResume then sends the
	 * user back to the splash screen.
	 */
	private boolean isPuzzleListStale(){
		try {
			if (PuzzleListDatabase.isInitialized()) {
				long serverTime = PuzzleListDatabase.peekInstance().getServerTime();
				long currentTime = new Date().getTime();
				// reload userPuzzleList after half a day
				if (Math.abs(currentTime - serverTime) > 12 * 60 * 60 * 1000) {
					AppUtils.logInfo("PuzzleListActivity", "puzzleListNeedsRefreshing");
					return true;
				}
			}
		}catch(Exception e){ AppUtils.logException(e); }
		return false;
	}

	/**
	 * Plays a rewarded video for rewardAmount coins. The pending flag is set before any check so a
	 * second tap while a request is in progress is ignored. If the list, managers or video are not
	 * ready, or the amount is not positive, it falls straight through to grantVideoReward with the
	 * error flag set.
	 */
	private void requestRewardVideo(final int rewardAmount){
		try {
			if(rewardVideoPending){
				AppUtils.logDebug("PuzzleListActivity", "ignoring rewardVideoRequested, already doing it!");
				return;
			}
			rewardVideoPending = true;

			AppUtils.logDebug("PuzzleListActivity", "rewardVideoRequested");

			if(puzzleRecycler != null && (rewardVideoManager != null) && puzzleRepository != null && rewardAmount > 0
					&& rewardVideoManager.canShowRewarded()){
				rewardVideoManager.showRewardedVideo(this, "COIN_REWARD", null, rewardAmount, 0, 0,
						new AdManager.RewardCallback() {
							@Override
							public void onRewardEarned(String dest, Intent returnIntent, int rewardAmount, int boosterCount,
											   int favLevel)
							{
								// Earning only closes the daily dialog; coins are credited from
								// the closed or failed callbacks, or from onPendingReward.
								AppUtils.logInfo("PuzzleListActivity", "onRewardedVideoWatched");
								if(dailyRewardDialog != null) {
									dailyRewardDialog.dismiss();
								}
							}

							@Override
							public void onRewardVideoFailed(String dest, Intent returnIntent, int rewardAmount, int boosterCount,
												int favLevel, Exception e)
							{
								AppUtils.logInfo("PuzzleListActivity", "onRewardedVideoError");
								// Only callbacks for the coin destination are handled; other
								// destinations are ignored here.
								if (dest != null && dest.equalsIgnoreCase("COIN_REWARD")) {
									AppUtils.logDebug("PuzzleListActivity", "playRewardVideo -> onError");
									grantVideoReward(rewardAmount, 0, 0, false);
								}

							}

							@Override
							public void onRewardVideoClosed(String dest, Intent returnIntent, int rewardAmount, int boosterCount,
											   int favLevel, boolean isWatched)
							{
								AppUtils.logInfo("PuzzleListActivity", "onRewardedVideoClosed");
								if (dest != null && dest.equalsIgnoreCase("COIN_REWARD")) {
									if(isWatched) {
										AppUtils.logDebug("PuzzleListActivity", "playRewardVideo -> onWatched");
										grantVideoReward(rewardAmount, boosterCount, favLevel, true);
									}else{
										AppUtils.logDebug("PuzzleListActivity", "playRewardVideo -> onClosed");
										// An unwatched close turns the daily dialog into its
										// free-only form, hiding the video button and recommending
										// the free option.
										if(dailyRewardDialog != null) {
											dailyRewardDialog.hidePositiveButtons();
											dailyRewardDialog.showNeutralButtons();
											dailyRewardDialog.showNegativeButtons();
											dailyRewardDialog.usePositiveRecommendedStyle();
											dailyRewardDialog.useNeutralDefaultStyle();
											String questionText = PuzzleListActivity.this.getResources().getString(R.string.daily_reward_message_no_video);

											// The first replace wraps every XX in a colour tag,
											// the second puts the amount inside it, e.g. "Get XX"
											// becomes "Get <font color=#fad100>50</font>"; the 50
											// matches the free amount granted by the Neutral
											// button.
											questionText = questionText.replace("XX", "<font color=#fad100>XX</font>");
											questionText = questionText.replace("\n", "<br />");
											String coinReward = String.valueOf(50);
											questionText = questionText.replace("XX", coinReward);
											dailyRewardDialog.setQuestionText(questionText);

										}

										if(AdManager.isInitialized()){
											AdManager.getInstance().loadRewardedVideo(PuzzleListActivity.this, null);
										}

										// Cleared here because grantVideoReward, which normally
										// clears it, is not called on this path.
										rewardVideoPending = false;
									}
								}
							}
						});
			}else{
				AppUtils.logDebug("PuzzleListActivity", "playRewardVideo -> not ready");
				grantVideoReward(rewardAmount, 0, 0, false);
			}
		}catch (Exception e){ AppUtils.logException(e); }
	}

	/**
	 * Opens the daily puzzles screen with the slide-left transition, pausing ads first.
	 */
	private void openDailyPuzzles(){
		Class targetActivity = DailyPuzzlesActivity.class;
		Intent intent = new Intent(PuzzleListActivity.this, targetActivity);
		pauseAds();
		PuzzleListActivity.this.startActivity(intent);
		PuzzleListActivity.this.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
	}

	/**
	 * Consumes the one-shot LaunchParams: a pack event opens that pack, a single-puzzle event
	 * opens the configuration dialog. LaunchParams is reset whenever it existed, handled or not,
	 * so the same event is never replayed. Returns true only when something was opened.
	 */
	private boolean handleInAppEvent(){
		try {
			LaunchParams launchParams = LaunchParams.getInstance();
			if (launchParams != null) {
				boolean handledSuccessfully = false;
				if (launchParams.getKind() == LaunchParams.LaunchType.puzzlePack) {
					String assetId = launchParams.getItemId();
					if (assetId != null) {
						if(PuzzleListDatabase.isInitialized()) {
							CatalogItem item = PuzzleListDatabase.peekInstance().findPuzzleById(assetId);
							if (item != null) {
								// change puzzle price locally
								int price = launchParams.getItemPrice(-1);
								if(price != -1){
									item.setPrice(price);
									if(price == 0){
										item.setPriceVisible(false);
										PuzzleListDatabase.peekInstance().saveItem(item);
									}
								}

								Bundle appEventParams = new Bundle();
								appEventParams.putString("eventName", launchParams.getAction());
								AppUtils.logAnalyticsEvent(this, "InAppEventsManager", appEventParams);

								handledSuccessfully = true;
								openPuzzleCategory(item, "");
							}
						}
					}
				}
				else if(launchParams.getKind() == LaunchParams.LaunchType.singlePuzzle)
				{
					String assetId = launchParams.getItemId();
					if (assetId != null) {
						// A minimal PuzzleItem holding only the asset id is enough for
						// CatalogItem.fromAssetItem to build the playable item.
						CatalogItem item =
							  CatalogItem.fromAssetItem(new PuzzleItem(assetId, 0, 0, "", 0, false, 0L, 0L), this);
						if (item != null) {
							Bundle appEventParams = new Bundle();
							appEventParams.putString("eventName", launchParams.getAction());
							AppUtils.logAnalyticsEvent(this, "InAppEventsManager", appEventParams);

							handledSuccessfully = true;
							showInterstitialForPuzzle(item);
						}
					}
				}
				LaunchParams.reset();
				return handledSuccessfully;
			}
		}catch(Exception e){ AppUtils.logException(e); }
		return false;
	}

	/**
	 * Shows the remote coin reward; it needs a source, a positive coins-plus-stars total and the
	 * shared reward dialog. The message and the grant use the coin amount; accepting also stores
	 * the notification opt-in.
	 */
	private boolean showRemoteRewardDialog(String notificationSource, int rewardCoins, int rewardStars){
		if(notificationSource != null && (rewardCoins+rewardStars) > 0 && rewardNotificationDialog != null) {

			String titleText = getResources().getString(R.string.remote_reward_notification_title);
			String message = getResources().getString(R.string.remote_reward_notification_desc);
			message = message.replace("XX", "<font color=#fad100>XX</font>");
			message = message.replace("\n", "<br />");
			message = message.replace("XX", String.valueOf(rewardCoins));

			// The reward dialog is shared by every notification type, so it is reset and rebuilt
			// each time before showing.
			rewardNotificationDialog.reset();
			rewardNotificationDialog.setListener(new RewardDialog.RewardDialogListener(){
				@Override
				public void onResponse(String response, boolean isOptedIn){
					if(rewardNotificationDialog != null) {
						if(response.equalsIgnoreCase("Positive")){
							setLocalNotifications(isOptedIn);
							// Coins are credited after 100 ms without bonus display and without a
							// permission prompt, since setLocalNotifications already handled the
							// permission.
							grantRewardAfterDelay(rewardCoins, 0, 0, true, 100, false,
								  false);
						}
						rewardNotificationDialog.dismiss();
					}
				}

				@Override
				public void onDismissed(){

				}
			});

			rewardNotificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
			rewardNotificationDialog.setTitle(titleText);
			rewardNotificationDialog.setMessage(message);
			rewardNotificationDialog.setPositiveButton(
				  R.string.collect_reward,
				  R.drawable.ic_reward_with_star_gold_48dp
			);
			rewardNotificationDialog.setNegativeButton(R.string.cancel,
				  R.drawable.ic_clear_white_48dp);
			rewardNotificationDialog.setupButtons();
			rewardNotificationDialog.setupLayout();
			rewardNotificationDialog.setupContent();
			rewardNotificationDialog.show();

			playSound(25L, "reward_granted");
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Offers a booster only when exactly one is granted and none is active. Accepting activates it
	 * and plays the burst after 100 ms; any other response clears both booster flags.
	 */
	private boolean showBoosterDialog(String notificationSource, int rewardBooster){
		boolean hasActiveBooster = SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false);
		if(notificationSource != null && rewardBooster == 1 && !hasActiveBooster && rewardNotificationDialog != null) {

			String titleText = getResources().getString(R.string.booster_notification_title);
			String message = getResources().getString(R.string.booster_notification_desc);

			rewardNotificationDialog.reset();

			rewardNotificationDialog.setListener(new RewardDialog.RewardDialogListener(){
				@Override
				public void onResponse(String response, boolean isOptedIn){
					if(rewardNotificationDialog != null) {
						if(response.equalsIgnoreCase("Positive")){
							setLocalNotifications(isOptedIn);
							SettingManager.getInstance(PuzzleListActivity.this).putSetting("hasActiveRewardBooster", "true");
							scheduleBooster(100);
						}else{
							// reset if dismissed
							clearBoosterState();
						}

						// Marked handled before dismissing.
						rewardNotificationDialog.markHandled();
						rewardNotificationDialog.dismiss();
					}
				}

				@Override
				public void onDismissed(){

				}
			});

			rewardNotificationDialog.setIcon(R.drawable.rocket_on_off);
			rewardNotificationDialog.setTitle(titleText);
			rewardNotificationDialog.setPlainMessage(message);
			rewardNotificationDialog.setPositiveButton(
				  R.string.collect_reward,
				  R.drawable.rocket_on_off
			);
			rewardNotificationDialog.setNegativeButton(R.string.cancel,
				  R.drawable.ic_clear_white_48dp);
			rewardNotificationDialog.setupButtons();
			rewardNotificationDialog.setupLayout();
			rewardNotificationDialog.setupContent();
			rewardNotificationDialog.useBoosterStyle();
			rewardNotificationDialog.show();

			// collect booster
			playSound(25L, "reward_granted");
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Same flow as the remote reward with the stage-one texts; only rewardCoins is credited.
	 */
	private boolean showStage1RewardDialog(String notificationSource, int rewardCoins, int rewardStars){
		if(notificationSource != null && (rewardCoins+rewardStars) > 0 && rewardNotificationDialog != null) {

			String titleText = getResources().getString(R.string.stage1_notification_title);
			String message = getResources().getString(R.string.stage1_notification_desc);
			message = message.replace("XX", "<font color=#fad100>XX</font>");
			message = message.replace("\n", "<br />");
			message = message.replace("XX", String.valueOf(rewardCoins));

			rewardNotificationDialog.reset();

			rewardNotificationDialog.setListener(new RewardDialog.RewardDialogListener(){
				@Override
				public void onResponse(String response, boolean isOptedIn){
					if(rewardNotificationDialog != null) {
						if(response.equalsIgnoreCase("Positive")){
							setLocalNotifications(isOptedIn);
							grantRewardAfterDelay(rewardCoins, 0, 0, true, 100, false,
								  false);
						}
						rewardNotificationDialog.dismiss();
					}
				}

				@Override
				public void onDismissed(){

				}
			});

			rewardNotificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
			rewardNotificationDialog.setTitle(titleText);
			rewardNotificationDialog.setMessage(message);
			rewardNotificationDialog.setPositiveButton(
				  R.string.collect_reward,
				  R.drawable.ic_reward_with_star_gold_48dp
			);
			rewardNotificationDialog.setNegativeButton(R.string.cancel,
				  R.drawable.ic_clear_white_48dp);
			rewardNotificationDialog.setupButtons();
			rewardNotificationDialog.setupLayout();
			rewardNotificationDialog.setupContent();
			rewardNotificationDialog.show();

			// collect reward
			playSound(25L, "reward_granted");
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Grants both coins and a booster: coins are credited with a 100 ms feedback delay and the
	 * booster burst follows at 450 ms. Refusing clears any booster state. The word "Booster" in
	 * the message is coloured like the coin amount.
	 */
	private boolean showStage2RewardDialog(String notificationSource, int rewardBooster, int rewardCoins, int rewardStars){
		if(notificationSource != null && (rewardBooster+rewardCoins+rewardStars) > 0) {

			String titleText = getResources().getString(R.string.stage2_notification_title);
			String message = getResources().getString(R.string.stage2_notification_desc);
			message = message.replace("XX", "<font color=#fad100>XX</font>");
			message = message.replace("\n", "<br />");
			message = message.replace("XX", String.valueOf(rewardCoins));
			message = message.replace("Booster", "<font color=#fad100>Booster</font>");

			rewardNotificationDialog.reset();

			rewardNotificationDialog.setListener(new RewardDialog.RewardDialogListener(){
				@Override
				public void onResponse(String response, boolean isOptedIn){
					if(rewardNotificationDialog != null) {
						if(response.equalsIgnoreCase("Positive")){
							setLocalNotifications(isOptedIn);
							// grant coins
							grantRewardAfterDelay(rewardCoins, 0, 0, true, 100, false, false);
							// grant booster
							SettingManager.getInstance(PuzzleListActivity.this).putSetting("hasActiveRewardBooster", "true");
							scheduleBooster(450);
						}else{
							// reset if dismissed
							clearBoosterState();
						}
						rewardNotificationDialog.dismiss();
					}
				}

				@Override
				public void onDismissed(){

				}
			});

			rewardNotificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
			rewardNotificationDialog.setTitle(titleText);
			rewardNotificationDialog.setMessage(message);
			rewardNotificationDialog.setPositiveButton(
				  R.string.collect_reward,
				  R.drawable.ic_reward_with_star_gold_48dp
			);
			rewardNotificationDialog.setNegativeButton(R.string.cancel,
				  R.drawable.ic_clear_white_48dp);
			rewardNotificationDialog.setupButtons();
			rewardNotificationDialog.setupLayout();
			rewardNotificationDialog.setupContent();
			rewardNotificationDialog.show();

			// collect reward
			playSound(25L, "reward_granted");
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Shows a free-text message; an empty title falls back to the info string, while a null title
	 * or empty message shows nothing and returns false.
	 */
	private boolean showMessageDialog(String title, String message){
		if(title != null && (message != null && message.length() > 0) && rewardNotificationDialog != null) {
			String titleText = title;
			if(title.length() == 0){
				titleText = getResources().getString(R.string.info);
			}
			rewardNotificationDialog.reset();

			rewardNotificationDialog.setListener(new RewardDialog.RewardDialogListener(){
				@Override
				public void onResponse(String response, boolean isOptedIn){
					if(rewardNotificationDialog != null) {
						rewardNotificationDialog.dismiss();
					}
				}

				@Override
				public void onDismissed(){

				}
			});

			rewardNotificationDialog.setIcon(R.drawable.ic_info_white_48dp);
			rewardNotificationDialog.setTitle(titleText);
			rewardNotificationDialog.setPlainMessage(message);
			rewardNotificationDialog.setNegativeButton(R.string.ok_with_space,
				  R.drawable.ic_check_white_48dp);
			rewardNotificationDialog.setupLayout();
			rewardNotificationDialog.hideNegativeButton();
			rewardNotificationDialog.show();
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Shows at most one periodic prompt per call, in order: the welcome hint for brand-new users,
	 * then rate, share, login hint, challenge hint and the announcement. Rate and share also need
	 * more than 4 sessions and over 5 hours (18,000,000 ms) since the last periodic dialog.
	 */
	private void showPeriodicDialogs(){
		try {
			boolean ask_user_to_rate = SettingManager.getInstance(this)
				  .getBoolean("askUserToRate", true);

			boolean ask_user_to_share = SettingManager.getInstance(this)
				  .getBoolean("askUserToShare", true);

			int sessionCounter = SettingManager.getInstance(this)
				  .getInt("appUsageCounter", 0);
			long lastSharedTime = SettingManager.getInstance(this)
				  .getLong("LastSharedTime", 0L);
			long lastRateTime = SettingManager.getInstance(this)
				  .getLong("LastRateTime", 0L);
			Date currentTime = new Date();

			long lastRemarkableDialog = SettingManager.getInstance(this)
				  .getLong("lastPeriodicDialogTime", 0L);
			boolean canShowDialog =
				  ((currentTime.getTime() - lastRemarkableDialog) > (5 * 60 * 60 * 1000));

			boolean seenStartupWelcomeMessage = SettingManager.getInstance(this).getBoolean("startPlayingWelcomeHintSeen", false);
			// The welcome hint only appears for a first session, when the list is scrolled to the
			// top and the first row's view exists; it is marked seen only if it actually
			// displayed.
			if(sessionCounter <= 1 && layoutManager != null && puzzleRecycler != null &&
					!seenStartupWelcomeMessage && layoutManager.findFirstVisibleItemPosition() == 0)
			{
				RecyclerView.ViewHolder holder = puzzleRecycler.findViewHolderForLayoutPosition(0);
				if (holder instanceof PuzzleViewHolder) {
					PuzzleListRow firstRow = ((PuzzleViewHolder)holder).getRow(0);
					if (firstRow != null && firstRow.view != null) {
						long startDelay;
						// A wide first row is hinted after 50 ms, a narrow one after 550 ms.
						if(firstRow.isWideLayout()) {
							startDelay = 50;
						} else {
							startDelay = 550;
						}

						if (showWelcomeHint(firstRow.view, startDelay, 4500L)) {
							SettingManager.getInstance(this).putSetting("startPlayingWelcomeHintSeen", "true");
							return;
						}
					}
				}
			}

			if(canShowDialog && sessionCounter > 4) {
				// rate dialog
				if (ask_user_to_rate && (sessionCounter % 5) == 0 && lastRateTime == 0) {
					if (rateDialog != null && settingsMenuFragment != null) {
						SettingManager.getInstance(PuzzleListActivity.this)
							  .putSetting("lastPeriodicDialogTime", String.valueOf(new Date().getTime()));
						rateDialog.show();
						return;
					}
					return;
				}

				// share dialog
				if (ask_user_to_share &&
					(((sessionCounter % 7) == 0 && lastSharedTime == 0)
						|| (lastSharedTime > 0 && (sessionCounter % 14) == 0))
				  )
				{
					if (shareDialog != null && settingsMenuFragment != null) {
						SettingManager.getInstance(PuzzleListActivity.this)
							  .putSetting("lastPeriodicDialogTime", String.valueOf(new Date().getTime()));
						shareDialog.show();
						return;
					}
					return;
				}
			}

			// login hint
			if(puzzleRepository != null) {
				// The login hint targets users without a ready account who hold over 4500 coins or
				// are ad-free.
				if (!puzzleRepository.isAccountReady() &&
					(puzzleRepository.getCoins() > 4500.0 || puzzleRepository.isAdFree())) {
					int peek_ya_hint_count = SettingManager.getInstance(this)
						  .getInt("please_login_hint_count", 0);

					// show the login hint at most 3 times, on even usage sessions
					if (peek_ya_hint_count < 3 && sessionCounter % 2 == 0) {
						if (showCoinsProtectBubble(150L, 5000L)) {
							SettingManager.getInstance(this)
								  .putSetting("please_login_hint_count", String.valueOf(peek_ya_hint_count + 1));
							return;
						}
					}
				}
			}

			// challenge mode hint once enough stars are earned
			if(puzzleRepository != null && sessionCounter > 5) {
					// The challenge hint needs more than 5 sessions and over 25 stars, and counts
					// each successful display toward a limit of 3.
					int totalStars = puzzleRepository.getTotalStars();
					int readyForChallenge_hint_count = SettingManager.getInstance(this)
						  .getInt("readyForChallengeHintCount", 0);

					// show the challenge hint at most 3 times
					if (readyForChallenge_hint_count < 3 && totalStars > 25) {
						if (showChallengeBubble(450L, 5000L)) {
							SettingManager.getInstance(this)
								  .putSetting("readyForChallengeHintCount", String.valueOf(readyForChallenge_hint_count + 1));
							return;
						}
					}
			}

			// ios announcement
			// show every 3 days ~ 72 hours
			if(puzzleRepository != null &&
			   sessionCounter > 10 &&
			   (new Date().getTime()-lastRemarkableDialog) > 5*60*60*1000 &&
					iosAnnouncementDialog != null && settingsMenuFragment != null && ((sessionCounter % 2) == 0))
			{
				boolean showIosAnnouncement = SettingManager.getInstance(PuzzleListActivity.this)
					  .getBoolean("showIosAnnouncement", false);

				int seenAnnouncementCount = SettingManager.getInstance(PuzzleListActivity.this)
					  .getInt("seenIosAnnouncementCount", 0);

				long lastIosAnnouncementTime = SettingManager.getInstance(PuzzleListActivity.this)
					  .getLong("lastIosAnnouncementTime", 0L);

				// The announcement is shown at most twice, 72 hours (259,200,000 ms) apart, and
				// stamps both the periodic and announcement times.
				if(showIosAnnouncement && seenAnnouncementCount < 2 &&
					(new Date().getTime() - lastIosAnnouncementTime) > 72 * 60 * 60 * 1000) // every 3 days
				{
					seenAnnouncementCount++;
					SettingManager.getInstance(PuzzleListActivity.this)
						  .putSetting("seenIosAnnouncementCount", String.valueOf(seenAnnouncementCount));
					SettingManager.getInstance(this)
						  .putSetting("lastPeriodicDialogTime", String.valueOf(new Date().getTime()));
					SettingManager.getInstance(this)
						  .putSetting("lastIosAnnouncementTime", String.valueOf(new Date().getTime()));
					iosAnnouncementDialog.show();
				}
			}

		}catch (Exception e){ AppUtils.logException(e); }
	}

	/**
	 * Opens a category screen, passing the item as JSON, the parent section id and the item's rank
	 * as the palette value.
	 */
	private void openPuzzleCategory(CatalogItem item, String parentUuid){
		Class targetActivity = PuzzleCategoryActivity_ND.class;
		Intent intent = new Intent(PuzzleListActivity.this, targetActivity);
		intent.putExtra("PuzzleListSectionItem", item.toJsonString());
		intent.putExtra("parentSectionUUID", parentUuid);
		intent.putExtra("paletteColor", item.getRank());
		pauseAds();
		PuzzleListActivity.this.startActivity(intent);
		PuzzleListActivity.this.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
	}

	/**
	 * Only free or subscribed puzzles reach the configuration dialog, and a due reconsent dialog
	 * is shown instead of it.
	 */
	private void showInterstitialForPuzzle(CatalogItem item){
		if(item.refreshSubscriptionStatus(true) || item.getPrice() == 0) {
			if(!showReconsentDialogIfNeeded() && configSelectionDialog != null) {
				// show config dialog unless the reconsent dialog was shown
				configSelectionDialog.setPuzzle(item);
				configSelectionDialog.showDialog();
			}
		}
	}

	/**
	 * Replays a paused item through the same configuration dialog, again giving way to the
	 * reconsent dialog.
	 */
	private void showInterstitialForCategory(CatalogItem item){
		if(item.isPaused()) {
			if(!showReconsentDialogIfNeeded() && configSelectionDialog != null) {
				// show config dialog unless the reconsent dialog was shown
				configSelectionDialog.setPuzzle(item);
				configSelectionDialog.showDialog();
			}
		}
	}

	private void openPuzzleHistory(){
		Class targetActivity = PuzzleHistoryActivity_ND.class;
		Intent intent = new Intent(this, targetActivity);
		pauseAds();
		startActivity(intent);
		overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
	}

	/**
	 * After delay ms, launches the Intent and finishes this activity together with the activities
	 * below it in the task. The configuration dialog is made non-cancelable after the launch call.
	 */
	private void startActivityDelayed(final Intent intent, long delay){
		if(intent != null && uiHandler != null){
			uiHandler.postDelayed(new Runnable(){
				@Override
				public void run(){
					pauseAds();
					startActivity(intent);
					overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
					ActivityCompat.finishAffinity(PuzzleListActivity.this);
					if(configSelectionDialog != null){
						configSelectionDialog.setCancelableFlag(false);
					}
				}
			}, delay);
		}
	}

	/**
	 * Only paid items without an active subscription get the purchase flow. The item is remembered
	 * for the purchase listener, and the dialog opens only when the prompt callback returns true.
	 */
	private void showPurchaseDialog(CatalogItem item){
		if(!item.refreshSubscriptionStatus(true) && item.getPrice() > 0) {
			if (purchaseDialog != null) {
				if (AppUtils.isTestDevice()) {
					Toast.makeText(this, "showPuzzlePurchaseDialog -> " + item.getName(), Toast.LENGTH_SHORT).show();
				}

				purchaseItem = item;
				purchaseDialog.showPrompt(
						PuzzleListActivity.this,
						item.getPrice(),
						R.string.purchase_this_puzzle,
						false,
						new ResultCallback() {
							@Override
							public void onResult(Object data) {
								try {
									if ((Boolean) data) {
										purchaseDialog.show();
									}
								} catch (Exception e) {
									AppUtils.logException(e);
								}
							}
						});
			}
		}
	}

	/**
	 * Opens a section screen keyed by the section's id.
	 */
	private void openPuzzleSection(PuzzleSection section){
		Class targetActivity = PuzzleSectionActivity_ND.class;
		Intent intent = new Intent(this, targetActivity);
		intent.putExtra("SectionUUID", section.getUuid());
		pauseAds();
		startActivity(intent);
		overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
	}

	/**
	 * Shows the consent amendment dialog when the ad manager requests it and the user has more
	 * than 5 sessions. The stored hint count picks one of three texts and is incremented on every
	 * display. Returns true when the dialog was shown, which callers use to skip their own dialog.
	 */
	private boolean showReconsentDialogIfNeeded(){
		boolean needsReconsent = false;
		try {

			int sessionCounter = SettingManager.getInstance(this)
				  .getInt("appUsageCounter", 0);

			if(puzzleRepository != null && rewardVideoManager != null && sessionCounter > 5) {
				if(reconsentDialog != null) {
					if (rewardVideoManager.shouldShowReconsent(this)) {
						int reconsentingDialogHintCount = SettingManager.getInstance(this)
							  .getInt("reconsentingDialogHintCount", 0);

						String title;
						String message;
						int positiveBtnText = R.string.reconsent_dialog_positive_button1;
						int negativeBtnText = R.string.no_thanks;
						if(reconsentingDialogHintCount == 0) {
							title = getResources().getString(R.string.reconsent_dialog_title_1);
							message = getResources().getString(R.string.reconsent_dialog_body_1);
							reconsentDialog.setTitleImage(R.drawable.ic_daily_reward_4_48dp);
						}
						else if(reconsentingDialogHintCount == 1)
						{
							// The second variant also turns on the forceVideosOnOlderDailyPuzzles
							// setting.
							SettingManager.getInstance(this).putSetting("forceVideosOnOlderDailyPuzzles", String.valueOf(true));
							title = getResources().getString(R.string.reconsent_dialog_title_2);
							message = getResources().getString(R.string.reconsent_dialog_body_2);
							reconsentDialog.setTitleImage(R.drawable.ic_info_outline_white_48dp);
						}
						else
						{
							// last time > positive button is CONTINUE
							title = getResources().getString(R.string.reconsent_dialog_title_3);
							message = getResources().getString(R.string.reconsent_dialog_body_3);
							reconsentDialog.setTitleImage(R.drawable.ic_info_outline_white_48dp);
							// From the third display on, the buttons read continue and the
							// non-personalised choice.
							positiveBtnText = R.string.continue_with_space;
							negativeBtnText = R.string.consent_choice_non_personalised_alt;
						}

						reconsentDialog.setPositiveButtonsLabel(R.drawable.ic_check_gold_48dp, positiveBtnText);
						reconsentDialog.setNegativeButtonsLabel(R.drawable.ic_clear_white_48dp, negativeBtnText);

						reconsentDialog.setQuestionPlainText(message);
						reconsentDialog.setTitle(title);
						reconsentDialog.show();
						SettingManager.getInstance(this)
							  .putSetting("lastReconsentingDialogTime", String.valueOf((new Date().getTime())));

						// increase hint count
						SettingManager.getInstance(PuzzleListActivity.this)
							  .putSetting("reconsentingDialogHintCount", String.valueOf(reconsentingDialogHintCount+1));
						trackEvent("cmp_consent_amendment", "show_"+String.valueOf(reconsentingDialogHintCount));
						needsReconsent = true;
					}
				}
			}
		}catch (Exception e){ AppUtils.logException(e); }
		if(needsReconsent){
			AppUtils.logInfo("PuzzleListActivity", "ReconsentingRequestDialog Needed");
		}else{
			AppUtils.logInfo("PuzzleListActivity", "ReconsentingRequestDialog NOT Needed");
		}
		return needsReconsent;
	}

	/**
	 * Marks the returning reward as consumed and stamps both clocks that offerReturningReward
	 * compares against. With a rewarded video available the dialog offers 50 free coins or 150 for
	 * a video; otherwise the video button is hidden and the free option is recommended.
	 */
	private void showReturningRewardDialog(boolean dialogIsCancelable){
		try {
			if(dailyRewardDialog != null) {

				if(!dialogIsCancelable){
					dailyRewardDialog.setCanceledOnTouchOutside(false);
				}

				// the returning reward offer is consumed
				SettingManager.getInstance(this).putSetting("hasActiveReturningReward", String.valueOf(false));
				SettingManager.getInstance(this).putSetting("LastReturningRewardOfferTime", String.valueOf(SystemClock.elapsedRealtime()));
				SettingManager.getInstance(this).putSetting("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));

				if(rewardVideoManager.canShowRewarded()){
					String questionText = getResources().getString(R.string.daily_reward_message_with_video);

					int coinReward = 50;
					int videoCoinReward = 150;

					questionText = questionText.replace("XX", "<font color=#fad100>XX</font>");
					questionText = questionText.replace("YY", "<font color=#fad100>YY</font>");
					questionText = questionText.replace("\n", "<br />");
					questionText = questionText.replace("XX", String.valueOf(coinReward));
					questionText = questionText.replace("YY", String.valueOf(videoCoinReward));

					String footerText = getResources().getString(R.string.daily_reward_return_interval);
					// The footer shows the interval in hours from BoardConfig, coloured with its
					// own tag.
					footerText = footerText.replace("XX", String.valueOf(BoardConfig.getReturningRewardIntervalHours(this)));
					footerText = "<font color=#fae85d>"+footerText+"</font>";

					String collectText = getResources().getString(R.string.collect_xx);
					collectText = collectText.replace("XX", String.valueOf(coinReward));

					String collectVideoText = getResources().getString(R.string.collect_xx);
					collectVideoText = collectVideoText.replace("XX", String.valueOf(videoCoinReward));

					dailyRewardDialog.setPositiveButtonsText(R.drawable.ic_ad_play_gold_48dp, collectVideoText);
					dailyRewardDialog.setNeutralButtonsText(R.drawable.ic_one_coin_stacks_alt_48dp, collectText);
					dailyRewardDialog.setNegativeButtonsLabel(R.drawable.ic_clear_white_48dp, R.string.cancel);

					dailyRewardDialog.setQuestionText(questionText);
					dailyRewardDialog.setFooterText(footerText);

					dailyRewardDialog.showNegativeButtons();
					dailyRewardDialog.showNeutralButtons();
					dailyRewardDialog.showPositiveButtons();
					dailyRewardDialog.usePositiveRecommendedStyle();
					dailyRewardDialog.useNeutralDefaultStyle();

					// rewarded video analytics
					trackEvent("rewarded_video_stats","dailyRVideo_ready");
				}
				else // show simple dialog
				{
					String questionText = getResources().getString(R.string.daily_reward_message_no_video);
					int coinReward = 50;
					questionText = questionText.replace("XX", "<font color=#fad100>XX</font>");
					questionText = questionText.replace("\n", "<br />");
					questionText = questionText.replace("XX", String.valueOf(coinReward));

					String footerText = getResources().getString(R.string.daily_reward_return_interval);
					footerText = footerText.replace("XX", String.valueOf(BoardConfig.getReturningRewardIntervalHours(this)));
					footerText = "<font color=#fae85d>"+footerText+"</font>";

					dailyRewardDialog.setPositiveButtonsLabel(R.drawable.ic_ad_play_gold_48dp, R.string.collect_more_reward);
					dailyRewardDialog.setNeutralButtonsLabel(R.drawable.ic_puzzle_gold_coin_new_48dp, R.string.collect_reward);
					dailyRewardDialog.setNegativeButtonsLabel(R.drawable.ic_clear_white_48dp, R.string.cancel);

					dailyRewardDialog.setQuestionText(questionText);
					dailyRewardDialog.setFooterText(footerText);

					dailyRewardDialog.hidePositiveButtons();
					dailyRewardDialog.showNeutralButtons();
					dailyRewardDialog.showNegativeButtons();
					dailyRewardDialog.useNeutralRecommendedStyle();// recommend free
					dailyRewardDialog.usePositiveDefaultStyle();
				}

				// Reset here so a video button in a freshly opened dialog is never blocked by an
				// earlier request.
				rewardVideoPending = false;
				dailyRewardDialog.setButtonWeights(3, 4);
				dailyRewardDialog.show();

				playSound(25L, "reward_granted");
			}
		}catch (Exception e){ AppUtils.logException(e); }
	}

	/**
	 * When the cropper has recorded a denied gallery permission, the read permission is requested
	 * with request code 13446 and the crop screen is not opened if that call returns false. Each
	 * launch gets a fresh random image id and starts after 300 ms.
	 */
	private void openImageCrop(String cta, int actionPrice){
		if(CropImageActivity_ND.galleryPermissionDenied) {
			if(!PermissionHelper.requestReadStoragePermission(this, 13446)){
				AppUtils.logInfo("PuzzleListActivity", "StorageReadPermission Missing!");
				return;
			}
		}

		final Intent intent = new Intent(PuzzleListActivity.this, CropImageActivity_ND.class);
		intent.putExtra("imageSource", cta);
		// set unique caller uuid
		intent.putExtra("imageUUID", UUID.randomUUID().toString());
		intent.putExtra("actionPrice", actionPrice);
		uiHandler.postDelayed(new Runnable(){
			@Override
			public void run(){
				pauseAds();
				PuzzleListActivity.this.startActivity(intent);
				PuzzleListActivity.this.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
			}
		}, 300);
	}

	/**
	 * Refills location hints to exactly 4 when fewer remain and at least 12 hours (43,200,000 ms)
	 * of elapsed realtime have passed since the last refill, e.g. 2 hints after 13 hours become 4.
	 * With no stored time, the uptime since boot is compared, so the first refill also needs 12
	 * hours of uptime.
	 */
	private void topUpPieceLocationHints(){
		try {
			int totalHintsAvailable = SettingManager.getInstance(this).getInt("availablePieceLocationHints", 0);
			long lastTopUpTime = SettingManager.getInstance(this).getLong("lastPieceLocHintsTopUpTime", 0L);
			// top up every 12 hours
			if(totalHintsAvailable < 4){
				long timeSinceTopUp = SystemClock.elapsedRealtime()-lastTopUpTime;
				if(timeSinceTopUp <= 0){
					// elapsed-realtime clock restarted
					timeSinceTopUp = SystemClock.elapsedRealtime();
				}
				if(timeSinceTopUp >= 12*3600*1000){
					SettingManager.getInstance(this).putSetting("availablePieceLocationHints", String.valueOf(4));
					SettingManager.getInstance(this).putSetting("lastPieceLocHintsTopUpTime", String.valueOf(SystemClock.elapsedRealtime()));
				}
			}
		}catch (Exception e){ AppUtils.logException(e); }
	}

	/**
	 * Runs the ReviewManager flow only when allowed by settings and inAppReviewCounter is still 0.
	 * Every path that cannot launch the flow reports false; once the flow finishes, true is
	 * reported whatever the flow's outcome.
	 */
	private void requestInAppReview(final ResultCallback callback){
		try {
			int inAppReviewCounter = SettingManager.getInstance(this).getInt("inAppReviewCounter", 0);
			boolean allowInAppReview = SettingManager.getInstance(this).getBoolean("allowInAppReview", false);
			if(allowInAppReview && inAppReviewCounter == 0) {
				final ReviewManager manager = ReviewManagerFactory.create(PuzzleListActivity.this);

				if (manager != null) {
					Task<ReviewInfo> request = manager.requestReviewFlow();
					if (request != null) {
						request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>(){
							@Override
							public void onComplete(Task<ReviewInfo> task){
								try {
									if (task != null) {
										if (task.isSuccessful()) {
											AppUtils.logInfo("PuzzleListActivity", "ReviewManager request isSuccessful: true");
											// We can get the ReviewInfo object
											ReviewInfo reviewInfo = task.getResult();
											if (reviewInfo != null) {
												Task<Void> flow = manager.launchReviewFlow(PuzzleListActivity.this, reviewInfo);
												if (flow != null) {
													flow.addOnCompleteListener(new OnCompleteListener<Void>(){
														@Override
														public void onComplete(Task<Void> task){
															// review flow finished
															if (callback != null) {
																callback.onResult(true);
															}
															AppUtils.logInfo("PuzzleListActivity", "ReviewManager ReviewFlow onComplete");
														}
													});
												} else {
													if (callback != null) {
														callback.onResult(false);
													}
												}
											} else {
												if (callback != null) {
													callback.onResult(false);
												}
											}

										} else {
											AppUtils.logInfo("PuzzleListActivity", "ReviewManager request isSuccessful: false");
											if (callback != null) {
												callback.onResult(false);
											}
										}
									} else {
										if (callback != null) {
											callback.onResult(false);
										}
									}
								} catch (Exception e) {
									if (callback != null) {
										callback.onResult(false);
									}
									AppUtils.logException(e);
								}
							}
						});
					} else {
						// no task
						if (callback != null) {
							callback.onResult(false);
						}
					}
				} else {
					// no manager
					if (callback != null) {
						callback.onResult(false);
					}
				}
			}
			else
			{
				if (callback != null) {
					callback.onResult(false);
				}
			}
		} catch(Exception e){
			if(callback != null){
				callback.onResult(false);
			}
			AppUtils.logException(e);
		}
	}


	/************************ Sorting ************************/

	public void showSortDialog(){
		// Re-sorting runs on a worker thread, and onDataReset posts the adapter refresh back to
		// the UI thread. The dialog is closed 250 ms later; a null order only drops the reference.
		sortDialog = new SortSectionDialog(this, new SortSectionDialog.SortOrderListener(){
			@Override
			public void onSortOrderChanged(final SortOrder sortOrder){
				if(sortOrder != null && puzzleAdapter != null){
					Thread worker = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								puzzleAdapter.applySortOrder(sortOrder);
								onDataReset();
							}catch (Exception e){AppUtils.logException(e);}
						}
					});
					worker.start();
					uiHandler.postDelayed(new Runnable(){
						@Override
						public void run(){
							if(sortDialog != null){
								sortDialog.dismiss();
							}
						}
					}, 250);
				}else{
					sortDialog = null;
				}
			}
		});
		sortDialog.show();
	}


	/************************ Rewarded Video Listeners ************************/
	@Override
	public void onPendingReward(String dest, Intent returnIntent, int rewardAmount, int boosterCount, int favLevel){
		AppUtils.logInfo("PuzzleListActivity", "onRewardedVideoPendingReward");
		if (dest != null && dest.equalsIgnoreCase("COIN_REWARD")) {
			AppUtils.logDebug("PuzzleListActivity", "playRewardVideo -> onPending COIN_REWARD");
			grantVideoReward(rewardAmount, boosterCount, favLevel, true);
		}else if(dest != null && dest.equalsIgnoreCase("PUZZLE_REWARD") && returnIntent != null) {
			AppUtils.logDebug("PuzzleListActivity", "playRewardVideo -> onPending PUZZLE_REWARD");
			returnIntent.setClass(PuzzleListActivity.this, AppUtils.getPlayActivityClass(this));
			startActivityDelayed(returnIntent, 300);
		}
	}

	@Override
	public void onDeleteRequested(final CatalogItem item){
		// Deletion is offered for deletable items and for paused items with progress; the paused
		// case deletes only the saved game, the other removes the item from the catalog.
		if((item.isDeletable() ||
				(item.isPaused() && item.getProgress() > 0)) && puzzleRepository != null)
		{
			// Created on demand and cleared on dismiss, so a new dialog is built for the next
			// request.
			if(deleteConfirmDialog == null){
				deleteConfirmDialog = new ConfirmationDialog(PuzzleListActivity.this, true, new ConfirmationDialog.ConfirmationListener(){
					@Override
					public void onDismissed(){
						deleteConfirmDialog = null;
					}

					@Override
					public void onResponse(String response){
						if(deleteConfirmDialog != null){
							if(response.equalsIgnoreCase("Positive")){
								if(item.isPaused() && item.getProgress() > 0) {
									// Storing 100 sets the remove-hint counter once a saved game
									// has been deleted.
									SettingManager.getInstance(PuzzleListActivity.this).putSetting("seePuzzleRemoveHintCount", "100");

									String cutType = item.getGameCut();
									String puzzleUuid = item.getUuid();
									boolean isSilhouette = item.isRotated();
									// A saved game is only deleted when both the id and the cut
									// type are non-empty.
									if (puzzleUuid != null && puzzleUuid.length() > 0 && cutType != null && cutType.length() > 0) {
										PuzzlePlayActivity.deleteSavedGame(PuzzleListActivity.this, cutType, isSilhouette, puzzleUuid);
									}
								}else {
									puzzleRepository.removePuzzle(item.getUuid());
								}
							}

							deleteConfirmDialog.dismiss();
							deleteConfirmDialog = null;
						}
					}

				});
			}
			// The dialog text is configured on every request because the same instance may be
			// reused for either kind of deletion.
			if(item.isPaused() && item.getProgress() > 0){
				deleteConfirmDialog.configure(
							  R.string.delete_confirm,
							  R.drawable.ic_delete_forever_white_48dp,
							  R.string.agree_to_delete_game_history,
							  R.string.yes_sure,
							  R.drawable.ic_check_gold_48dp,
							  R.string.cancel,
							  R.drawable.ic_clear_white_48dp,
							  -1, -1);
			}else {
				deleteConfirmDialog.configure(
					  R.string.please_confirm,
					  R.drawable.ic_delete_forever_white_48dp,
					  R.string.agree_to_delete_list_item,
					  R.string.yes_sure,
					  R.drawable.ic_check_gold_48dp,
					  R.string.cancel,
					  R.drawable.ic_clear_white_48dp,
					  -1, -1);
			}
			deleteConfirmDialog.show();
		}
	}

	/*********************** PuzzleList Listeners ************************/
	@Override
	public void onSectionSelected(PuzzleSection section){
		// Two fixed section ids route to the history and daily puzzle screens; every other section
		// opens the generic section screen.
		playSound(50L, "button_click");

		String sectionUuid = section.getUuid();
		if(sectionUuid.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")){
			// a hard coded uuid for puzzle history, do this
			openPuzzleHistory();
			return;
		}

		if(sectionUuid.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")){
			// a hard coded uuid for daily puzzles, do this
			openDailyPuzzles();
			return;
		}

		openPuzzleSection(section);
	}

	@Override
	public void onPuzzleSelected(CatalogItem item, String parentUuid){
		// Items with sub-items open as categories. Leaf items are checked in order: paused
		// replays, call-to-action commands, free or subscribed puzzles, and finally the purchase
		// flow.
		if(item.getSubItems().size() == 0){
			if(item.isPaused()){
				// show interstitial with re-play
				showInterstitialForCategory(item);
				return;
			}

			if(item.getCallToAction().length() > 0){
				handlePuzzleAction(item);
				return;
			}

			if(item.refreshSubscriptionStatus(true) || item.getPrice() == 0) {
				showInterstitialForPuzzle(item);
			}
			else
			{
				showPurchaseDialog(item);
			}
		}else{
			openPuzzleCategory(item, parentUuid);
		}
	}

	@Override
	public void onDataReset(){
		// Catalog callbacks can arrive off the UI thread (the sort worker calls this directly), so
		// each adapter notification is posted to uiHandler.
		try {
			if (puzzleRepository != null && puzzleAdapter != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (AppUtils.isTestDevice()) {
								showToastMessage("notifyDataSetChanged");
							}
							AppUtils.logDebug("PuzzleListActivity", "onMajorChange");
							puzzleAdapter.notifyDataSetChanged();
						}catch (Exception e){AppUtils.logException(e);}
					}
				});
			}
		} catch(Exception e){ AppUtils.logException(e); }
	}

	@Override
	public void onItemDeleted(final String uuid, final int position, int newSize){
		try {
			if (puzzleRepository != null && puzzleAdapter != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (AppUtils.isTestDevice()) {
								showToastMessage("notifyItemRemoved");
							}
							AppUtils.logDebug("PuzzleListActivity", "notifyItemRemoved " + String.valueOf(position));
							// Removal is signalled only for the reported position; newSize is not
							// used.
							puzzleAdapter.notifyItemRemoved(position);
						}catch (Exception e){AppUtils.logException(e);}
					}
				});
			}
		} catch(Exception e){ AppUtils.logException(e); }
	}

	@Override
	public void onItemAdded(final String uuid, final int position, int newSize){
		try {
			if (puzzleRepository != null && puzzleAdapter != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (AppUtils.isTestDevice()) {
								showToastMessage("notifyItemInserted");
							}
							AppUtils.logDebug("PuzzleListActivity", "onSectionAdded " + String.valueOf(position));
							puzzleAdapter.notifyItemInserted(position);
						}catch (Exception e){AppUtils.logException(e);}
					}
				});
			}
		} catch(Exception e){ AppUtils.logException(e); }
	}

	@Override
	public void onItemUpdated(final String uuid, final int position, int newSize){
		try {
			if (puzzleRepository != null && puzzleAdapter != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (AppUtils.isTestDevice()) {
								showToastMessage("notifyItemChanged");
							}
							AppUtils.logDebug("PuzzleListActivity", "onSectionChanged " + String.valueOf(position));
							puzzleAdapter.notifyItemChanged(position);
						}catch (Exception e){AppUtils.logException(e);}
					}
				});
			}
		} catch(Exception e){ AppUtils.logException(e); }
	}

	/**************************** HANDLE ACTIVITY LIFE CYCLE OVERRIDE ****************************/

	@Override
	public void onBackPressed(){
		// Unless allowWhenPreScoped permits it, back shows the exit dialog instead of leaving;
		// without a settings fragment the default back behaviour applies.
		if(!AppUtils.allowWhenPreScoped(true)) {
			if (settingsMenuFragment != null) {
				settingsMenuFragment.showExitDialog(false, true);
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if(puzzleAdapter != null){
			// The adapter recomputes its layout for the new orientation and then redraws
			// everything.
			if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				puzzleAdapter.applyPortraitLayout(this);
			}
			else
			{
				puzzleAdapter.applyLandscapeLayout(this);
			}
			puzzleAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Stops before any layout or data loading when content is not allowed.
		if(!isContentAllowed()){ return; }

		super.setContentView(R.layout.activity_puzzle_list);
		AppUtils.logInfo("PuzzleListActivity", "onCreate");

		super.setTitleText(R.string.app_name);
		super.setTitleIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
		// show coins circle in this main page
		super.setAddCoinsVisibility(View.VISIBLE);

		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The launch Intent's extras become the bundle passed through the whole startup
				// chain, where notification payloads are read.
				startDataLoad(getIntent().getExtras());
			}
		},300);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		AppUtils.logInfo("PuzzleListActivity", "onDestroy");
		if(uiHandler != null) {
			// Removes every pending post so delayed startup and reward steps cannot run after
			// destruction.
			uiHandler.removeCallbacksAndMessages(null);
		}
		if(counterStore != null) {
			counterStore.save();
			counterStore = null;
		}
		if(rewardVideoManager != null){
			rewardVideoManager = null;
		}
		if(puzzleRepository != null) {
			// Unregistered so the shared catalog no longer calls back into this activity.
			puzzleRepository.removeDataChangeListener(this);
			puzzleRepository = null;
		}
		pauseAds();
	}

	@Override
	protected void onResume(){
		super.onResume();

		// A catalog older than 12 hours is reloaded by restarting from the splash screen.
		if(isPuzzleListStale()){
			navigateToSplashScreen();
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
	/********************** END HANDLE ACTIVITY LIFE CYCLE OVERRIDE **************************/

}
