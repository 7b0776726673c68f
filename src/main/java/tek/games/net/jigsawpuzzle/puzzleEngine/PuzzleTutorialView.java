/*
 * Runs an overlay tutorial for the puzzle screen. Each start method fills a fresh list of step
 * panels, makes the overlay visible, starts the hand-pointer animations and shows step 0 through
 * showStep. The next and previous buttons, a debounced tap on the overlay and the end of the
 * drag-hint animation all move through showStep, which hides every panel, slides in the chosen
 * one, updates the buttons and label, and stores the index in currentStepIndex; an index outside
 * the list finishes the tutorial instead. Finishing or skipping notifies the TutorialListener and
 * hides the whole view, which runs resetTutorial to stop the animations and restore the default
 * texts. The side the layout is built for, read from XML attributes into tutorialPosition, picks
 * the layout file, the slide directions and which hand animations play.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.AppUtils;

import audio.SoundManager;


import java.util.ArrayList;
import java.util.Date;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.AdPosition;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.torchLayout.TorchLayout;
import puzzle.piece.JigsawPiece;

public class PuzzleTutorialView extends FrameLayout {
    private LinearLayout headerPanel;
    private RelativeLayout footerPanel;
    private TorchLayout dragPieceAltStep;
    private TorchLayout dragPieceStep;
    private TorchLayout zoomStep;
    private TorchLayout rotateStep;
    private TorchLayout modeOptionsStep;
    private TorchLayout fullOptionsStep;
    private TorchLayout edgeFilterStep;
    private TorchLayout appSettingsStep;
    private TorchLayout puzzleSettingsStep;
    private TorchLayout boardFocusStep;
    private RelativeLayout puzzleAreaHelper;
    private LabelView stepLabel;
    private LabelView headerLabel;
    private CompositeButton previousButton;
    private CompositeButton skipButton;
    private CompositeButton startButton;
    private CompositeButton nextButton;

    private LinearLayout dragHandHolder;
    private ImageView dragPieceImage;
    private ImageView handDragImage;
    private ImageView zoomHandImage;
    private ImageView rotateHandImage;
    private ImageView rotatePieceImage;
    private ImageView clickOptionsHand;
    private ImageView clickEdgeHand;

    private ImageView handClickSettings;
    private ImageView handClickSettingsAlt;
    private ImageView handClickFullOptions;
    private ImageView handClickBoardFocus;

    /**
     * Time in ms of the last tap that advanced the tutorial; onTouchEvent ignores any tap that
     * comes within 1500 ms of it.
     */
    private long lastTouchTime = 0;
    /**
     * Index in steps of the panel showStep last displayed; it stays unchanged when showStep
     * finishes the tutorial instead.
     */
    private int currentStepIndex = 0;
    /**
     * Ordered step panels of the current run. Every start method replaces it with a new list, and
     * it is null until one of them is called. Entries are cast to RelativeLayout in showStep and
     * to TorchLayout elsewhere.
     */
    private ArrayList steps;
    /**
     * Side the overlay is laid out for; initViews overwrites this default. It picks slide
     * directions, hand animations and tray-width offsets.
     */
    private AdPosition tutorialPosition = AdPosition.RIGHT;
    /**
     * Drag-hint set built by animateHandDrag; resetTutorial strips its listeners before ending it.
     */
    private AnimatorSet handAnimatorSet;
    private TutorialListener listener;
    /**
     * Value onTouchEvent returns for a tap while visible: true consumes the tap, false lets it
     * reach views below.
     */
    private boolean touchable = true;
    /**
     * Number of completed plays of the drag-hint set since animateHandDrag last started it.
     */
    private int repeatCount = 0;

    public PuzzleTutorialView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuzzleTutorialView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.initViews(context, attrs, defStyle, 0);
    }

    public interface TutorialListener {
        void onSkipped();

        void onCompleted();
    }

    /**
     * Displays steps[step] and sets up the buttons for its position. The panel is always shown
     * with a slide; animate only matters when the index is below 0 or past the end, where the
     * tutorial finishes without sound feedback. completionListener gets true when the slide-in
     * ends, and is never called if the panel was already visible.
     */
    private void showStep(int step, boolean animate, final ResultCallback completionListener) {
        // show the step
        if(step >= 0 && step < steps.size()) {
            // Step 0 has no previous step, so the back button slides out.
            if (step == 0) {
                hideView(previousButton, true);
            }

            // On the last step only the start button is shown; single-step tutorials therefore
            // show just that button. Any earlier step shows next and skip instead.
            if (step + 1 == steps.size()) {
                hideView(nextButton, false);
                hideView(previousButton, false);
                hideView(skipButton, false);
                showView(startButton, true, null);
            } else {
                showView(nextButton, true, null);
                showView(skipButton, true, null);
                hideView(startButton, false);
            }

            // Every panel, the target included, is slid out first. hideView only acts on visible
            // panels and sets GONE when its slide ends.
            for (Object step1 : steps) {
                hideView((RelativeLayout) step1, true);
            }

            // update the step label
            if (steps.size() > 1) {
                // The label is only set when there is more than one step. The XX and YY markers in
                // the resource become the 1-based position and the count, so index 1 in a list of
                // 6 replaces them with 2 and 6.
                String stepLabelStr = getContext().getResources().getString(R.string.XX_of_YY);
                stepLabelStr = stepLabelStr.replace("XX", String.valueOf(step + 1));
                stepLabelStr = stepLabelStr.replace("YY", String.valueOf(steps.size()));
                stepLabel.setText(stepLabelStr);
            }

            View view = (View)steps.get(step);

            this.showView(view, true, completionListener);

            // log analytics
            this.logEvent("showTutorialStep", this.stepName(step));

            // reset the current step index
            currentStepIndex = step;
        } else {
            // Reached from previousStep at step 0 or goToNextStep at the last step. finishTutorial
            // does nothing without a listener.
            finishTutorial(true, animate);
        }
    }

    /**
     * Makes view visible, sliding it in over 450 ms from the side given by tutorialPosition when
     * animatedTransition is set. A view that is already visible is left alone. The
     * completionListener is only called after a slide, so it never fires without animation.
     */
    private void showView(View view, boolean animatedTransition, final ResultCallback completionListener) {
        if (view.getVisibility() != View.VISIBLE) {
            if(animatedTransition) {
                // animated the showing...
                // prepare the animation
                Animation anim = AnimationUtils.loadAnimation(getContext(), (tutorialPosition == AdPosition.LEFT ? R.anim.slide_in_left : R.anim.slide_in_right));
                anim.setDuration(450);

                if(completionListener != null) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // noop
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (completionListener != null)
                                completionListener.onResult(true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // noop
                        }
                    });
                }

                // start the animation
                view.startAnimation(anim);

                // show the view
                view.setVisibility(View.VISIBLE);
            } else {
                // show the view
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends an analytics event whose only parameter is the step name under the key "step".
     */
    private void logEvent(String eventName, String stepName) {
        Bundle params = new Bundle();
        params.putString("step", stepName);

        AppUtils.logAnalyticsEvent(this.getContext(), eventName, params);
    }

    /**
     * Goes back one step; from step 0 the index becomes -1 and showStep finishes the tutorial. The
     * log runs after showStep, so it names the step now shown.
     */
    private void previousStep() {
        // provide feedback
        playFeedback(50, "button_click");

        showStep(currentStepIndex - 1, true, null);

        // log analytics
        this.logEvent("PreviousTutorialStep", this.stepName(currentStepIndex));
    }

    /**
     * Does nothing at all without a listener. Otherwise the listener hears onSkipped before the
     * view slides out, and resetTutorial runs once that slide ends.
     */
    private void skipTutorial() {
        if (this.listener != null) {
            // provide feedback
            playFeedback(50, "button_click");

            this.listener.onSkipped();

            hideView(this, true);

            // log analytics
            this.logEvent("TutorialSkipped", this.stepName(currentStepIndex));
        }
    }

    /**
     * Advances after a tap or after the drag hint. The current step's info view goes from half to
     * full opacity over 250 ms wearing a highlight, and StepTransitionListener calls goToNextStep
     * when that ends. A null panel, a panel without an info view, or a single-step run advances at
     * once.
     */
    private void fadeOutThenNext(final boolean disableFeedback, final boolean animateTransition) {
        try {
            TorchLayout step = (TorchLayout)steps.get(currentStepIndex);

            // With one step, goToNextStep lands on index 1, which is past the end, so the tutorial
            // finishes directly.
            if(step == null || steps.size() <= 1) {
                goToNextStep(disableFeedback, animateTransition);
                return;
            }

            final View infoView = step.getInfoView();

            if (infoView == null) {
                goToNextStep(disableFeedback, animateTransition);
                return;
            }

            final Drawable infoViewBg = infoView.getBackground();
            Animation anim = new AlphaAnimation(0.5f, 1f);
            anim.setDuration(250);

            // start animation by setting transparency to fully opaque
            infoView.startAnimation(anim);

            anim.setAnimationListener( new StepTransitionListener(this, infoView, infoViewBg, disableFeedback, animateTransition) );
        } catch (Exception ex) {
            // Any failure here, such as get throwing on an empty list, still advances, with
            // feedback off and no slide.
            AppUtils.logException(ex);
            goToNextStep(true, false);
        }
    }

    /**
     * Package-visible so StepTransitionListener can call it. Moves to currentStepIndex + 1. Past
     * the last step showStep finishes the tutorial and the index stays put, so the log then names
     * the last step.
     */
    final void goToNextStep(boolean disableFeedback, boolean animateTransition) {
        if(!disableFeedback) {
            // provide feedback
            playFeedback(50, "button_click");
        }

        showStep(currentStepIndex +1, animateTransition, null);

        // log analytics
        this.logEvent("NextTutorialStep", this.stepName(currentStepIndex));
    }

    /**
     * Used by the start button and by showStep once the index leaves the list. Without a listener
     * nothing happens, not even hiding. Otherwise onCompleted fires before the overlay hides, and
     * resetTutorial follows the hide, at the end of the slide when animated.
     */
    private void finishTutorial(boolean disableFeedback, boolean animateTransition) {
        if (this.listener != null) {
            if(!disableFeedback) {
                // provide feedback
                playFeedback(50, "button_click");
            }

            this.listener.onCompleted();

            hideView(this, animateTransition);

            // log analytics
            this.logEvent("tutorial_step_completed", this.stepName(currentStepIndex));
        }
    }

    /**
     * Maps a panel to its analytics name by comparing it with the panel fields. It gives "NA" for
     * a missing list, an out-of-range index or an exception, and the index as text for a null or
     * unmatched entry.
     */
    private String stepName(int step) {
        try {
            if (steps == null || step < 0 || step >= steps.size()) {
                return "NA";
            }

            TorchLayout stepView = (TorchLayout)steps.get(step);

            if(stepView == null)
                return String.valueOf(step);

            if(stepView == dragPieceAltStep) {
                return "pnlDragPieceToBoardAlt";
            } else if (stepView == dragPieceStep) {
                return "pnlDragPieceToBoard";
            } else if (stepView == zoomStep) {
                return "pnlZoomOrPanBoard";
            } else if (stepView == rotateStep) {
                return "pnlTapToRotate";
            } else if (stepView == modeOptionsStep) {
                return "pnlModeOptionsMenu";
            } else if (stepView == edgeFilterStep) {
                return "pnlEdgeFilter";
            } else if (stepView == appSettingsStep) {
                return "pnlAppSettingMenu";
            } else if (stepView == puzzleSettingsStep) {
                return "pnlPuzzleSettingMenu";
            } else if (stepView == fullOptionsStep) {
                return "pnlFullOptionsMenu";
            } else if (stepView == boardFocusStep) {
                return "pnlBoardFocus";
            } else {
                return String.valueOf(step);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return "NA";
        }
    }

    /**
     * Hides a visible view, sliding it out over 450 ms when asked; the view stays VISIBLE until
     * that slide ends. A view that is not visible is ignored.
     */
    private void hideView(View view, boolean animatedTransition) {
        if (view.getVisibility() == View.VISIBLE) {
            if(animatedTransition) {
                // animated the hiding...
                // prepare the animation
                Animation anim = AnimationUtils.loadAnimation(getContext(), (tutorialPosition == AdPosition.LEFT ? R.anim.slide_out_right : R.anim.slide_out_left));
                anim.setDuration(450);

                // start the animation
                view.startAnimation(anim);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // noop
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);

                        // Only the whole overlay triggers a reset; individual panels are just set
                        // to GONE.
                        if (view instanceof PuzzleTutorialView) {
                            resetTutorial();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // noop
                    }
                });
            } else {
                // hide the view
                view.setVisibility(View.GONE);

                if (view instanceof PuzzleTutorialView) {
                    resetTutorial();
                }
            }
        }
    }

    /**
     * Loads the hand animations from resources and starts each one on its pointer image; one
     * Animation object is started on several images. BOTTOM uses the bottom-up drag, LEFT the
     * plain drag and click, and RIGHT the reversed drag and click. On every side the alternate
     * settings hand gets the click form opposite to the other settings hands.
     */
    private void startHandAnimations() {
        // preload hand animations
        // create a drag animation
        Animation handDragAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_drag_anim);

        // create a reverse drag animation
        Animation handReverseDragAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_reverse_drag_anim);

        // create a bottom up drag animation
        Animation handBottomUpDragAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_bottom_up_drag_anim);

        // create a zoom animation
        Animation handZoomAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_zoom_anim);

        // create a click animation
        Animation handClickAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_click_anim);

        // create a reverse click animation
        Animation handReverseClickAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_reverse_click_anim);

        // create a rotate animation
        Animation handRotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_rotate_anim);

        // start the animation
        if(tutorialPosition == AdPosition.BOTTOM) {
            handDragImage.startAnimation(handBottomUpDragAnim);

            clickOptionsHand.startAnimation(handReverseClickAnim);
            handClickSettings.startAnimation(handReverseClickAnim);
            handClickSettingsAlt.startAnimation(handClickAnim);
            handClickFullOptions.startAnimation(handReverseClickAnim);
            handClickBoardFocus.startAnimation(handReverseClickAnim);
        } else {
            handDragImage.startAnimation(tutorialPosition == AdPosition.LEFT ? handDragAnim : handReverseDragAnim);

            clickOptionsHand.startAnimation(tutorialPosition == AdPosition.LEFT ? handClickAnim : handReverseClickAnim);
            handClickSettings.startAnimation(tutorialPosition == AdPosition.LEFT ? handClickAnim : handReverseClickAnim);
            handClickSettingsAlt.startAnimation(tutorialPosition == AdPosition.LEFT ? handReverseClickAnim : handClickAnim);
            handClickFullOptions.startAnimation(tutorialPosition == AdPosition.LEFT ? handClickAnim : handReverseClickAnim);
            handClickBoardFocus.startAnimation(tutorialPosition == AdPosition.LEFT ? handClickAnim : handReverseClickAnim);
        }

        // These hands, and the edge hand below, animate the same way on every side.
        zoomHandImage.startAnimation(handZoomAnim);
        rotateHandImage.startAnimation(handClickAnim);
        rotatePieceImage.startAnimation(handRotateAnim);

        clickEdgeHand.startAnimation(handReverseClickAnim);
    }

    /**
     * Plays a named sound effect through the shared SoundManager and passes a vibration length in
     * milliseconds. Every caller here uses 50 ms and "button_click".
     */
    private void playFeedback(long vibrationDurationMilis, String feedbackSound) {
        SoundManager.getInstance(this.getContext()).playEffect(feedbackSound, vibrationDurationMilis);
    }

    /**
     * Shows a one-step hint in which a copy of puzzlePiece is dragged toward the point
     * (puzzlePlaygroundX, puzzlePlaygroundY). The hand animation only starts once step 0 has slid
     * in. Header and footer are hidden here, and later single-step runs that do not set them leave
     * them hidden.
     */
    public void startDragPieceHint(TutorialListener listener, final int puzzlePlaygroundX, final int puzzlePlaygroundY, JigsawPiece puzzlePiece) {
        this.steps = new ArrayList();
        this.listener = listener;

        // reset hand
        dragHandHolder.setAlpha(0f);

        dragPieceImage.setImageBitmap(puzzlePiece.getBitmap());

        int maxPieceHeight = 120;
        int pieceHeightInPixels = AppUtils.dpToPx(this.getContext(), maxPieceHeight);

        int minPieceHeight = 85;
        int minPieceHeightInPixels = AppUtils.dpToPx(this.getContext(), minPieceHeight);
        // Starts at minus half the piece height using integer division, so a 100 px piece gives
        // -50.
        int dragHandBottomInset = puzzlePiece.getPieceHeight() * -1 / 2;

        // A short piece raises the inset by its shortfall, capped at 10. With 85 dp at 170 px, a
        // 100 px piece gives -50 + 70 = 20, which is capped to 10.
        if(puzzlePiece.getPieceHeight() < minPieceHeightInPixels) { // piece is shorter than the minimum height
            dragHandBottomInset += (minPieceHeightInPixels - puzzlePiece.getPieceHeight());

            dragHandBottomInset = Math.min(dragHandBottomInset, 10);
        } else if(puzzlePiece.getPieceHeight() > pieceHeightInPixels) { // piece is taller than the maximum height
            dragHandBottomInset -= (puzzlePiece.getPieceHeight() - pieceHeightInPixels) / 2;

            dragHandBottomInset = Math.min(dragHandBottomInset, -(minPieceHeightInPixels));
        }

        // set the dimensions of the piece
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dragPieceImage.getLayoutParams();
        // The image takes the piece's own size, and the computed inset becomes its bottom margin.
        params.width = puzzlePiece.getPieceWidth();
        params.height = puzzlePiece.getPieceHeight();
        params.leftMargin = 0;
        params.bottomMargin = dragHandBottomInset;
        dragPieceImage.setLayoutParams(params);

        // Holder height is the piece height plus the minimum height shifted by the inset, never
        // less than the piece height. A 100 px piece with inset 10 and a 170 px minimum gives 100
        // + 180 = 280.
        dragHandHolder.setMinimumHeight(puzzlePiece.getPieceHeight() + Math.max(minPieceHeightInPixels + dragHandBottomInset, 0));

        // hide the header and the footer
        headerPanel.setVisibility(View.GONE);
        footerPanel.setVisibility(View.GONE);

        // add tutorial steps
        dragPieceAltStep.setActive(true);
        // The panel is activated before it is added; it is the only step of this run.
        steps.add(dragPieceAltStep);

        // start showing the tutorial steps
        if (steps.size() > 0) {
            setVisibility(View.VISIBLE);

            // start the hand animations
            startHandAnimations();

            // show the first step and start hand animations
            showStep(0, true, new ResultCallback() {
                @Override
                public void onResult(Object data) { // transition completed
                    // Runs after step 0 has slid in, so the step is visible when animateHandDrag
                    // checks the holder's visibility and position.
                    animateHandDrag(puzzlePlaygroundX, puzzlePlaygroundY);
                }
            });
        } else {
            resetTutorial();
        }
    }

    /**
     * Single-step tip for the board-focus panel. The header and start-button texts switch to the
     * tip wording until resetTutorial restores them. Header and footer visibility is left as the
     * last run set it.
     */
    public void startBoardFocusTutorial(TutorialListener listener) {
        this.steps = new ArrayList();
        this.listener = listener;

        // add tutorial steps
        steps.add(boardFocusStep);

        // start showing the tutorial steps
        if (this.steps.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);

            setVisibility(View.VISIBLE);

            // start the hand animations
            startHandAnimations();

            // show the first step
            showStep(0, true, null);
        } else {
            resetTutorial();
        }
    }

    /**
     * Single-step tip like the others, but it first shows the header and footer that
     * startDragPieceHint hides.
     */
    public void startDragPieceTutorial(TutorialListener listener) {
        this.steps = new ArrayList();
        this.listener = listener;

        // show the header and the footer
        headerPanel.setVisibility(View.VISIBLE);
        footerPanel.setVisibility(View.VISIBLE);

        // add tutorial steps
        steps.add(dragPieceStep);

        // start showing the tutorial steps
        if (this.steps.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);

            setVisibility(View.VISIBLE);

            // start the hand animations
            startHandAnimations();

            // show the first step
            showStep(0, true, null);
        } else {
            resetTutorial();
        }
    }

    /**
     * Single-step tip for the edge-filter panel, with the same flow as startBoardFocusTutorial.
     */
    public void startEdgeFilterTutorial(TutorialListener listener) {
        this.steps = new ArrayList();
        this.listener = listener;

        // add tutorial steps
        steps.add(edgeFilterStep);

        // start showing the tutorial steps
        if (this.steps.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);

            setVisibility(View.VISIBLE);

            // start the hand animations
            startHandAnimations();

            // show the first step
            showStep(0, true, null);
        } else {
            resetTutorial();
        }
    }

    /**
     * Single-step tip for the app-settings panel, with the same flow as startBoardFocusTutorial.
     */
    public void startAppSettingsTutorial(TutorialListener listener) {
        this.steps = new ArrayList();
        this.listener = listener;

        // add tutorial steps
        steps.add(appSettingsStep);

        // start showing the tutorial steps
        if (this.steps.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);

            setVisibility(View.VISIBLE);

            // start the hand animations
            startHandAnimations();

            // show the first step
            showStep(0, true, null);
        } else {
            resetTutorial();
        }
    }

    /**
     * Single-step tip for the full-options panel, with the same flow as startBoardFocusTutorial.
     */
    public void startFullOptionsTutorial(TutorialListener listener) {
        this.steps = new ArrayList();
        this.listener = listener;

        // add tutorial steps
        steps.add(fullOptionsStep);

        // start showing the tutorial steps
        if (this.steps.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);

            setVisibility(View.VISIBLE);

            // start the hand animations
            startHandAnimations();

            // show the first step
            showStep(0, true, null);
        } else {
            resetTutorial();
        }
    }

    /**
     * Single-step tip for the mode-options panel, with the same flow as startBoardFocusTutorial.
     */
    public void startModeOptionsTutorial(TutorialListener listener) {
        this.steps = new ArrayList();
        this.listener = listener;

        // add tutorial steps
        steps.add(modeOptionsStep);

        // start showing the tutorial steps
        if (this.steps.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);

            setVisibility(View.VISIBLE);

            // start the hand animations
            startHandAnimations();

            // show the first step
            showStep(0, true, null);
        } else {
            resetTutorial();
        }
    }

    /**
     * Single-step tip for the rotate panel, with the same flow as startBoardFocusTutorial.
     */
    public void startRotateTutorial(TutorialListener listener) {
        this.steps = new ArrayList();
        this.listener = listener;

        // add tutorial steps
        steps.add(rotateStep);

        // start showing the tutorial steps
        if (this.steps.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);

            setVisibility(View.VISIBLE);

            // start the hand animations
            startHandAnimations();

            // show the first step
            showStep(0, true, null);
        } else {
            resetTutorial();
        }
    }


    /**
     * Single-step tip for the zoom panel, with the same flow as startBoardFocusTutorial.
     */
    public void startZoomTutorial(TutorialListener listener) {
        this.steps = new ArrayList();
        this.listener = listener;

        // add tutorial steps
        steps.add(zoomStep);

        // start showing the tutorial steps
        if (this.steps.size() > 0) {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);

            setVisibility(View.VISIBLE);

            // start the hand animations
            startHandAnimations();

            // show the first step
            showStep(0, true, null);
        } else {
            resetTutorial();
        }
    }

    /**
     * Only ACTION_DOWN on the visible overlay is handled. It advances the tutorial, at most once
     * per 1500 ms, and returns touchable, so the tap is either consumed or passed to views below.
     * Other actions, and any touch while hidden, return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.getVisibility() == View.VISIBLE) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // don't allow fade abuse
                    if((new Date()).getTime() - lastTouchTime > 1500) {
                        // fade out the current tutorial step before moving to the next one
                        fadeOutThenNext(true, false);

                        // The time is only updated for a tap that advanced. After an advancing
                        // tap, a tap 1000 ms later is ignored and one 1600 ms later is accepted.
                        lastTouchTime = (new Date()).getTime();
                    }

                    // Returned even for a tap ignored by the 1500 ms check.
                    return this.touchable;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Builds and plays the drag demonstration on the hand holder, replaying it until four plays
     * are done and then advancing the tutorial. repeatCount is reset even when nothing plays.
     * Nothing plays unless the holder is visible and its x and y are both non-zero.
     */
    public void animateHandDrag(final int puzzlePlaygroundX, final int puzzlePlaygroundY) {
        if (this.dragHandHolder != null) {
            repeatCount = 0;
            if (this.dragHandHolder.getVisibility() == View.VISIBLE && this.dragHandHolder.getX() != 0 && this.dragHandHolder.getY() != 0) {
                // The translation moves the holder's centre onto the target point. The piece
                // image's width gives the centre when the target is at or right of the holder's x,
                // and the holder's own width otherwise. For example, a holder at x 600 with width
                // 200 and a target x of 200 gives 200 - (600 + 100) = -500.
                float iTranslateX = puzzlePlaygroundX >= this.dragHandHolder.getX() ? puzzlePlaygroundX - (this.dragHandHolder.getX() + dragPieceImage.getWidth() / 2) : puzzlePlaygroundX - (this.dragHandHolder.getX() + this.dragHandHolder.getWidth() / 2);
                float iTranslateY = puzzlePlaygroundY - (this.dragHandHolder.getY() + dragPieceImage.getHeight() / 2);

                if(tutorialPosition == AdPosition.LEFT) {
                    // offset by the puzzle area's left margin from the theme
                    TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play);

                    // On the left-handed layout the x translation is always recomputed from the
                    // piece width and moved right by the theme's tray width, replacing the value
                    // chosen above.
                    iTranslateX = (int)(typedArray.getDimension(R.styleable.puzzle_play_ppTrayWidth, 0)) + (puzzlePlaygroundX - (this.dragHandHolder.getX() + dragPieceImage.getWidth() / 2));
                }

                // stop previous animations
                this.dragHandHolder.clearAnimation();

                // translate the hand towards the playground point
                ObjectAnimator moveX = ObjectAnimator.ofFloat(this.dragHandHolder, "translationX", 0f, iTranslateX);
                ObjectAnimator moveY = ObjectAnimator.ofFloat(this.dragHandHolder, "translationY", 0f, iTranslateY);

                moveX.setInterpolator(new DecelerateInterpolator());
                moveY.setInterpolator(new DecelerateInterpolator());

                moveX.setDuration(2000);
                moveY.setDuration(2000);

                moveX.setStartDelay(350);
                moveY.setStartDelay(350);

                moveX.setRepeatCount(0);
                moveY.setRepeatCount(0);

                moveX.setRepeatMode(ObjectAnimator.RESTART);
                moveY.setRepeatMode(ObjectAnimator.RESTART);

                // shake animation
                ObjectAnimator shakeScaleXAnim = ObjectAnimator.ofFloat(this.dragHandHolder, "scaleX", 1f, 1.1f);
                ObjectAnimator shakeScaleYAnim = ObjectAnimator.ofFloat(this.dragHandHolder, "scaleY", 1f, 1.1f);

                shakeScaleXAnim.setDuration(150);
                shakeScaleYAnim.setDuration(150);

                shakeScaleXAnim.setStartDelay(100);
                shakeScaleYAnim.setStartDelay(100);

                shakeScaleXAnim.setRepeatCount(1);
                shakeScaleYAnim.setRepeatCount(1);

                shakeScaleXAnim.setRepeatMode(ObjectAnimator.REVERSE);
                shakeScaleYAnim.setRepeatMode(ObjectAnimator.REVERSE);

                // release shake animation
                ObjectAnimator stopShakeScaleXAnim = ObjectAnimator.ofFloat(this.dragHandHolder, "scaleX", 1f, 0.95f);
                ObjectAnimator stopShakeScaleYAnim = ObjectAnimator.ofFloat(this.dragHandHolder, "scaleY", 1f, 0.95f);

                stopShakeScaleXAnim.setDuration(150);
                stopShakeScaleYAnim.setDuration(150);

                stopShakeScaleXAnim.setStartDelay(50);
                stopShakeScaleYAnim.setStartDelay(50);

                stopShakeScaleXAnim.setRepeatCount(1);
                stopShakeScaleYAnim.setRepeatCount(1);

                stopShakeScaleXAnim.setRepeatMode(ObjectAnimator.REVERSE);
                stopShakeScaleYAnim.setRepeatMode(ObjectAnimator.REVERSE);

                // piece in animation
                ObjectAnimator pieceInAnim = ObjectAnimator.ofFloat(dragPieceImage, "alpha", 0f, .95f);

                pieceInAnim.setDuration(150);
                pieceInAnim.setStartDelay(50);
                pieceInAnim.setRepeatCount(0);
                pieceInAnim.setRepeatMode(ObjectAnimator.REVERSE);

                // piece out animation
                ObjectAnimator pieceOutAnim = ObjectAnimator.ofFloat(dragPieceImage, "alpha", .95f, 0f);

                pieceOutAnim.setDuration(100);
                pieceOutAnim.setStartDelay(50);
                pieceOutAnim.setRepeatCount(0);
                pieceOutAnim.setRepeatMode(ObjectAnimator.REVERSE);

                // zoom in animation
                ObjectAnimator zoomInScaleXAnim = ObjectAnimator.ofFloat(dragPieceImage, "scaleX", .5f, 1f);
                ObjectAnimator zoomInScaleYAnim = ObjectAnimator.ofFloat(dragPieceImage, "scaleY", .5f, 1f);

                zoomInScaleXAnim.setDuration(200);
                zoomInScaleYAnim.setDuration(200);

                zoomInScaleXAnim.setStartDelay(000);
                zoomInScaleYAnim.setStartDelay(000);

                zoomInScaleXAnim.setRepeatCount(0);
                zoomInScaleYAnim.setRepeatCount(0);

                zoomInScaleXAnim.setRepeatMode(ObjectAnimator.REVERSE);
                zoomInScaleYAnim.setRepeatMode(ObjectAnimator.REVERSE);

                // The order comes from the after() calls: the shake plays first, then the piece
                // fades in with the zoom-in tied to it by with(), then the move after its 350 ms
                // delay, then the release shake, and last the piece fades out. Each X animator
                // brings its Y twin along through with().
                handAnimatorSet = new AnimatorSet();
                handAnimatorSet.play(moveX).with(moveY);
                handAnimatorSet.play(shakeScaleXAnim).with(shakeScaleYAnim);
                handAnimatorSet.play(stopShakeScaleXAnim).with(stopShakeScaleYAnim);
                handAnimatorSet.play(zoomInScaleXAnim).with(zoomInScaleYAnim).with(pieceInAnim);
                handAnimatorSet.play(pieceInAnim).after(shakeScaleXAnim);
                handAnimatorSet.play(moveX).after(pieceInAnim);
                handAnimatorSet.play(stopShakeScaleXAnim).after(moveX);
                handAnimatorSet.play(pieceOutAnim).after(stopShakeScaleXAnim);

                handAnimatorSet.start();

                // show dragHandHolder
                dragHandHolder.setAlpha(1f);

                // repeat the hand animation a few times, then move to the next step
                handAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // If the panel has been hidden in the meantime, nothing repeats and
                        // nothing advances.
                        if(dragPieceAltStep.getVisibility() == View.VISIBLE) { // means the tutorial is still on drag piece alt step
                            // The panel is switched to touch pass-through from the first completed
                            // play on.
                            dragPieceAltStep.setTouchPassThrough(true);

                            // repeat the animation
                            repeatCount += 1;

                            // Plays ending with repeatCount 1, 2 and 3 restart the set, and the
                            // fourth end advances, so the drag is shown four times. The holder is
                            // moved back and the piece hidden first so they hold their start state
                            // during the 200 ms delay.
                            if(repeatCount < 4) {
                                if (handAnimatorSet != null) {
                                    dragHandHolder.setTranslationX(0);
                                    dragHandHolder.setTranslationY(0);

                                    dragPieceImage.setAlpha(0f);

                                    handAnimatorSet.setStartDelay(200);
                                    handAnimatorSet.start();
                                }
                            } else {
                                // fade out then next
                                fadeOutThenNext(false, true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Fits the helper panel inside frame with a 20 px inset on each side. A 1000×800 frame at left
     * 0, top 100 gives a 960×760 panel with left and top margins of 20 and 120. The left-handed
     * layout also shifts it right by the theme's tray width.
     */
    public void setPuzzleAreaFrame(Rect frame) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.puzzleAreaHelper.getLayoutParams();

        params.width = frame.width() - 20 * 2;
        params.height = frame.height() - 20 * 2;

        if(tutorialPosition == AdPosition.LEFT) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
            int left = (int)(typedArray.getDimension(R.styleable.puzzle_play_ppTrayWidth, 0));
            params.setMargins(frame.left + 20 + left, frame.top + 20, 0, 0);
        } else if(tutorialPosition == AdPosition.RIGHT) {
            params.setMargins(frame.left + 20, frame.top + 20, 0, 0);
        } else if(tutorialPosition == AdPosition.BOTTOM) {
            params.setMargins(frame.left + 20, frame.top + 20, 0, 0);
        }

        this.puzzleAreaHelper.setLayoutParams(params);
    }

    /**
     * With true, onTouchEvent returns false for taps so they reach views underneath; a tap outside
     * the 1500 ms window still advances the tutorial.
     */
    public void setTouchPassThrough(boolean touchPassThrough) {
        this.touchable = !touchPassThrough;
    }

    /**
     * Returns the view to idle: the overlay, every panel and every button set to GONE, hand
     * animations stopped, and the header and start-button texts set back to their defaults. Called
     * at construction, after the overlay is hidden, and when a start method ends up with no steps.
     */
    public void resetTutorial() {
        setVisibility(GONE);

        this.dragPieceAltStep.setVisibility(GONE);
        this.dragPieceStep.setVisibility(GONE);
        this.zoomStep.setVisibility(GONE);
        this.rotateStep.setVisibility(GONE);
        this.modeOptionsStep.setVisibility(GONE);
        this.edgeFilterStep.setVisibility(GONE);
        this.boardFocusStep.setVisibility(GONE);
        this.appSettingsStep.setVisibility(GONE);
        this.puzzleSettingsStep.setVisibility(GONE);
        this.fullOptionsStep.setVisibility(GONE);

        previousButton.setVisibility(GONE);
        skipButton.setVisibility(GONE);
        startButton.setVisibility(GONE);
        nextButton.setVisibility(GONE);

        // Listeners are removed first so that end() does not run the repeat-or-advance listener
        // added in animateHandDrag.
        if (this.handAnimatorSet != null) {
            this.handAnimatorSet.removeAllListeners();
            this.handAnimatorSet.end();
            this.handAnimatorSet.cancel();
        }

        dragHandHolder.clearAnimation();
        dragPieceImage.clearAnimation();
        handDragImage.clearAnimation();
        zoomHandImage.clearAnimation();
        rotateHandImage.clearAnimation();
        rotatePieceImage.clearAnimation();
        clickOptionsHand.clearAnimation();
        clickEdgeHand.clearAnimation();
        handClickFullOptions.clearAnimation();
        handClickBoardFocus.clearAnimation();
        handClickSettings.clearAnimation();
        handClickSettingsAlt.clearAnimation();

        // reset the text on the tutorial tip
        headerLabel.setText(R.string.tutorial);
        startButton.setText(R.string.finish_tutorial);
    }

    /**
     * Reads the handedness flag, then lets an optional sidePosition name override it through
     * AdPosition.fromName, with the current value as fallback. The result picks one of three
     * layouts, whose views are then looked up by id. The click handlers and the final
     * resetTutorial use those lookups, so they must come after the inflate.
     */
    protected void initViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom_layout, defStyleAttr, defStyleRes);

        boolean leftHandMode = typedArray.getBoolean(R.styleable.custom_layout_leftHanded, false);

        // With leftHanded true and no sidePosition the result is LEFT. With no attributes set it
        // is RIGHT.
        if(leftHandMode) {
            this.tutorialPosition = AdPosition.LEFT;
        } else {
            this.tutorialPosition = AdPosition.RIGHT;
        }

        String tutorialTrayPosition = typedArray.getString(R.styleable.custom_layout_sidePosition);

        if(tutorialTrayPosition != null) {
            this.tutorialPosition = AdPosition.fromName(tutorialTrayPosition, tutorialPosition);
        }

        if (this.tutorialPosition == AdPosition.LEFT) {
            View.inflate(context, R.layout.puzzle_tutorial_left_handed_view, this);
        } else if(this.tutorialPosition == AdPosition.RIGHT) {
            View.inflate(context, R.layout.puzzle_tutorial_view, this);
        } else if(this.tutorialPosition == AdPosition.BOTTOM) {
            View.inflate(context, R.layout.puzzle_tutorial_tray_bottom_view, this);
        }

        this.headerPanel = findViewById(R.id.pnlHeader);
        this.footerPanel = findViewById(R.id.pnlFooter);
        this.dragPieceAltStep = findViewById(R.id.pnlDragPieceToBoardAlt);
        this.dragPieceStep = findViewById(R.id.pnlDragPieceToBoard);
        this.zoomStep = findViewById(R.id.pnlZoomOrPanBoard);
        this.rotateStep = findViewById(R.id.pnlTapToRotate);
        this.modeOptionsStep = findViewById(R.id.pnlModeOptionsMenu);
        this.fullOptionsStep = findViewById(R.id.pnlFullOptionsMenu);
        this.edgeFilterStep = findViewById(R.id.pnlEdgeFilter);
        this.boardFocusStep = findViewById(R.id.pnlBoardFocus);
        this.appSettingsStep = findViewById(R.id.pnlAppSettingMenu);
        this.puzzleSettingsStep = findViewById(R.id.pnlPuzzleSettingMenu);
        this.puzzleAreaHelper = findViewById(R.id.pnlPuzzleAreaHelper);

        this.headerLabel = findViewById(R.id.lblHeader);
        this.previousButton = findViewById(R.id.btnPreviousStep);
        this.skipButton = findViewById(R.id.btnSkipTutorial);
        this.startButton = findViewById(R.id.btnStartPlaying);
        this.nextButton = findViewById(R.id.btnNextStep);

        this.dragHandHolder = findViewById(R.id.pnlHandDragAltHolder);
        this.dragPieceImage = findViewById(R.id.imgDragPuzzlePiece);
        this.handDragImage = findViewById(R.id.imgHandDrag);
        this.zoomHandImage = findViewById(R.id.imgHandZoomIn);
        this.rotateHandImage = findViewById(R.id.imgHandRotate);
        this.rotatePieceImage = findViewById(R.id.imgRotatePuzzlePiece);
        this.clickOptionsHand = findViewById(R.id.imgHandClickOptions);
        this.clickEdgeHand = findViewById(R.id.imgHandClickEdge);

        this.handClickSettings = findViewById(R.id.imgHandClickSettings);
        this.handClickSettingsAlt = findViewById(R.id.imgHandClickSettingsAlt);
        this.handClickFullOptions = findViewById(R.id.imgHandClickFullOptions);
        this.handClickBoardFocus = findViewById(R.id.imgHandClickBoardFocus);

        this.stepLabel = findViewById(R.id.txtTutorialStep);

        // attach listeners
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                previousStep();
            }
        });

        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTutorial();
            }
        });

        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing from the start button plays sound and slides the overlay out.
                finishTutorial(false, true);
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next button advances with sound and a slide, without the highlight flash a
                // tap produces.
                goToNextStep(false, true);
            }
        });

        // reset this view
        resetTutorial();
    }

    /**
     * Runs the walkthrough with the mode-options and app-settings steps, never the full-options
     * pair.
     */
    public void startTutorial(boolean manyPieces, boolean isRotatable, boolean isZoomable, TutorialListener listener) {
        startTutorialSteps(manyPieces, false, isRotatable, isZoomable, listener);
    }

    /**
     * Builds the multi-step walkthrough. With manyPieces the order is drag, optional rotate,
     * optional zoom, edge filter, full or mode options, puzzle settings, then board focus or app
     * settings. All flags true gives 7 steps, and manyPieces alone gives 5. Without manyPieces
     * only the rotate step can appear, so a non-rotatable puzzle has no steps and the view is just
     * reset.
     */
    public void startTutorialSteps(boolean manyPieces, boolean fullOptions, boolean isRotatable, boolean isZoomable, TutorialListener listener) {
        this.steps = new ArrayList();
        this.listener = listener;

        // Header and footer are only changed on this branch; without manyPieces they keep their
        // previous visibility.
        if (manyPieces) {
            // show the header and the footer
            headerPanel.setVisibility(View.VISIBLE);
            footerPanel.setVisibility(View.VISIBLE);

            // add tutorial steps
            this.steps.add(dragPieceStep);

            if(isRotatable)
                this.steps.add(rotateStep);

            if(isZoomable)
                this.steps.add(zoomStep);

            this.steps.add(edgeFilterStep);

            if(fullOptions)
                this.steps.add(fullOptionsStep);
            else
                this.steps.add(modeOptionsStep);

            this.steps.add(puzzleSettingsStep);

            if(fullOptions)
                this.steps.add(boardFocusStep);
            else
                this.steps.add(appSettingsStep);

        } else {
            // add tutorial steps
            if (isRotatable)
                this.steps.add(rotateStep);
        }

        // start showing the tutorial steps
        if (this.steps.size() > 0) {
            // With a single step, such as the rotate-only case, the start button is the only
            // button shown and the step label keeps its earlier text.
            setVisibility(View.VISIBLE);

            // start the hand animations
            startHandAnimations();

            // show the first step
            showStep(0, true, null);
        } else {
            resetTutorial();
        }
    }
}
