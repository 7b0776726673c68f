/*
 * Drives the photo-to-puzzle flow end to end under Robolectric: each test starts a fresh app
 * process with a local backend, stops it afterwards, and reads coins and sections from the shared
 * catalog singleton. The helpers are used in a fixed order. The crop screen is opened, then `pick`
 * answers the gallery request it makes at launch, then `build` taps through the purchase dialog.
 * The tests then check the coin balance, the saved image file, the made-by-user section and the
 * next screen started.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import app.catalog.PuzzleSection;
import app.config.AppUtils;
import backend.BackendServer;
import dialogs.PuzzleConfigDialog;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;

/** Building one's own puzzle from a photo: cropped, paid for with coins, kept as made by the user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropJobsTest {
    /**
     * Section ids as the catalog stores them; `madeByUser` reads the first, and the home test taps
     * a tile in the second.
     */
    private static final String MADE_BY_USER = "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B";
    private static final String RECENT = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    private BackendServer backend;
    private Application app;
    private PuzzleListDatabase catalog;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new backend per test, stopped in `tearDown` so its server does not carry into the next
        // test.
        backend = AppHost.newProcessWithBackend(app);
        catalog = PuzzleListDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The crop screen opened with the extras the home screen's gallery tile gives it. */
    private CropImageActivity_ND openCrop(int price) {
        // These extras copy the ones the gallery tile sends; `actionPrice` is the coin cost that
        // `build` later charges or refuses.
        Intent intent = new Intent(app, CropImageActivity_ND.class);
        intent.putExtra("imageSource", "galleryCrop");
        intent.putExtra("imageUUID", "own-1");
        intent.putExtra("actionPrice", price);
        return Robolectric.buildActivity(CropImageActivity_ND.class, intent).setup().get();
    }

    /** The gallery answers the screen's GetContent request with a photo, or with nothing. */
    private void pick(CropImageActivity_ND crop, Uri photo) {
        // At launch the screen has already asked for a picker result, so this takes that pending
        // request and answers it.
        ShadowActivity.IntentForResult request = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(crop).getNextStartedActivity().getAction());
        // No photo is answered as `RESULT_CANCELED` with null data, which is the case where the
        // screen finishes itself.
        shadowOf(crop).receiveResult(request.intent, photo != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                photo != null ? new Intent().setData(photo) : null);
    }

    private Uri photo() throws Exception {
        // A plain 400x300 bitmap is enough to crop. It is written as a PNG to the cache dir so the
        // picker result can carry a `file:` Uri.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private List<String> madeByUser() {
        List<String> uuids = new ArrayList<>();
        PuzzleSection section = catalog.findSection(MADE_BY_USER);
        // A missing section counts as empty, so the too-few-coins test can check that nothing was
        // added.
        for (Object item : section != null ? section.getItems() : new ArrayList<>()) {
            uuids.add(((CatalogItem) item).getUuid());
        }
        return uuids;
    }

    /** Taps "build", then the purchase dialog's buy button. */
    private void build(CropImageActivity_ND crop) throws Exception {
        // The waits let the screen load the picked photo before the tap and show the purchase
        // dialog after it.
        AppHost.run(500);
        crop.findViewById(R.id.btnSelect).performClick();
        AppHost.run(300);
        Dialog purchase = ShadowDialog.getLatestDialog();
        View buy = purchase.findViewById(R.id.btnPurchase);
        // The buy button is only clicked when it is visible. When coins are short, `build` stops
        // at the dialog, and the test then uses that dialog's buy-coins button.
        if (buy.isShown()) {
            buy.performClick();
            AppHost.run(500);
            // The extra idle on the main looper runs work posted with a delay after the purchase,
            // so the config dialog is up before the asserts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
    }

    @Test
    public void homeGalleryTileTurnsAPhotoIntoAMadeByUserPuzzleThatPlays() throws Exception {
        // The crop screen is reached as a user reaches it, from tile 4 of the recent section. Its
        // `imageUUID` extra becomes the id of the built puzzle.
        PuzzleListActivity home = HomeJobsTest.openHome(app);
        int before = catalog.getCoins();
        HomeJobsTest.tile(home, RECENT, 4).performClick();
        Intent intent = AppHost.waitForNext(home, 5_000);
        String uuid = intent.getStringExtra("imageUUID");
        CropImageActivity_ND crop = (CropImageActivity_ND) AppHost.launch(intent);
        pick(crop, photo());
        build(crop);
        // The price is 55 coins, so a balance of 200 drops to 145.
        assertEquals(before - 55, catalog.getCoins());
        assertTrue(new File(AppUtils.getPuzzleImagesDir(app) + "/" + uuid + ".jpg").length() > 0);
        // A one-item list prints as "[uuid]", so this also proves the section holds nothing else.
        assertEquals("[" + uuid + "]", madeByUser().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof PuzzleConfigDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNewGame).performClick();
        // New game must start whichever play class `AppUtils` chooses, not a fixed one.
        assertEquals(AppUtils.getPlayActivityClass(app).getName(), AppHost.waitForNext(crop, 10_000).getComponent().getClassName());
    }

    @Test
    public void withTooFewCoinsNothingIsBuiltAndTheStoreIsOffered() throws Exception {
        int before = catalog.getCoins();
        // A price one coin over the balance (e.g. 101 against 100) must leave the coins and the
        // section untouched.
        CropImageActivity_ND crop = openCrop(before + 1);
        pick(crop, photo());
        build(crop);
        assertEquals(before, catalog.getCoins());
        assertTrue(madeByUser().isEmpty());
        // The purchase dialog offers the store instead, and tapping it must start the in-app
        // purchase screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBuyCoins).performClick();
        assertEquals(InAppPurchaseActivity_ND.class.getName(),
                shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPickerLeftWithoutAPhotoClosesTheScreen() {
        CropImageActivity_ND crop = openCrop(55);
        pick(crop, null);
        // Cancelling the picker leaves nothing to crop, so the screen closes at once.
        assertTrue(crop.isFinishing());
    }
}
