/*
 * Shows a centred confirmation prompt with a title, a question, a footer and up to three answer
 * buttons. Each tap is reported to a ConfirmationListener as "Positive", "Negative" or "Neutral",
 * and each close as onDismissed. Every answer exists twice, once in the wide footer holder and
 * once as an Alt twin in the narrow holder, and the public setters update both twins together.
 * Callers either use the public constructor, which binds views at once, or createAsync, which
 * binds them only after the layout arrives. show and onMaxWidthChanged then call relayoutButtons,
 * which orders the buttons by which one carries the recommended frame and picks the visible footer
 * holder.
 */
package dialogs;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.config.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class ConfirmationDialog extends SlideDownDialog implements SlideDownDialog.MaxWidthListener {

    private LabelView titleLabel;
    private ImageView titleImage;
    private LabelView questionLabel;
    private LabelView footerLabel;
    private LinearLayout footerButtons;
    private LinearLayout footerButtonsNarrow;
    private CompositeButton positiveButton;
    private CompositeButton negativeButton;
    private CompositeButton neutralButton;
    private CompositeButton positiveAltButton;
    private CompositeButton negativeAltButton;
    private CompositeButton neutralAltButton;
    private CompositeButton closeButton;
    /**
     * These weights are applied only when exactly two main buttons are visible, and each button
     * then gets MATCH_PARENT width. LinearLayout removes the overflow in proportion to weight, so
     * the lower value makes the wider button. With 3 and 4 in a footer of width W, the two buttons
     * first ask for 2W, and the extra W is taken back as 3/7 and 4/7, so the recommended button
     * keeps 4/7 of W.
     */
    private int positiveWeight = 3;
    private int secondaryWeight = 4;
    /**
     * When false, relayoutButtons ignores the recommended style and uses a fixed order in each
     * holder.
     */
    private boolean buttonsStacked = true;
    /**
     * May be null, in which case answer taps do nothing and closing notifies no one.
     */
    private ConfirmationListener listener;

    public ConfirmationDialog(Context context, boolean cancelable, ConfirmationListener listener) {
        // Unlike the private constructor, this one passes the layout resource and binds the views
        // right away, so every view field is set when it returns.
        super(context, R.layout.dialog_request_user_confirmation, 100L, cancelable, true, false, true);
        // Registering here lets the superclass call onMaxWidthChanged, which swaps the footers and
        // returns early until the views are bound.
        super.setMaxWidthListener(this);
        this.listener = listener;
        initViews();
    }
    /**
     * Used by createAsync: no layout is passed and initViews is not called, so all view fields
     * stay null until the async layout result arrives; withoutLayout only selects this overload.
     */
    private ConfirmationDialog(Context context, boolean cancelable, boolean withoutLayout, ConfirmationListener listener) {
        super(context, 100L, cancelable, true, false, true);
        super.setMaxWidthListener(this);
        this.listener = listener;
    }
    private void initViews() {
        // Ensure window layout width
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // getDimension returns pixels as a float, and the cast truncates them to whole pixels.
        layoutParams.width = (int)getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(layoutParams);

        // Initialize views
        titleLabel = findViewById(R.id.txtDialogTitle);
        titleImage = findViewById(R.id.imgDialogTitle);
        questionLabel = findViewById(R.id.txtDialogQuestion);
        footerLabel = findViewById(R.id.txtDialogQuestionFooter);
        footerButtons = findViewById(R.id.footerButtonsHolder);
        footerButtonsNarrow = findViewById(R.id.footerButtonsHolderNarrow);
        positiveButton = findViewById(R.id.btnPositiveResponse);
        negativeButton = findViewById(R.id.btnNegativeResponse);
        neutralButton = findViewById(R.id.btnNeutralResponse);
        positiveAltButton = findViewById(R.id.btnPositiveResponseAlt);
        negativeAltButton = findViewById(R.id.btnNegativeResponseAlt);
        neutralAltButton = findViewById(R.id.btnNeutralResponseAlt);
        closeButton = findViewById(R.id.btnClose);

        // Setup dialog-mode listeners
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(listener != null) {
                    listener.onResponse("Positive");
                }
            }
        });
        // Each Alt twin reports the same value as its wide counterpart, so the listener cannot
        // tell which footer was tapped.
        positiveAltButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(listener != null) {
                    listener.onResponse("Positive");
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(listener != null) {
                    listener.onResponse("Negative");
                }
            }
        });
        negativeAltButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(listener != null) {
                    listener.onResponse("Negative");
                }
            }
        });
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(listener != null) {
                    listener.onResponse("Neutral");
                }
            }
        });
        neutralAltButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(listener != null) {
                    listener.onResponse("Neutral");
                }
            }
        });
        // Close goes through the overridden dismiss, so the listener also gets onDismissed.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        // Start with the wide footer shown
        footerButtons.setVisibility(View.VISIBLE);
        footerButtonsNarrow.setVisibility(View.GONE);
    }

    /**
     * Counts only the three wide-footer buttons; the public show, hide and configure methods
     * change each twin together, so one set decides the layout.
     */
    private int countVisibleButtons() {
        int count = 0;
        if(isVisibleButton(positiveButton)) count += 1;
        if(isVisibleButton(negativeButton)) count += 1;
        if(isVisibleButton(neutralButton)) count += 1;
        return count;
    }
    /**
     * A button counts as recommended only while it is visible and uses the recommended frame
     * drawable, which the use...RecommendedStyle methods set.
     */
    private boolean isRecommended(CompositeButton button) {
        return button != null &&
                button.getVisibility() == View.VISIBLE &&
                button.getFrameDrawable() == R.drawable.square_button_frame_recommended;
    }
    private boolean isVisibleButton(CompositeButton button) {
        return button != null && button.getVisibility() == View.VISIBLE;
    }
    /**
     * Rebuilds both footer holders from the same button views on every call, so it can run
     * repeatedly from show and onMaxWidthChanged. Each run adds all three buttons to each holder;
     * hidden ones stay GONE and take no space.
     */
    private void relayoutButtons() {
        try {
            if (footerButtons != null) {
                boolean addedPositive = false;
                boolean addedNeutral = false;
                boolean addedNegative = false;

                // Reset holder
                footerButtons.removeAllViews();
                // With exactly two visible, the buttons are sized by weight; with one or three,
                // their layout params stay as last set.
                boolean evenLayout = countVisibleButtons() == 2;
                if(evenLayout) {
                    // Set even positive/secondary weights to each column
                    LinearLayout.LayoutParams layout1 = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                    layout1.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layout1.weight = secondaryWeight;
                    positiveButton.setLayoutParams(layout1);
                    LinearLayout.LayoutParams layout2 = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                    layout2.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layout2.weight = secondaryWeight;
                    neutralButton.setLayoutParams(layout2);
                    LinearLayout.LayoutParams layout3 = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
                    layout3.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layout3.weight = secondaryWeight;
                    negativeButton.setLayoutParams(layout3);
                }
                // Checks run negative, then neutral, then positive, so if more than one is
                // recommended only the first match is favoured.
                if(isRecommended(negativeButton)) {
                    footerButtons.addView(negativeButton);
                    addedNegative = true;
                    if(evenLayout) {
                        // Set negative button as bigger
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
                        layout.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layout.weight = positiveWeight;
                        negativeButton.setLayoutParams(layout);
                    }
                } else if(isRecommended(neutralButton)) {
                    footerButtons.addView(neutralButton);
                    addedNeutral = true;
                    if(evenLayout) {
                        // Set neutral button as bigger
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                        layout.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layout.weight = positiveWeight;
                        neutralButton.setLayoutParams(layout);
                    }
                } else if(isRecommended(positiveButton)) {
                    footerButtons.addView(positiveButton);
                    addedPositive = true;
                    if(evenLayout) {
                        // Set positive button as bigger
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                        layout.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layout.weight = positiveWeight;
                        positiveButton.setLayoutParams(layout);
                    }
                }
                // Inserting at index 0 pushes earlier buttons along, so the first one added ends
                // last. Traced: recommended negative gives neutral, positive, negative;
                // recommended neutral gives negative, positive, neutral; recommended positive, or
                // none, gives negative, neutral, positive. A recommended button therefore ends
                // last in the wide holder.
                if(!addedPositive) {
                    footerButtons.addView(positiveButton, 0);
                    addedPositive = true;
                } else {
                    footerButtons.addView(neutralButton, 0);
                    addedNeutral = true;
                }
                if(!addedPositive) {
                    footerButtons.addView(positiveButton, 0);
                }
                if(!addedNeutral) {
                    footerButtons.addView(neutralButton, 0);
                }
                if(!addedNegative) {
                    footerButtons.addView(negativeButton, 0);
                }
                // This replaces the order built above with negative, neutral, positive.
                if(!buttonsStacked) {
                    // Reorder buttons
                    footerButtons.removeAllViews();
                    footerButtons.addView(negativeButton);
                    footerButtons.addView(neutralButton);
                    footerButtons.addView(positiveButton);
                }
            }
            // The narrow holder repeats the choice with the Alt twins but appends instead of
            // inserting, so the recommended button comes first. Recommended negative gives
            // negative, positive, neutral; neutral gives neutral, positive, negative; positive, or
            // none, gives positive, neutral, negative. No weights are changed here.
            if(footerButtonsNarrow != null) {
                boolean addedPositive = false;
                boolean addedNeutral = false;
                boolean addedNegative = false;
                footerButtonsNarrow.removeAllViews();
                if(!buttonsStacked) {
                    // Reorder buttons
                    footerButtonsNarrow.addView(positiveAltButton);
                    footerButtonsNarrow.addView(neutralAltButton);
                    footerButtonsNarrow.addView(negativeAltButton);
                } else {
                    // Recommended button goes first
                    if(isRecommended(negativeAltButton)) {
                        footerButtonsNarrow.addView(negativeAltButton);
                        addedNegative = true;
                    } else if(isRecommended(neutralAltButton)) {
                        footerButtonsNarrow.addView(neutralAltButton);
                        addedNeutral = true;
                    } else if(isRecommended(positiveAltButton)) {
                        footerButtonsNarrow.addView(positiveAltButton);
                        addedPositive = true;
                    }
                    if(!addedPositive) {
                        footerButtonsNarrow.addView(positiveAltButton);
                        addedPositive = true;
                    } else {
                        footerButtonsNarrow.addView(neutralAltButton);
                        addedNeutral = true;
                    }
                    if(!addedPositive) {
                        footerButtonsNarrow.addView(positiveAltButton);
                    }
                    if(!addedNeutral) {
                        footerButtonsNarrow.addView(neutralAltButton);
                    }
                    if(!addedNegative) {
                        footerButtonsNarrow.addView(negativeAltButton);
                    }
                }
            }
        } catch(Exception e) {
            // A failed cast or addView is logged, and the holders keep whatever was added before
            // the failure.
            AppUtils.logException(e);
        }
    }
    /**
     * Estimates how many 40-character rows the question needs and passes the matching size bucket
     * to applyMinHeight; a true flag picks one size larger in every bucket. Null or empty text
     * leaves the minimum height unchanged.
     */
    private void fitHeightToText(String questionText, boolean onHeaderMode) {
        try {
            if (questionText != null && questionText.length() > 0) {
                String markup = "<br />";
                questionText = questionText.replace("\n", markup);
                // Each line break, whether a newline or an existing <br /> tag, counts as 20
                // characters, half a row. For example, 60 characters plus one newline become 80,
                // and ceil(80 / 40) = 2 rows gives SMALL, or MEDIUM with the flag set. Other HTML
                // tags are counted as plain characters.
                String rows = questionText.replace(markup, "11111111111111111111");
                double totalRows = Math.ceil(((double) rows.length()) / 40);
                // Buckets are up to 2 rows, 3 to 4, 5 to 6, and more than 6, mapped to ascending
                // sizes.
                if (totalRows <= 2) {
                    if(onHeaderMode) {
                        applyMinHeight(DialogSize.MEDIUM);
                    } else {
                        applyMinHeight(DialogSize.SMALL);
                    }
                } else if (totalRows <= 4) {
                    if(onHeaderMode) {
                        applyMinHeight(DialogSize.LARGE);
                    } else {
                        applyMinHeight(DialogSize.MEDIUM);
                    }
                } else if (totalRows <= 6) {
                    if(onHeaderMode) {
                        applyMinHeight(DialogSize.XLARGE);
                    } else {
                        applyMinHeight(DialogSize.LARGE);
                    }
                } else {
                    if(onHeaderMode) {
                        applyMinHeight(DialogSize.XXLARGE);
                    } else {
                        applyMinHeight(DialogSize.XLARGE);
                    }
                }
            }
        } catch(Exception e) {
            AppUtils.logException(e);
        }
    }
    /************************************** Public Methods ****************************************/
    public static void createAsync(Context context, boolean cancelable, ConfirmationListener listener, final ConfirmationCallback callback) {
        final ConfirmationDialog dialog = new ConfirmationDialog(context, cancelable, true, listener);
        dialog.setContentLayoutAsync(R.layout.dialog_request_user_confirmation, new ResultCallback() {
            @Override public void onResult(Object parameter) {
                if(callback != null) {
                    dialog.initViews();
                    callback.onCreated(dialog);
                }
            }
        });
    }
    /**
     * Hiding can change the count between two and three buttons. That count decides both the
     * weight sizing and the use of the narrow footer, and the order and weights catch up only at
     * the next show or width change.
     */
    public void hideNegativeButtons() {
        if(negativeButton != null) {
            negativeButton.setVisibility(View.GONE);
        }
        if(negativeAltButton != null) {
            negativeAltButton.setVisibility(View.GONE);
        }
    }
    public void hideNeutralButtons() {
        if(neutralButton != null) {
            neutralButton.setVisibility(View.GONE);
        }
        if(neutralAltButton != null) {
            neutralAltButton.setVisibility(View.GONE);
        }
    }
    public void hidePositiveButtons() {
        if(positiveButton != null) {
            positiveButton.setVisibility(View.GONE);
        }
        if(positiveAltButton != null) {
            positiveAltButton.setVisibility(View.GONE);
        }
    }
    /**
     * This is the only method that shows the close button after configure hides it; closeButton
     * must already be bound.
     */
    public void setCloseVisible(boolean visible) {
        if(visible) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }
    /**
     * Null or empty text leaves the footer as it was rather than hiding it. The text is parsed as
     * HTML, and if it contains an anchor tag start, links become tappable and take the label's
     * primary colour.
     */
    public void setFooterText(String footerText) {
        if(footerText != null && footerText.length() > 0) {
            footerLabel.setVisibility(View.VISIBLE);
            footerLabel.setText(AppUtils.fromHtml(footerText));
            if (footerText.indexOf("<a") > -1) {
                footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
                footerLabel.setLinkTextColor(footerLabel.getPrimaryColor());
            }
        }
    }
    /**
     * Sets the text as given, with no HTML parsing or link handling.
     */
    public void setFooterPlainText(String footerText) {
        if(footerText != null && footerText.length() > 0) {
            footerLabel.setVisibility(View.VISIBLE);
            footerLabel.setText(footerText);
        }
    }
    /**
     * The height is fitted from the raw string, not the parsed text, so tags count toward the row
     * estimate.
     */
    public void setQuestionText(String questionText) {
        if(questionText != null && questionText.length() > 0) {
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(AppUtils.fromHtml(questionText));
            fitHeightToText(questionText, false); // Without header
        }
    }
    /**
     * A literal newline still counts as a 20-character break in the height estimate.
     */
    public void setQuestionPlainText(String questionText) {
        if(questionText != null && questionText.length() > 0) {
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(questionText);
            fitHeightToText(questionText, false); // Without header
        }
    }
    /**
     * Hides every part first, then shows only those whose resource id is above -1, so pass -1 to
     * omit a part. A button pair becomes visible if either its text id or its drawable id is
     * given, and each value is applied to both twins. The close button stays hidden; call
     * setCloseVisible afterwards to show it.
     */
    public void configure(int titleResId, int imageResId, int questionResId,
                          int positiveTextResId, int positiveDrawableResId,
                          int negativeTextResId, int negativeDrawableResId,
                          int neutralTextResId, int neutralDrawableResId) {
        titleLabel.setVisibility(View.GONE);
        titleImage.setVisibility(View.GONE);
        questionLabel.setVisibility(View.GONE);
        footerLabel.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        positiveAltButton.setVisibility(View.GONE);
        negativeAltButton.setVisibility(View.GONE);
        neutralAltButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        if(titleResId > -1) {
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(titleResId);
        }
        if(imageResId > -1) {
            titleImage.setVisibility(View.VISIBLE);
            titleImage.setImageResource(imageResId);
        }
        if(questionResId > -1) {
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(questionResId);
            // Fits the height from the resolved string, since only a resource id was passed in.
            fitHeightToText(questionLabel.getText().toString(), false); // Without header
        }
        if(positiveTextResId > -1 || positiveDrawableResId > -1) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveAltButton.setVisibility(View.VISIBLE);
            if(positiveTextResId > -1) {
                positiveButton.setText(positiveTextResId);
            }
            if(positiveDrawableResId > -1) {
                positiveButton.setImageWithFade(positiveDrawableResId, false);
            }
            if(positiveTextResId > -1) {
                positiveAltButton.setText(positiveTextResId);
            }
            if(positiveDrawableResId > -1) {
                positiveAltButton.setImageWithFade(positiveDrawableResId, false);
            }
        }
        if(negativeTextResId > -1 || negativeDrawableResId > -1) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeAltButton.setVisibility(View.VISIBLE);
            if(negativeTextResId > -1) {
                negativeButton.setText(negativeTextResId);
            }
            if(negativeDrawableResId > -1) {
                negativeButton.setImageWithFade(negativeDrawableResId, false);
            }
            if(negativeTextResId > -1) {
                negativeAltButton.setText(negativeTextResId);
            }
            if(negativeDrawableResId > -1) {
                negativeAltButton.setImageWithFade(negativeDrawableResId, false);
            }
        }
        if(neutralTextResId > -1 || neutralDrawableResId > -1) {
            neutralButton.setVisibility(View.VISIBLE);
            neutralAltButton.setVisibility(View.VISIBLE);
            if(neutralTextResId > -1) {
                neutralButton.setText(neutralTextResId);
            }
            if(neutralDrawableResId > -1) {
                neutralButton.setImageWithFade(neutralDrawableResId, false);
            }
            if(neutralTextResId > -1) {
                neutralAltButton.setText(neutralTextResId);
            }
            if(neutralDrawableResId > -1) {
                neutralAltButton.setImageWithFade(neutralDrawableResId, false);
            }
        }
    }
    /**
     * Changes only the image and not its visibility, so after configure with -1 for the image it
     * stays hidden.
     */
    public void setTitleImage(int imageResId) {
        if(titleImage != null && imageResId > -1) {
            titleImage.setImageResource(imageResId);
        }
    }
    /**
     * Null or empty keeps the current title and its visibility.
     */
    public void setTitle(String title) {
        if(title != null && title.length() > 0) {
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(title);
        }
    }
    /**
     * Passing -1 for either id keeps that part as it was; visibility is never changed by these
     * label setters.
     */
    public void setNegativeButtonsLabel(int imageResId, int stringResId) {
        if(negativeButton != null) {
            if (stringResId > -1) {
                negativeButton.setText(stringResId);
            }
            if (imageResId > -1) {
                negativeButton.setImageWithFade(imageResId, false);
            }
        }
        if(negativeAltButton != null) {
            if (stringResId > -1) {
                negativeAltButton.setText(stringResId);
            }
            if (imageResId > -1) {
                negativeAltButton.setImageWithFade(imageResId, false);
            }
        }
    }
    public void setNeutralButtonsLabel(int imageResId, int stringResId) {
        if(neutralButton != null) {
            if (stringResId > -1) {
                neutralButton.setText(stringResId);
            }
            if (imageResId > -1) {
                neutralButton.setImageWithFade(imageResId, false);
            }
        }
        if(neutralAltButton != null) {
            if (stringResId > -1) {
                neutralAltButton.setText(stringResId);
            }
            if (imageResId > -1) {
                neutralAltButton.setImageWithFade(imageResId, false);
            }
        }
    }
    /**
     * A null or empty string keeps the current label text, while the image still updates.
     */
    public void setNeutralButtonsText(int imageResId, String stringText) {
        if(neutralButton != null) {
            if(stringText != null && stringText.length() > 0) {
                neutralButton.setText(stringText);
            }
            if (imageResId > -1) {
                neutralButton.setImageWithFade(imageResId, false);
            }
        }
        if(neutralAltButton != null) {
            if(stringText != null && stringText.length() > 0) {
                neutralAltButton.setText(stringText);
            }
            if (imageResId > -1) {
                neutralAltButton.setImageWithFade(imageResId, false);
            }
        }
    }
    /**
     * The default frame removes the recommended status that isRecommended reads, so the neutral
     * pair falls back into the normal order at the next relayout.
     */
    public void useNeutralDefaultStyle() {
        if(neutralButton != null) {
            neutralButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            neutralButton.setFrameDrawable(R.drawable.square_button_frame);
        }
        if(neutralAltButton != null) {
            neutralAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            neutralAltButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }
    /**
     * The recommended frame moves this pair last in the wide footer and first in the narrow one.
     * When two buttons are visible, it also gives the wide button positiveWeight.
     */
    public void useNeutralRecommendedStyle() {
        if(neutralButton != null) {
            neutralButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            neutralButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
        if(neutralAltButton != null) {
            neutralAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            neutralAltButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
    }
    public void setPositiveButtonsLabel(int imageResId, int stringResId) {
        if(positiveButton != null) {
            if (stringResId > -1) {
                positiveButton.setText(stringResId);
            }
            if (imageResId > -1) {
                positiveButton.setImageWithFade(imageResId, false);
            }
        }
        if(positiveAltButton != null) {
            if (stringResId > -1) {
                positiveAltButton.setText(stringResId);
            }
            if (imageResId > -1) {
                positiveAltButton.setImageWithFade(imageResId, false);
            }
        }
    }
    public void setPositiveButtonsText(int imageResId, String stringText) {
        if(positiveButton != null) {
            if(stringText != null && stringText.length() > 0) {
                positiveButton.setText(stringText);
            }
            if (imageResId > -1) {
                positiveButton.setImageWithFade(imageResId, false);
            }
        }
        if(positiveAltButton != null) {
            if(stringText != null && stringText.length() > 0) {
                positiveAltButton.setText(stringText);
            }
            if (imageResId > -1) {
                positiveAltButton.setImageWithFade(imageResId, false);
            }
        }
    }
    public void usePositiveDefaultStyle() {
        if(positiveButton != null) {
            positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            positiveButton.setFrameDrawable(R.drawable.square_button_frame);
        }
        if(positiveAltButton != null) {
            positiveAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            positiveAltButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }
    /**
     * Has the same effect for the positive pair; if neutral is also recommended, neutral wins
     * because relayoutButtons checks it first.
     */
    public void usePositiveRecommendedStyle() {
        if(positiveButton != null) {
            positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            positiveButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
        if(positiveAltButton != null) {
            positiveAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            positiveAltButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
    }
    /**
     * Takes effect at the next relayoutButtons and only when exactly two buttons are visible.
     */
    public void setButtonWeights(int positiveWeight, int secondaryWeight) {
        this.positiveWeight = positiveWeight;
        this.secondaryWeight = secondaryWeight;
    }
    @Override
    public void onMaxWidthChanged(boolean hasReachedMaxWidth, int orientation) {
        // True between construction and layout arrival in createAsync.
        if(questionLabel == null || footerButtons == null || footerButtonsNarrow == null) {
            return; // Not initialized
        }
        // At max width, the narrow footer and one-step-larger height are used only when all three
        // main buttons are visible; with fewer, this call changes nothing.
        if(hasReachedMaxWidth) {
            if(countVisibleButtons() == 3) {
                relayoutButtons();
                footerButtons.setVisibility(View.GONE);
                footerButtonsNarrow.setVisibility(View.VISIBLE);
                fitHeightToText(questionLabel.getText().toString(), hasReachedMaxWidth); // With header
            }
        } else {
            // Below max width the wide footer is restored and the height uses the smaller sizes.
            relayoutButtons();
            footerButtons.setVisibility(View.VISIBLE);
            footerButtonsNarrow.setVisibility(View.GONE);
            fitHeightToText(questionLabel.getText().toString(), hasReachedMaxWidth); // Without header
        }
    }
    /**
     * Visibility changes at once, but order and weights catch up only at the next show or width
     * change.
     */
    public void showNegativeButtons() {
        if(negativeButton != null) {
            negativeButton.setVisibility(View.VISIBLE);
        }
        if(negativeAltButton != null) {
            negativeAltButton.setVisibility(View.VISIBLE);
        }
    }
    public void showNeutralButtons() {
        if(neutralButton != null) {
            neutralButton.setVisibility(View.VISIBLE);
        }
        if(neutralAltButton != null) {
            neutralAltButton.setVisibility(View.VISIBLE);
        }
    }
    public void showPositiveButtons() {
        if(positiveButton != null) {
            positiveButton.setVisibility(View.VISIBLE);
        }
        if(positiveAltButton != null) {
            positiveAltButton.setVisibility(View.VISIBLE);
        }
    }
    /************************************** Overridden Methods ************************************/
    @Override
    public void cancel() {
        // Cancel takes the same path as dismiss through super.dismiss, so the listener sees a
        // cancel as onDismissed.
        super.dismiss();
        if(listener != null) {
            listener.onDismissed();
        }
    }
    @Override
    public void dismiss() {
        super.dismiss();
        if(listener != null) {
            listener.onDismissed();
        }
    }
    @Override
    public void show() {
        // Ordering runs before the dialog appears, so styles and visibility set after construction
        // are reflected.
        relayoutButtons();
        super.show();
    }
    /************************************** Interfaces ********************************************/
    public interface ConfirmationListener {
        /**
         * Receives "Positive", "Negative" or "Neutral" from a tap on either twin.
         */
        void onResponse(String value);
        /**
         * Called on every dismiss or cancel call, including a tap on the close button.
         */
        void onDismissed();
    }
    public interface ConfirmationCallback {
        /**
         * Called by createAsync once the layout is loaded and the views are bound.
         */
        void onCreated(ConfirmationDialog dialog);
    }
}
