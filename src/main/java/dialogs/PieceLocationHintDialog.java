package dialogs;

import android.content.Context;

import tek.games.net.jigsawpuzzle.R;

/**
 * Offers to spend one piece-location hint, with the same "don't ask again" box as the pan-lock
 * question. Answers "Positive" (show the piece) or "Negative" (skip).
 */
public class PieceLocationHintDialog extends PanLockDialog {

    /**
     * Adds nothing: the same callbacks as PanLockListener.
     */
    public interface HintDialogListener extends PanLockListener {
    }

    public PieceLocationHintDialog(Context context, boolean adaptiveLayout, HintDialogListener listener) {
        super(context, adaptiveLayout, listener);
        titleLabel.setText(R.string.piece_location_hint_title);
        positiveButton.setText(R.string.piece_location_hint_show);
        negativeButton.setText(R.string.piece_location_hint_skip);
        // Until the caller sets the count, the question shows 0 hints.
        setAvailableHints(0);
    }

    /**
     * The count is formatted into the question string resource.
     */
    public void setAvailableHints(int availableHints) {
        questionLabel.setText(getContext().getString(R.string.piece_location_hint_question, availableHints));
    }
}
