/*
 * Lets the user pick a gallery image or take a camera photo, adjust it in a cropper view, and pay
 * coins to turn the crop into their own puzzle. onCreate hands the intent extras to
 * startImageSource, which binds views, wires the purchase dialogs and starts the picker or camera;
 * either route ends in loadPickedImage feeding the cropper. Confirming the price opens the
 * purchase dialog, whose purchase callback runs buildPuzzle to save the crop, record the puzzle
 * and spend coins. A delayed ReadyRunnable then shows the play buttons and opens the configuration
 * dialog, whose result starts play or an interstitial and finishes this task's activities.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import androidx.activity.result.contract.ActivityResultContracts;
import com.wang.avi.AVLoadingIndicatorView;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;

import dialogs.DialogHost;
import dialogs.PurchaseDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.imageCropper.CropperImageView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Image selection & cropping activity
 */
public class CropImageActivity_ND extends CustomAppThemedActivityBase {

    /**
     * Set to true only when launching the gallery picker throws a SecurityException, just before
     * the activity finishes; nothing in this class clears it.
     */
    public static boolean galleryPermissionDenied;

    private static final String TAG = "CropImageActivity";

    /**
     * Created with the main thread's looper because the activity is constructed there; it posts
     * the delayed play launch and the cropper refresh, and onDestroy drops all of its pending
     * callbacks.
     */
    private final Handler uiHandler = new Handler();

    private CropperImageView cropper;
    private CompositeButton selectButton, cancelButton, rotateCwButton, rotateCcwButton, zoomInButton, zoomOutButton, cancelAltButton, horizontalFlipButton, verticalFlipButton;

    CompositeButton playNowButton;
    LinearLayout categoryPriceHolder;
    RelativeLayout postPurchaseButtonHolder, prePurchaseButtonHolder;

    private LabelView categoryPriceTag;

    private AVLoadingIndicatorView loadingIndicator2;

    /**
     * Shared guard for the rotate and flip buttons: it is set before a cropper transform starts
     * and cleared only in that transform's result callback, so a second transform cannot start
     * while one is running.
     */
    private boolean busy = false;

    /**
     * Both are filled in by the creation callbacks passed in setupPurchaseFlow, so they stay null
     * until those callbacks fire; several uses check for null first.
     */
    private PurchaseDialog purchaseDialog;
    private DialogHost interstitialController;

    /**
     * Reads the caller's extras, builds the screen, then starts the image source; any source other
     * than "galleryCrop" is treated as the camera. Any exception here is logged and closes the
     * activity.
     */
    private void startImageSource(Bundle callingActivityBundle) {
        try {
            // Missing extras fall back to the gallery route, a fresh random UUID and a price of 55
            // coins.
            String imageSource = callingActivityBundle.getString("imageSource", "galleryCrop");
            String imageUUID = callingActivityBundle.getString("imageUUID", UUID.randomUUID().toString());
            int actionPrice = callingActivityBundle.getInt("actionPrice", 55);
            // Views and dialogs are bound before the picker starts, so the cropper exists when the
            // picked image arrives.
            bindViews(imageUUID, actionPrice);
            if (imageSource.equalsIgnoreCase("galleryCrop")) {
                try {
                    // The system content picker is limited to image MIME types; a null URI means
                    // the user backed out, and both that and a failed load close the activity.
                    registerForActivityResult(
                            new ActivityResultContracts.GetContent(),
                            picked -> {
                                Uri uri = (Uri) picked;
                                if (uri != null) {
                                    boolean result = loadPickedImage(uri);
                                    if (!result) {
                                        finish();
                                    }
                                } else {
                                    finish();
                                }
                            }).launch("image/*");

                    Bundle bundle = new Bundle();
                    bundle.putString("source", "gallery");
                    AppUtils.logAnalyticsEvent(getApplicationContext(), "build_puzzle", bundle);
                } catch (SecurityException ex) {
                    // A SecurityException from launching the picker is recorded in the static flag
                    // before closing.
                    galleryPermissionDenied = true;
                    finish();
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("source", "camera");
                AppUtils.logAnalyticsEvent(getApplicationContext(), "build_puzzle", bundle);
                // The camera route needs mounted external storage because the photo is written to
                // a file under a pictures folder; otherwise the user sees a toast and the activity
                // closes.
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    // EXTRA_OUTPUT makes the camera app write the full photo to this FileProvider
                    // URI; when no path can be built the URI is null and the activity closes.
                    final Uri captureUri = createCaptureUri();
                    if (captureUri != null) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                        // Request code 45236 is matched in onActivityResult, which rebuilds the
                        // same URI and loads the photo.
                        startActivityForResult(takePictureIntent, 45236);
                    } else {
                        finish();
                    }
                } else {
                    AppUtils.logDebug(TAG, "Storage error, SD card is unavailable!");
                    showToastMessage("Storage error, SD card is unavailable!");
                    finish();
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
            finish();
        }
    }

    /**
     * Opens the configuration dialog for a built puzzle; it does nothing until DialogHost has
     * handed over its controller through the ready callback.
     */
    final void attachPuzzle(CatalogItem puzzle) {
        if (interstitialController == null) {
            return;
        }
        interstitialController.setPuzzle(puzzle);
        interstitialController.showDialog();
    }

    /**
     * Creates both dialogs up front: DialogHost returns the play intent once the user configures
     * the puzzle, and PurchaseDialog reports the purchase outcome. Their controllers arrive
     * through the ready and created callbacks and are kept in fields for later calls.
     */
    private void setupPurchaseFlow(final String imageUUID) {
        DialogHost.show(this, new DialogHost.ResultListener() {
            @Override
            public void onResult(Intent playActivityIntent) {
                AppUtils.logInfo(TAG, "onConfigurationSelected");
                // The showInterstitial extra picks the route: when set, the intent goes to the
                // interstitial activity after 150 ms, otherwise straight to the play activity
                // class chosen by AppUtils after 300 ms.
                boolean showInterstitial = playActivityIntent.getBooleanExtra("showInterstitial", false);
                if (showInterstitial) {
                    playActivityIntent.setClass(CropImageActivity_ND.this, TransientInterstitialActivity.class);
                    launchWithDelay(playActivityIntent, 150);
                } else {
                    playActivityIntent.setClass(CropImageActivity_ND.this, AppUtils.getPlayActivityClass(CropImageActivity_ND.this));
                    launchWithDelay(playActivityIntent, 300);
                }
            }

            @Override
            public void onCompleted() {

            }
        }, new DialogHost.ReadyCallback() {
            @Override
            public void onReady(DialogHost controller) {
                interstitialController = controller;
            }
        });

        PurchaseDialog.show(this, new PurchaseDialog.PurchaseDialogListener() {
            @Override
            public void onClosed() {
            }

            @Override
            public void onPurchase(CatalogItem puzzle, int price) {
                // Building deducts price only after the cropped image is saved and the
                // puzzle is recorded.
                buildPuzzle(imageUUID, price);
            }

            @Override
            public void onBuyCoins() {
                // Buying coins opens the in-app purchase screen and closes the dialog without
                // building anything.
                if (purchaseDialog != null) {
                    openInAppPurchase(false);
                    purchaseDialog.dismiss();
                }
            }

            @Override
            public void onPlayOthers(ArrayList puzzles) {
                // Choosing other puzzles or refusing the purchase only closes the dialog, leaving
                // the crop in place.
                if (purchaseDialog != null) {
                    purchaseDialog.dismiss();
                }
            }

            @Override
            public void onPurchaseRefused() {
                if (purchaseDialog != null) {
                    purchaseDialog.dismiss();
                }
            }
        }, new PurchaseDialog.PurchaseDialogCallback() {
            @Override
            public void onCreated(PurchaseDialog controller) {
                purchaseDialog = controller;
            }
        });
    }

    /**
     * Looks up every view, starts in the pre-purchase state with the loading indicator hidden,
     * attaches all button listeners, shows the price tag and finally creates the dialogs. Any
     * failure prints the stack trace and finishes the activity.
     */
    private void bindViews(final String imageUUID, final int actionPrice) {
        try {
            cropper = findViewById(R.id.cropperView);

            selectButton = findViewById(R.id.btnSelect);
            cancelButton = findViewById(R.id.btnCancel);

            rotateCwButton = findViewById(R.id.btnRotateCW);
            rotateCcwButton = findViewById(R.id.btnRotateCCW);

            zoomInButton = findViewById(R.id.btnZoomIn);
            zoomOutButton = findViewById(R.id.btnZoomOut);

            playNowButton = findViewById(R.id.btnPlayNow);
            cancelAltButton = findViewById(R.id.btnCancelAlt);

            horizontalFlipButton = findViewById(R.id.btnHorizontalFlip);
            verticalFlipButton = findViewById(R.id.btnVerticalFlip);

            categoryPriceTag = findViewById(R.id.txtCategoryPriceTag);
            categoryPriceHolder = findViewById(R.id.pnlCategoryPriceHolder);

            postPurchaseButtonHolder = findViewById(R.id.pnlPostPurchaseButtonHolder);
            prePurchaseButtonHolder = findViewById(R.id.pnlPrePurchaseButtonHolder);
            postPurchaseButtonHolder.setVisibility(View.GONE);
            prePurchaseButtonHolder.setVisibility(View.VISIBLE);

            loadingIndicator2 = findViewById(R.id.loadingIndicator);
            loadingIndicator2.hide();

            // Rotate and flip listeners share one pattern: ignore the click while busy, disable
            // their own button and show the spinner, then undo all three in the cropper's result
            // callback.
            rotateCwButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) return;
                    playSound(25, "button_click");
                    busy = true;
                    rotateCwButton.setClickable(false);
                    loadingIndicator2.show();
                    cropper.rotateCw(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator2.hide();
                            rotateCwButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            rotateCcwButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) return;
                    playSound(25, "button_click");
                    busy = true;
                    rotateCcwButton.setClickable(false);
                    loadingIndicator2.show();
                    cropper.rotateCcw(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator2.hide();
                            rotateCcwButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            horizontalFlipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) return;
                    playSound(25, "button_click");
                    busy = true;
                    horizontalFlipButton.setClickable(false);
                    loadingIndicator2.show();
                    cropper.flipHorizontal(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator2.hide();
                            horizontalFlipButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            verticalFlipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) return;
                    playSound(25, "button_click");
                    busy = true;
                    verticalFlipButton.setClickable(false);
                    loadingIndicator2.show();
                    cropper.flipVertical(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            loadingIndicator2.hide();
                            verticalFlipButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            // Zooming is applied directly and skips the busy guard, so it can run while a rotate
            // or flip is pending.
            zoomInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playSound(25, "button_click");
                    cropper.zoomIn();
                }
            });

            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playSound(25, "button_click");
                    cropper.zoomOut();
                }
            });

            // Confirming a build takes two steps: a prompt showing the price, then on yes the full
            // purchase dialog, whose onPurchase callback starts buildPuzzle. The coin_purchase
            // analytics event records the price as its count at the yes step.
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    purchaseDialog.showPrompt(CropImageActivity_ND.this, actionPrice, R.string.build_this_puzzle, false, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            try {
                                // The prompt reports its answer as a Boolean; a failed cast is
                                // only logged.
                                boolean answer = (boolean) result;
                                if (answer) {
                                    purchaseDialog.show();

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("count", actionPrice);
                                    bundle.putString("action", "own_puzzle_build");
                                    AppUtils.logAnalyticsEvent(getApplicationContext(), "coin_purchase", bundle);
                                }
                            } catch (Exception ex) {
                                AppUtils.logException(ex);
                            }
                        }
                    });
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playSound(25, "button_click");
                    finish();
                }
            });

            cancelAltButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playSound(25, "button_click");
                    finish();
                }
            });

            // A price of zero or less hides the price tag entirely; a price of 55, for example,
            // shows "55".
            if (actionPrice > 0) {
                categoryPriceTag.setText(String.valueOf(actionPrice));
                categoryPriceHolder.setVisibility(View.VISIBLE);
            } else {
                categoryPriceHolder.setVisibility(View.GONE);
            }

            // The dialogs are created only after every view and listener is bound; if binding
            // throws earlier they are never created and the activity finishes.
            setupPurchaseFlow(imageUUID);
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    /**
     * Releases the cropper's resources if views were bound; it is called before leaving for play
     * and again in onDestroy.
     */
    private void releaseCropper() {
        if (cropper != null) {
            cropper.release();
        }
    }

    /**
     * Writes the current crop as a JPEG named by the image UUID into the puzzle images folder,
     * then in the save callback records the puzzle, spends the price, refreshes the coin labels
     * and schedules the play buttons. Each failure path closes the purchase dialog and shows a
     * toast instead.
     */
    private void buildPuzzle(String imageUUID, final int price) {
        try {
            final String path = AppUtils.getPuzzleImagesDir(this) + "/" + imageUUID + ".jpg";
            // imageDimAdj scales with device memory: a memory class of 64 MB or less gives 360 * 2
            // = 720, anything larger gives 360 * 4 = 1440.
            int imageDimAdj = (AppUtils.getMemoryClassMb(this) <= 64) ? 360 * 2 : 360 * 4;
            loadingIndicator2.show();
            cropper.saveCropped(path, imageDimAdj, 550, new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    // The cropper reports success as a Boolean; false leads to the
                    // resize-and-process error toast.
                    boolean processed = (boolean) result;
                    if (processed) {
                        try {
                            String todaysDate = DateFormat.getDateInstance().format(new Date());
                            // The current date, formatted for the default locale, is passed with
                            // the UUID and file path; a null item is treated as a failure and no
                            // coins are spent.
                            final CatalogItem ownCatalogItemPuzzle = CatalogItem.fromLocalFile(todaysDate, imageUUID, path, true);
                            if (ownCatalogItemPuzzle != null) {
                                PuzzleListDatabase.getInstance(CropImageActivity_ND.this).addToMadeByUser(ownCatalogItemPuzzle);
                                PuzzleListDatabase.getInstance(CropImageActivity_ND.this).spendCoins(price);

                                // Labels are refreshed after spendCoins so the shown balance
                                // includes the deduction.
                                refreshResourceLabelsOnUi(true);
                                if (purchaseDialog != null) {
                                    purchaseDialog.dismissWithOptionalAnimation(false);
                                }

                                playSound(50, "own_puzzle_built");
                                // The first number passed to the coin burst steps with price: 55
                                // gives 25, 500 gives 45 and 2000 gives 60.
                                createCoinBurst(cropper, price > 1000 ? 60 : price > 100 ? 45 : 25, 700, true);

                                // The play buttons appear one second later through ReadyRunnable,
                                // after the burst has started.
                                showPlayButtonDelayed(ownCatalogItemPuzzle, 1000);
                            } else {
                                if (purchaseDialog != null) {
                                    purchaseDialog.dismissWithOptionalAnimation(false);
                                }
                                final String errorMessage = "Unexpected error, we were unable to finalise your puzzle! Please try again or alternatively contact support for help.";
                                AppUtils.logDebug(TAG, errorMessage);
                                showToastMessage(errorMessage);
                            }
                        } catch (Exception ex) {
                            AppUtils.logException(ex);
                            if (purchaseDialog != null) {
                                purchaseDialog.dismissWithOptionalAnimation(false);
                            }
                            final String errorMessage = "Unexpected error, we were unable to build your puzzle! Please try again or alternatively contact support for help.";
                            AppUtils.logDebug(TAG, errorMessage);
                            showToastMessage(errorMessage);
                        }
                    } else {
                        if (purchaseDialog != null) {
                            purchaseDialog.dismissWithOptionalAnimation(false);
                        }
                        final String errorMessage = "Unexpected error, we were unable to resize and process your photo! Please try again or alternatively contact support for help.";
                        AppUtils.logDebug(TAG, errorMessage);
                        showToastMessage(errorMessage);
                    }
                    // Runs on every path through the save callback, including failures, so the
                    // spinner is hidden once the save attempt reports back.
                    loadingIndicator2.hide();
                }
            });
        } catch (Exception ex) {
            // Errors thrown before the save callback only log their message.
            AppUtils.logInfo(TAG, ex.getMessage());
        }
    }

    /**
     * Builds the camera output path from the imageUUID extra, so the same extras give the same
     * path when onActivityResult and onDestroy rebuild it. Returns null when there are no extras,
     * no storage folder or an exception.
     */
    private String getCapturePath() {
        String path = null;
        try {
            Bundle callingActivityBundle = getIntent().getExtras();
            if (callingActivityBundle != null) {
                String imageUUID = callingActivityBundle.getString("imageUUID", UUID.randomUUID().toString());
                File picturesDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // Falls back from the app's own pictures folder to the public pictures folder,
                // then to the storage root.
                if (picturesDirectory == null) {
                    picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                }
                if (picturesDirectory == null) {
                    picturesDirectory = Environment.getExternalStorageDirectory();
                }
                if (picturesDirectory != null) {
                    path = picturesDirectory.toString() + "/" + imageUUID + ".jpg";
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return path;
    }

    /**
     * FileProvider turns the file into a content URI under the app's provider authority, which the
     * camera app needs in order to write into it; a null path gives a null URI.
     */
    private Uri createCaptureUri() {
        String path = getCapturePath();
        if (path != null) {
            return FileProvider.getUriForFile(CropImageActivity_ND.this, "tek.games.net.jigsawpuzzle.provider", new File(path));
        }
        return null;
    }

    /**
     * Sizes the cropper to the default layout, taking width from index 0 and height from index 1,
     * before handing it the image; only a null URI returns false.
     */
    private boolean loadPickedImage(Uri selectedImageUri) {
        if (selectedImageUri != null) {
            int[] screen = AppUtils.computeDefaultLayout(this);
            int width = screen[0];
            int height = screen[1];
            cropper.setViewSize(width, height);
            cropper.setImageUri(selectedImageUri);
            return true;
        }
        return false;
    }

    /**
     * Posts the ReadyRunnable with its own Handler, so onDestroy's clearing of uiHandler does not
     * cancel it.
     */
    private void showPlayButtonDelayed(CatalogItem puzzle, int delayMs) {
        new Handler().postDelayed(new ReadyRunnable(this, puzzle), delayMs);
    }

    /**
     * Releases the cropper, starts the intent with a slide-left transition and finishes this
     * activity and every activity below it in the task, so back does not return here. Finally it
     * marks the dialog host as not cancelable.
     */
    private void launchWithDelay(Intent intent, long delayMs) {
        if ((intent != null) && (uiHandler != null)) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseCropper();
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    ActivityCompat.finishAffinity(CropImageActivity_ND.this);
                    interstitialController.setCancelableFlag(false);
                }
            }, delayMs);
        }
    }

    /**
     * Any non-OK result, such as a cancelled camera, closes the activity. Code 24186 loads the URI
     * from the returned data, while code 45236 rebuilds the camera output URI instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 24186) {
                    if (data != null) {
                        Uri uri = data.getData();
                        boolean result = loadPickedImage(uri);
                        if (!result) {
                            finish();
                        }
                    } else {
                        finish();
                    }
                } else if (requestCode == 45236) {
                    // The camera wrote to the EXTRA_OUTPUT file, so its URI is rebuilt from the
                    // same path rather than read from the returned intent.
                    Uri photoURI = createCaptureUri();
                    boolean result = loadPickedImage(photoURI);
                    if (!result) {
                        finish();
                    }
                }
            } else {
                finish();
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
            finish();
        }
    }

    /**
     * Re-reads the button bar height from resources so the new configuration's dimension takes
     * effect, then refreshes the cropper 100 ms later to fit the changed layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (prePurchaseButtonHolder != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) prePurchaseButtonHolder.getLayoutParams();
                int newSize = (int) getResources().getDimension(R.dimen.crop_image_activity_button_holder_height);
                params.height = newSize;
                prePurchaseButtonHolder.setLayoutParams(params);

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cropper.refresh();
                    }
                }, 100);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Stops after the base setup when isContentAllowed is false; otherwise it sets up the title
     * bar and hands the extras to startImageSource, or closes if there are none.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isContentAllowed()) {
            return;
        }

        setContentView(R.layout.activity_crop_image_nd);

        super.setTitleText(R.string.build_your_own);
        super.setTitleIcon(R.drawable.ic_bookmark_border_white_48dp);
        super.setBackStackVisibility(View.VISIBLE);

        final Bundle callingActivityBundle = getIntent().getExtras();
        if (callingActivityBundle != null) {
            startImageSource(callingActivityBundle);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Tidy up any temporary files that may have been created
        AppUtils.deleteRecursive(getCapturePath());

        // Releases the cropper before the base teardown, then removes every pending uiHandler
        // message so a delayed launch or refresh does not run on a destroyed activity.
        releaseCropper();
        super.onDestroy();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }
}
