/*
 * Static helpers for the puzzle app: screen measurement and play-area layout, file and asset I/O,
 * bitmap decoding and reshaping, string encryption and XOR encoding, device, region and memory
 * classification, and logging. Every layout method starts from getScreenDimensions, which reports
 * {long side, short side}, and returns a seven-entry array of play size, tray offset and four
 * margins. getBestImagePathByScreenSize feeds that play area into size-based asset selection.
 * Bitmap helpers mostly recycle the bitmap they receive and return a new one, so callers must keep
 * only the returned instance. Feature flags and device checks are cached in static fields as -1
 * (unknown), 0 or 1, and all logging flows through logDiagnostic into an in-memory buffer and
 * Crashlytics.
 */
package app.config;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


import lombok.SneakyThrows;

import androidx.core.view.WindowInsetsCompat;

import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayPortraitActivity;
import tek.games.net.jigsawpuzzle.ui.components.AdPosition;

/**
 * Holds only static members and is abstract, so it is never instantiated; the static fields below
 * are process-wide state, filled lazily by the first caller and kept until the process ends or a
 * setter resets them.
 */
@SuppressWarnings("ALL")

public abstract class AppUtils {

    /**
     * In-memory text log that logDiagnostic appends to, one line per entry; it is reset to a
     * marker line once it passes 100,000 characters and emptied by clearDiagnostics.
     */
    private static String diagnosticsLog = "";
    /**
     * Cached isTestDevice answer: -1 not yet checked, 0 no, 1 yes.
     */
    private static int knownDeviceState = -1;
    /**
     * Created on first use by the analytics methods from the first non-null Context they receive.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    private static com.facebook.appevents.AppEventsLogger facebookLogger;
    /**
     * Decoded once by getFlareOneBitmap while the flare animation is enabled, and set back to null
     * when setPieceFlareAnimState(false) runs.
     */
    private static Bitmap flareOneBitmap;
    /**
     * Four-flare counterpart of flareOneBitmap, with the same lazy load and reset.
     */
    private static Bitmap flareFourBitmap;
    /**
     * Cached isLowEndDevice answer: -1 not yet checked, 0 no match, 1 matched a listed model or
     * one of the checked system features.
     */
    private static int specialDeviceState = -1;
    /**
     * Cached setting values: -1 until SettingManager is initialized and the value has been read,
     * then 0 or 1 for the rest of the process.
     */
    private static int rewardedAsInterstitialState = -1;
    private static int interstitialIconState = -1;
    private static int pieceFlareAnimState = -1;
    /**
     * Same tri-state cache, used for the allowNewPlayActivity setting.
     */
    private static int newPlayActivityState = -1;
    /**
     * Play activity chosen by getPlayActivityClass; fixed for the rest of the process after the
     * first call.
     */
    private static Class playActivityClass;

    /**
     * Same layout as computeLayout with no preferred size, so the full screen reported by
     * getScreenDimensions is used.
     */
    public static int[] computeDefaultLayout(Context context) {
        return computeLayout(context, new int[]{0, 0});
    }

    /**
     * Fits a landscape play area to the right of a side tray. Result: [0] play width, [1] play
     * height, [2] left offset (tray width plus left margin minus right margin, which equals the
     * tray width because both margins match), [3] left margin, [4] right margin, [5] top margin,
     * [6] bottom margin. Example: a 2400x1080 screen with a 200 px tray has a 2200/1080 ratio of
     * about 2.04, so 515 px is trimmed, 257 px per side, and the play area is 1686x1080.
     */
    public static int[] computeLayout(Context context, int[] preferredDimens) {
        int[] dims = new int[]{0, 0, 0, 0, 0, 0, 0};
        int[] parentRes = AppUtils.getScreenDimensions(context, false);

        // The tray width comes from the ppTrayWidth theme attribute and is 0 when the active theme
        // does not set it.
        TypedArray a1 = context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
        int pad = (int) a1.getDimension(R.styleable.puzzle_play_ppTrayWidth, 0);

        // A preferred size replaces the screen size only when both sides are positive, fit inside
        // the screen and exceed 60% of it. Example: on 2400x1080, {2000, 1000} is used (2000 >
        // 1440 and 1000 > 648), while {1200, 1000} is ignored because 1200 is below 1440. The long
        // side must come first, matching getScreenDimensions.
        if (preferredDimens != null && preferredDimens[0] > 0 && preferredDimens[1] > 0
                && (preferredDimens[0] <= parentRes[0] && preferredDimens[1] <= parentRes[1])
                && (preferredDimens[0] > parentRes[0] * 0.6 && preferredDimens[1] > parentRes[1] * 0.6)) {
            parentRes[0] = preferredDimens[0];
            parentRes[1] = preferredDimens[1];
        }

        int addLft = 0;
        int addRgt = 0;
        int addTop = 0;
        int addBot = 0;

        // Letterboxing only applies when BuildNumberGate allows it; otherwise the play area takes
        // all the space beside the tray.
        if (BuildNumberGate.isNewInstallEligible(context)) {
            double availableScreenRatio = (double) (parentRes[0] - pad) / parentRes[1];

            // Screens wider than about 1.56:1 are trimmed equally on the left and right, so the
            // remaining play area has that ratio.
            if (availableScreenRatio > 1.5603) {
                int d = parentRes[0] - pad - (int) (1.5603 * parentRes[1]);
                d = (d < 0) ? 0 : d;
                addLft = d / 2;
                addRgt = addLft;
            } else if (availableScreenRatio < 1.4117 && AppUtils.isTabletDevice(context)) {
                int h = (int) ((double) parentRes[0] / 1.4117);
                int d = parentRes[1] - h;
                d = (d < 0) ? 0 : d;
                addTop = d / 2;
                addBot = addTop;
            }
        }

        // Each margin is subtracted separately, so the play size shrinks by the sum of both
        // margins on that axis.
        dims[0] = parentRes[0] - pad - addLft - addRgt;
        dims[1] = parentRes[1] - addTop - addBot;

        dims[2] = pad + addLft - addRgt;
        dims[3] = addLft;
        dims[4] = addRgt;

        dims[5] = addTop;
        dims[6] = addBot;

        return dims;
    }

    /**
     * Variant of computeLayout that keeps a 1 dp border on every side and can put the tray along
     * the bottom. With AdPosition.BOTTOM the tray height comes off the screen height, entry [2] is
     * 0 and the tray does not reduce the width. Otherwise the tray sits on the left and [2] equals
     * the tray width. Entries [3] to [6] hold the left, right, top and bottom borders; left equals
     * right and top equals bottom.
     */
    public static int[] computeAlignedLayout(Context context, AdPosition adPosition, int[] preferredDimens) {
        int[] dims = new int[]{0, 0, 0, 0, 0, 0, 0};

        int[] parentRes = AppUtils.getScreenDimensions(context, false);
        TypedArray a1 = context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
        int pad = (int) a1.getDimension(R.styleable.puzzle_play_ppTrayWidth, 0);
        // The borders start at 1 dp per side and may grow below when letterboxing is needed.
        int padTB = AppUtils.dpToPx(context, 1);
        int padLR = AppUtils.dpToPx(context, 1);

        if (preferredDimens != null && preferredDimens[0] > 0 && preferredDimens[1] > 0
                && (preferredDimens[0] <= parentRes[0] && preferredDimens[1] <= parentRes[1])
                && (preferredDimens[0] > parentRes[0] * 0.6 && preferredDimens[1] > parentRes[1] * 0.6)) {
            parentRes[0] = preferredDimens[0];
            parentRes[1] = preferredDimens[1];
        }

        // Space left for the play area after the tray and both borders; recomputed just below for
        // a bottom tray.
        int totalW = parentRes[0] - pad - padLR - padLR;
        int totalH = parentRes[1] - padTB - padTB;

        if (adPosition == AdPosition.BOTTOM) {
            totalW = parentRes[0] - padLR - padLR;
            totalH = parentRes[1] - pad - padTB - padTB;
        }

        if (BuildNumberGate.isNewInstallEligible(context)) {
            double availableScreenRatio = (double) totalW / totalH;

            // The trimmed width replaces the two 1 dp borders only when it is larger, and is then
            // split per side. Example at density 3 with a 200 px left tray on 2400x1080: totalW
            // 2194, totalH 1074, d = 2194 - 1675 = 519, so each side gets 259 px and the play area
            // is 1682x1074.
            if (availableScreenRatio > 1.5603) {
                int d = totalW - (int) (1.5603 * totalH);
                d = (d < 0) ? 0 : d;
                padLR = (padLR + padLR) > d ? (padLR + padLR) : d;
                padLR = padLR / 2;
            } else if (availableScreenRatio < 1.4117 && AppUtils.isTabletDevice(context)) {
                int w = (int) ((double) totalW / 1.4117);
                int d = totalH - w;
                d = (d < 0) ? 0 : d;
                padTB = (padTB + padTB) > d ? (padTB + padTB) : d;
                padTB = padTB / 2;
            }
        }

        // Final sizes are recomputed from the possibly enlarged borders rather than taken from
        // totalW and totalH.
        dims[0] = parentRes[0] - pad - padLR - padLR;
        dims[1] = parentRes[1] - padTB - padTB;
        dims[2] = pad + padLR - padLR;

        if (adPosition == AdPosition.BOTTOM) {
            dims[0] = parentRes[0] - padLR - padLR;
            dims[1] = parentRes[1] - pad - padTB - padTB;
            dims[2] = 0;
        }

        dims[3] = padLR;
        dims[4] = padLR;
        dims[5] = padTB;
        dims[6] = padTB;

        return dims;
    }

    /**
     * Portrait layout with the tray above or below the picture. The screen sides are reordered so
     * that [0] is the short side. The play height aims at width/1.3, and any extra height is split
     * into equal top and bottom margins. Example at density 3 on a 1080x2400 screen with a 200 px
     * tray: width 1050, target height 807, excess 1393, margins 696 each, play height 808. Entry
     * [2] is the tray size and [3]/[4] are the 5 dp side margins.
     */
    public static int[] computeSimpleLayout(Context context, int[] preferredDimens) {
        int[] dims = new int[]{0, 0, 0, 0, 0, 0, 0};
        int[] parentRes = AppUtils.getScreenDimensions(context, false);
        int small = Math.min(parentRes[0], parentRes[1]);
        int large = Math.max(parentRes[0], parentRes[1]);
        parentRes = new int[]{small, large};

        TypedArray a1 = context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
        int pad = (int) a1.getDimension(R.styleable.puzzle_play_ppTrayWidth, 0);
        int padH = dpToPx(context, 5);

        // parentRes is now {short, long}, so a preferred size must also give the short side first
        // to pass the 60% check.
        if (preferredDimens != null && preferredDimens[0] > 0 && preferredDimens[1] > 0
                && (preferredDimens[0] <= parentRes[0] && preferredDimens[1] <= parentRes[1])
                && (preferredDimens[0] > parentRes[0] * 0.6 && preferredDimens[1] > parentRes[1] * 0.6)) {
            parentRes[0] = preferredDimens[0];
            parentRes[1] = preferredDimens[1];
        }

        int totalW = parentRes[0] - padH - padH;
        int totalH = parentRes[1] - pad;
        int h = (int) ((double) totalW / 1.3);
        int d = totalH - h;
        // When the screen is too short for the 1.3 ratio, no margins are added and the play height
        // is whatever space remains.
        d = (d < 0) ? 0 : d;
        int padTB = d / 2;

        dims[0] = parentRes[0] - padH - padH;
        dims[1] = parentRes[1] - pad - padTB - padTB;
        dims[2] = pad;
        dims[3] = padH;
        dims[4] = padH;
        dims[5] = padTB;
        dims[6] = padTB;
        return dims;
    }

    /**
     * Creates every missing segment of a slash-separated path and returns the File for the last
     * segment, or null for a null or empty path. A segment containing a dot is created as an empty
     * file and any other segment as a directory. As a result, a directory named with a dot becomes
     * a file and a file name without a dot becomes a directory. Existing entries are left as they
     * are, and a failed mkdir is not reported.
     */
    public static File createPath(String path) throws IOException {
        File file = null;
        if (path != null && path.length() > 0) {
            List<String> pathParts = new ArrayList<>(Arrays.asList(path.split("/")));
            for (int i = 0; i < pathParts.size(); i++) {
                if (file == null) {
                    file = new File(pathParts.get(i));
                }
                file = new File(file, pathParts.get(i));
                if (!file.exists()) {
                    if (pathParts.get(i).contains(".")) {
                        file.createNewFile();
                    }
                    else {
                        file.mkdir();
                    }
                }
            }
        }
        return file;
    }

    /**
     * Deletes a file, or deletes a directory after first removing its contents depth-first,
     * because a non-empty directory cannot be deleted. A missing path does nothing; each removal
     * is logged through logInfo.
     */
    public static void deleteRecursive(String path) {
        if (path != null && path.length() > 0) {
            File fileOrDirectory = new File(path);
            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.isDirectory()) {
                    for (File child : fileOrDirectory.listFiles()) {
                        deleteRecursive(child.toString());
                    }
                }
                fileOrDirectory.delete();
                AppUtils.logInfo("Utility", "deleteFolderOrFile: " + path);
            }
        }
    }

    /**
     * Deletes plain files directly inside path whose last-modified time is more than the given
     * hours old; subdirectories are neither entered nor removed. Example: hours 24 puts the cutoff
     * 86,400,000 ms before now. A count of 0 or less means there is no limit.
     */
    public static void deleteOldFiles(String path, long hours, int count) {
        long limit = new Date().getTime() - (hours * 60L * 60L * 1000L);
        File fileOrDirectory = new File(path);
        if (fileOrDirectory.exists()) {
            File[] files = fileOrDirectory.listFiles();
            int counter = 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && files[i].lastModified() < limit) {
                    files[i].delete();
                    AppUtils.logInfo("Utility", "deleteOldFilesFromFolder: " + files[i].getPath());
                    counter++;
                    if (count > 0 && counter > count) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Copies src into dst in one channel transfer, overwriting dst. The streams are closed only
     * when the transfer succeeds.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Does nothing when the source does not exist. Otherwise the target is deleted first and the
     * data is copied in 1 KB chunks. The source may be an asset path or a file path, as accepted
     * by openAssetOrFile.
     */
    public static void copyAssetToFile(Context context, String assetPath, String newPath) throws IOException {
        if (assetExists(context, assetPath)) {
            deleteRecursive(newPath);
            InputStream is = openAssetOrFile(context, assetPath);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(newPath));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            is.close();
            os.close();
        }
    }

    /**
     * Returns {long side, short side}. From API Q on, allowWhenPreScoped(true) is false, so the
     * size comes from getScreenDimensions with the decor view check; earlier API levels use
     * Display.getSize.
     */
    public static int[] getScreenSize(Context context) {
        int[] resolution = new int[]{0, 0};
        if (!AppUtils.allowWhenPreScoped(true)) {
            resolution = getScreenDimensions(context, true);
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            resolution = new int[]{Math.max(width, height), Math.min(width, height)};
        }
        return resolution;
    }

    /**
     * Always returns {long side, short side}, whatever the orientation. From API VANILLA_ICE_CREAM
     * on, it uses the window bounds minus the system bar insets and ignores showHeader. Earlier
     * levels start from the display's real size and, when showHeader is set, let getDecorViewSize
     * substitute the activity's decor view size.
     */
    public static int[] getScreenDimensions(Context context, boolean showHeader) {
        int[] res = new int[]{0, 0};
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = 0, height = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            Rect bounds = metrics.getBounds();
            width = bounds.width() - insets.left - insets.right;
            height = bounds.height() - insets.top - insets.bottom;
        }
        else {
            Point size = new Point();
            display.getRealSize(size);
            width = size.x;
            height = size.y;
            if(showHeader) {
                int[] decorViewdimens = AppUtils.getDecorViewSize(context, width, height);
                width = decorViewdimens[0];
                height = decorViewdimens[1];
            }
        }
        res = new int[]{Math.max(width, height), Math.min(width, height)};
        return res;
    }

    /**
     * Uses the decor view size only from API P on, only for an Activity context, and only if it
     * fits inside the default size and exceeds 60% of it on both sides. A view that has not been
     * laid out yet measures 0 and so falls back to the defaults. Example: defaults of 2400x1080
     * with a 2280x1080 decor view return 2280x1080.
     */
    private static int[] getDecorViewSize(Context context, int defaultW, int defaultH) {
        int[] res = new int[]{defaultW, defaultH};
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    Window window = activity.getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            int w = Math.max(decorView.getWidth(), decorView.getHeight());
                            int h = Math.min(decorView.getWidth(), decorView.getHeight());
                            int[] defaultSize = new int[]{Math.max(defaultW, defaultH), Math.min(defaultW, defaultH)};
                            if (w <= defaultSize[0] && h <= defaultSize[1] && w > defaultSize[0] * 0.6 && h > defaultSize[1] * 0.6) {
                                res = new int[]{w, h};
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Returns 0 when the package lookup fails; the failure is reported through logException.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            logException(ex);
            return 0;
        }
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            logException(ex);
            return "";
        }
    }

    /**
     * Only builds the path under the app's internal files directory; nothing is created here.
     */
    public static String getPuzzleHistoryDir(Context context) {
        return getFilesDirPath(context) + "/puzzleHistory";
    }

    public static String getPuzzleImagesDir(Context context) {
        return getFilesDirPath(context) + "/puzzleImages";
    }

    public static String getPuzzleListDataDir(Context context) {
        return getFilesDirPath(context) + "/puzzleListData";
    }

    public static String getPuzzleUserDataDir(Context context) {
        return getFilesDirPath(context) + "/puzzleUserData";
    }

    /**
     * A device without a vibrator service is skipped, and any exception, such as a missing
     * permission, is logged and swallowed.
     */
    public static synchronized void vibrate(Context context, long milliseconds) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(milliseconds);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Produces the same salted format as encryptString, which decryptWithKey and decryptConfig can
     * read back.
     */
    public static String encryptPayload(String encKey, String plainTxt) {
        return encryptString(encKey, plainTxt);
    }

    /**
     * Returns fresh random bytes on every call; they serve as the IV and salt, so two encryptions
     * of the same text produce different output.
     */
    private static byte[] randomBytes(int size) {
        SecureRandom sr = new SecureRandom();
        byte[] salt = new byte[size];
        sr.nextBytes(salt);
        return salt;
    }

    /**
     * Fixed 10-byte header written at the start of every encryptString output and compared by
     * decryptWithKey; changing it makes existing encrypted strings unreadable.
     */
    private static byte[] getStaticKeyBytes() {
        return new byte[]{10, 22, 67, 35, 72, 32, 51, 41, 39, 31};
    }

    /**
     * With a table, the byte is read as unsigned (0-255) and used as an index into keys, so keys
     * must hold 256 entries; the looked-up value is then XORed with 222. Without a table only the
     * XOR applies, so 65 becomes 65 ^ 222 = 159, stored as the byte -97.
     */
    private static byte xorByte(byte a, byte[] keys) {
        byte res = 0;
        int a1 = a;
        if (keys != null) {
            if (a1 < 0) {
                a1 += 256;
            }
            a1 = keys[a1];
        }
        res = (byte) (a1 ^ 222);
        return res;
    }

    /**
     * Returns a transformed copy and leaves the input array untouched. Null input gives null, and
     * errors are logged rather than thrown.
     */
    public static byte[] xorBytes(byte[] bytes, byte[] keys) {
        byte[] res = null;
        try {
            if (bytes != null) {
                res = bytes.clone();
                for (int p = 0; p < res.length; p++) {
                    res[p] = xorByte(res[p], keys);
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return res;
    }

    /**
     * Runs the steps of xorByte in reverse order: XOR with 222 first, then the optional table
     * lookup. Without a table it exactly undoes xorByte, for example 159 ^ 222 = 65.
     */
    private static byte xorDecodeByte(byte a, byte[] keys) {
        byte res = 0;
        res = (byte) (a ^ 222);
        int a1 = res;
        if (keys != null) {
            if (a1 < 0) {
                a1 += 256;
            }
            a1 = keys[a1];
        }
        res = (byte) a1;
        return res;
    }

    /**
     * Decoding counterpart of xorBytes, with the same copy, null and error handling.
     */
    public static byte[] xorDecodeBytes(byte[] bytes, byte[] keys) {
        byte[] res = null;
        try {
            if (bytes != null) {
                res = bytes.clone();
                for (int p = 0; p < res.length; p++) {
                    res[p] = xorDecodeByte(res[p], keys);
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return res;
    }

    /**
     * The key table and the output both use URL-safe Base64 without line breaks, and a null or
     * empty key string selects the plain XOR form. Any failure, including null text, returns an
     * empty string.
     */
    public static String xorEncodeString(String text, String keysBase64) {
        try {
            byte[] keys = (keysBase64 != null && keysBase64.length() > 0) ? Base64.decode(keysBase64, Base64.URL_SAFE | Base64.NO_WRAP) : null;
            return Base64.encodeToString(xorBytes(text.getBytes("UTF-8"), keys), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Reverses xorEncodeString when given the same key string (exactly so in the plain XOR form).
     * Malformed Base64 or any other failure yields an empty string.
     */
    public static String xorDecodeString(String encoded, String keysBase64) {
        try {
            byte[] keys = (keysBase64 != null && keysBase64.length() > 0) ? Base64.decode(keysBase64, Base64.URL_SAFE | Base64.NO_WRAP) : null;
            byte[] decoded = xorDecodeBytes(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP), keys);
            return new String(decoded, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    // Expected layout: header bytes, iv length, iv, salt length, salt, cipher text.
    public static String decryptWithKey(String encKey, String strToDecrypt) {
        // Returns an empty string for empty input, input of 40 decoded bytes or fewer, a header
        // mismatch, or a decryption failure such as a wrong key or bad padding. Only failures that
        // throw, such as those raised during decoding or decryption, are logged.
        try {
            if (strToDecrypt != null && strToDecrypt.length() > 0) {
                byte[] encrBytes = Base64.decode(strToDecrypt, Base64.URL_SAFE | Base64.NO_WRAP);
                byte[] uidBytes = getStaticKeyBytes();
                if (encrBytes.length > uidBytes.length + 30) {
                    // Checks the first byte before comparing the whole header.
                    if (encrBytes[0] == uidBytes[0]) {
                        for (int p = 0; p < uidBytes.length; p++) {
                            if (encrBytes[p] != uidBytes[p]) {
                                return "";
                            }
                        }
                        int pos = uidBytes.length;
                        // Each length is a single byte read as unsigned, so an IV or salt can be
                        // at most 255 bytes; encryptString writes 16 and 8.
                        int ivBytesLen = (encrBytes[pos]) & 0xff;
                        byte[] iv = new byte[ivBytesLen];
                        pos++;
                        System.arraycopy(encrBytes, pos, iv, 0, iv.length);
                        pos += iv.length;
                        int saltBytesLen = (encrBytes[pos]) & 0xff;
                        byte[] salt = new byte[saltBytesLen];
                        pos++;
                        System.arraycopy(encrBytes, pos, salt, 0, salt.length);
                        pos += salt.length;
                        // Everything after the salt is the AES/CBC ciphertext.
                        int encrBytesLen = encrBytes.length - pos;
                        byte[] encrBytesContent = new byte[encrBytesLen];
                        System.arraycopy(encrBytes, pos, encrBytesContent, 0, encrBytesContent.length);
                        byte[] keyBytes = new byte[32];
                        // This key derivation must match encryptString exactly. The salt bytes are
                        // turned into a String with the default charset and placed once before
                        // encKey and three times after it, and the first 32 UTF-8 bytes become an
                        // AES-256 key. If that string encodes to fewer than 32 bytes, the copy
                        // throws and an empty string is returned.
                        String userKey = new String(salt) + encKey + new String(salt) + new String(salt) + new String(salt);
                        System.arraycopy(userKey.getBytes("UTF-8"), 0, keyBytes, 0, keyBytes.length);
                        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
                        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
                        Cipher decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        decryptor.init(Cipher.DECRYPT_MODE, key, ivSpec);
                        byte[] decrypted = decryptor.doFinal(encrBytesContent);
                        return new String(decrypted, "UTF-8");
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return "";
    }

    /**
     * Writes the layout that decryptWithKey reads: 10 header bytes, a length byte (16), the
     * 16-byte IV, a length byte (8), the 8-byte salt, then the ciphertext, all encoded as URL-safe
     * Base64 without wrapping. With PKCS5 padding, a 5-byte UTF-8 text becomes 16 bytes of
     * ciphertext, for 36 + 16 = 52 bytes before Base64. Null or empty input, or any failure,
     * returns an empty string.
     */
    public static String encryptString(String encKey, String strToEncrypt) {
        try {
            if (strToEncrypt != null && strToEncrypt.length() > 0) {
                byte[] valueBytes = strToEncrypt.getBytes("UTF-8");
                byte[] uidBytes = getStaticKeyBytes();
                byte[] iv = randomBytes(16);
                byte[] salt = randomBytes(8);
                byte[] keyBytes = new byte[32];
                String userKey = new String(salt) + encKey + new String(salt) + new String(salt) + new String(salt);
                System.arraycopy(userKey.getBytes("UTF-8"), 0, keyBytes, 0, keyBytes.length);
                SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
                AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
                byte[] encrypted = cipher.doFinal(valueBytes);
                // The buffer is sized exactly for the six parts, so its backing array can be
                // encoded directly.
                ByteBuffer byteBuffer = ByteBuffer.allocate(uidBytes.length + 1 + iv.length + 1 + salt.length + encrypted.length);
                byteBuffer.put(uidBytes);
                byteBuffer.put(new byte[]{(byte) iv.length});
                byteBuffer.put(iv);
                byteBuffer.put(new byte[]{(byte) salt.length});
                byteBuffer.put(salt);
                byteBuffer.put(encrypted);
                return Base64.encodeToString(byteBuffer.array(), Base64.URL_SAFE | Base64.NO_WRAP);
            }
        } catch (Exception e) {
            logException(e);
        }
        return "";
    }

    /**
     * Returns the SHA-1 of the fixed salt, value and extra, concatenated in that order, as
     * URL-safe Base64. The 20-byte digest always encodes to 28 characters, including one padding
     * character. Failures return an empty string.
     */
    public static String hashWithSalt(String value, String extra) {
        try {
            String salt = "KEY_SUFFIX_PLACEHOLDER" + "HASH_SALT_PLACEHOLDER";
            byte[] bytes = (salt + value + extra).getBytes("UTF-8");
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(bytes, 0, bytes.length);
            return Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception ex) {
            logException(ex);
            return "";
        }
    }

    /**
     * Multiplies the argument by 100, divides by the pixel count of 100 dp and rounds half up,
     * which turns a pixel amount into dp. Example at 262 px per 100 dp: 525 gives 52500 / 262 =
     * 200.4, so 200.
     */
    public static int toPercentOfDp(Context context, int dp) {
        int p = (int) ((dp * 100f) / dpToPx(context, 100) + 0.5);
        return p;
    }

    /**
     * Returns the same instance when the size already matches. Otherwise it draws into a new
     * ARGB_8888 bitmap with filtering and recycles the input, so the caller must not use the
     * original afterwards. Scaling pivots on the top-left corner, so unequal factors stretch the
     * image rather than crop it.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (newWidth == bitmap.getWidth() && newHeight == bitmap.getHeight()) {
            return bitmap;
        }

        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float scaleX = newWidth / (float) bitmap.getWidth();
        float scaleY = newHeight / (float) bitmap.getHeight();
        float pivotX = 0;
        float pivotY = 0;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setDither(true);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return scaledBitmap;
    }

    /**
     * Cuts a newWidth x newHeight window from the middle and recycles the source. The offsets are
     * clamped at 0, but the window must still fit, so a target larger than the source makes
     * createBitmap throw. Example: 1200x800 to 800x800 starts at x 200, y 0. Null input,
     * non-positive targets or an unchanged size return the input untouched.
     */
    public static Bitmap cropBitmapCenter(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null || newWidth <= 0 || newHeight <= 0 || (bitmap.getWidth() == newWidth && bitmap.getHeight() == newHeight)) {
            return bitmap;
        }

        int startX = (bitmap.getWidth() - newWidth) / 2;
        int startY = (bitmap.getHeight() - newHeight) / 2;

        startX = (startX < 0) ? 0 : startX;
        startY = (startY < 0) ? 0 : startY;

        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, startX, startY, newWidth, newHeight);
        bitmap.recycle();
        return croppedBitmap;
    }

    /**
     * Copies the bitmap, then multiplies its alpha by a vertical gradient from startColor at the
     * top to endColor at the bottom using DST_IN, so only the alpha of the two colors matters.
     * Example: an opaque start and a fully transparent end fade the image out toward the bottom
     * edge. The input is recycled; null or recycled input returns null.
     */
    public static Bitmap applyFadeGradient(Bitmap bitmap, int startColor, int endColor) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        LinearGradient linearGradient = new LinearGradient(0.f, 0.f, 0.f, bitmap.getHeight(), startColor, endColor, Shader.TileMode.CLAMP);
        paint.setShader(linearGradient);
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        bitmap.recycle();
        return tempBitmap;
    }

    /**
     * Mirrors left-right when horizontal is true and top-bottom otherwise, around the center. The
     * result has the same size, and the input is recycled.
     */
    public static Bitmap flipBitmap(Bitmap bitmap, boolean horizontal) {
        if (horizontal) {
            Matrix matrix = new Matrix();
            matrix.postScale(-1, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            bitmap.recycle();
            return bitmap2;
        } else {
            Matrix matrix = new Matrix();
            matrix.postScale(1, -1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            bitmap.recycle();
            return bitmap2;
        }
    }

    /**
     * From API N on, uses the overload that takes flags, with 0 selecting legacy HTML parsing;
     * older levels only have the single-argument form.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, 0);
        }
        return Html.fromHtml(html);
    }

    /**
     * Picks the first quality of 90, 85, 80 or 75 whose in-memory JPEG fits within kilobytes, and
     * uses 75 even if that is still too large. Example: with a 500 KB limit and sizes of 700, 560
     * and 480 KB at 90, 85 and 80, quality 80 is written. Each probe compresses the whole bitmap,
     * so a large image may be compressed four times. The stream is flushed and closed here, and
     * any failure returns false.
     */
    private static boolean saveBitmapJpeg(Bitmap bitmap, OutputStream os, int kilobytes) {
        int quality = 90;
        try {
            if (AppUtils.getJpegSizeKb(bitmap, quality) > kilobytes) {
                quality = 85;
                if (AppUtils.getJpegSizeKb(bitmap, quality) > kilobytes) {
                    quality = 80;
                    if (AppUtils.getJpegSizeKb(bitmap, quality) > kilobytes) {
                        quality = 75;
                    }
                }
            }
            boolean res = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.flush();
            os.close();
            return res;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Replaces any existing file at filePath. createPath makes the last segment a file only if it
     * contains a dot, so the name needs an extension; otherwise the stream cannot be opened and
     * false is returned.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String filePath, int kilobytes) {
        OutputStream os;
        try {
            AppUtils.deleteRecursive(filePath);
            File file = AppUtils.createPath(filePath);
            os = new FileOutputStream(file);
            return saveBitmapJpeg(bitmap, os, kilobytes);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * From API Q on, inserts the image through MediaStore under the Pictures directory in a folder
     * named after the app. Earlier levels write the file to external storage and then register its
     * path in MediaStore. Both aim for JPEGs of 500 KB and return the content Uri, or null when
     * any step fails.
     */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap, String fileName) {
        try {
            OutputStream os;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                String folder = Environment.DIRECTORY_PICTURES + File.separator + context.getResources().getString(R.string.app_name);
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
                contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                ContentResolver resolver = context.getContentResolver();
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (imageUri != null) {
                    os = resolver.openOutputStream(imageUri);
                    if (os != null && saveBitmapJpeg(bitmap, os, 500)) {
                        return imageUri;
                    }
                }
            }
            else {
                String folder = Environment.getExternalStorageDirectory().toString() + "/" + context.getResources().getString(R.string.app_name);
                AppUtils.createPath(folder);
                String filePath = folder + "/" + fileName;
                if (saveBitmapToFile(bitmap, filePath, 500)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
                    contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    contentValues.put(MediaStore.MediaColumns.DATA, filePath);
                    ContentResolver resolver = context.getContentResolver();
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    return imageUri;
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return null;
    }

    /**
     * Creates the path if needed and overwrites any previous content; the text is written in
     * OutputStreamWriter's default charset.
     */
    public static void writeTextFile(String name, String content) throws IOException {
        File file = AppUtils.createPath(name);
        FileOutputStream stream = new FileOutputStream(file, false);
        OutputStreamWriter ows = new OutputStreamWriter(stream);
        ows.append(content);
        ows.close();
        stream.close();
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream openUriStream(Context context, Uri uri) throws FileNotFoundException {
        ContentResolver cr = context.getContentResolver();
        return cr.openInputStream(uri);
    }

    public static InputStream openAssetOrFile(Context context, String path) throws IOException {
        InputStream is = null;
        if (path.indexOf("assets/") == 0 || path.indexOf("file:///android_asset/") == 0) {
            is = context.getAssets().open(path.replace("assets/", "").replace("file:///android_asset/", ""));
        }
        else {
            File imgFile = new File(path);
            if (imgFile.exists()) {
                is = new FileInputStream(imgFile);
            }
        }
        return is;
    }

    /**
     * False on emulators as detected by isEmulator, for a null context, and for builds without the
     * debuggable flag.
     */
    public static boolean isDebuggable(Context context) {
        return !AppUtils.isEmulator() && context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Heuristic match on the build fingerprint, model, manufacturer, brand, device and product
     * strings; any single hit counts as an emulator.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.startsWith("sdk_gphone_x86_arm")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Reads the is_tablet_device dimension truncated to an int, where a value of 1 means a tablet.
     * A missing resource or any other exception counts as not a tablet.
     */
    public static boolean isTabletDevice(Context context) {
        boolean retVal = false;
        try {
            retVal = (int) context.getResources().getDimension(R.dimen.is_tablet_device) == 1;
        }
        catch (Exception ex) { }
        return retVal;
    }

    /**
     * True only from API S on, for the manufacturer named in the code, when isTabletDevice agrees
     * and the upper-cased model contains one of six series prefixes.
     */
    public static boolean isSamsungTablet(Context context) {
        boolean retVal = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (AppUtils.getDeviceManufacturer().equalsIgnoreCase("samsung")) {
                if (AppUtils.isTabletDevice(context)) {
                    String dm = AppUtils.getDeviceModel().toUpperCase();
                    if (dm.contains("SM-T7") || dm.contains("SM-T8") || dm.contains("SM-T9") || dm.contains("SM-X7") || dm.contains("SM-X8") || dm.contains("SM-X9")) {
                        retVal = true;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * The setting is read and cached in newPlayActivityState only once SettingManager is
     * initialized. Earlier calls return false without caching, and after caching, later changes to
     * the setting are not seen.
     */
    public static boolean isNewPlayActivityEnabled(Context context) {
        if (newPlayActivityState == -1) {
            if (SettingManager.isInitialized()) {
                newPlayActivityState = SettingManager.getInstance(context).getBoolean("allowNewPlayActivity", false) ? 1 : 0;
                return newPlayActivityState != 0;
            }
            else {
                return false;
            }
        }
        else {
            return newPlayActivityState != 0;
        }
    }

    /**
     * Chosen once and kept for the process. If this runs before SettingManager is initialized,
     * PuzzlePlayActivity is cached even if the setting is later true, so the first call must come
     * after initialization.
     */
    public static Class getPlayActivityClass(Context context) {
        if (AppUtils.playActivityClass == null) {
            if (AppUtils.isNewPlayActivityEnabled(context)) {
                AppUtils.playActivityClass = PuzzlePlayPortraitActivity.class;
            }
            else {
                AppUtils.playActivityClass = PuzzlePlayActivity.class;
            }
        }
        return AppUtils.playActivityClass;
    }

    /**
     * Requires both the setting and the tablet resource flag.
     */
    public static boolean shouldUseNewPlayLayout(Context context) {
        return AppUtils.isNewPlayActivityEnabled(context) && AppUtils.isTabletDevice(context);
    }

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().toString();
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().toString();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * One line of device facts for error reports: maker, model, OS and the memory class flags.
     */
    public static String getDeviceState() {
        // The memory flags are evaluated at call time, so each report reflects the heap at that
        // moment.
        return getDeviceManufacturer() + " " + getDeviceModel() + " os:" + getAndroidVersion()
                + " lowMem:" + isLowMemory() + " midMem:" + isMidMemory();
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Joins the lines with their line breaks removed and returns an empty string for a missing
     * file; FileReader decodes with the default charset.
     */
    public static String readFileText(String fileName) throws IOException {
        BufferedReader reader;
        String line;
        StringBuilder sb = new StringBuilder();
        File file = new File(fileName);
        if (file.exists()) {
            reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Reads an asset or file, as resolved by openAssetOrFile, as UTF-8 and drops the line breaks.
     */
    public static String readAssetText(Context context, String fileName) throws IOException {
        BufferedReader reader = null;
        InputStream is = AppUtils.openAssetOrFile(context, fileName);
        reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        is.close();
        return sb.toString();
    }

    /**
     * Reads the text as readAssetText does and, when encKey is non-empty, passes it through
     * decryptConfig first. A failed decryption yields an empty string, which JSONObject rejects,
     * so a wrong key surfaces as a JSONException.
     */
    public static JSONObject readJsonAsset(Context context, String fileName, String encKey) throws IOException, JSONException {
        BufferedReader reader = null;
        InputStream is = AppUtils.openAssetOrFile(context, fileName);
        reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        is.close();
        String jsonString = sb.toString();
        String jsonStringDc = jsonString;
        if (encKey != null && encKey.length() > 0) {
            jsonStringDc = decryptConfig(encKey, jsonString);
        }
        JSONObject obj = new JSONObject(jsonStringDc);
        return obj;
    }

    /**
     * Collects the paths of plain files directly inside path that are older than the given hours,
     * optionally shuffles them with a time-seeded Random, and keeps at most the first maxFiles.
     * Example: 7 matches with maxFiles 5 return 5 paths; with maxFiles 0, any match yields an
     * empty list. Errors are logged and an empty list is returned.
     */
    public static ArrayList listOldFiles(String path, long hours, boolean shuffleList, int maxFiles) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> withoutLeadingDigits = new ArrayList<>();
        try {
            long limit = new Date().getTime() - (hours * 60L * 60L * 1000L);
            File fileOrDirectory = new File(path);
            if (fileOrDirectory.exists()) {
                File[] files = fileOrDirectory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile() && files[i].lastModified() < limit) {
                        names.add(files[i].getPath());
                    }
                }
            }
            if (shuffleList) {
                long nanotime = System.nanoTime();
                Collections.shuffle(names, new Random(nanotime));
            }
            if (names.size() > maxFiles) {
                for (int i = 0; i < maxFiles; i++) {
                    withoutLeadingDigits.add(names.get(i));
                }
                return withoutLeadingDigits;
            }
            else {
                return names;
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
            withoutLeadingDigits.clear();
        }
        return withoutLeadingDigits;
    }

    // Tries the salted format first and falls back to the legacy fixed-IV format.
    public static String decryptConfig(String encKey, String encryptedDataBase64) {
        // An empty result from the salted format triggers the legacy path, whether it came from a
        // mismatch or from an empty plaintext. Any exception on either path returns an empty
        // string without logging.
        try {
            if (encryptedDataBase64 != null && encryptedDataBase64.length() > 0) {
                String res = decryptWithKey(encKey, encryptedDataBase64);
                if (res.length() == 0) {
                    String userKeyModStr = encKey;
                    // Keys shorter than 16 characters get the fixed suffix appended before use.
                    if (encKey.length() < 16) {
                        userKeyModStr = encKey + "KEY_SUFFIX_PLACEHOLDER";
                    }
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    byte[] keyBytes = new byte[32];
                    // The legacy format uses this same 16-byte IV for every value, so it must stay
                    // identical for existing data to decrypt.
                    byte[] ivBytes = new byte[]{108, 86, 33, 10, 52, 65, 117, 47, 126, 105, 108, 101, 117, 37, 58, 103};
                    // The key's UTF-8 bytes fill a 32-byte AES key: longer keys are cut at 32
                    // bytes, and shorter ones leave the rest zero. Example: a 20-byte key gives 20
                    // key bytes followed by 12 zero bytes.
                    System.arraycopy(userKeyModStr.getBytes("UTF-8"), 0, keyBytes, 0, (userKeyModStr.getBytes("UTF-8").length <= keyBytes.length) ? userKeyModStr.getBytes("UTF-8").length : keyBytes.length);
                    SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                    IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
                    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                    byte[] decryptedToken = cipher.doFinal(Base64.decode(encryptedDataBase64, Base64.URL_SAFE | Base64.NO_WRAP));
                    String dataTak = new String(decryptedToken, "UTF-8");
                    return dataTak;
                }
                return res;
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * For asset paths, the asset counts as existing when opening it does not throw; plain paths
     * are checked with File.exists. Any exception, including one from a null path, counts as
     * missing.
     */
    public static boolean assetExists(Context context, String path) {
        boolean exists = false;
        try {
            if (path.indexOf("assets/") == 0 || path.indexOf("file:///android_asset/") == 0) {
                InputStream fis = AppUtils.openAssetOrFile(context, path);
                exists = true;
                if (fis != null) {
                    fis.close();
                }
            }
            else {
                File file = new File(path);
                exists = file.exists();
            }
        } catch (Exception ex) {
        }
        return exists;
    }

    /**
     * Maps a container size to a size-variant folder name, or to an empty string to keep the
     * default. Thumbnails are chosen by area with a 15% margin: above 434,120 px gives
     * thumbnailsXLarge and above 221,490 px gives thumbnailsLarge, so 600x400 = 240,000 gives
     * thumbnailsLarge. Full images are chosen by height alone: above 2484 gives imagesXXLarge,
     * above 2070 imagesXLarge, above 1656 imagesLarge, so 1800 gives imagesLarge.
     */
    private static String getAssetSizeFolder(boolean isThumbnail, int width, int height) {
        try {
            int[] largeImage = {2140, 1440};
            int[] xLargeImage = {2675, 1800};
            int[] xxLargeImage = {3120, 2160};
            int[] largeThumb = {535, 360};
            int[] xLargeThumb = {749, 504};
            if (isThumbnail) {
                double area = width * height;
                if (area > xLargeThumb[0] * xLargeThumb[1] * 1.15) {
                    return "thumbnailsXLarge";
                }
                if (area > largeThumb[0] * largeThumb[1] * 1.15) {
                    return "thumbnailsLarge";
                }
                return "";
            }
            double h = height;
            if (h > xxLargeImage[1] * 1.15) {
                return "imagesXXLarge";
            }
            if (h > xLargeImage[1] * 1.15) {
                return "imagesXLarge";
            }
            if (h > largeImage[1] * 1.15) {
                return "imagesLarge";
            }
            return "";
        } catch (Exception ex) {
            logException(ex);
            return "";
        }
    }

    /**
     * Swaps the /images/ or /thumbnails/ segment for the chosen folder, matching case exactly.
     * Remote URLs are rewritten without checking that the variant exists. Local assets are
     * rewritten only when assetExists finds the variant; otherwise the original path is kept.
     * Example: assets/p/images/a.jpg at height 1800 becomes assets/p/imagesLarge/a.jpg if that
     * asset exists.
     */
    private static String resolveSizedAssetPath(Context context, boolean isRemote, boolean isThumbnail, String path, int width, int height) {
        try {
            String folder = getAssetSizeFolder(isThumbnail, width, height);
            if (folder != null && folder.length() > 0) {
                String replaced = path.replace(isThumbnail ? "/thumbnails/" : "/images/", "/" + folder + "/");
                if (isRemote) {
                    AppUtils.logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> isThumbnail: " + isThumbnail + " isRemote: " + isRemote + " replaced by: " + folder);
                    return replaced;
                }
                if (assetExists(context, replaced)) {
                    AppUtils.logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> isThumbnail: " + isThumbnail + " isRemote: " + isRemote + " replaced by: " + folder);
                    return replaced;
                }
            }
            return path;
        } catch (Exception ex) {
            logException(ex);
            return path;
        }
    }

    /**
     * Returns the path unchanged for a null context or path, an empty path, a non-positive size, a
     * path whose thumbnail status disagrees with isThumbnail (checked case-insensitively), or a
     * local file that is neither an asset nor a URL. Only http(s) URLs and asset paths reach
     * resolveSizedAssetPath.
     */
    private static String getBestAssetPathForContainer(Context context, boolean isThumbnail, String path, int width, int height) {
        try {
            if (context == null || path == null) {
                AppUtils.logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> null assetAddress or context");
                return path;
            }
            if (path.length() <= 0) {
                AppUtils.logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> empty imageAddress");
                return path;
            }
            if (width <= 0 || height <= 0) {
                AppUtils.logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> invalid view size");
                return path;
            }
            if ((path.toLowerCase().indexOf("/thumbnails/") > -1) != isThumbnail) {
                AppUtils.logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> invalid asset type assetAddress:" + path);
                return path;
            }
            if (path.toLowerCase().indexOf("http://") > -1 || path.toLowerCase().indexOf("https://") > -1) {
                return resolveSizedAssetPath(context, true, isThumbnail, path, width, height);
            }
            if (path.indexOf("assets/") != 0 && path.indexOf("file:///android_asset/") != 0) {
                AppUtils.logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> skipping previously downloaded image");
                return path;
            }
            return resolveSizedAssetPath(context, false, isThumbnail, path, width, height);
        } catch (Exception ex) {
            logException(ex);
            return path;
        }
    }

    /**
     * Uses the play area from computeDefaultLayout ([0] width, [1] height) as the container, so
     * the image folder follows the play height.
     */
    public static String getBestImagePathByScreenSize(Context context, String path) {
        try {
            if (context != null) {
                int[] size = computeDefaultLayout(context);
                return getBestAssetPathForContainer(context, false, path, size[0], size[1]);
            }
            AppUtils.logInfo("BestAssetPerContainer", "getBestImagePathByScreenSize -> null context");
            return path;
        } catch (Exception ex) {
            logException(ex);
            return path;
        }
    }

    /**
     * Chooses a thumbnail variant from the given view size, using the thresholds in
     * getAssetSizeFolder.
     */
    public static String getBestThumbnailPathByContainerSize(Context context, String path, int width, int height) {
        try {
            if (context != null) {
                return getBestAssetPathForContainer(context, true, path, width, height);
            }
            AppUtils.logInfo("BestAssetPerContainer", "getBestThumbnailPathByContainerSize -> null context");
            return path;
        } catch (Exception ex) {
            logException(ex);
            return path;
        }
    }

    /**
     * Decodes the whole image at the given sample factor, without cropping.
     */
    public static Bitmap loadUriBitmap(Context context, Uri uri, int scale, Bitmap.Config preferredConfig) throws IOException {
        return decodeUriBitmap(context, uri, scale, null, preferredConfig);
    }

    public static Bitmap loadBitmap(Context context, String path, int scale, Bitmap.Config preferredConfig) {
        return decodeBitmap(context, path, scale, null, preferredConfig);
    }

    /**
     * Decodes the image, scales it to cover width x height and crops the center to exactly that
     * size.
     */
    public static Bitmap loadBitmapScaled(Context context, String path, int width, int height, int scale, Bitmap.Config preferredConfig) {
        return loadBitmapExact(context, path, width, height, scale, null, preferredConfig);
    }

    /**
     * Scales by the larger of the two ratios so the image covers the target, then crops the
     * overflow evenly from both sides. Example: a 1000x500 decode for 400x400 scales by max(0.4,
     * 0.8) = 0.8 to 800x400 and crops 200 px from each side. The scaling step recycles the decoded
     * bitmap unless its size is unchanged.
     */
    public static Bitmap loadBitmapExact(Context context, String path, int width, int height, int scale, Rect cropRect, Bitmap.Config preferredConfig) {
        Bitmap originalBitmap = decodeBitmap(context, path, scale, cropRect, preferredConfig);
        if (originalBitmap.getWidth() == width && originalBitmap.getHeight() == height) {
            return originalBitmap;
        }
        float ratio = Math.max(
                (float) width / originalBitmap.getWidth(),
                (float) height / originalBitmap.getHeight()
        );
        int newWidth = Math.round(originalBitmap.getWidth() * ratio);
        int newHeight = Math.round(originalBitmap.getHeight() * ratio);
        Bitmap scaledBitmap = scaleBitmap(originalBitmap, newWidth, newHeight);
        return cropBitmapCenter(scaledBitmap, width, height);
    }

    /**
     * Works in two passes. The first reads only the bounds to choose a power-of-two sample size
     * through calcSampleSizeFromOptions; the second decodes at that size with density scaling
     * turned off, so pixel sizes stay as stored.
     */
    public static Bitmap decodeResourceScaled(Context context, Resources resources, int resId, int maxWidth, int maxHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = AppUtils.calcSampleSizeFromOptions(context, options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    @SneakyThrows
    public static Bitmap decodeBitmap(Context context, String path, int scale, Rect cropRect, Bitmap.Config preferredConfig) {
        Bitmap bmp = null;
        InputStream is = AppUtils.openAssetOrFile(context, path);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        if (preferredConfig != null) {
            options.inPreferredConfig = preferredConfig;
        }
        if (cropRect == null) {
            bmp = BitmapFactory.decodeStream(is, cropRect, options);
        }
        else {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            bmp = decoder.decodeRegion(cropRect, options);
            decoder.recycle();
        }
        is.close();
        return bmp;
    }

    /**
     * Same as decodeBitmap but reads from a content Uri and declares IOException.
     */
    @SuppressWarnings("all")
    public static Bitmap decodeUriBitmap(Context context, Uri uri, int scale, Rect cropRect, Bitmap.Config preferredConfig) throws IOException {
        Bitmap bmp = null;
        InputStream is = openUriStream(context, uri);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        if (preferredConfig != null) {
            options.inPreferredConfig = preferredConfig;
        }
        if (cropRect == null) {
            bmp = BitmapFactory.decodeStream(is, cropRect, options);
        }
        else {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            bmp = decoder.decodeRegion(cropRect, options);
            decoder.recycle();
        }
        is.close();
        return bmp;
    }

    /**
     * Reads only the header to get the stored width and height; no pixels are decoded.
     */
    @SneakyThrows
    public static int[] getImageSize(Context context, String path) {
        int[] retVal = new int[]{0, 0};
        InputStream is = AppUtils.openAssetOrFile(context, path);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        is.close();
        retVal = new int[]{options.outWidth, options.outHeight};
        return retVal;
    }

    /**
     * Returns {sample size, sampled width, sampled height} for a content Uri, using integer
     * division, with the same rules as getSampledSize.
     */
    public static int[] getUriSampledSize(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
        int[] res = new int[]{0, 0, 0};
        InputStream is = openUriStream(context, uri);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        is.close();
        int sampleSize = AppUtils.calcSampleSizeFromOptions(context, options, reqWidth, reqHeight);
        res = new int[]{sampleSize, options.outWidth / sampleSize, options.outHeight / sampleSize};
        return res;
    }

    /**
     * Returns {sample size, sampled width, sampled height}. Example: a 4000x3000 image requested
     * at 1000x750 with a 256 MB memory class gets sample size 4 and a sampled size of 1000x750.
     */
    @SneakyThrows
    public static int[] getSampledSize(Context context, String path, int reqWidth, int reqHeight) {
        int[] res = new int[]{0, 0, 0};
        InputStream is = AppUtils.openAssetOrFile(context, path);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        is.close();
        int sampleSize = AppUtils.calcSampleSizeFromOptions(context, options, reqWidth, reqHeight);
        res = new int[]{sampleSize, options.outWidth / sampleSize, options.outHeight / sampleSize};
        return res;
    }

    /**
     * Doubles the sample size while half the image divided by it still reaches 95% of the request
     * on both sides, so the result is a power of two that keeps the decode near or above the
     * request. Example: 4000x3000 for 1000x750 compares against 950/712. Sample sizes 1 and 2
     * pass, and at 4 the halves drop to 500/375, so the loop stops and returns 4.
     */
    public static int calcSampleSize(Context context, int actualW, int actualH, int requestedW, int requestedH) {
        final int MAX_SIZE = getMemoryClassMb(context) * 1024 * 1024;
        int sampleSize = 1;
        if (actualH > requestedH || actualW > requestedW) {
            int halfHeight = actualH / 2;
            int halfWidth = actualW / 2;
            int reqWidth = requestedW * 95 / 100;
            int reqHeight = requestedH * 95 / 100;
            while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }
        // Halve once more if the decoded bitmap would exceed a third of the memory class.
        if (actualW / sampleSize * (actualH / sampleSize) * 4 > MAX_SIZE / 3) {
            // Example with a 16 MB memory class: the limit is 5,592,405 bytes, so a 2000x1500
            // decode at sample 1 (12,000,000 bytes) becomes sample 2. The check runs only once.
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static int calcSampleSizeFromOptions(Context context, BitmapFactory.Options options, int requestedW, int requestedH) {
        return calcSampleSize(context, options.outWidth, options.outHeight, requestedW, requestedH);
    }

    /**
     * Doubles the sample size until the sampled area divided by the requested area is at most
     * reqAreaRatio, and returns 1 when the image already fits. Example: 4000x3000 for 1000x1000
     * with a ratio of 1.0 goes from 12 to 3 to 0.75, giving 4.
     */
    public static int calcSampleSizeForArea(int actualW, int actualH, int requestedW, int requestedH, float reqAreaRatio) {
        int sampleSize = 1;
        if (actualH <= requestedH && actualW <= requestedW) {
            return sampleSize;
        }
        float reqArea = requestedW * requestedH;
        float actualAreaRatio = actualW * actualH / reqArea;
        while (actualAreaRatio > reqAreaRatio) {
            sampleSize *= 2;
            actualAreaRatio = actualW / sampleSize * (actualH / sampleSize) / reqArea;
        }
        return sampleSize;
    }

    /**
     * Falls back to 16 MB when the service call fails or reports less than that.
     */
    public static int getMemoryClassMb(Context context) {
        int memC = 0;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            memC = am.getMemoryClass();
        }
        catch (Exception ex) {}
        return (memC < 16) ? 16 : memC;
    }

    /**
     * Decoded lazily and kept while the flare animation is enabled; returns null when the
     * animation is disabled and no bitmap is cached.
     */
    public static Bitmap getFlareOneBitmap(Context context) {
        if (flareOneBitmap == null && AppUtils.isPieceFlareAnimEnabled(context)) {
            flareOneBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_one_flare_white_48dp);
        }
        return flareOneBitmap;
    }

    public static Bitmap getFlareFourBitmap(Context context) {
        if (flareFourBitmap == null && AppUtils.isPieceFlareAnimEnabled(context)) {
            flareFourBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_four_flare_white_48dp);
        }
        return flareFourBitmap;
    }

    public static String getDiagnosticsLog() {
        return diagnosticsLog;
    }

    public static void clearDiagnostics() {
        diagnosticsLog = "";
    }

    /**
     * A zero angle returns the same instance. Any other angle returns a rotated copy, with width
     * and height swapped for 90 or 270 degrees, and recycles the input.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, int rotationAngleDegrees) {
        if (rotationAngleDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngleDegrees);
            Bitmap bitmap2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
            bmp.recycle();
            return bitmap2;
        }
        return bmp;
    }

    /**
     * Applies the same scale-to-cover and center crop as loadBitmapExact to an existing bitmap.
     * Null or recycled input returns null, a matching size returns the input, and otherwise the
     * source ends up recycled.
     */
    public static Bitmap centerCropBitmap(Bitmap srcBitmap, int destWidth, int destHeight) {
        if (srcBitmap == null || srcBitmap.isRecycled()) {
            return null;
        }
        if ((srcBitmap.getWidth() == destWidth && srcBitmap.getHeight() == destHeight)) {
            return srcBitmap;
        }
        float scale = Math.max(
                (float) destWidth / srcBitmap.getWidth(),
                (float) destHeight / srcBitmap.getHeight()
        );
        int newScaledWidth = Math.round(srcBitmap.getWidth() * scale);
        int newScaledHeight = Math.round(srcBitmap.getHeight() * scale);
        Bitmap scaledBitmap = scaleBitmap(srcBitmap, newScaledWidth, newScaledHeight);
        Bitmap croppedBitmap = cropBitmapCenter(scaledBitmap, destWidth, destHeight);
        srcBitmap.recycle();
        return croppedBitmap;
    }

    /**
     * Encodes into memory to measure the JPEG size in KB, truncated. If compression throws, it
     * returns the pixel count divided by 1024 instead; for example, 1000x1000 gives 976.
     */
    public static long getJpegSizeKb(Bitmap bitmap, int quality) {
        long s = 0;
        try {
            s = (bitmap.getWidth() * bitmap.getHeight()) / 1024;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            s = bos.size() / 1024;
            bos.close();
        }
        catch (Exception ex) { }
        return s;
    }

    /**
     * Sums file sizes under path, descending at most ten levels, so deeper directories count as 0.
     * Directories whose total exceeds threshold go into dirSizes unless an existing key already
     * contains this path. Children finish before their parents, so /a/b/c is recorded first and
     * /a/b is then skipped, leaving only the deepest large directories.
     */
    public static long computeDirSize(String path, long threshold, Map dirSizes, int depth) {
        File dir = new File(path);
        long size = 0;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && depth < 10) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        size += computeDirSize(files[i].getPath(), threshold, dirSizes, depth + 1);
                    }
                    else {
                        size += files[i].length();
                    }
                }
            }
            if (size > threshold && dir.isDirectory() && dirSizes != null) {
                boolean contains = false;
                Iterator it = dirSizes.keySet().iterator();
                while (it.hasNext()) {
                    String dirName = (String) it.next();
                    if (dirName.contains(path)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    dirSizes.put(path, size);
                }
            }
        }
        return size;
    }

    /**
     * Looks up a string resource by a normalized name: lower-cased, trimmed, and with spaces
     * turned into underscores, except that NEW in any case is used as given. Example: Daily Puzzle
     * becomes daily_puzzle. Returns -1 for null, empty or failing input and 0 when getIdentifier
     * finds nothing.
     */
    public static int getStringResId(Context context, String resName) {
        try {
            if (resName != null && resName.length() > 0) {
                String pkgName = context.getPackageName();
                String fVal = resName;
                if (!fVal.equalsIgnoreCase("NEW")) {
                    fVal = fVal.toLowerCase().trim().replace(" ", "_");
                }
                return context.getResources().getIdentifier(fVal, "string", pkgName);
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Returns -1 for null or empty names and 0 when no drawable has that name.
     */
    public static int getDrawableResId(Context context, String resName) {
        try {
            if (resName != null && resName.length() > 0) {
                String pkgName = context.getPackageName();
                int drawableId = context.getResources().getIdentifier(resName, "drawable", pkgName);
                return drawableId;
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * requestWindowFeature must run before the activity sets its content view, or the platform
     * throws.
     */
    public static void setFullscreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Sticky immersive mode hides the status and navigation bars and lays content out behind them;
     * a swipe shows the bars briefly without clearing these flags.
     */
    public static void setImmersiveMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Applies the same flags as setImmersiveMode to a dialog's window, so the dialog must already
     * have a window.
     */
    public static void setDialogImmersive(Dialog dialog) {
        View decorView = dialog.getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Passes value through, except that true becomes false from API Q on; false is never changed.
     */
    public static boolean allowWhenPreScoped(boolean value) {
        if (value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }
        return value;
    }

    /**
     * Returns NA when no installer is recorded or the lookup fails.
     */
    public static String getInstallerPackage(Context context) {
        String installerPackageName = "NA";
        try {
            installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if(installerPackageName == null || installerPackageName.length() == 0) {
                installerPackageName = "NA";
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return installerPackageName;
    }

    /**
     * True for either of the two installer package names or on a device that isTestDevice
     * recognizes; false for a null context.
     */
    public static boolean isFromPlayStore(Context context) {
        boolean fromPlayStore = false;
        if(context != null) {
            String installerPackageName = AppUtils.getInstallerPackage(context);
            if(installerPackageName.contains("com.android.vending")) {
                fromPlayStore = true;
            }
            if(installerPackageName.contains("com.amazon.venezia")) {
                fromPlayStore = true;
            }
            if (AppUtils.isTestDevice()) {
                fromPlayStore = true;
            }
        }
        return fromPlayStore;
    }

    /**
     * Defaults to true and is not cached until SettingManager is initialized; after that the
     * stored value is cached for the process.
     */
    public static boolean shouldShowRewardedAsInterstitial() {
        if (rewardedAsInterstitialState == -1) {
            if (SettingManager.isInitialized()) {
                rewardedAsInterstitialState = SettingManager.getInstance(null).getBoolean("showRewardedAsInterstitial", true) ? 1 : 0;
                return rewardedAsInterstitialState != 0;
            }
            else {
                return true;
            }
        }
        else {
            return rewardedAsInterstitialState != 0;
        }
    }

    /**
     * Same caching rule and default as shouldShowRewardedAsInterstitial, for the
     * showInterstitialIcon setting.
     */
    public static boolean shouldShowInterstitialIcon() {
        if (interstitialIconState == -1) {
            if (SettingManager.isInitialized()) {
                interstitialIconState = SettingManager.getInstance(null).getBoolean("showInterstitialIcon", true) ? 1 : 0;
                return interstitialIconState != 0;
            }
            else {
                return true;
            }
        }
        else {
            return interstitialIconState != 0;
        }
    }

    /**
     * Overrides the cached setting; disabling also drops the flare bitmap references, so the
     * getters return null.
     */
    public static void setPieceFlareAnimState(boolean newState) {
        if (newState) {
            pieceFlareAnimState = 1;
        }
        else {
            pieceFlareAnimState = 0;
            flareOneBitmap = null;
            flareFourBitmap = null;
        }
    }

    /**
     * Like isNewPlayActivityEnabled: false and uncached before SettingManager is initialized, then
     * the stored value is cached until setPieceFlareAnimState changes it.
     */
    public static boolean isPieceFlareAnimEnabled(Context context) {
        if (pieceFlareAnimState == -1) {
            if (SettingManager.isInitialized()) {
                pieceFlareAnimState = SettingManager.getInstance(context).getBoolean("allowPieceFlareAnim", false) ? 1 : 0;
                return pieceFlareAnimState != 0;
            }
            else {
                return false;
            }
        }
        else {
            return pieceFlareAnimState != 0;
        }
    }

    /**
     * Returns the network operator name, or an empty string when the telephony call fails.
     */
    public static String getCarrierName(Context context) {
        String carrierName = "";
        try {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = tm.getNetworkOperatorName();
        }
        catch(Exception ex) {
            logException(ex);
        }
        return carrierName;
    }

    /**
     * Reads the same network operator name as getCarrierName.
     */
    public static String getOperatorName(Context context) {
        String operatorName = "";
        try {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = tm.getNetworkOperatorName();
        }
        catch(Exception ex) {
            logException(ex);
        }
        return operatorName;
    }

    /**
     * Tries, in order, the SIM country, the network country, the locale's country code and finally
     * the locale's display country name, then upper-cases the first non-empty one with the default
     * locale. The result is an empty string for a null context or when every source is empty. The
     * display-name fallback can produce a full country name rather than a two-letter code.
     */
    public static String getCountryCode(Context context) {
        String cc = "";
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String iso = telephonyManager.getSimCountryIso();
                if (iso == null || iso.length() == 0) {
                    iso = telephonyManager.getNetworkCountryIso();
                }
                if (iso == null || iso.length() == 0) {
                    Locale loc = context.getResources().getConfiguration().locale;
                    iso = loc.getCountry();
                }
                if (iso == null || iso.length() == 0) {
                    Locale loc = context.getResources().getConfiguration().locale;
                    iso = loc.getDisplayCountry();
                }
                if (iso != null && iso.length() != 0) {
                    cc = iso;
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
        cc = cc.toUpperCase(Locale.getDefault());
        return cc;
    }

    /**
     * Returns Base64 of a SHA-1 digest of the first signing certificate, with line breaks removed,
     * or an empty string if the lookup fails.
     */
    public static String getSigningHash(Context context) {
        String signature = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            if (signs.length > 0) {
                Signature sign = signs[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(sign.toByteArray());
                signature = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        signature = signature.replace("\n", "");
        return signature;
    }

    /**
     * Returns Mobile or Wifi for a connected network of that type, and an empty string for no
     * connection, other network types or errors.
     */
    public static String getNetworkType(Context context) {
        String networkType = "";
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = "Mobile";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = "Wifi";
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return networkType;
    }

    /**
     * Buckets a count with an exclusive lower bound: 1 or less is first-use, 2 to 5 is 1-5, 6 to
     * 10 is 5-10, and so on up to OVER-500. Example: 150 falls in 100-150, while 151 falls in
     * 150-200.
     */
    public static String getUsageBucket(int value) {
        String usage = "first-use";
        if (value > 500) {
            usage = "OVER-500";
        }
        else if (value > 400) {
            usage = "400-500";
        }
        else if (value > 300) {
            usage = "300-400";
        }
        else if (value > 200) {
            usage = "200-300";
        }
        else if (value > 150) {
            usage = "150-200";
        }
        else if (value > 100) {
            usage = "100-150";
        }
        else if (value > 50) {
            usage = "50-100";
        }
        else if (value > 30) {
            usage = "30-50";
        }
        else if (value > 15) {
            usage = "15-30";
        }
        else if (value > 10) {
            usage = "10-15";
        }
        else if (value > 5) {
            usage = "5-10";
        }
        else if (value > 1) {
            usage = "1-5";
        }
        return usage;
    }

    /**
     * Compares the code from getCountryCode, ignoring case, with us and usa.
     */
    public static boolean isUsRegion(Context context) {
        boolean usRegion = false;
        try {
            String netCountry = getCountryCode(context);
            String[] usCc = {"us", "usa"};
            if (netCountry != null && netCountry.length() > 0) {
                String netCountryLc = netCountry.toLowerCase();
                for (int p = 0; p < usCc.length; p++) {
                    if (netCountryLc.equalsIgnoreCase(usCc[p])) {
                        usRegion = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return usRegion;
    }

    /**
     * An empty country code counts as in the region, so a device with no SIM, network or locale
     * country is treated as EU. Otherwise the code must match one of the listed two-letter codes.
     */
    public static boolean isEuRegion(Context context) {
        boolean euRegion = false;
        try {
            String netCountry = getCountryCode(context);
            String[] euCc = {"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "is", "li", "no", "gb", "ch", "uk", "re", "gf", "gi", "gp", "gg", "im", "je", "mq", "yt", "bl", "mf", "pm"};
            if (netCountry != null && netCountry.length() > 0) {
                String netCountryLc = netCountry.toLowerCase();
                for (int p = 0; p < euCc.length; p++) {
                    if (netCountryLc.equalsIgnoreCase(euCc[p])) {
                        euRegion = true;
                        break;
                    }
                }
            } else {
                euRegion = true;
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return euRegion;
    }

    /**
     * True for the US, for the listed European codes, or for an unknown country.
     */
    public static boolean isRestrictedRegion(Context context) {
        boolean restrictedRegion = false;
        try {
            if (AppUtils.isUsRegion(context)) {
                restrictedRegion = true;
            }
            else if (AppUtils.isEuRegion(context)) {
                restrictedRegion = true;
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return restrictedRegion;
    }

    /**
     * Converts dp to pixels, truncated toward zero; for example, 5 dp at density 2.625 is 13.1, so
     * 13.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * The answer is cached in knownDeviceState on the first call; each device entry requires the
     * fingerprint, model and manufacturer all to match exactly, ignoring case.
     */
    public static boolean isTestDevice() {
        if(knownDeviceState == -1) {
            knownDeviceState = 0;
            if (!AppUtils.isDebuggable(null)) {
                return false;
            }
            if (Build.FINGERPRINT.equalsIgnoreCase("google/flame/flame:12/SQ1A.211205.008/7888514:user/release-keys")
                    && Build.MODEL.equalsIgnoreCase("Pixel 4")
                    && Build.MANUFACTURER.equalsIgnoreCase("Google")) {
                knownDeviceState = 1;
                return true;
            }
            if (Build.FINGERPRINT.equalsIgnoreCase("google/angler/angler:8.1.0/OPM6.171019.030.B1/4768815:user/release-keys")
                    && Build.MODEL.equalsIgnoreCase("Nexus 6P")
                    && Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                knownDeviceState = 1;
                return true;
            }
            if (Build.FINGERPRINT.equalsIgnoreCase("samsung/j3xnltexx/j3xnlte:5.1.1/LMY47V/J320FNXXS0APL1:user/release-keys")
                    && Build.MODEL.equalsIgnoreCase("SM-J320FN")
                    && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                knownDeviceState = 1;
                return true;
            }
            if (Build.FINGERPRINT.equalsIgnoreCase("samsung/p4noterfxx/p4noterf:4.1.2/JZO54K/N8000XXCMF1:user/release-keys")
                    && Build.MODEL.equalsIgnoreCase("GT-N8000")
                    && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                knownDeviceState = 1;
                return true;
            }
            if (Build.FINGERPRINT.equalsIgnoreCase("samsung/b0sxeea/b0s:16/BP2A.250605.031.A3/S908BXXUJGYJ3:user/release-keys")
                    && Build.MODEL.equalsIgnoreCase("SM-S908B")
                    && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                knownDeviceState = 1;
                return true;
            }

            if (Build.FINGERPRINT.equalsIgnoreCase("samsung/gta8wifieea/gta8wifi:14/UP1A.231005.007/X200XXS5DYA2:user/release-keys")
                    && Build.MODEL.equalsIgnoreCase("SM-X200")
                    && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                knownDeviceState = 1;
                return true;
            }
        }
        else {
            if (knownDeviceState == 0) {
                return false;
            }
            if (knownDeviceState == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * On the first call, matches the manufacturer and upper-cased model substrings against a fixed
     * list and, on a miss, checks two system features; the answer is cached in specialDeviceState.
     * A null context on that first call skips the feature check, and an exception leaves the
     * cached answer at 0.
     */
    public static boolean isLowEndDevice(Context context) {
        if (specialDeviceState == -1) {
            specialDeviceState = 0;
            try {
                String deviceMan = Build.MANUFACTURER.trim();
                String deviceMod = Build.MODEL.toUpperCase(Locale.ROOT).trim();
                boolean specialDevice = false;
                boolean isLowEnd = false;
                if (deviceMan.equalsIgnoreCase("Lenovo")) {
                    if (deviceMod.contains("X306") || deviceMod.contains("X606") || deviceMod.contains("8505") || deviceMod.contains("X505") || deviceMod.contains("X104") || deviceMod.contains("125F")) {
                        isLowEnd = true;
                        specialDevice = true;
                    }
                }
                else if (deviceMan.equalsIgnoreCase("motorola")) {
                    if (deviceMod.contains("PURE") && deviceMod.contains("G")) {
                        isLowEnd = true;
                        specialDevice = true;
                    }
                    else if (deviceMod.contains("ELLIS")) {
                        isLowEnd = true;
                        specialDevice = true;
                    }
                }
                else if (deviceMan.equalsIgnoreCase("JOYAR") || deviceMan.equalsIgnoreCase("onn")) {
                    if (deviceMod.contains("100011886")) {
                        isLowEnd = true;
                        specialDevice = true;
                    }
                }
                else if (deviceMan.equalsIgnoreCase("Google")) {
                    if (deviceMod.contains("OCTOPUS") || deviceMod.contains("CHROMEBOOK") || deviceMod.contains("BRYA")) {
                        isLowEnd = true;
                        specialDevice = true;
                    }
                }
                if (!isLowEnd && context != null) {
                    // ChromeOS (ARC) devices are treated like the listed low-end models.
                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        if (pm.hasSystemFeature("org.chromium.arc.device_management") || pm.hasSystemFeature("org.chromium.arc")) {
                            isLowEnd = true;
                            specialDevice = true;
                        }
                    }
                }
                if (specialDevice) {
                    specialDeviceState = 1;
                }
                return isLowEnd;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            if (specialDeviceState == 0) {
                return false;
            }
            if (specialDeviceState == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * usedMemInMB holds the heap headroom: maxMemory minus the memory currently in use. Example: a
     * max of 256 MB with 200 MB total and 20 MB free gives 256 - 180 = 76 MB, which is not low.
     * Headroom above 0 and below 64 MB counts as low, as do a few fixed combinations of release,
     * model and manufacturer.
     */
    public static boolean isLowMemory() {
        boolean isLowMemory = false;
        try {
            Runtime runtime = Runtime.getRuntime();
            long usedMemInMB = (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / (1024 * 1024);
            isLowMemory = (usedMemInMB > 0 && usedMemInMB < 64);
            if(!isLowMemory) {
                isLowMemory = isLowMemory | (Build.VERSION.RELEASE.startsWith("4.4") && (Build.MODEL.replace("-", "").toUpperCase()).startsWith("GTP5210") && Build.MANUFACTURER.equalsIgnoreCase("Samsung"));
                isLowMemory = isLowMemory | (Build.VERSION.RELEASE.startsWith("5.1") && (Build.MODEL.replace("-", "").toUpperCase()).startsWith("FDRA01L") && Build.MANUFACTURER.equalsIgnoreCase("Huawei"));
                isLowMemory = isLowMemory | (Build.VERSION.RELEASE.startsWith("6.0") && (Build.MODEL.replace("-", "").toUpperCase()).startsWith("SMT700") && Build.MANUFACTURER.equalsIgnoreCase("Samsung"));
                isLowMemory = isLowMemory | (Build.VERSION.RELEASE.startsWith("5.0") && (Build.MODEL.replace("-", "").toUpperCase()).startsWith("LGUK49") && Build.MANUFACTURER.equalsIgnoreCase("LGE"));
                isLowMemory = isLowMemory | (Build.VERSION.RELEASE.startsWith("5.1.") && Build.MANUFACTURER.equalsIgnoreCase("Huawei"));
                isLowMemory = isLowMemory | (Build.VERSION.RELEASE.startsWith("5.1.1") && Build.MANUFACTURER.equalsIgnoreCase("Samsung"));
            }
            if(isLowMemory) {
                AppUtils.logDebug("Utility", "isInLowMemoryState -> true " + usedMemInMB);
            }
        } catch (Exception ex) { }
        return isLowMemory;
    }

    /**
     * Uses the same headroom figure; mid means strictly between 64 and 128 MB, so 76 MB is mid and
     * exactly 64 is neither low nor mid.
     */
    public static boolean isMidMemory() {
        boolean isMidMemory = false;
        try {
            Runtime runtime = Runtime.getRuntime();
            long usedMemInMB = (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / (1024 * 1024);
            isMidMemory = (usedMemInMB > 64 && usedMemInMB < 128);
            if(isMidMemory) {
                AppUtils.logDebug("Utility", "isInMidMemoryState -> true " + usedMemInMB);
            }
        } catch (Exception ex) { }
        return isMidMemory;
    }

    /**
     * Compares the same heap headroom against mb; before API O_MR1 it always returns false.
     */
    public static boolean hasMemoryAbove(int mb) {
        boolean hasMemory = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                Runtime runtime = Runtime.getRuntime();
                long usedMemInMB = (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / (1024 * 1024);
                hasMemory = (usedMemInMB > mb);
                if(hasMemory) {
                    AppUtils.logDebug("Utility", "isAvailableMemoryMoreThan -> true " + usedMemInMB);
                }
            }
        } catch (Exception ex) { }
        return hasMemory;
    }

    /**
     * The analytics instance is created from the first non-null context; with no context and no
     * instance, the call does nothing.
     */
    public static void setAnalyticsUserProperty(Context context, String key, String val) {
        try {
            if (firebaseAnalytics == null && context != null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            }
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setUserProperty(key, val);
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Sends the event to Firebase Analytics and copies its name and parameters into the
     * diagnostics buffer as an aLog entry, which stays local; the event is also printed to Logcat
     * on test devices.
     */
    public static void logAnalyticsEvent(Context context, String name, Bundle params) {
        try {
            if (firebaseAnalytics == null && context != null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            }
            if (firebaseAnalytics != null) {
              firebaseAnalytics.logEvent(name, params);
            }
            if (facebookLogger == null && context != null) {
                facebookLogger = com.facebook.appevents.AppEventsLogger.newLogger(context);
            }
            AppUtils.logDiagnostic("aLog", name, params.toString(), null);
            if (AppUtils.isTestDevice()) {
                Log.d(name, params.toString());
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Returns message -> toString for the exception, or NA when it is null or both parts are
     * empty. The stack frame at index 3, counted from inside this method, supplies the file,
     * method and line written to the debug log, so calling it through another helper shifts which
     * frame is reported. The exception is also recorded in Crashlytics.
     */
    public static String logException(Exception ex) {
        String exMsg = "NA";
        try {
            if (ex != null) {
                String msg = (ex.getMessage() != null) ? ex.getMessage() : "";
                String text = (ex.toString() != null) ? ex.toString() : "";
                if (msg.length() + text.length() > 0) {
                    exMsg = msg + " -> " + text;
                    StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
                    AppUtils.logDebug(ste.getFileName(), ste.getMethodName() + " #" + String.valueOf(ste.getLineNumber()) + " -> " + exMsg);
                }
            }
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        catch (Exception e) {
            AppUtils.logDebug("Utility", "getExceptionMessage");
        }
        return exMsg;
    }

    /**
     * Prints to Logcat only on test devices; the entry always goes to logDiagnostic as eLog, which
     * reports it to Crashlytics.
     */
    public static void logError(String tag, String mes, Exception ex) {
        if (AppUtils.isTestDevice()) {
            Log.e("myLog " + tag, mes);
        }
        AppUtils.logDiagnostic("eLog", tag, mes, ex);
    }

    /**
     * Prints to Logcat only on test devices; as an iLog entry it stays in the local buffer and is
     * not sent to Crashlytics.
     */
    public static void logInfo(String tag, String mes) {
        if (AppUtils.isTestDevice()) {
            Log.i("myLog " + tag, mes);
        }
        AppUtils.logDiagnostic("iLog", tag, mes, null);
    }

    /**
     * As a dLog entry it goes both to the buffer and to the Crashlytics breadcrumb log.
     */
    public static void logDebug(String tag, String mes) {
        if (AppUtils.isTestDevice()) {
            Log.d("myLog " + tag, mes);
        }
        AppUtils.logDiagnostic("dLog" , tag, mes, null);
    }

    public static boolean isLogEnabled() {
        return true;
    }

    /**
     * Appends one timestamped line per entry. When the buffer passes 100,000 characters it is
     * replaced by a marker line, and messages over 150 characters are cut to 145 plus four dots,
     * 149 in all. eLog entries are recorded as Crashlytics exceptions, using one built from the
     * line when ex is null; other types that are not local go to the Crashlytics log. Null
     * arguments skip logging, and any failure empties the buffer.
     */
    public static void logDiagnostic(String type, String tag, String msg, Exception ex) {
        if (!AppUtils.isLogEnabled()) {
            return;
        }
        if (type == null || tag == null || msg == null) {
            return;
        }
        try {
            if (diagnosticsLog.length() > 100000) {
                AppUtils.clearDiagnostics();
                diagnosticsLog = "clearDiagnostics\n";
            }
            if (msg.length() > 150) {
                msg = msg.substring(0, 145) + "....";
            }
            String str = DateFormat.getDateTimeInstance().format(new Date())
                    + " | type:" + type + " | tag:" + tag + " | msg:" + msg;
            diagnosticsLog += str + "\n";
            // Info and analytics entries are only kept in the local log.
            if (!type.equalsIgnoreCase("iLog") && !type.equalsIgnoreCase("aLog")) {
                if (type.equalsIgnoreCase("eLog")) {
                    if (ex != null) {
                        FirebaseCrashlytics.getInstance().log(str);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception(str));
                    }
                }
                else {
                    FirebaseCrashlytics.getInstance().log(str);
                }
            }
        } catch (Exception ex1) {
            clearDiagnostics();
        }
    }
}
