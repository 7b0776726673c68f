/*
 * Builds a centred confirmation dialog from one layout holding a title, a question, a "don't ask
 * again" check box and two buttons. Each button tap is passed to the single listener along with
 * the box's state at that moment. Closing the dialog reports onDismissed. The labels and button
 * texts are set as the constructor's last step, so a subclass constructor can overwrite them once
 * super returns.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Asks before the board's panning is locked, with a "don't ask again" box. Answers "Positive"
 * (lock) or "Negative" with the box state; the caller dismisses.
 */
public class PanLockDialog extends SlideDownDialog {

    /**
     * Callback pair: onResponse fires on every button tap and can fire more than once while the
     * dialog stays open, and onDismissed fires once per dismiss call.
     */
    public interface PanLockListener {
        void onResponse(String response, boolean neverAskAgain);
        void onDismissed();
    }

    /**
     * These fields are protected so that a subclass constructor can relabel the same views after
     * this constructor has bound them.
     */
    protected PanLockListener listener;
    protected LabelView titleLabel;
    protected LabelView questionLabel;
    protected CompositeButton positiveButton;
    protected CompositeButton negativeButton;
    private CheckBox neverAskBox;

    public PanLockDialog(Context context, boolean adaptiveLayout, PanLockListener listener) {
        super(context, R.layout.dialog_confirm_never_ask, 100L, adaptiveLayout, true, false, true);
        this.listener = listener;

        // The width comes from a dimension resource, so it is the same on every screen. It is
        // applied once the super constructor has set up the window and its content.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(layoutParams);

        titleLabel = findViewById(R.id.txtDialogTitle);
        questionLabel = findViewById(R.id.txtDialogQuestion);
        neverAskBox = findViewById(R.id.chkNeverAsk);
        positiveButton = findViewById(R.id.btnPositiveResponse);
        negativeButton = findViewById(R.id.btnNegativeResponse);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                respond("Positive");
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                respond("Negative");
            }
        });

        titleLabel.setText(R.string.board_panning_lock_title);
        questionLabel.setText(R.string.board_panning_lock_question);
        positiveButton.setText(R.string.lock_board);
        negativeButton.setText(R.string.cancel);
    }

    /**
     * The box is read at tap time, not cached, so unchecking it before tapping is honoured. With
     * no listener the tap does nothing, and the dialog stays open either way.
     */
    private void respond(String response) {
        if (listener != null)
            listener.onResponse(response, neverAskBox.isChecked());
    }

    @Override
    public void dismiss() {
        // The window is closed first and the listener hears of it afterwards, so onDismissed may
        // safely open another dialog.
        super.dismiss();
        if (listener != null)
            listener.onDismissed();
    }
}
