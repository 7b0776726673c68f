/*
 * Downloads or loads every sub-image of a puzzle while showing a progress bar and a preview of
 * each finished image. At the end it shows either a done state or an error panel with a retry
 * button. show builds the dialog and inflates its layout asynchronously, wires the views and hands
 * the dialog to the caller, who then calls beginDownload. After a delay on the shared handler,
 * startDownloadTask runs an ImageLoaderTask. The task's progress callbacks feed updateProgress,
 * and its completion, posted after a further delay, selects either the success state or the error
 * state. The dialog stays non-cancelable from beginDownload until that completion.
 */
package dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.wang.avi.AVLoadingIndicatorView;

import app.catalog.CatalogItem;
import app.config.AppUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import tasks.ImageLoaderTask;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class PuzzleDownloadDialog extends SlideDownDialog {

    public interface DownloadListener {
        void onDownloaded(CatalogItem item);
        void onCancelled();
    }

    public interface ShowCallback {
        void onShown(PuzzleDownloadDialog dialog);
    }

    private ImageView previewImage;
    private ProgressBar progressBar;

    CompositeButton cancelButton;
    CompositeButton doneButton;
    CompositeButton retryButton;

    LabelView titleLabel;
    private LabelView progressText;
    LabelView errorLabel;

    LinearLayout progressPanel;
    LinearLayout errorPanel;

    DownloadListener downloadListener;

    /**
     * Set by beginDownload and read again by startDownloadTask and retryDownload.
     */
    CatalogItem puzzle;

    private ImageLoaderTask downloadTask;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * Carries both the delayed start and the delayed completion post, so removing its callbacks
     * stops both.
     */
    final Handler handler = new Handler();

    private PuzzleDownloadDialog(Context context, DownloadListener listener) {

        super(context, 250,true, true, false, true);

        this.downloadListener = listener;
    }

    private void cancelDownload() {

        // Calling cancel(false) lets work that is already running finish instead of interrupting
        // it.
        if (downloadTask != null)
            if (!downloadTask.isCancelled())
                downloadTask.cancel(false);

        handler.removeCallbacksAndMessages(null);

        // Goes through cancel, so the listener receives onCancelled; the done button also uses
        // this path after a successful download.
        cancel();
    }

    private void retryDownload() {

        // Hides the finished-state buttons and swaps the error panel for the progress panel, then
        // restarts with the stored puzzle.
        doneButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        titleLabel.setText(R.string.downloading_dot_dot_dot);
        crossFade(errorPanel, progressPanel, true);
        beginDownload(this.puzzle, false);
    }

    public static void show(Context context, DownloadListener listener, final ShowCallback showCallback) {

        final PuzzleDownloadDialog dialog = new PuzzleDownloadDialog(context, listener);
        // Views are looked up only inside this callback, after the layout has been set, and only
        // when a showCallback is given.
        dialog.setContentLayoutAsync(R.layout.dialog_puzzle_download, new ResultCallback() {
            @Override
            public void onResult(Object o) {

                if (showCallback != null) {
                    dialog.setupViews();
                    showCallback.onShown(dialog);
                }
            }
        });
    }

    private void setupViews() {

        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        winParams.gravity = Gravity.CENTER;
        winParams.width = (int)getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);

        getWindow().setAttributes(winParams);

        loadingIndicator = findViewById(R.id.puzzlePreviewLoading);

        progressPanel = findViewById(R.id.pnlDownloadProgressPanel);
        errorPanel = findViewById(R.id.pnlDownloadErrorPanel);

        titleLabel = findViewById(R.id.lblDownloadTitle);
        errorLabel = findViewById(R.id.lblDownloadError);

        previewImage = findViewById(R.id.imgPuzzlePreview);
        progressBar = findViewById(R.id.pbDownloadProgressBar);
        progressText = findViewById(R.id.lblDownloadProgressText);

        doneButton = findViewById(R.id.btnDownloadEnded);
        cancelButton = findViewById(R.id.btnCancelDownload);
        retryButton = findViewById(R.id.btnRetryDownload);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cancelDownload();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cancelDownload();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                retryDownload();
            }
        });

        applyMinHeight(DialogSize.LARGE);
    }

    final void updateProgress(String path, int success, int total) {

        // Counts above total are ignored. Otherwise the secondary bar runs one step ahead of the
        // done count: 3 of 10 shows 3 on the primary bar and 4 on the secondary, while 10 of 10
        // shows 10 on both.
        if (success > total)
            return;

        // the secondary progress marks the item currently being downloaded
        int progress2 = (success == total) ? success : success + 1;

        progressBar.setMax(total);
        progressBar.setProgress(success);
        progressBar.setSecondaryProgress(progress2);

        // The XX and YY placeholders in the string resource are replaced with the done count and
        // the total.
        final String progressXofY = getContext().getResources().getString(R.string.downloading_x_of_y)
                .replace("XX", String.valueOf(success))
                .replace("YY", String.valueOf(total));

        progressText.setText(progressXofY);

        // An empty path, as passed by beginDownload, only updates the bar. A real path hides the
        // spinner the first time, shows the image and plays the item sound.
        if (path.length() > 0) {

            if (loadingIndicator.getVisibility() == View.VISIBLE)
                loadingIndicator.hide();

            loadPreview(path);

            playSound(0, "puzzle_item_downloaded");
        }
    }

    private void loadPreview(String path) {

        // The disk cache is skipped, so each preview is loaded directly from the given path or
        // URL.
        Glide.with(getContext()).load(path)
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter()
                .into(previewImage);
    }

    private void startDownloadTask() {

        final int total = puzzle.getSubItems().size();

        // A task still running from an earlier start is cancelled with interruption before it is
        // replaced.
        if (downloadTask != null)
            if (!downloadTask.isCancelled())
                downloadTask.cancel(true);

        downloadTask = new ImageLoaderTask(Glide.with(getContext()), 20, 500,
                true, new ImageLoaderTask.ImageLoaderCallback() {
            @Override
            public void onCompleted(final ImageLoaderTask.ImageLoaderResult result) {

                // The result is shown 750 ms later on the handler, so a cancelDownload call within
                // that window drops it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        int success = result.successes.size();

                        // Success requires every sub-item to succeed; any shortfall shows the
                        // failure count and the retry button.
                        if (success == total) {

                            if (downloadListener != null)
                                downloadListener.onDownloaded(puzzle);

                            titleLabel.setText(R.string.download_completed);
                            retryButton.setVisibility(View.GONE);
                            crossFade(cancelButton, doneButton, true);
                            setCancelable(true);
                        } else {

                            final String errMessage = getContext().getResources().getString(R.string.downloading_x_failed)
                                    .replace("XX", String.valueOf(result.failures.size()));

                            errorLabel.setText(errMessage);

                            titleLabel.setText(R.string.download_error);
                            retryButton.setVisibility(View.VISIBLE);

                            playSound(0, "puzzle_package_download_failed");
                            crossFade(progressPanel, errorPanel, true);
                            setCancelable(true);
                        }
                    }
                }, 750);
            }

            @Override
            public void onProgress(ImageLoaderTask.ImageLoaderProgress result) {

                String url = result.getParams().getUrl();
                // Uses the stored file when the task reports the image as downloaded and the
                // original URL otherwise; the progress index serves as the done count.
                String localPath = result.getParams().isDownloaded() ?
                        result.getParams().getFilePath() : url;

                updateProgress(localPath, result.getIndex(), total);
            }
        });

        final String destDir = AppUtils.getPuzzleImagesDir(getContext());

        // items already stored locally are loaded from disk instead of downloaded
        ImageLoaderTask.ImageLoaderParams[] images = new ImageLoaderTask.ImageLoaderParams[total];
        // An item with a local image gets its local path and empty destination fields. Other items
        // get their URL, the images directory and a uuid.jpg file name. The array keeps one entry
        // per sub-item, in catalog order.
        for (int j = 0; j < total; j++) {

            CatalogItem subItem = puzzle.getSubItems().get(j);

            if (!subItem.hasLocalImage(getContext())) {

                images[j] = new ImageLoaderTask.ImageLoaderParams(
                        getContext(), subItem.getImageUrl(),
                        destDir, subItem.getUuid() + ".jpg");
            } else {

                images[j] = new ImageLoaderTask.ImageLoaderParams(
                        getContext(), subItem.getLocalPath(getContext(), false),
                        "", "");
            }
        }

        downloadTask.execute(images);
    }

    final void crossFade(final View fadeView, final View showView, final boolean animate) {

        // Acts only when fadeView is visible and showView is not, so repeating the same swap does
        // nothing.
        if (fadeView.getVisibility() == View.VISIBLE && showView.getVisibility() != View.VISIBLE) {

            if (animate) {

                // Fades fadeView out over 400 ms and hides it at the end, then fades showView in
                // over another 400 ms, so a full swap takes about 800 ms.
                Animation anim = new AlphaAnimation(1f, 0f);
                anim.setDuration(400L);
                fadeView.startAnimation(anim);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        fadeView.setVisibility(View.GONE);

                        // showView is checked again because a direct visibility change during the
                        // fade-out would otherwise lead to a second fade-in.
                        if (showView.getVisibility() != View.VISIBLE) {

                            if (animate) {

                                Animation anim = new AlphaAnimation(0f, 1f);
                                anim.setDuration(400L);
                                showView.startAnimation(anim);

                                showView.setVisibility(View.VISIBLE);
                            } else {
                                showView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

            } else {

                fadeView.setVisibility(View.GONE);
                showView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * resetViews true resets all panels and buttons to the initial downloading state. Retry passes false
     * because it has already adjusted the views. The task starts after a 750 ms delay.
     */
    public void beginDownload(CatalogItem puzzle, boolean resetViews) {

        // Stays non-cancelable until the completion handler re-enables cancel, which it does for
        // both outcomes.
        setCancelable(false);

        loadingIndicator.show();

        if (resetViews) {

            progressPanel.setVisibility(View.VISIBLE);
            errorPanel.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            titleLabel.setText(R.string.downloading_dot_dot_dot);
        }

        this.puzzle = puzzle;

        // Resets the bar to 0 of the sub-item count; with no sub-items, both bars show 0.
        updateProgress("", 0, puzzle.getSubItems().size());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                startDownloadTask();
            }
        }, 750);
    }

    @Override
    public void cancel() {
        // Uses the base dismiss so that the override below does not notify the listener a second
        // time.
        super.dismiss();

        // Clears the preview request so that Glide stops loading into the view once the dialog is
        // closed.
        if (previewImage != null)
            Glide.clear(previewImage);

        if (downloadListener != null)
            downloadListener.onCancelled();

        Glide.get(getContext()).clearMemory();
    }

    /**
     * Like cancel, every dismissal clears the preview, notifies onCancelled and clears the image
     * memory cache.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (previewImage != null)
            Glide.clear(previewImage);

        if (downloadListener != null)
            downloadListener.onCancelled();

        Glide.get(getContext()).clearMemory();
    }
}
