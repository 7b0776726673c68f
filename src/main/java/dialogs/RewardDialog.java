/*
 * Builds a reusable reward popup whose layout loads asynchronously before the caller gets the
 * instance. A caller fills it in a fixed order: reset, set the listener, set the icon, title and
 * message, declare the buttons with setPositiveButton and setNegativeButton, then call
 * setupButtons and setupContent, and finally setupLayout. Button and opt-in visibility depend on
 * the declared button resources, so the setup methods read what the setters stored. A tap reports
 * "Positive" or "Negative" with the opt-in state, and the handled flag decides whether a later
 * dismiss also reports onDismissed.
 */
package dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import app.config.AppUtils;
import app.config.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The reward popup of the home screen (returning, notification and booster rewards, and plain
 * messages), with an opt-in for the local reward notifications. The listener gets "Positive" or
 * "Negative" with the opt-in state; closing it otherwise gives onDismissed, unless the answer was
 * marked handled.
 */
public class RewardDialog extends SlideDownDialog {

    /**
     * Cleared by reset, so a listener must be set again after every reset, including the one run
     * by initViews.
     */
    private RewardDialogListener listener;
    private ImageView iconImage;
    private LabelView titleLabel, messageLabel;
    private View optInHolder;
    private AppCompatCheckBox optInCheckBox;
    private CompositeButton positiveButton, negativeButton;
    /**
     * -1 marks a button that was not declared; setupButtons and setupContent test for values above
     * -1.
     */
    private int positiveTextResId = -1, positiveImageResId = -1, negativeTextResId = -1, negativeImageResId = -1;
    /**
     * Set by markHandled so that closing after an answer that was already acted on does not also
     * report onDismissed; reset clears it.
     */
    private boolean handled;

    private RewardDialog(Activity activity, boolean cancelable) {
        super(activity, 250L, true, true, false, true);
        // When not cancelable, back presses and outside touches do not close the popup, leaving
        // only the buttons and the close button.
        setCancelable(cancelable);
    }

    public static void show(Activity activity, boolean cancelable, final RewardDialogCallback callback) {
        final RewardDialog dialog = new RewardDialog(activity, cancelable);
        dialog.setContentLayoutAsync(R.layout.dialog_reward, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // Binds the views, and through reset clears any listener, before the caller
                // receives the dialog in onCreated.
                dialog.initViews();
                if (callback != null) {
                    callback.onCreated(dialog);
                }
            }
        });
    }

    private void initViews() {
        iconImage = findViewById(R.id.imgDialogTitle);
        titleLabel = findViewById(R.id.txtDialogTitle);
        messageLabel = findViewById(R.id.txtDialogQuestion);
        optInHolder = findViewById(R.id.pnlNotificationOptInHolder);
        optInCheckBox = findViewById(R.id.chkNotificationOptIn);
        positiveButton = findViewById(R.id.btnPositiveResponse);
        negativeButton = findViewById(R.id.btnNegativeResponse);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond("Positive");
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond("Negative");
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        reset();
    }

    /**
     * Reads the opt-in box at tap time. The popup stays open, and closing it is up to the
     * listener.
     */
    private void respond(String response) {
        if (listener != null) {
            listener.onResponse(response, optInCheckBox.isChecked());
        }
    }

    /**
     * Clears the content, the buttons, the style and the handled mark before the next use.
     */
    public void reset() {
        // Restores the state initViews leaves behind: no listener, no buttons, no opt-in, empty
        // white title, empty message. Anything set before a reset is lost.
        listener = null;
        handled = false;
        // Buttons declared for a previous use are forgotten, so setupButtons shows nothing until
        // they are declared again.
        positiveTextResId = positiveImageResId = negativeTextResId = negativeImageResId = -1;
        titleLabel.setText("");
        // Undoes useBoosterStyle, which turns the title gold.
        titleLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        messageLabel.setText("");
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        optInHolder.setVisibility(View.GONE);
    }

    public void setListener(RewardDialogListener listener) {
        this.listener = listener;
    }

    public void setIcon(int drawableResId) {
        iconImage.setImageResource(drawableResId);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setMessage(String html) {
        // The message is parsed as HTML; setPlainMessage shows the text as given.
        messageLabel.setText(AppUtils.fromHtml(html));
    }

    public void setPlainMessage(String message) {
        messageLabel.setText(message);
    }

    /**
     * Only stores the resources. Nothing changes on screen until setupButtons runs.
     */
    public void setPositiveButton(int textResId, int imageResId) {
        positiveTextResId = textResId;
        positiveImageResId = imageResId;
    }

    public void setNegativeButton(int textResId, int imageResId) {
        negativeTextResId = textResId;
        negativeImageResId = imageResId;
    }

    /**
     * Shows the answer buttons that were given.
     */
    public void setupButtons() {
        // A declared button gets its text and image and becomes visible. An undeclared one keeps
        // the hidden state that reset gave it.
        if (positiveTextResId > -1) {
            positiveButton.setText(positiveTextResId);
            positiveButton.setImageWithFade(positiveImageResId, false);
            positiveButton.setVisibility(View.VISIBLE);
        }
        if (negativeTextResId > -1) {
            negativeButton.setText(negativeTextResId);
            negativeButton.setImageWithFade(negativeImageResId, false);
            negativeButton.setVisibility(View.VISIBLE);
        }
    }

    public void setupLayout() {
        // Centres the window at the default dialog width; it is a separate step because the caller
        // invokes it.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(layoutParams);
    }

    /**
     * A reward to collect comes with the opt-in, checked as the notifications stand now.
     */
    public void setupContent() {
        // The opt-in row is shown exactly when a positive button was declared, so
        // setPositiveButton must come first. A popup that only carries a message gets no opt-in.
        optInHolder.setVisibility(positiveTextResId > -1 ? View.VISIBLE : View.GONE);
        // The box starts from the saved notification setting, which counts as on when it was never
        // saved.
        optInCheckBox.setChecked(SettingManager.getInstance(getContext()).getBoolean("allowLocalNotifications", true));
    }

    public void useBoosterStyle() {
        titleLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
    }

    public void hideNegativeButton() {
        // Hides the negative button even if setupButtons showed it, so it must be called after
        // setupButtons to have a lasting effect.
        negativeButton.setVisibility(View.GONE);
    }

    public void markHandled() {
        handled = true;
    }

    @Override
    public void dismiss() {
        // onDismissed is sent only when there is a listener and the answer has not been marked
        // handled.
        super.dismiss();
        if (listener != null && !handled) {
            listener.onDismissed();
        }
    }

    public interface RewardDialogListener {
        void onResponse(String response, boolean isOptedIn);
        void onDismissed();
    }

    public interface RewardDialogCallback {
        void onCreated(RewardDialog dialog);
    }
}
