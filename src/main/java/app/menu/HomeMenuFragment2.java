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

import app.config.AccountInfo;
import app.config.AppUtils;
import app.config.DeviceInfo;
import app.config.SettingManager;

import app.catalog.PuzzleListDatabase;

import audio.SoundManager;

import dialogs.ConfirmationDialog;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeMenuFragment2 extends Fragment implements MenuItemClickListener {

    private MenuAdapter adapter;
    private MenuLayout menuLayout;
    private MenuActionListener listener;
    private RecyclerView menuItemsList;
    private ConfirmationDialog rateDialog;
    private ConfirmationDialog exitDialog;

    private boolean fromGame = false;

    private final Handler handler = new Handler();

    public static HomeMenuFragment2 newInstance(boolean fromGame) {
        HomeMenuFragment2 fragment = new HomeMenuFragment2();
        fragment.setFromGame(fromGame);
        return fragment;
    }

    public HomeMenuFragment2() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuActionListener)
            listener = ((MenuActionListener) context);
    }

    public void showExitDialog(boolean inGame, boolean exitApp) {
        if (exitDialog == null) {
            exitDialog = new ConfirmationDialog(getContext(), fromGame, new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void onResponse(String option) {

                    if (exitDialog != null) {
                        boolean dismiss = true;
                        if (option.equalsIgnoreCase("Positive")) {
                            dismiss = false;
                            if (getActivity() instanceof PuzzlePlayBase)
                                ((PuzzlePlayBase) getActivity()).showInterstitialAd("exit");

                            ActivityCompat.finishAffinity(getActivity());
                            exitDialog.dismissWithOptionalAnimation(false);
                            SettingManager.getInstance(getContext()).scheduleFlush();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            }, 1750);
                        } else if (option.equalsIgnoreCase("Neutral")) {
                            dismiss = false;
                            goHome();
                            exitDialog.dismissWithOptionalAnimation(false);
                        }
                        if (dismiss) exitDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {
                }

            });

        }
        if (exitApp) {
            //exit app flow
            if (inGame) {
                exitDialog.configure
                        (
                                R.string.please_confirm,
                                R.drawable.ic_help_outline_white_48dp,
                                R.string.agree_to_leave_game,
                                R.string.exit,
                                R.drawable.ic_exit_to_app_white_48dp,
                                -1,
                                -1,
                                R.string.home,
                                R.drawable.ic_home_gold_48dp
                        );
                exitDialog.usePositiveDefaultStyle();
                exitDialog.useNeutralRecommendedStyle();

            } else {
                exitDialog.configure
                        (
                                R.string.exit_confirm,
                                R.drawable.ic_exit_to_app_white_48dp,
                                R.string.agree_to_exit_app,
                                R.string.exit,
                                R.drawable.ic_exit_to_app_gold_48dp,
                                R.string.cancel,
                                R.drawable.ic_clear_white_48dp,
                                -1,
                                -1
                        );
                exitDialog.usePositiveRecommendedStyle();
                exitDialog.useNeutralDefaultStyle();
            }
        } else {
            //not exit but go to home screen flow
            if (inGame) {
                exitDialog.configure
                        (
                                R.string.please_confirm,
                                R.drawable.ic_help_outline_white_48dp,
                                R.string.agree_to_go_to_home_screen,
                                -1,
                                -1,
                                R.string.cancel,
                                R.drawable.ic_clear_white_48dp,
                                R.string.home,
                                R.drawable.ic_home_gold_48dp
                        );
                exitDialog.usePositiveDefaultStyle();
                exitDialog.useNeutralRecommendedStyle();
            }
        }
        exitDialog.setCloseVisible(true);
        exitDialog.show();
    }


    public void goHome() {
        logCommonEvent("common_menu", "home_request");
        Intent intent = new Intent(getActivity(), PuzzleListActivity.class);
        if (getActivity() instanceof PuzzlePlayBase) {
            ((PuzzlePlayBase) getActivity()).showInterstitialAd("home");
            if (((PuzzlePlayBase) getActivity()).hasRewardedVideo()) {
                return;
            }
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        ActivityCompat.finishAffinity(getActivity());
    }

    public void showRateDialog(boolean showDialog) {
        if (showDialog) {
            if (rateDialog == null) {
                rateDialog = new ConfirmationDialog(getContext(), fromGame, new ConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onResponse(String option) {

                        if (rateDialog != null) {
                            boolean dismiss = true;

                            if (option.equalsIgnoreCase("Neutral")) {
                                dismiss = false;
                                rateDialog.dismiss();
                                rateApp();

                            } else if (option.equalsIgnoreCase("Positive")) {
                                dismiss = false;
                                rateDialog.dismiss();
                                sendEmail(R.string.support_email_subject);

                            } else if (option.equalsIgnoreCase("Negative")) {
                                dismiss = false;
                                rateDialog.dismiss();
                                openFaq();
                            }

                            if (dismiss) rateDialog.dismiss();
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
            }
            rateDialog.configure
                    (
                            R.string.rate_us,
                            R.drawable.ic_grade_white_48dp,
                            R.string.rate_game_or_give_feedback,
                            R.string.support,
                            R.drawable.ic_communication_1_white_48dp,
                            R.string.faq,
                            R.drawable.ic_faq_icon_white_48dp,
                            R.string.rate,
                            R.drawable.ic_grade_gold_48dp
                    );
            rateDialog.usePositiveDefaultStyle();
            rateDialog.useNeutralRecommendedStyle();
            rateDialog.setCloseVisible(true);
            rateDialog.show();
        } else {
            rateApp();
        }
        logCommonEvent("common_menu", "rate_request");
    }

    private void setFromGame(boolean fromGame) {
        this.fromGame = fromGame;
    }

    private void sendSupportEmail() {
        logCommonEvent("common_menu", "ITEM_SUPPORT");
        sendEmail(R.string.support_email_subject);
    }

    private void sendContactEmail() {
        logCommonEvent("common_menu", "ITEM_CONTACT");
        sendEmail(R.string.contact_email_subject);
    }

    private void sendEmail(int subjectResId) {
        String to_mail = getResources().getString(R.string.support_email_to);
        String subject = getResources().getString(subjectResId);
        String body = getResources().getString(R.string.support_email_body);
        String info = buildDebugInfo() + body + "\n\n";

        Uri fileUrl = null;
        if (AppUtils.isLogEnabled()) {
            fileUrl = createLogFileUri();
        }

        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to_mail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, info);
        try {
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
            if (matches.size() != 0) {
                ResolveInfo best = null;
                for (final ResolveInfo info1 : matches) {
                    if (info1.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                        best = info1;
                        break;
                    }
                }
                String packageName = "";
                String className = "";
                if (best != null) {
                    packageName = best.activityInfo.packageName;
                    className = best.activityInfo.name;
                } else {
                    //need to deal with no gmail listed
                    for (ResolveInfo info1 : matches) {
                        if (info1.activityInfo.packageName.toLowerCase().indexOf("mail") > -1) {
                            packageName = info1.activityInfo.packageName;
                            className = info1.activityInfo.name;
                            //just choose the first one on the list
                            break;
                        }
                    }
                }
                if (packageName.length() > 0) {
                    emailIntent.setComponent(new ComponentName(packageName, className));
                    if (fileUrl != null) {
                        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUrl);
                    }
                }
            } else {
                showMessage("No Email app found!", false);
            }
            emailIntent.setAction(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                emailIntent.setType("message/rfc822");
            if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(emailIntent);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        logCommonEvent("common_menu", "feedback_open");
    }

    private void openFaq() {
        logCommonEvent("common_menu", "ITEM_FAQ");
        openLink(R.string.app_faq_link);
    }

    private void openLink(int resId) {
        try {
            String url = getResources().getString(resId);
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browse);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public void shareApp() {
        SettingManager.getInstance(getContext()).putSetting("LastSharedTime", String.valueOf(new Date().getTime()));
        String share_url = getResources().getString(R.string.app_share_link);
        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_SEND);
        myIntent.putExtra(Intent.EXTRA_TEXT, share_url);
        myIntent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
                        + Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        + Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        );
        myIntent.setType("text/plain");

        try {
            startActivity(myIntent);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        logCommonEvent("common_menu", "share_open");
    }

    public void showSignInReminder() {
        showMessage(getString(R.string.sign_in_reminder), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_home_menu, container, false);
        initViews(view);
        return view;
    }

    private void rateApp() {
        SettingManager.getInstance(getContext()).putSetting("LastRateTime", String.valueOf(new Date().getTime()));
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
        logCommonEvent("common_menu", "rate_open");
    }

    private void playSound(long delay, String sound) {
        SoundManager.getInstance(getContext()).playEffect(sound, delay);
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void showMessage(final String message, final boolean longMessage) {
        if (isOnMainThread())
            showMessageNow(message, longMessage);
        else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessageNow(message, longMessage);
                }
            });
        }
    }

    private void showMessageNow(String message, boolean longMessage) {
        if (message != null && message.length() > 0) {
            if (getActivity() instanceof CustomAppThemedActivityBase) {
                ((CustomAppThemedActivityBase) getActivity()).showToast(message, longMessage ? 5000 : 4000);
            } else if (getActivity() instanceof PuzzlePlayBase) {
                ((PuzzlePlayBase) getActivity()).showMessageDelayed(message, longMessage ? 5000 : 4000);
            } else {
                Toast.makeText(getContext(), message, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String getAccountId() {
        if (isSignedIn()) {
            AccountInfo accountInfo = PuzzleListDatabase.peekInstance().getAccountManager();
            if (accountInfo != null)
                return accountInfo.getUserId();
        }
        return "";
    }

    private String getAccountName() {
        if (PuzzleListDatabase.isInitialized()) {
            return PuzzleListDatabase.peekInstance().getRemoteToken();
        }
        return "";
    }

    private boolean isSignedIn() {
        if (PuzzleListDatabase.isInitialized()) {
            return PuzzleListDatabase.peekInstance().isAccountReady();
        }
        return false;
    }

    private String buildDebugInfo() {
        String info = "";
        try {
            DeviceInfo deviceInfo = new DeviceInfo(getContext());

            info += "";
            info += "--------------------------------";
            info += "\nDo not edit or delete the following information,";
            info += "\n" + deviceInfo.getDeviceManufacturer();
            info += ", " + deviceInfo.getDeviceModel();
            info += ", " + deviceInfo.getDeviceOsVersion();
            info += "\n" + deviceInfo.getAppVersionName();
            info += "\n" + deviceInfo.getNetworkOperator();
            info += ", " + deviceInfo.getDeviceCountry();
            info += ", " + deviceInfo.getActiveNetworkDevice();
            info += "\n" + isSignedIn() + " " + getAccountId();
            info += "\n" + getAccountName();
            info += "\n--------------------------------\n";
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return info;
    }

    private Uri createLogFileUri() {
        Uri ret = null;
        try {
            String fileName = String.valueOf((new Date()).getTime()) + ".log";
            String info = buildDebugInfo() + "\n\n" + AppUtils.getDiagnosticsLog();
            info = AppUtils.encryptPayload("EXTRA_TEXT", info);
            File logFolder = new File(getContext().getFilesDir() + "/logs");
            if (!logFolder.exists()) logFolder.mkdir();
            File logFile = new File(logFolder.getAbsolutePath(), fileName);
            OutputStream outputStream = new FileOutputStream(logFile);
            outputStream.write(info.getBytes());
            outputStream.close();
            ret = FileProvider.getUriForFile(getContext(), "tek.games.net.jigsawpuzzle.provider", logFile);

        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return ret;
    }

    private void logCommonEvent(String prefix, String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("action", msg);
        AppUtils.logAnalyticsEvent(getContext(), prefix, bundle);

    }

    private void initViews(View view) {
        menuLayout = view.findViewById(R.id.menuLayout);
        menuItemsList = view.findViewById(R.id.menuItemsList);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
        menuItemsList.setLayoutManager(mLayoutManager);
        menuItemsList.setHasFixedSize(true);

        ArrayList<MenuItem> menuItems = buildMenuItems();
        adapter = new MenuAdapter(menuItems, getContext(), this);
        menuItemsList.setAdapter(adapter);
    }

    private void openBackgroundImage() {
        logCommonEvent("common_menu", "BACKGROUND_IMAGE");
        selectMenuItem(MenuAction.BACKGROUND_IMAGE, false);
    }

    private void openTutorial() {
        logCommonEvent("common_menu", "ITEM_TUTORIAL");
        selectMenuItem(MenuAction.TUTORIAL, false);
    }

    private void openMusicSettings() {
        logCommonEvent("common_menu", "MUSIC_SOUND");
        selectMenuItem(MenuAction.MUSIC_SOUND, false);
    }

    private ArrayList<MenuItem> buildMenuItems() {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(MenuAction.HOME, R.string.home, R.drawable.ic_home_white_48dp));
        menuItems.add(new MenuItem(MenuAction.SUPPORT, R.string.support_team, R.drawable.ic_communication_1_white_48dp));
        menuItems.add(new MenuItem(MenuAction.BACKGROUND_IMAGE, R.string.select_puzzle_board_background, R.drawable.ic_style_white_48dp));
        menuItems.add(new MenuItem(MenuAction.TUTORIAL, R.string.tutorial, R.drawable.ic_info_outline_white_48dp));
        menuItems.add(new MenuItem(MenuAction.MUSIC_SOUND, R.string.music_and_sounds, R.drawable.ic_queue_music_white_48dp));
        menuItems.add(new MenuItem(MenuAction.FAQ, R.string.faq, R.drawable.ic_faq_icon_white_48dp));
        menuItems.add(new MenuItem(MenuAction.RATE, R.string.rate_us, R.drawable.ic_grade_white_48dp));
        menuItems.add(new MenuItem(MenuAction.CONTACT, R.string.contact_us, R.drawable.ic_chat_bubble_outline_white_48dp));
        menuItems.add(new MenuItem(MenuAction.SHARE, R.string.share_us, R.drawable.ic_share_white_48dp));
        menuItems.add(new MenuItem(MenuAction.EXIT, R.string.exit, R.drawable.ic_exit_to_app_white_48dp));
        return menuItems;
    }

    private void closeMenu(boolean animate, boolean sound) {
        if (menuLayout != null) {
            menuLayout.close(animate, sound);
        }
    }

    public void refreshMenu(View view) {
        if (menuLayout != null) {
            adapter.setItems(buildMenuItems());
            menuLayout.open(view, 75, true, true);
        }
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        closeMenu(true, false);
        switch (item.getAction()) {
            case HOME:
                showExitDialog(true, false);
                break;

            case SUPPORT:
                sendSupportEmail();
                break;

            case BACKGROUND_IMAGE:
                openBackgroundImage();
                break;

            case TUTORIAL:
                openTutorial();
                break;

            case MUSIC_SOUND:
                openMusicSettings();
                break;

            case FAQ:
                openFaq();
                break;

            case RATE:
                showRateDialog(true);
                break;

            case CONTACT:
                sendContactEmail();
                break;

            case SHARE:
                shareApp();
                break;

            case EXIT:
                showExitDialog(false, true);
                break;

            default:
                break;
        }
    }

    private void selectMenuItem(MenuAction menuItem, boolean silent) {
        if (listener != null) {
            if (!silent) playSound(50, "button_click");
            listener.onMenuAction(menuItem);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
