/*
 * open inflates the layout asynchronously and only then finds the views and fills in the board
 * choices, so setPuzzle must wait for ReadyListener.onReady. The board choices come from the file
 * names in the asset folder, and each board's radio id is its index plus one; getMetaDataPath and
 * the saved-game check both key on that index. Play first makes sure the picture is stored
 * locally, downloading it if needed, and then launch keeps or clears the saved game and builds the
 * Intent. The launched flag ties these steps together: it blocks a double start and tells dismiss
 * whether the listener has already been answered.
 */
package dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.Date;

import ads.AdManager;
import app.catalog.CatalogItem;
import app.config.AppUtils;
import app.config.BoardConfig;
import tasks.ImageLoaderTask;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The dialog every puzzle opens before play: it shows the puzzle, offers the boards whose data
 * ships (assets/metaData/<cols>x<rows>.json) and piece rotation, tells the reward of the chosen
 * board, resumes a saved game of it or starts a new one, and hands the play Intent to the
 * listener (a video-gated puzzle's goes with the host's rewarded video instead).
 */
public class PuzzleConfigDialog extends SlideDownDialog {

    private static final String BOARD_DIR = "metaData";

    private final DialogHost.ResultListener resultListener;
    private CatalogItem puzzle;
    private ImageView previewImage;
    private RadioGroup boardGroup;
    private AppCompatCheckBox rotationCheckBox;
    private LabelView rewardLabel;
    private CompositeButton resumeButton;
    private CompositeButton playButton;
    private String[] boards = new String[0];
    private boolean launched;

    private PuzzleConfigDialog(Context context, DialogHost.ResultListener resultListener) {
        super(context, 250L, true, true, false, true);
        this.resultListener = resultListener;
    }

    /**
     * cancelable is applied to the dialog itself. readyListener may be null, in which case the
     * caller never receives the dialog.
     */
    public static void open(Context context, DialogHost.ResultListener resultListener, boolean cancelable, final ReadyListener readyListener) {
        final PuzzleConfigDialog dialog = new PuzzleConfigDialog(context, resultListener);
        dialog.setCancelable(cancelable);
        dialog.setContentLayoutAsync(R.layout.dialog_puzzle_config, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                dialog.initViews();
                if (readyListener != null) {
                    readyListener.onReady(dialog);
                }
            }
        });
    }

    private void initViews() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(layoutParams);

        previewImage = findViewById(R.id.imgPuzzlePreview);
        boardGroup = findViewById(R.id.grpBoardSizes);
        rotationCheckBox = findViewById(R.id.chkRotatePieces);
        rewardLabel = findViewById(R.id.txtBoardReward);
        resumeButton = findViewById(R.id.btnResumeGame);
        playButton = findViewById(R.id.btnNewGame);

        // If listing fails, boards stays the empty array, so no radio is added and every action
        // returns early because nothing can be checked.
        try {
            boards = getContext().getAssets().list(BOARD_DIR);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // Every file in the folder must be named columns x rows plus ".json", since any other name
        // throws from parseInt. "7x5.json" becomes the option "7x5" with 35 pieces.
        for (int i = 0; i < boards.length; i++) {
            String size = getBoardSize(i);
            String[] colsRows = size.split("x");
            RadioButton option = new RadioButton(getContext());
            // Ids start at 1, so selectedBoard subtracts one to get back the index into boards.
            option.setId(i + 1);
            option.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            option.setText(getContext().getResources().getString(R.string.board_x_pieces).replace("XX", size)
                    .replace("YY", String.valueOf(Integer.parseInt(colsRows[0]) * Integer.parseInt(colsRows[1]))));
            boardGroup.addView(option);
        }
        boardGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshChoice();
            }
        });
        // Rotation is part of a saved game's identity, so toggling it rechecks whether Resume
        // applies.
        rotationCheckBox.setOnCheckedChangeListener((button, checked) -> refreshChoice());
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(true);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(false);
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private int selectedBoard() {
        // With nothing checked, RadioGroup returns -1, giving -2; callers treat any value below
        // zero as no choice.
        return boardGroup.getCheckedRadioButtonId() - 1;
    }

    private String getBoardSize(int index) {
        return boards[index].replace(".json", "");
    }

    private String getMetaDataPath() {
        return "assets/" + BOARD_DIR + "/" + boards[selectedBoard()];
    }

    private boolean hasSavedGame() {
        // A saved game is matched by board file, rotation and puzzle uuid together. The same
        // puzzle saved on another board, or with the other rotation, doesn't count.
        return PuzzlePlayActivity.hasSavedGame(getContext(), getMetaDataPath(), rotationCheckBox.isChecked(), puzzle.getUuid());
    }

    /**
     * Tells the reward of the chosen board and offers Resume only when a game of it is saved.
     */
    private void refreshChoice() {
        // Checked-change events can arrive before setPuzzle has run or while nothing is checked,
        // and this guard makes them no-ops.
        if (puzzle == null || selectedBoard() < 0) {
            return;
        }
        int[] limits = BoardConfig.getBoardLimits(getContext(), getBoardSize(selectedBoard()));
        rewardLabel.setText(getContext().getResources().getString(R.string.board_reward_xx_coins_yy_stars)
                .replace("XX", String.valueOf(limits[0])).replace("YY", String.valueOf(limits[1])));
        resumeButton.setVisibility(hasSavedGame() ? View.VISIBLE : View.GONE);
    }

    /**
     * A paused puzzle comes with the board and rotation of its saved game; others start on the
     * first board, without rotation.
     */
    public void setPuzzle(CatalogItem item) {
        // launched is reset so a dialog reused for another puzzle can start again. A board is
        // preselected only when its full asset path equals the paused game's cut; with no match
        // the first board is chosen.
        puzzle = item;
        launched = false;
        int checked = 0;
        for (int i = 0; i < boards.length; i++) {
            if (item.isPaused() && ("assets/" + BOARD_DIR + "/" + boards[i]).equals(item.getGameCut())) {
                checked = i;
            }
        }
        rotationCheckBox.setChecked(item.isPaused() && item.isRotated());
        if (boards.length > 0) {
            // check fires the change listener only when the id actually changes, so the explicit
            // refreshChoice below covers a puzzle that lands on the board already checked.
            boardGroup.check(checked + 1);
        }
        refreshChoice();
        Glide.with(getContext()).load(item.getDisplayPath(getContext(), true, false)).centerCrop().into(previewImage);
    }

    private void play(final boolean resume) {
        // launched rejects a second tap while a launch or a download is under way.
        if (puzzle == null || selectedBoard() < 0 || launched) {
            return;
        }
        launched = true;
        // A non-empty local path means the picture is already on disk, so play can start at once.
        if (puzzle.getLocalPath(getContext(), true).length() > 0) {
            launch(resume);
            return;
        }
        // The play screen needs the picture on disk: fetch it first.
        new ImageLoaderTask(Glide.with(getContext()), 20, 0, true, new ImageLoaderTask.ImageLoaderCallback() {
            @Override
            public void onCompleted(ImageLoaderTask.ImageLoaderResult result) {
                if (result.successes.size() > 0) {
                    launch(resume);
                } else {
                    // On failure launched is cleared, so Play can be tried again and closing the
                    // dialog still reports completion. The error replaces the reward text.
                    launched = false;
                    rewardLabel.setText(R.string.download_error);
                }
            }

            @Override
            public void onProgress(ImageLoaderTask.ImageLoaderProgress progress) {
            }
        }).execute(new ImageLoaderTask.ImageLoaderParams(getContext(), puzzle.getImageUrl(),
                AppUtils.getPuzzleImagesDir(getContext()), puzzle.getUuid() + ".jpg"));
    }

    private void launch(boolean resume) {
        String metaDataPath = getMetaDataPath();
        boolean rotation = rotationCheckBox.isChecked();
        if (!resume) {
            // The play screen resumes whatever is saved, so a new game clears the saved one.
            PuzzleBoardView.deleteStateFile(getContext(), metaDataPath, rotation, puzzle.getUuid());
            PuzzlePieceInventory.deleteSavedStateFor(getContext(), metaDataPath, rotation, puzzle.getUuid());
        }
        // The awards sent to the play screen are recomputed from the board name, for example 35
        // coins and 3 stars for 7x5.
        int[] limits = BoardConfig.getBoardLimits(getContext(), getBoardSize(selectedBoard()));
        Intent intent = new Intent(getContext(), AppUtils.getPlayActivityClass(getContext()));
        intent.putExtra("puzzleItem", puzzle.toJsonString());
        intent.putExtra("puzzleUUID", puzzle.getUuid());
        intent.putExtra("metaDataPath", metaDataPath);
        intent.putExtra("puzzleImagePath", puzzle.getLocalPath(getContext(), true));
        intent.putExtra("rotationEnabled", rotation);
        intent.putExtra("fromHistory", resume);
        intent.putExtra("templatedPuzzle", false);
        intent.putExtra("puzzleCoinAward", limits[0]);
        intent.putExtra("puzzleStarAward", limits[1]);
        // The interstitial flag is fixed when the Intent is built, and it is false when no
        // AdManager exists.
        intent.putExtra("showInterstitial", AdManager.getInstance() != null && AdManager.getInstance().canShowInterstitial());
        intent.putExtra("showInterstitialRequestTime", new Date().getTime());
        // launched is already true, so if dismiss runs from here it doesn't report an empty close
        // to the listener.
        dismissWithOptionalAnimation(true);
        if (puzzle.shouldShowUsagePrompt()) {
            // A video-gated puzzle opens only once its video is watched: the host's reward starts play.
            if (AdManager.isInitialized()) {
                // The Intent travels with the video and comes back as data in the callbacks.
                AdManager.getInstance().showRewardedVideo(getOwnerActivity(), "PUZZLE_REWARD", intent, 0, 0, 0, new AdManager.RewardCallback() {
                    @Override
                    public void onRewardVideoClosed(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position, boolean watched) {
                        // A video closed without being watched ends the flow with no result. A
                        // watched one leaves the outcome to onRewardEarned.
                        if (!watched && resultListener != null) {
                            resultListener.onCompleted();
                        }
                    }

                    @Override
                    public void onRewardVideoFailed(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position, Exception ex) {
                        if (resultListener != null) {
                            resultListener.onCompleted();
                        }
                    }

                    @Override
                    public void onRewardEarned(String productId, Intent data, int rewardCoins, int rewardPuzzles, int position) {
                        // An owner activity that handles pending rewards takes the reward itself.
                        // Otherwise the Intent returned with the reward goes to the listener.
                        if (getOwnerActivity() instanceof AdManager.PendingRewardListener) {
                            ((AdManager.PendingRewardListener) getOwnerActivity()).onPendingReward(productId, data, rewardCoins, rewardPuzzles, position);
                        } else if (resultListener != null) {
                            resultListener.onResult(data);
                        }
                    }
                });
            } else if (resultListener != null) {
                // Without ads the gated puzzle can't open, so the listener only hears that the
                // dialog is done.
                resultListener.onCompleted();
            }
        } else if (resultListener != null) {
            resultListener.onResult(intent);
        }
    }

    /**
     * Closing without a choice tells the listener it is completed with no result.
     */
    @Override
    public void dismiss() {
        // This also runs after a launch, but launched then keeps onCompleted from following the
        // result that was already sent.
        super.dismiss();
        if (resultListener != null && !launched) {
            resultListener.onCompleted();
        }
    }

    public interface ReadyListener {
        void onReady(PuzzleConfigDialog dialog);
    }
}
