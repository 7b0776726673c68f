package app.menu;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.PuzzleListDatabase;
import app.config.AccountInfo;
import app.config.AppUtils;
import app.config.DeviceInfo;
import app.config.SettingManager;

import audio.SoundManager;

import dialogs.ConfirmationDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import menuitems.MenuAction;
import menuitems.MenuActionListener;
import menuitems.MenuAdapter;
import menuitems.MenuItem;
import menuitems.MenuItemClickListener;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayBase;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;

public class HomeMenuFragment extends Fragment implements MenuItemClickListener {
	private MenuActionListener menuListener;
	private final Handler handler = new Handler();

	private MenuLayout menuLayout;
	private RecyclerView menuItemsList;
	private MenuAdapter adapter;
	private ConfirmationDialog confirmDialog;
	private ConfirmationDialog rateDialog;
	private boolean inGame = false;
	private boolean ghostImageOn = false;
	private boolean previewWindowOn = false;
	private boolean boardLocked = false;

	public HomeMenuFragment() {
	}

	public static HomeMenuFragment newInstance(boolean inGame) {
		HomeMenuFragment menuFragment = new HomeMenuFragment();
		menuFragment.inGame = inGame;
		return menuFragment;
	}

	private void onTutorialSelected() {
		trackMenuAction("common_menu", "ITEM_TUTORIAL");
		sendMenuAction(MenuAction.TUTORIAL, false);
	}

	private void onAutoPlaySelected() {
		sendMenuAction(MenuAction.AUTO_PLAY, false);
	}

	private void onBackgroundImageSelected() {
		trackMenuAction("common_menu", "BACKGROUND_IMAGE");
		sendMenuAction(MenuAction.BACKGROUND_IMAGE, false);
	}

	private void onBoardLockSelected() {
		sendMenuAction(MenuAction.BOARD_LOCK, false);
		trackMenuAction("common_menu", "LOCK");
	}

	private void sendMenuAction(MenuAction action, boolean noDelay) {
		if (menuListener != null) {
			if (!noDelay) {
				playSound(50, "button_click");
			}
			menuListener.onMenuAction(action);
		}
	}

	private void onContactSelected() {
		trackMenuAction("common_menu", "ITEM_CONTACT");
		composeSupportEmail(R.string.contact_email_subject);
	}

	private void onFaqSelected() {
		trackMenuAction("common_menu", "ITEM_FAQ");
		openLink(R.string.app_faq_link);
	}

	private void composeSupportEmail(int emailMsgRes) {
		String recipientEmail = getResources().getString(R.string.support_email_to);
		String emailSubject = getResources().getString(emailMsgRes);
		String emailText = getResources().getString(R.string.support_email_body) + "\n\n";
		emailSubject += " (" + buildDeviceSummary() + ")";
		Uri fileUri = null;
		if (AppUtils.isLogEnabled()) {
			fileUri = createLogFileUri();
		}
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmail});
		i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		i.putExtra(Intent.EXTRA_TEXT, emailText);

		try {
			PackageManager pm = getActivity().getPackageManager();
			List<ResolveInfo> emailApps = pm.queryIntentActivities(i, 0);
			int emailAppCount = emailApps.size();
			if (emailAppCount == 0) {
				showMessage("No Email app found!", false);
			} else {
				String gmailAppPackgaeName = "";
				String gmailAppLaunchClassName = "";
				for (ResolveInfo resInfo : emailApps) {
					String appPackageName = resInfo.activityInfo.packageName;
					if (appPackageName.equalsIgnoreCase("com.google.android.gm")) {
						gmailAppPackgaeName = appPackageName;
						gmailAppLaunchClassName = resInfo.activityInfo.name;
						break;
					}
				}
				if (gmailAppPackgaeName.length() == 0) {
					for (ResolveInfo resInfo : emailApps) {
						String appPackageName = resInfo.activityInfo.packageName;
						if (appPackageName.toLowerCase().indexOf("mail") > -1) {
							gmailAppPackgaeName = appPackageName;
							gmailAppLaunchClassName = resInfo.activityInfo.name;
							break;
						}
					}
				}
				if (gmailAppPackgaeName.length() > 0) {
					ComponentName component = new ComponentName(gmailAppPackgaeName, gmailAppLaunchClassName);
					i.setComponent(component);
					if (fileUri != null) {
						i.putExtra(Intent.EXTRA_STREAM, fileUri);
					}
				}
			}
			i.setAction(Intent.ACTION_SEND);
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
				i.setType("message/rfc822");
			}
			if (i.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(i);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		trackMenuAction("common_menu", "feedback_open");
	}

	private void onFlareAnimSelected() {
		SettingManager.getInstance(getContext()).putSetting("allowPieceFlareAnim", String.valueOf(!SettingManager.getInstance(getContext()).getBoolean("allowPieceFlareAnim", false)));
		sendMenuAction(MenuAction.FLARE_ANIM, false);
		trackMenuAction("common_menu", "FLARE");
	}

	private void onGhostImageSelected() {
		ghostImageOn = !ghostImageOn;
		sendMenuAction(MenuAction.GHOST_IMAGE, false);
		trackMenuAction("common_menu", "GHOST");
	}

	private void onHintSelected() {
		sendMenuAction(MenuAction.HINT, false);
		trackMenuAction("common_menu", "HINT");
	}

	private void onMagicZoomSelected() {
		SettingManager.getInstance(getContext()).putSetting("isInGameMagicZoomOn", String.valueOf(!SettingManager.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true)));
		sendMenuAction(MenuAction.MAGIC_ZOOM, false);
		trackMenuAction("common_menu", "MAGIC");
	}

	private void onMusicSoundSelected() {
		trackMenuAction("common_menu", "MUSIC_SOUND");
		sendMenuAction(MenuAction.MUSIC_SOUND, false);
	}

	private void onPreviewImageSelected() {
		previewWindowOn = !previewWindowOn;
		sendMenuAction(MenuAction.PREVIEW_IMAGE, false);
		trackMenuAction("common_menu", "PREVIEW");
	}

	private void onScatterSelected() {
		sendMenuAction(MenuAction.SCATTER, false);
		trackMenuAction("common_menu", "SCATTER");
	}

	private void onSupportSelected() {
		trackMenuAction("common_menu", "ITEM_SUPPORT");
		composeSupportEmail(R.string.support_email_subject);
	}

	private void onSweepSelected() {
		sendMenuAction(MenuAction.SWEEP, false);
		trackMenuAction("common_menu", "SWEEP");
	}

	private void openLink(int linkRes) {
		try {
			String linkUrl = getResources().getString(linkRes);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	private void playSound(long delay, String action) {
		SoundManager.getInstance(getContext()).playEffect(action, delay);
	}

	private void showMessage(final String message, final boolean longLength) {
		if (isOnMainThread()) {
			showMessageNow(message, longLength);
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showMessageNow(message, longLength);
				}
			});
		}
	}

	private void trackMenuAction(String category, String action) {
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		AppUtils.logAnalyticsEvent(getContext(), category, bundle);
	}

	private void initViews(View rootView) {
		menuLayout = rootView.findViewById(R.id.menuLayout);
		menuItemsList = rootView.findViewById(R.id.menuItemsList);
		GridLayoutManager manager = new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
		menuItemsList.setLayoutManager(manager);
		menuItemsList.setHasFixedSize(true);
		ArrayList<MenuItem> menuItems = buildMenuItems();
		adapter = new MenuAdapter(menuItems, getContext(), this);
		menuItemsList.setAdapter(adapter);
	}

	private void rateApp() {
		SettingManager.getInstance(getContext()).putSetting("LastRateTime", String.valueOf(new Date().getTime()));
		Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		try {
			this.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			this.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
		}
		trackMenuAction("common_menu", "rate_open");
	}

	private void showMessageNow(String message, boolean longLength) {
		if (message != null && message.length() > 0) {
			if (getActivity() instanceof CustomAppThemedActivityBase) {
				((CustomAppThemedActivityBase) getActivity()).showToast(message, longLength ? 5000 : 4000);
			} else if (getActivity() instanceof PuzzlePlayBase) {
				((PuzzlePlayBase) getActivity()).showMessageDelayed(message, longLength ? 5000 : 4000);
			} else {
				Toast.makeText(getContext(), message, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean isOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private String getAccountId() {
		String accountId = "";
		if (isSessionLoggedIn()) {
			PuzzleListDatabase database = PuzzleListDatabase.peekInstance();
			AccountInfo accountInfo = database.getAccountManager();
			if (accountInfo != null) {
				accountId = accountInfo.getUserId();
			}
		}
		return accountId;
	}

	private String buildFullDebugInfo() {
		String debugInfo = "";
		try {
			DeviceInfo deviceInfo = new DeviceInfo(getContext());
			debugInfo += "";
			debugInfo += "--------------------------------";
			debugInfo += "\nDo not edit or delete the following information,";
			debugInfo += "\n" + deviceInfo.getDeviceManufacturer();
			debugInfo += ", " + deviceInfo.getDeviceModel();
			debugInfo += ", " + deviceInfo.getDeviceOsVersion();
			debugInfo += "\n" + deviceInfo.getAppVersionName();
			debugInfo += "\n" + deviceInfo.getNetworkOperator();
			debugInfo += ", " + deviceInfo.getDeviceCountry();
			debugInfo += ", " + deviceInfo.getActiveNetworkDevice();
			debugInfo += "\n" + isSessionLoggedIn() + " " + getAccountId();
			debugInfo += "\n" + getSessionLabel();
			debugInfo += "\n--------------------------------\n";
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return debugInfo;
	}

	private String buildDeviceSummary() {
		String deviceSummary = "";
		try {
			DeviceInfo deviceInfo = new DeviceInfo(getContext());
			deviceSummary += deviceInfo.getDeviceCountry();
			deviceSummary += ", " + deviceInfo.getDeviceModel();
			deviceSummary += ", " + deviceInfo.getDeviceOsVersion();
			deviceSummary += ", " + deviceInfo.getAppVersionName();
			deviceSummary += ", " + getSessionId();
			deviceSummary += ", " + isSessionLoggedIn();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return deviceSummary;
	}

	private Uri createLogFileUri() {
		Uri fileUri = null;
		try {
			String fileName = String.valueOf(new Date().getTime()) + ".log";
			String message = buildFullDebugInfo() + "\n\n" + AppUtils.getDiagnosticsLog();
			String emailText = AppUtils.encryptPayload("EXTRA_TEXT", message);
			File logsDirectory = new File(getContext().getFilesDir() + "/logs");
			if (!logsDirectory.exists()) {
				logsDirectory.mkdir();
			}
			File file = new File(logsDirectory.getAbsolutePath(), fileName);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(emailText.getBytes());
			fileOutputStream.close();
			fileUri = FileProvider.getUriForFile(getContext(), "tek.games.net.jigsawpuzzle.provider", file);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return fileUri;
	}

	private ArrayList buildMenuItems() {
		boolean magicZoomOn = SettingManager.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true);
		boolean useSweep = SettingManager.getInstance(getContext()).getBoolean("useBoardSweepInsteadOfLock", false);
		boolean flareAnimOn = SettingManager.getInstance(getContext()).getBoolean("allowPieceFlareAnim", false);
		int hintCount = SettingManager.getInstance(getContext()).getInt("availablePieceLocationHints", 0);
		String hintCountStr = String.valueOf(hintCount >= 0 ? hintCount : 0);

		ArrayList<MenuItem> items = new ArrayList<>();
		items.add(new MenuItem(MenuAction.HOME, R.string.home, R.drawable.ic_home_white_48dp));
		items.add(new MenuItem(MenuAction.BACKGROUND_IMAGE, R.string.select_puzzle_board_background, R.drawable.ic_style_white_48dp));
		items.add(new MenuItem(MenuAction.GHOST_IMAGE, R.string.ghost_image_on, R.drawable.ic_ghost_image_white_48dp, R.string.ghost_image_off, R.drawable.ic_ghost_image_white_48dp, ghostImageOn));
		items.add(new MenuItem(MenuAction.MUSIC_SOUND, R.string.music_and_sounds, R.drawable.ic_queue_music_white_48dp));
		items.add(new MenuItem(MenuAction.PREVIEW_IMAGE, R.string.preview_window_on, R.drawable.ic_photo_size_select_large_white_48dp, R.string.preview_window_off, R.drawable.ic_photo_size_select_large_white_48dp, previewWindowOn));
		items.add(new MenuItem(MenuAction.MAGIC_ZOOM, R.string.magic_zoom_on, R.drawable.ic_magic_zoom_on_white_48dp, R.string.magic_zoom_off, R.drawable.ic_magic_zoom_on_white_48dp, magicZoomOn));
		if (useSweep) {
			items.add(new MenuItem(MenuAction.BOARD_LOCK, R.string.lock_board_on, R.drawable.ic_lock_board_white_48dp, R.string.lock_board_off, R.drawable.ic_lock_board_white_48dp, boardLocked));
			items.add(new MenuItem(MenuAction.FLARE_ANIM, R.string.flare_anim_on, R.drawable.ic_flare_anim_white_48dp, R.string.flare_anim_off, R.drawable.ic_flare_anim_white_48dp, flareAnimOn));
		} else {
			items.add(new MenuItem(MenuAction.SWEEP, R.string.clean_board, R.drawable.ic_broom_alt1_white_48dp));
			items.add(new MenuItem(MenuAction.SCATTER, R.string.scatter_pieces, R.drawable.ic_puzzle_bucket_white_48dp));
		}
		items.add(new MenuItem(MenuAction.HINT, R.string.location_hint, R.drawable.ic_lightbulb_full_white_48dp, hintCountStr));
		items.add(new MenuItem(MenuAction.SUPPORT, R.string.support_team, R.drawable.ic_communication_1_white_48dp));
		items.add(new MenuItem(MenuAction.RATE, R.string.rate_us, R.drawable.ic_grade_white_48dp));
		items.add(new MenuItem(MenuAction.SHARE, R.string.share_us, R.drawable.ic_share_white_48dp));
		items.add(new MenuItem(MenuAction.EXIT, R.string.exit, R.drawable.ic_exit_to_app_white_48dp));
		if (AppUtils.isTestDevice() || AppUtils.isEmulator()) {
			items.add(new MenuItem(MenuAction.AUTO_PLAY, R.string.auto_play, R.drawable.ic_assistant_white_48dp));
		}
		return items;
	}

	private String getSessionId() {
		String sessionId = "";
		if (PuzzleListDatabase.isInitialized()) {
			sessionId = PuzzleListDatabase.peekInstance().getRemoteUserId();
		}
		return sessionId;
	}

	private String getSessionLabel() {
		String sessionLabel = "";
		if (PuzzleListDatabase.isInitialized()) {
			sessionLabel = PuzzleListDatabase.peekInstance().getRemoteToken();
		}
		return sessionLabel;
	}

	private boolean isSessionLoggedIn() {
		boolean loggedIn = false;
		if (PuzzleListDatabase.isInitialized()) {
			loggedIn = PuzzleListDatabase.peekInstance().isAccountReady();
		}
		return loggedIn;
	}

	private void closeMenu(boolean animate, boolean sound) {
		if (menuLayout != null) {
			menuLayout.close(animate, sound);
		}
	}

	public void showConfirmDialog(boolean goHome, boolean closeApp) {
		if (confirmDialog == null) {
			confirmDialog = new ConfirmationDialog(getContext(), inGame, new ConfirmationDialog.ConfirmationListener() {
				@Override
				public void onDismissed() {

				}

				@Override
				public void onResponse(String mode) {
					if (confirmDialog != null) {
						if (mode.equalsIgnoreCase("Positive")) {
							if (getActivity() instanceof PuzzlePlayBase) {
								((PuzzlePlayBase) getActivity()).showInterstitialAd("exit");
							}
							ActivityCompat.finishAffinity(getActivity());
							confirmDialog.dismissWithOptionalAnimation(false);
							SettingManager.getInstance(getContext()).scheduleFlush();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									System.exit(0);
								}
							}, 1750);
						} else if (mode.equalsIgnoreCase("Neutral")) {
							navigateToHome();
							confirmDialog.dismissWithOptionalAnimation(false);
						} else {
							confirmDialog.dismiss();
						}
					}
				}
			});
		}
		if (closeApp) {
			if (goHome) {
				confirmDialog.configure(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp, R.string.agree_to_leave_game, R.string.exit, R.drawable.ic_exit_to_app_white_48dp, -1, -1, R.string.home, R.drawable.ic_home_gold_48dp);
				confirmDialog.usePositiveDefaultStyle();
				confirmDialog.useNeutralRecommendedStyle();
			} else {
				confirmDialog.configure(R.string.exit_confirm, R.drawable.ic_exit_to_app_white_48dp, R.string.agree_to_exit_app, R.string.exit, R.drawable.ic_exit_to_app_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
				confirmDialog.usePositiveRecommendedStyle();
				confirmDialog.useNeutralDefaultStyle();
			}
		} else {
			if (goHome) {
				confirmDialog.configure(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp, R.string.agree_to_go_to_home_screen, -1, -1, R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.home, R.drawable.ic_home_gold_48dp);
				confirmDialog.usePositiveDefaultStyle();
				confirmDialog.useNeutralRecommendedStyle();
			}
		}
		confirmDialog.setCloseVisible(true);
		confirmDialog.show();
	}

	public void navigateToHome() {
		trackMenuAction("common_menu", "home_request");
		Intent homeIntent = new Intent(getActivity(), PuzzleListActivity.class);
		if (getActivity() instanceof PuzzlePlayBase) {
			((PuzzlePlayBase) getActivity()).showInterstitialAd("home");
			if (((PuzzlePlayBase) getActivity()).hasRewardedVideo()) {
				return;
			}
		}
		startActivity(homeIntent);
		getActivity().overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
		ActivityCompat.finishAffinity(getActivity());
	}

	public void showRateDialog(boolean showDialog) {
		if (showDialog) {
			if (rateDialog == null) {
				rateDialog = new ConfirmationDialog(getContext(), inGame, new ConfirmationDialog.ConfirmationListener() {
					@Override
					public void onDismissed() {

					}

					@Override
					public void onResponse(String mode) {
						if (rateDialog != null) {
							if (mode.equalsIgnoreCase("Neutral")) { // rate
								rateDialog.dismiss();
								rateApp();
							} else if (mode.equalsIgnoreCase("Positive")) { // support
								rateDialog.dismiss();
								composeSupportEmail(R.string.support_email_subject);
							} else if (mode.equalsIgnoreCase("Negative")) { // faq
								rateDialog.dismiss();
								trackMenuAction("common_menu", "ITEM_FAQ");
								openLink(R.string.app_faq_link);
							} else {
								rateDialog.dismiss();
							}
						}
					}
				});
			}
			rateDialog.configure(R.string.rate_us, R.drawable.ic_grade_white_48dp, R.string.rate_game_or_give_feedback, R.string.support, R.drawable.ic_communication_1_white_48dp, R.string.faq, R.drawable.ic_faq_icon_white_48dp, R.string.rate, R.drawable.ic_grade_gold_48dp);
			rateDialog.usePositiveDefaultStyle();
			rateDialog.useNeutralRecommendedStyle();
			rateDialog.setCloseVisible(true);
			rateDialog.show();
		} else {
			rateApp();
		}
		trackMenuAction("common_menu", "rate_request");
	}

	public void shareApp() {
		SettingManager.getInstance(getContext()).putSetting("LastSharedTime", String.valueOf(new Date().getTime()));
		String appUrl = getResources().getString(R.string.app_share_link);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, appUrl);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		shareIntent.setType("text/plain");
		try {
			startActivity(shareIntent);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		trackMenuAction("common_menu", "share_open");
	}

	public void lockBoard() {
		boardLocked = true;
	}

	public void unlockBoard() {
		boardLocked = false;
	}

	@Override
	public void onMenuItemClick(MenuItem menuItem) {
		closeMenu(true, false);
		MenuAction menuAction = menuItem.getAction();
		switch (menuAction) {
			case AUTO_PLAY: {
				onAutoPlaySelected();
				break;
			}
			case HOME: {
				showConfirmDialog(true, false);
				break;
			}
			case TUTORIAL: {
				onTutorialSelected();
				break;
			}
			case BACKGROUND_IMAGE: {
				onBackgroundImageSelected();
				break;
			}
			case FAQ: {
				onFaqSelected();
				break;
			}
			case MUSIC_SOUND: {
				onMusicSoundSelected();
				break;
			}
			case SUPPORT: {
				onSupportSelected();
				break;
			}
			case RATE: {
				showRateDialog(true);
				break;
			}
			case CONTACT: {
				onContactSelected();
				break;
			}
			case SHARE: {
				shareApp();
				break;
			}
			case EXIT: {
				showConfirmDialog(false, true);
				break;
			}
			case GHOST_IMAGE: {
				onGhostImageSelected();
				break;
			}
			case PREVIEW_IMAGE: {
				onPreviewImageSelected();
				break;
			}
			case SCATTER: {
				onScatterSelected();
				break;
			}
			case SWEEP: {
				onSweepSelected();
				break;
			}
			case MAGIC_ZOOM: {
				onMagicZoomSelected();
				break;
			}
			case BOARD_LOCK: {
				onBoardLockSelected();
				break;
			}
			case FLARE_ANIM: {
				onFlareAnimSelected();
				break;
			}
			case HINT: {
				onHintSelected();
				break;
			}
		}
	}

	public void enableGhostImage() {
		ghostImageOn = true;
	}

	public void refreshMenu(View animatingView) {
		if (menuLayout != null) {
			ArrayList<MenuItem> menuItems = buildMenuItems();
			adapter.setItems(menuItems);
			menuLayout.open(animatingView, 75, true, true);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof MenuActionListener) {
			menuListener = (MenuActionListener) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_game_home_menu, container, false);
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		menuListener = null;
	}

	public void disableGhostImage() {
		ghostImageOn = false;
	}

	public void disablePreviewWindow() {
		previewWindowOn = false;
	}

}
