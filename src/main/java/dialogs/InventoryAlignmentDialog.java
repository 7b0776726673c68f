/*
 * Shows a centred slide-down question dialog with a title, a question, up to three answer buttons
 * and an optional checkbox row for extra board space, and reports which answer was tapped through
 * ResponseListener. Callers fill it with setContent, may mark one answer as recommended and show
 * or hide the checkbox row, then call show, which arranges the buttons before the window appears.
 * Each answer exists twice, in a wide footer row and in a narrow one. setContent and the label and
 * style setters update both copies, so either row can be displayed. When the base class reports a
 * width change through onMaxWidthChanged, the buttons are rearranged, the visible row is swapped
 * and the minimum height is recomputed from the length of the question text.
 */
package dialogs;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import tek.games.net.jigsawpuzzle.R;

public class InventoryAlignmentDialog extends SlideDownDialog
        implements SlideDownDialog.MaxWidthListener {
    private android.widget.ImageView titleImage;
    private tek.games.net.jigsawpuzzle.ui.components.LabelView titleLabel;
    private tek.games.net.jigsawpuzzle.ui.components.LabelView questionLabel;
    /**
     * Only one of these two containers is visible at a time. layoutButtons detaches the buttons
     * and adds them back into these rows in a computed order on every show and width change.
     */
    private android.widget.LinearLayout footerButtons;
    private android.widget.LinearLayout footerButtonsNarrow;
    private tek.games.net.jigsawpuzzle.ui.components.CompositeButton positiveButton;
    private tek.games.net.jigsawpuzzle.ui.components.CompositeButton negativeButton;
    private tek.games.net.jigsawpuzzle.ui.components.CompositeButton neutralButton;
    /**
     * Narrow-row copies of the three answers; they send the same response strings as their wide
     * counterparts.
     */
    private tek.games.net.jigsawpuzzle.ui.components.CompositeButton positiveAltButton;
    private tek.games.net.jigsawpuzzle.ui.components.CompositeButton negativeAltButton;
    private tek.games.net.jigsawpuzzle.ui.components.CompositeButton neutralAltButton;
    private tek.games.net.jigsawpuzzle.ui.components.CompositeButton closeButton;
    /**
     * Checkbox row whose visibility and checked state are passed with every response.
     */
    private android.widget.LinearLayout extraSpaceHolder;
    private androidx.appcompat.widget.AppCompatCheckBox extraSpaceCheckBox;
    private tek.games.net.jigsawpuzzle.ui.components.LabelView extraSpaceLabel;
    /**
     * May be null; every callback site checks it before use.
     */
    private ResponseListener listener;
    /**
     * Used by layoutButtons only when exactly two answers are visible: every button gets 4, then
     * the recommended one gets 3. With MATCH_PARENT widths, a LinearLayout splits the negative
     * leftover space by weight, so the smaller weight gives the wider button. For a row width W,
     * the recommended button gets W - W*3/7 = 4W/7 and the other gets 3W/7.
     */
    private int recommendedWeight = 3;
    private int defaultWeight = 4;
    /**
     * When false, layoutButtons ignores the recommendation and uses a fixed order in each row.
     */
    private boolean standardOrder = true;
    /**
     * Tapping an answer does not dismiss the dialog, so the receiver decides whether to close it.
     */
    public interface ResponseListener {
        /**
         * response is one of the literals Positive, Negative or Neutral. Both flags are read when
         * the button is tapped, so a hidden row still reports its checkbox state, together with
         * visible false.
         */
        void onResponse(String response, boolean extraSpaceIsVisible, boolean extraSpaceIsChecked);
        /**
         * Fired from the overridden cancel and dismiss, and from the close button through dismiss.
         */
        void onDismissed();
    }

    public InventoryAlignmentDialog(android.content.Context context, boolean cancelable, ResponseListener listener) {
        super(context, R.layout.dialog_inventory_alignment, 100L, cancelable, true, false, true);
        // Width changes reported by SlideDownDialog come back to this dialog through
        // onMaxWidthChanged.
        super.setMaxWidthListener(this);
        this.listener = listener;
        this.initViews();
    }

    /**
     * Sizes the window, binds every child view once and wires the clicks. setContent and
     * showExtraSpace rely on these fields being found.
     */
    private void initViews() {
        // Centres the window and sets its width from the default_dialog_width_dp dimension, which
        // the int cast truncates to whole pixels.
        android.view.WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = (int)this.getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        this.getWindow().setAttributes(layoutParams);

        this.titleLabel = findViewById(R.id.txtDialogTitle);
        this.titleImage = findViewById(R.id.imgDialogTitle);
        this.questionLabel = findViewById(R.id.txtDialogQuestion);
        this.footerButtons = findViewById(R.id.footerButtonsHolder);
        this.footerButtonsNarrow = findViewById(R.id.footerButtonsHolderNarrow);
        this.positiveButton = findViewById(R.id.btnPositiveResponse);
        this.negativeButton = findViewById(R.id.btnNegativeResponse);
        this.neutralButton = findViewById(R.id.btnNeutralResponse);
        this.positiveAltButton = findViewById(R.id.btnPositiveResponseAlt);
        this.negativeAltButton = findViewById(R.id.btnNegativeResponseAlt);
        this.neutralAltButton = findViewById(R.id.btnNeutralResponseAlt);
        this.closeButton = findViewById(R.id.btnClose);
        this.extraSpaceHolder = findViewById(R.id.pnlAllowExtraPuzzleBoardSpaceHolder);
        this.extraSpaceCheckBox = findViewById(R.id.chkAllowExtraPuzzleBoardSpace);
        this.extraSpaceLabel = findViewById(R.id.txtAllowExtraPuzzleBoardSpace);
        // Tapping the text beside the checkbox flips the checkbox as well.
        this.extraSpaceLabel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (extraSpaceCheckBox != null) {
                    extraSpaceCheckBox.setChecked(!extraSpaceCheckBox.isChecked());
                }
            }
        });
        // Each answer button, wide or narrow, sends its response string together with the current
        // visibility and checked state of the checkbox row.
        this.positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (listener != null) {
                    listener.onResponse("Positive", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });
        this.positiveAltButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (listener != null) {
                    listener.onResponse("Positive", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });
        this.negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (listener != null) {
                    listener.onResponse("Negative", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });
        this.negativeAltButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (listener != null) {
                    listener.onResponse("Negative", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });
        this.neutralButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (listener != null) {
                    listener.onResponse("Neutral", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });
        this.neutralAltButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (listener != null) {
                    listener.onResponse("Neutral", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });
        // Goes through the overridden dismiss, so the listener receives onDismissed.
        this.closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });
        // Starts with the wide row; onMaxWidthChanged may switch to the narrow row later.
        this.footerButtons.setVisibility(View.VISIBLE);
        this.footerButtonsNarrow.setVisibility(View.GONE);
    }

    /**
     * Counts only the wide-row buttons. setContent shows and hides each answer in both rows
     * together, so the count also holds for the narrow row.
     */
    private int countVisibleButtons() {
        int visibleCount = 0;
        if (this.isButtonVisible(this.positiveButton)) { visibleCount++; }
        if (this.isButtonVisible(this.negativeButton)) { visibleCount++; }
        if (this.isButtonVisible(this.neutralButton)) { visibleCount++; }
        return  visibleCount;
    }

    /**
     * An answer counts as recommended when it is visible and uses the recommended frame drawable,
     * which only the recommend methods set. Resetting its style or hiding it clears this.
     */
    private boolean isRecommended(tek.games.net.jigsawpuzzle.ui.components.CompositeButton control) {
        return  control != null && control.getVisibility() == View.VISIBLE
                && control.getFrameDrawable() == R.drawable.square_button_frame_recommended;
    }

    private boolean isButtonVisible(tek.games.net.jigsawpuzzle.ui.components.CompositeButton control) {
        return control != null && control.getVisibility() == View.VISIBLE;
    }

    /**
     * Rebuilds both footer rows from the current visibility, recommendation and standardOrder.
     * Hidden buttons are added too, so each row ends up holding all three answers and visibility
     * alone decides which appear. Any exception is logged instead of thrown.
     */
    private void layoutButtons() {
        try {
            if (this.footerButtons != null) {
                // Clears the row first, because adding a view that still has a parent throws.
                this.footerButtons.removeAllViews();
                // Only the two-answer case changes weights. With one or three visible answers, the
                // weights are left as they were.
                boolean equalWeight = this.countVisibleButtons() == 2;
                if (equalWeight) {
                    // The hidden third button also gets the default weight, but a LinearLayout
                    // skips GONE children when it measures.
                    android.widget.LinearLayout.LayoutParams layoutContainer = (android.widget.LinearLayout.LayoutParams) this.positiveButton.getLayoutParams();
                    layoutContainer.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutContainer.weight = this.defaultWeight;
                    this.positiveButton.setLayoutParams(layoutContainer);
                    layoutContainer = (android.widget.LinearLayout.LayoutParams) this.neutralButton.getLayoutParams();
                    layoutContainer.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutContainer.weight = this.defaultWeight;
                    this.neutralButton.setLayoutParams(layoutContainer);
                    layoutContainer = (android.widget.LinearLayout.LayoutParams) this.negativeButton.getLayoutParams();
                    layoutContainer.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutContainer.weight = this.defaultWeight;
                    this.negativeButton.setLayoutParams(layoutContainer);
                }

                // Places the recommended button first, checking negative, then neutral, then
                // positive, so negative wins when several are recommended. In the two-answer case
                // its weight drops to recommendedWeight.
                boolean hasNegative = false, hasNeutral = false, hasPositive = false;
                if (this.isRecommended(this.negativeButton)) {
                    hasNegative = true;
                    this.footerButtons.addView(this.negativeButton);
                    if (equalWeight) {
                        android.widget.LinearLayout.LayoutParams layoutContainer = (android.widget.LinearLayout.LayoutParams) this.negativeButton.getLayoutParams();
                        layoutContainer.width = FrameLayout.LayoutParams.MATCH_PARENT;
                        layoutContainer.weight = this.recommendedWeight;
                        this.negativeButton.setLayoutParams(layoutContainer);
                    }
                } else if (this.isRecommended(this.neutralButton)) {
                    hasNeutral = true;
                    this.footerButtons.addView(this.neutralButton);
                    if (equalWeight) {
                        android.widget.LinearLayout.LayoutParams layoutContainer = (android.widget.LinearLayout.LayoutParams) this.neutralButton.getLayoutParams();
                        layoutContainer.width = FrameLayout.LayoutParams.MATCH_PARENT;
                        layoutContainer.weight = this.recommendedWeight;
                        this.neutralButton.setLayoutParams(layoutContainer);
                    }
                } else if (this.isRecommended(positiveButton)) {
                    hasPositive = true;
                    this.footerButtons.addView(positiveButton);
                    if (equalWeight) {
                        android.widget.LinearLayout.LayoutParams layoutContainer = (android.widget.LinearLayout.LayoutParams) this.positiveButton.getLayoutParams();
                        layoutContainer.width = FrameLayout.LayoutParams.MATCH_PARENT;
                        layoutContainer.weight = this.recommendedWeight;
                        this.positiveButton.setLayoutParams(layoutContainer);
                    }
                }
                // The remaining buttons are inserted at index 0, which pushes the recommended one
                // to the end. If negative is recommended, the order is neutral, positive,
                // negative. If neutral is recommended, it is negative, positive, neutral. If
                // positive or nothing is recommended, it is negative, neutral, positive.
                if (!hasPositive) {
                    hasPositive = true;
                    this.footerButtons.addView(this.positiveButton, 0);
                } else if (!hasNeutral) {
                    hasNeutral = true;
                    this.footerButtons.addView(this.neutralButton, 0);
                }
                if (!hasPositive) { this.footerButtons.addView(this.positiveButton, 0); }
                if (!hasNeutral) { this.footerButtons.addView(this.neutralButton, 0); }
                if (!hasNegative) { this.footerButtons.addView(this.negativeButton, 0); }

                // Discards the recommended placement and uses negative, neutral, positive; the
                // weights set above are kept.
                if (! this.standardOrder) {
                    this.footerButtons.removeAllViews();
                    this.footerButtons.addView(this.negativeButton);
                    this.footerButtons.addView(this.neutralButton);
                    this.footerButtons.addView(this.positiveButton);
                }
            }
            if (this.footerButtonsNarrow != null) {
                this.footerButtonsNarrow.removeAllViews();
                // The non-standard narrow order is positive, neutral, negative. The return ends
                // the method because the narrow row is the last step.
                if (! this.standardOrder) {
                    this.footerButtonsNarrow.addView(this.positiveAltButton);
                    this.footerButtonsNarrow.addView(this.neutralAltButton);
                    this.footerButtonsNarrow.addView(this.negativeAltButton);
                    return;
                }

                // The narrow row appends instead of inserting, so the recommended button comes
                // first. If negative is recommended, the order is negative, positive, neutral. If
                // neutral is recommended, it is neutral, positive, negative. If positive or
                // nothing is recommended, it is positive, neutral, negative.
                boolean hasNegative = false, hasNeutral = false, hasPositive = false;
                if (this.isRecommended(this.negativeAltButton)) {
                    hasNegative = true;
                    this.footerButtonsNarrow.addView(this.negativeAltButton);
                } else if (this.isRecommended(this.neutralAltButton)) {
                    hasNeutral = true;
                    this.footerButtonsNarrow.addView(this.neutralAltButton);
                } else if (this.isRecommended(positiveAltButton)) {
                    hasPositive = true;
                    this.footerButtonsNarrow.addView(positiveAltButton);
                }
                if (!hasPositive) {
                    hasPositive = true;
                    this.footerButtonsNarrow.addView(this.positiveAltButton);
                } else if (!hasNeutral) {
                    hasNeutral = true;
                    this.footerButtonsNarrow.addView(this.neutralAltButton);
                }
                if (!hasPositive) { this.footerButtonsNarrow.addView(this.positiveAltButton); }
                if (!hasNeutral) { this.footerButtonsNarrow.addView(this.neutralAltButton); }
                if (!hasNegative) { this.footerButtonsNarrow.addView(this.negativeAltButton); }
            }
        } catch (Exception ex) { app.config.AppUtils.logException(ex); }
    }

    /**
     * Sets a minimum dialog height from an estimate of how many 40-character lines the text fills.
     * atMaxWidth picks the next larger size in each band. Null or empty text leaves the current
     * minimum height unchanged.
     */
    private void fitHeightToText(String text, boolean atMaxWidth) {
        try {
            if (text != null && text.length() > 0) {
                final int TEXTS_PER_LINE = 40;
                // each line break counts as a run of characters
                text = text.replace("\n", "<br />");
                // A literal <br /> already in the text is counted the same way, as twenty
                // characters.
                text = text.replace("<br />", "11111111111111111111");
                // 100 plain characters give ceil(2.5) = 3, so MEDIUM at normal width and LARGE at
                // maximum width. 49 characters plus one newline give 49 + 20 = 69 and ceil(1.725)
                // = 2, so SMALL or MEDIUM.
                double factor = Math.ceil((double)text.length() / (double)TEXTS_PER_LINE);
                // The bands are up to 2 lines, up to 4, up to 6, and anything longer.
                if (factor <= 2) {
                    if (atMaxWidth) {
                        super.applyMinHeight(DialogSize.MEDIUM);
                    } else {
                        super.applyMinHeight(DialogSize.SMALL);
                    }
                } else if (factor <= 4) {
                    if (atMaxWidth) {
                        super.applyMinHeight(DialogSize.LARGE);
                    } else {
                        super.applyMinHeight(DialogSize.MEDIUM);
                    }
                } else if (factor <= 6) {
                    if (atMaxWidth) {
                        super.applyMinHeight(DialogSize.XLARGE);
                    } else {
                        super.applyMinHeight(DialogSize.LARGE);
                    }
                } else {
                    if (atMaxWidth) {
                        super.applyMinHeight(DialogSize.XXLARGE);
                    } else {
                        super.applyMinHeight(DialogSize.XLARGE);
                    }
                }
            }
        } catch (Exception ex) { app.config.AppUtils.logException(ex); }
    }

    /**
     * Later responses then report extraSpaceIsVisible as false.
     */
    public void hideExtraSpace() {
        if (this.extraSpaceHolder != null) {
            this.extraSpaceHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Only layoutButtons reads this, so it takes effect at the next show or width change.
     */
    public void setStandardOrder(boolean standard) {
        this.standardOrder = standard;
    }

    /**
     * Every argument is a resource id, and any negative value means absent. All elements,
     * including the close button and the checkbox row, are hidden first, so showExtraSpace must be
     * called after this to keep the row visible. An answer appears in both rows when its text or
     * its icon is given.
     */
    public void setContent(int title, int titleImage, int question, int positiveText, int positiveIcon, int negativeText, int negativeIcon, int neutralText, int neutralIcon) {
        this.titleLabel.setVisibility(View.GONE);
        this.titleImage.setVisibility(View.GONE);
        this.questionLabel.setVisibility(View.GONE);
        this.extraSpaceHolder.setVisibility(View.GONE);
        this.positiveButton.setVisibility(View.GONE);
        this.negativeButton.setVisibility(View.GONE);
        this.neutralButton.setVisibility(View.GONE);
        this.positiveAltButton.setVisibility(View.GONE);
        this.negativeAltButton.setVisibility(View.GONE);
        this.neutralAltButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.GONE);

        if (title > -1) {
            this.titleLabel.setVisibility(View.VISIBLE);
            this.titleLabel.setText(title);
        }
        if (titleImage > -1) {
            this.titleImage.setVisibility(View.VISIBLE);
            this.titleImage.setImageResource(titleImage);
        }
        if (question > -1) {
            this.questionLabel.setVisibility(View.VISIBLE);
            this.questionLabel.setText(question);
            // Sizes for normal width; onMaxWidthChanged recomputes the height with the max-width
            // flag when the base class reports a change.
            this.fitHeightToText(this.questionLabel.getText().toString(), false);
        }
        if (positiveText > -1 || positiveIcon > -1) {
            this.positiveButton.setVisibility(View.VISIBLE);
            this.positiveAltButton.setVisibility(View.VISIBLE);
            if (positiveText > -1) { this.positiveButton.setText(positiveText); }
            if (positiveIcon > -1) { this.positiveButton.setImageWithFade(positiveIcon, false); }
            if (positiveText > -1) { this.positiveAltButton.setText(positiveText); }
            if (positiveIcon > -1) { this.positiveAltButton.setImageWithFade(positiveIcon, false); }
        }
        if (negativeText > -1 || negativeIcon > -1) {
            this.negativeButton.setVisibility(View.VISIBLE);
            this.negativeAltButton.setVisibility(View.VISIBLE);
            if (negativeText > -1) { this.negativeButton.setText(negativeText); }
            if (negativeIcon > -1) { this.negativeButton.setImageWithFade(negativeIcon, false); }
            if (negativeText > -1) { this.negativeAltButton.setText(negativeText); }
            if (negativeIcon > -1) { this.negativeAltButton.setImageWithFade(negativeIcon, false); }
        }
        if (neutralText > -1 || neutralIcon > -1) {
            this.neutralButton.setVisibility(View.VISIBLE);
            this.neutralAltButton.setVisibility(View.VISIBLE);
            if (neutralText > -1) { this.neutralButton.setText(neutralText); }
            if (neutralIcon > -1) { this.neutralButton.setImageWithFade(neutralIcon, false); }
            if (neutralText > -1) { this.neutralAltButton.setText(neutralText); }
            if (neutralIcon > -1) { this.neutralAltButton.setImageWithFade(neutralIcon, false); }
        }
    }

    /**
     * Relabels the negative answer in both rows. The icon comes before the label, the reverse of
     * setContent, and a negative id leaves that part unchanged.
     */
    public void setNegativeLabels(int icon, int label) {
        if (this.negativeButton != null) {
            if (label > -1) { this.negativeButton.setText(label); }
            if (icon > -1) { this.negativeButton.setImageWithFade(icon, false); }
        }
        if (this.negativeAltButton != null) {
            if (label > -1) { this.negativeAltButton.setText(label); }
            if (icon > -1) { this.negativeAltButton.setImageWithFade(icon, false); }
        }
    }

    /**
     * isRecommended compares the frame drawable, so restoring the plain frame and white text
     * removes this answer from the recommended position at the next layoutButtons.
     */
    public void resetNegativeStyle() {
        if (this.negativeButton != null) {
            this.negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.negativeButton.setFrameDrawable(R.drawable.square_button_frame);
        }
        if (this.negativeAltButton != null) {
            this.negativeAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.negativeAltButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }

    /**
     * The gold text and recommended frame mark this answer for layoutButtons. Call this before
     * show, because the rows are arranged only there and on width changes.
     */
    public void recommendNegative() {
        if (this.negativeButton != null) {
            this.negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.negativeButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
        if (this.negativeAltButton != null) {
            this.negativeAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.negativeAltButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
    }

    /**
     * Same rules as setNegativeLabels, applied to the neutral answer.
     */
    public void setNeutralLabels(int icon, int label) {
        if (this.neutralButton != null) {
            if (label > -1) { this.neutralButton.setText(label); }
            if (icon > -1) { this.neutralButton.setImageWithFade(icon, false); }
        }
        if (this.neutralAltButton != null) {
            if (label > -1) { this.neutralAltButton.setText(label); }
            if (icon > -1) { this.neutralAltButton.setImageWithFade(icon, false); }
        }
    }

    /**
     * Clears the neutral recommendation in both rows.
     */
    public void resetNeutralStyle() {
        if (this.neutralButton != null) {
            this.neutralButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.neutralButton.setFrameDrawable(R.drawable.square_button_frame);
        }
        if (this.neutralAltButton != null) {
            this.neutralAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.neutralAltButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }

    /**
     * Marks the neutral answer as recommended in both rows.
     */
    public void recommendNeutral() {
        if (this.neutralButton != null) {
            this.neutralButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.neutralButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
        if (this.neutralAltButton != null) {
            this.neutralAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.neutralAltButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
    }

    /**
     * Same rules as setNegativeLabels, applied to the positive answer.
     */
    public void setPositiveLabels(int icon, int label) {
        if (this.positiveButton != null) {
            if (label > -1) { this.positiveButton.setText(label); }
            if (icon > -1) { this.positiveButton.setImageWithFade(icon, false); }
        }
        if (this.positiveAltButton != null) {
            if (label > -1) { this.positiveAltButton.setText(label); }
            if (icon > -1) { this.positiveAltButton.setImageWithFade(icon, false); }
        }
    }

    /**
     * Clears the positive recommendation in both rows.
     */
    public void resetPositiveStyle() {
        if (this.positiveButton != null) {
            this.positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.positiveButton.setFrameDrawable(R.drawable.square_button_frame);
        }
        if (this.positiveAltButton != null) {
            this.positiveAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.positiveAltButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }

    /**
     * Marks the positive answer as recommended in both rows.
     */
    public void recommendPositive() {
        if (this.positiveButton != null) {
            this.positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.positiveButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
        if (this.positiveAltButton != null) {
            this.positiveAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.positiveAltButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
    }

    /**
     * rotationEnabledAndChecked becomes the checkbox state. This needs the checkbox found by
     * initViews.
     */
    public void showExtraSpace(boolean rotationEnabledAndChecked) {
        if (this.extraSpaceHolder != null) {
            this.extraSpaceHolder.setVisibility(View.VISIBLE);
        }
        this.extraSpaceCheckBox.setChecked(rotationEnabledAndChecked);
    }

    /**
     * At maximum width, the narrow row is used only when all three answers are visible. With
     * fewer, the order, row and height stay as they were. Below maximum, the wide row is restored
     * and the height is recomputed for normal width.
     */
    @Override
    public void onMaxWidthChanged(boolean isMaximum, int orientation) {
        // Does nothing unless initViews has bound all three views.
        if (this.questionLabel != null && this.footerButtons != null && this.footerButtonsNarrow != null) {
            if (isMaximum) {
                if (this.countVisibleButtons() == 3) {
                    this.layoutButtons();
                    this.footerButtons.setVisibility(View.GONE);
                    this.footerButtonsNarrow.setVisibility(View.VISIBLE);
                    this.fitHeightToText(this.questionLabel.getText().toString(), isMaximum);
                }
            } else {
                this.layoutButtons();
                this.footerButtons.setVisibility(View.VISIBLE);
                this.footerButtonsNarrow.setVisibility(View.GONE);
                this.fitHeightToText(this.questionLabel.getText().toString(), isMaximum);
            }
        }
    }

    /**
     * Calls super.dismiss instead of super.cancel, then reports onDismissed, so cancelling ends
     * the same way as dismiss and the base Dialog's cancel callback does not run.
     */
    @Override
    public void cancel() {
        super.dismiss();
        if (this.listener != null) { this.listener.onDismissed(); }
    }

    /**
     * Reports onDismissed after the base dismiss; the close button comes here too.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (this.listener != null) { this.listener.onDismissed(); }
    }

    /**
     * Arranges both footer rows before the window appears, so any recommendation and order set
     * beforehand take effect.
     */
    @Override
    public void show() {
        this.layoutButtons();
        super.show();
    }
}
