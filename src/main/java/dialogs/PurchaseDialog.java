/*
 * Builds the coin-purchase dialog asynchronously. Its layout is loaded first, then the views are
 * bound, and only then is the caller handed the instance through PurchaseDialogCallback. The
 * caller fills it with showPrompt, which must wait for that callback because it writes to views
 * bound in initViews. Each button reports to PurchaseDialogListener and none of them closes the
 * dialog, apart from the close button and any other dismiss, which also report onClosed. The price
 * saved by showPrompt is the value handed back by onPurchase.
 */
package dialogs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import app.catalog.CatalogItem;
import app.catalog.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Asks to spend coins on a priced puzzle, pack or build. With too few coins it offers buying
 * coins and, where asked for, other free puzzles to play and earn. The caller spends the coins
 * when onPurchase arrives.
 */
public class PurchaseDialog extends SlideDownDialog {

    /**
     * May be null; every callback checks it first.
     */
    private final PurchaseDialogListener listener;
    private LabelView titleLabel, priceLabel, balanceLabel;
    private CompositeButton purchaseButton, buyCoinsButton, playOthersButton;
    /**
     * Set by showPrompt and read when the purchase button is tapped; it stays 0 until showPrompt
     * runs.
     */
    private int price;

    /**
     * Private, so instances come only from show, which guarantees the layout is loaded and the
     * views are bound before anyone receives the dialog.
     */
    private PurchaseDialog(Activity activity, PurchaseDialogListener listener) {
        super(activity, 250L, true, true, false, true);
        this.listener = listener;
    }

    public static void show(Activity activity, PurchaseDialogListener listener, final PurchaseDialogCallback callback) {
        final PurchaseDialog dialog = new PurchaseDialog(activity, listener);
        dialog.setContentLayoutAsync(R.layout.dialog_purchase, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // Views are bound inside the layout callback, before onCreated, so the callback's
                // receiver can call showPrompt right away.
                dialog.initViews();
                if (callback != null) {
                    callback.onCreated(dialog);
                }
            }
        });
    }

    private void initViews() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(layoutParams);

        titleLabel = findViewById(R.id.txtDialogTitle);
        priceLabel = findViewById(R.id.txtPurchasePrice);
        balanceLabel = findViewById(R.id.txtCoinBalance);
        purchaseButton = findViewById(R.id.btnPurchase);
        buyCoinsButton = findViewById(R.id.btnBuyCoins);
        playOthersButton = findViewById(R.id.btnPlayOthers);

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // No catalog item is passed, only the stored price, so the listener has to
                    // know what is being bought.
                    listener.onPurchase(null, price);
                }
            }
        });
        buyCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBuyCoins();
                }
            }
        });
        playOthersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches a list of puzzles, with an empty first argument and a limit of 10,
                // before telling the listener. Nothing is reported until the load returns.
                PuzzleListDatabase.getInstance(getContext()).loadPuzzlesAsync("", 10, new ResultCallback() {
                    @Override
                    public void onResult(final Object puzzles) {
                        // The load result is handed to the listener on the main thread, so the
                        // listener can touch views whatever thread the database answers on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onPlayOthers((ArrayList) puzzles);
                                }
                            }
                        });
                    }
                });
            }
        });
        // Cancel only reports the refusal; closing the dialog is left to the listener.
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPurchaseRefused();
                }
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the overridden dismiss, so the listener also gets onClosed.
                dismiss();
            }
        });
    }

    /**
     * Fills the dialog for a price against the player's coins; the callback gets true when it
     * is ready to show.
     */
    public void showPrompt(Activity activity, int price, int titleResId, boolean offerOthers, ResultCallback callback) {
        this.price = price;
        int coins = PuzzleListDatabase.getInstance(activity).getCoins();
        // The buttons follow from this flag. With a price of 50 and 30 coins it is false, so
        // purchase is hidden, buy-coins is shown, and play-others is shown only if offerOthers is
        // true. With 50 coins or more, only purchase is shown.
        boolean enough = coins >= price;
        titleLabel.setText(titleResId);
        // The resource text carries an XX placeholder, which is replaced with the number rather
        // than formatted.
        priceLabel.setText(activity.getResources().getString(R.string.price_xx_coins).replace("XX", String.valueOf(price)));
        balanceLabel.setText(activity.getResources().getString(R.string.you_have_xx_coins).replace("XX", String.valueOf(coins)));
        purchaseButton.setVisibility(enough ? View.VISIBLE : View.GONE);
        buyCoinsButton.setVisibility(enough ? View.GONE : View.VISIBLE);
        playOthersButton.setVisibility(!enough && offerOthers ? View.VISIBLE : View.GONE);
        if (callback != null) {
            callback.onResult(true);
        }
    }

    @Override
    public void dismiss() {
        // Every dismiss path reports onClosed, including the close button and a dismiss started by
        // the caller.
        super.dismiss();
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Callbacks for the dialog's buttons; the dialog itself neither spends coins nor opens other
     * screens.
     */
    public interface PurchaseDialogListener {
        void onPurchase(CatalogItem item, int price);
        void onPlayOthers(ArrayList puzzles);
        void onPurchaseRefused();
        void onBuyCoins();
        void onClosed();
    }

    public interface PurchaseDialogCallback {
        void onCreated(PurchaseDialog dialog);
    }
}
