/*
 * Wraps each subclass screen in a shared themed frame: a title bar with coin and star counters and
 * buttons, a toast strip, a please-wait overlay and a bonus-reward panel. onCreate inflates the
 * frame and bindViews wires it; the overridden setContentView then places a subclass layout inside
 * bodyContainer. OnUi methods and the toast, wait and body-visibility helpers accept any thread
 * and do their view work on the main looper. Reward animations add at most ten image views per
 * resource to mainContainer and report done when its child count returns to the start value;
 * seasonal emitters are listed so onPause can cancel them.
 */
package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import androidx.core.graphics.Insets;

import com.wang.avi.AVLoadingIndicatorView;

import audio.SoundManager;
import app.catalog.PuzzleListDatabase;
import app.config.AppUtils;
import app.config.ScreenLayout;
import app.config.SettingManager;
import dialogs.SlideDownDialog;
import dialogs.ConfirmationDialog;
import app.menu.HomeMenuFragment2;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import particles.ParticleEmitter;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.BonusRewardCollectionView;
import tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

/**
 * Subclasses choose a frame layout with setLayoutResId before calling super.onCreate, then call
 * setContentView with their own layout after it. A replacement frame must contain every view id
 * that bindViews looks up, because most of those views are used afterwards without null checks.
 */
public class CustomAppThemedActivityBase extends FragmentFullScreenActivityBase {
	/**
	 * Spinner that the two setBodyVisibility methods show or hide in the same step as they change
	 * bodyContainer's visibility.
	 */
	private AVLoadingIndicatorView loadingIndicator;
	private RelativeLayout titleContainer;
	/**
	 * Public so subclasses can reach it; the overridden setContentView inflates subclass layouts
	 * into this view.
	 */
	public RelativeLayout bodyContainer;
	/**
	 * Root of the frame. On newer platforms it takes the window insets as margins, and it
	 * temporarily hosts the flying reward particles, whose removal is tracked through its child
	 * count.
	 */
	private FrameLayout mainContainer;
	private LabelView txtTitle;
	private LabelView parentWaitLabel;
	private AVLoadingIndicatorView parentWaitIndicator;
	/**
	 * Holds the dialog most recently built by showMessageDialog; each call replaces it, and that
	 * dialog's own listener reads this field to dismiss it.
	 */
	ConfirmationDialog messageDialog;
	private SpeechBubbleView speechBubble;
	private LabelView toastLabel, txtGameCoins, txtGameStars;
	private ImageView imgGameCoins, imgGameStars, imgTitle;
	private AppCompatImageView imgAddCoins;
	private LinearLayout pnlTitleTextHolder, pnlScoreCoinsHolder,
	pnlScoreStarsHolder, pnlBtnBackHolder, pnlBtnInfoHolder;
	private LinearLayout pnlTopLeftHolder, pnlTopRightHolder, pnlTopMiddleHolder;
	private CompositeButton btnAppMenu, btnBackStack, btnScoreBooster, btnReturningReward, btnCoinSale;
	/**
	 * The toast holder stays GONE between toasts and is faded in and out by showToastNow.
	 */
	private FrameLayout parentWaitHolder, pnlCustomToastHolder;
	/**
	 * Panel shown by showBonusRewardCollection; its coin and star images are the launch points of
	 * the collect animation.
	 */
	private BonusRewardCollectionView bonusRewardCollection;
	/**
	 * Public menu fragment created and added in bindViews; the settings button passes itself to
	 * its refreshMenu.
	 */
	public HomeMenuFragment2 settingsMenuFragment;
	/**
	 * Lets showTitleBar and hideTitleBar act only on a real change; bindViews sets it true because
	 * the frame starts with the bar showing. Reward animations read it to decide whether to hide
	 * the bar again once their particles land.
	 */
	private boolean isTitleBarShown = false;
	/**
	 * Frame layout inflated by onCreate. It is read only there, so setLayoutResId must run before
	 * this class's onCreate to have any effect.
	 */
	int layoutResId = R.layout.custom_app_themed_layout;
	/**
	 * Optional dialog that is told about every configuration change after the title layout has
	 * been rescheduled; null means none is registered.
	 */
	private SlideDownDialog configChangeListener = null;
	/**
	 * Raw list holding the ParticleEmitter objects started by playSeasonalAnimation. onPause casts
	 * each entry back to ParticleEmitter, cancels it and empties the list, so only emitters may be
	 * added.
	 */
	private ArrayList emitters = new ArrayList<>();
	/**
	 * True when the title text holder was hidden for lack of room rather than never used;
	 * updateTitleLayout treats such a hidden holder like a visible one, so it can show it again
	 * once there is space.
	 */
	private boolean isTitleTextHolderHidden = false;
	
	/**
	 * Looks up every frame view, adds the settings fragment, attaches click handlers and sets
	 * initial visibility. It must run after the frame layout is set as content, as onCreate does;
	 * otherwise every lookup returns null and the first listener call throws.
	 */
	private void bindViews() {
		//Main container and central title bar
		mainContainer = findViewById(R.id.pnlMainContainer);
		titleContainer = findViewById(R.id.titleContainer);
		bodyContainer = findViewById(R.id.bodyContainer);
		
		//Title bar buttons and holders
		btnAppMenu = findViewById(R.id.btnAppMenu);
		btnBackStack = findViewById(R.id.btnBackStack);
		btnScoreBooster = findViewById(R.id.btnScoreBooster);
		btnReturningReward = findViewById(R.id.btnReturningReward);
		btnCoinSale = findViewById(R.id.btnCoinSale);
		pnlCustomToastHolder = findViewById(R.id.pnlCustomToastHolder);
		toastLabel = findViewById(R.id.lblToastMessage);
		pnlTitleTextHolder = findViewById(R.id.pnlTitleTextHolder);
		pnlTopRightHolder = findViewById(R.id.pnlTopRightHolder);
		pnlTopLeftHolder = findViewById(R.id.pnlTopLeftHolder);
		pnlTopMiddleHolder = findViewById(R.id.pnlTopMiddleHolder);
		pnlScoreCoinsHolder = findViewById(R.id.pnlScoreCoinsHolder);
		pnlScoreStarsHolder = findViewById(R.id.pnlScoreStarsHolder);
		txtGameCoins = findViewById(R.id.lblGameCoins);
		txtGameStars = findViewById(R.id.lblGameStars);
		imgGameCoins = findViewById(R.id.imgGameCoins);
		imgGameStars = findViewById(R.id.imgGameStars);
		pnlBtnBackHolder = findViewById(R.id.pnlBtnBackHolder);
		pnlBtnInfoHolder = findViewById(R.id.pnlBtnInfoHolder);
		imgTitle = findViewById(R.id.imgTitleIcon);
		txtTitle = findViewById(R.id.txtTitleText);
		imgAddCoins = findViewById(R.id.imgAddGameCoins);
		loadingIndicator = findViewById(R.id.loadingIndicator);
		speechBubble = findViewById(R.id.speechBubbleView);
		parentWaitHolder = findViewById(R.id.pnlParentPleaseWaitHolder);
		parentWaitLabel = findViewById(R.id.txtPleaseWaitParent);
		parentWaitIndicator = findViewById(R.id.pleaseWaitIndicatorParent);
		bonusRewardCollection = findViewById(R.id.bonusRewardCollectionView);

		//Initiate fragments in code after everything is initiated
		settingsMenuFragment = HomeMenuFragment2.newInstance(isInitialized());
		getSupportFragmentManager()
		.beginTransaction()
		.add(R.id.settingsMenuFragmentHolder, settingsMenuFragment)
		.commit();
		
		//Event listeners
		btnAppMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The settings tap only restores the icon and defers to the menu fragment; unlike
				// the other buttons it plays no click sound here.
				refreshSettingsButton();
			}
		});
		
		btnBackStack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(50, "button_click");
				// The arrow icon is reapplied before delegating to onBackPressed, which this class
				// guards against running while the activity is finishing.
				btnBackStack.setImageDrawableResource(R.drawable.ic_keyboard_arrow_left_white_48dp);
				CustomAppThemedActivityBase.this.onBackPressed();
			}
		});

		pnlScoreCoinsHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(50, "button_click");
				// Each of these tap handlers flashes the tapped view from 20 percent to full
				// opacity over 300 ms before acting.
				Animation anim = new AlphaAnimation(0.2f, 1.0f);
				anim.setDuration(300);
				pnlScoreCoinsHolder.startAnimation(anim);
				// The coins holder opens the store without the sale extra, while the stars holder
				// below opens achievements.
				openInAppPurchase(false);
			}
		});

		pnlScoreStarsHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(50, "button_click");
				Animation anim = new AlphaAnimation(0.2f, 1.0f);
				anim.setDuration(300);
				pnlScoreStarsHolder.startAnimation(anim);
				openAchievements();
			}
		});

		btnScoreBooster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(50, "button_click");
				Animation anim = new AlphaAnimation(0.2f, 1.0f);
				anim.setDuration(300);
				btnScoreBooster.startAnimation(anim);
				// The booster button only explains itself with a resource toast, which uses the
				// default 4500 ms fade-out through showToastMessage.
				showToastFromResource(R.string.booster_notification_toast);
			}
		});

		btnCoinSale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(50, "button_click");
				Animation anim = new AlphaAnimation(0.2f, 1.0f);
				anim.setDuration(300);
				btnCoinSale.startAnimation(anim);
				// Same store screen as the coins holder, but with the sale extra set.
				openInAppPurchase(true);
			}
		});

		// Optional buttons start hidden; updateScoreBoosterOnUi, setReturningRewardOnUi and
		// checkCoinSaleButton reveal them later.
		btnScoreBooster.setVisibility(View.GONE);
		btnReturningReward.setVisibility(View.GONE);
		btnCoinSale.setVisibility(View.GONE);

		// Title icon, text and their holder stay hidden until setTitleIcon or setTitleText
		// supplies a resource.
		pnlTitleTextHolder.setVisibility(View.GONE);
		imgTitle.setVisibility(View.GONE);
		txtTitle.setVisibility(View.GONE);
		
		//Show title bar by default at first
		isTitleBarShown = true;
		// Applies the stored booster flag without animation, so the button is correct from the
		// first frame; outside PuzzleListActivity the call changes nothing.
		updateScoreBoosterOnUi(false);

		// Posted to the holder's queue so updateTitleLayout runs after this setup finishes, when
		// widths are more likely to be measured. If they are still zero, it falls back to defaults
		// picked from ScreenLayout.
		pnlTitleTextHolder.post(new Runnable() {
			@Override
			public void run() {
				updateTitleLayout();
			}
		});
				
		//Api specific customizations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        	// On API 35 and later, the system bar insets become mainContainer's margins, keeping
        	// the frame clear of the status and navigation bars. The cast requires the parent to
        	// use MarginLayoutParams. Returning CONSUMED keeps the insets from reaching the
        	// children, so inner views do not pad for them a second time.
        	ViewCompat.setOnApplyWindowInsetsListener(mainContainer, new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
					Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
					ViewGroup.MarginLayoutParams mMlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
					mMlp.leftMargin = systemBars.left;
					mMlp.bottomMargin = systemBars.bottom;
					mMlp.topMargin = systemBars.top;
					mMlp.rightMargin = systemBars.right;
					v.setLayoutParams(mMlp);
					return WindowInsetsCompat.CONSUMED;
				}
			});
        }
	}

	/**
	 * Toast entry point for any thread: on the main looper it shows at once, otherwise the work is
	 * posted with runOnUiThread. milliseconds sets only the fade-out length, after a fixed 500 ms
	 * fade-in, so 4500 keeps the strip up for roughly 5000 ms.
	 */
	public void showToast(final String message, final long milliseconds) {
		if (isOnMainThread()) {
			showToastNow(message, milliseconds);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					showToastNow(message, milliseconds);
				}
			});
		}
	}
	
	/**
	 * Compares the calling thread's looper with the main one. A worker thread without a looper
	 * yields null, which never equals the main looper, so its calls are posted.
	 */
	private boolean isOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	/**
	 * There is one label and one holder, so a new toast replaces the text of any toast still
	 * showing and restarts the animation on the same holder.
	 */
	private void showToastNow(final String message, final long milliseconds) {
		toastLabel.setText(message);

		//Show toast for custom duration
		Animation anim = new AlphaAnimation(0, 1);
		// The fade-out is started only from this fade-in's end listener, so the two run in
		// sequence; the holder is made visible at once so the fade-in can be seen.
		anim.setDuration(500);
		pnlCustomToastHolder.startAnimation(anim);
		pnlCustomToastHolder.setVisibility(View.VISIBLE);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The fade-out lasts the caller's milliseconds; when it ends the holder goes GONE,
				// so it stops taking layout space and touches.
				Animation fadeOut = new AlphaAnimation(2.5f, 0);
				fadeOut.setDuration(milliseconds);
				pnlCustomToastHolder.startAnimation(fadeOut);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						pnlCustomToastHolder.setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}
				});	
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
	}
	
	/**
	 * Resource variant that uses the default duration through showToastMessage.
	 */
	public void showToastFromResource(int resId) {
		showToastMessage(getResources().getString(resId));
	}
	
	/**
	 * Resource variant that lets the caller choose the fade-out length.
	 */
	public void showToastFromResourceFor(int resId, long milliseconds) {
		showToast(getResources().getString(resId), milliseconds);
	}
	
	/**
	 * Default toast with a 4500 ms fade-out.
	 */
	public void showToastMessage(String message) {
		showToast(message, 4500);
	}

	/**
	 * Skips navigation when the current screen already is the achievements activity, so it does
	 * not stack a copy of itself. The slide animations replace the default transition.
	 */
	public void openAchievements() {
		if (!(this instanceof AchievementsAndRewardsActivity_ND)) {
			Intent openActivity = new Intent(this,
				AchievementsAndRewardsActivity_ND.class);
			startActivity(openActivity);
			overridePendingTransition(R.anim.activity_slide_to_left,
									  R.anim.activity_leave_to_left);
		}
	}

	/**
	 * Same self-guard as openAchievements, applied to the store. The saleIsOn extra is added only
	 * when true, so in every other case the store finds it absent rather than false.
	 */
	public void openInAppPurchase(boolean isSaleTime) {
		if (!(this instanceof InAppPurchaseActivity_ND)) {
			Intent openActivity = new Intent(this,
				InAppPurchaseActivity_ND.class);

			if (isSaleTime) {
				openActivity.putExtra("saleIsOn", isSaleTime);
			}

			startActivity(openActivity);
	   		overridePendingTransition(R.anim.activity_slide_to_left,
							   		  R.anim.activity_leave_to_left);
		}
	}
	
	/**
	 * Sets the body visibility and hides the loading spinner on the main thread;
	 * setBodyVisibilityShowLoading is its counterpart.
	 */
	public void setBodyVisibilityHideLoading(final int visibility) {
		if (isOnMainThread()) {
			bodyContainer.setVisibility(visibility);
			loadingIndicator.hide();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					bodyContainer.setVisibility(visibility);
					loadingIndicator.hide();
				}
			});
		}
	}
	
	/**
	 * Undoes all three effects of showPleaseWait: hides the overlay, hides the spinner and stops
	 * the label shimmer.
	 */
	public void hidePleaseWait() {
		if (isOnMainThread()) {
			parentWaitHolder.setVisibility(View.GONE);
	        parentWaitIndicator.hide();
			parentWaitLabel.stopShimmer();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					parentWaitHolder.setVisibility(View.GONE);
			        parentWaitIndicator.hide();
					parentWaitLabel.stopShimmer();
				}
			});
		}
	}
	
	/**
	 * Acts only when the bar is showing. It also closes any speech bubble, since the bubble show
	 * methods require a visible title bar.
	 */
	public void hideTitleBar() {
		if (isTitleBarShown) {
			isTitleBarShown = false;
			titleContainer.setVisibility(View.GONE);
			
			if (speechBubble != null) {
				speechBubble.hideBubble(false, false);
			}	
		}
	}
	
	//Update layout ID to show specific layout
	protected void setLayoutResId(int resId) {
		// Has an effect only when called before this class's onCreate, which reads layoutResId
		// once.
		layoutResId = resId;
	}
	
	/**
	 * Thin wrapper over the shared SoundManager instance; it forwards soundId first and
	 * milliseconds second to playEffect.
	 */
	public void playSound(long milliseconds, String soundId) {
		SoundManager.getInstance(this).playEffect(soundId, milliseconds);
	}

	/**
	 * Crossfades a label to new text. It fades to 10 percent over 300 ms, sets the text in the end
	 * listener, fades back in over 300 ms and then shimmers; a null label is ignored. Because the
	 * text changes only after the fade-out, getText keeps returning the old value for those 300
	 * ms.
	 */
	private void swapLabelText(final LabelView labelView, final String newText) {
		if (labelView != null) {
			Animation outAnimation = new AlphaAnimation(1f, 0.1f);
			outAnimation.setDuration(300);
			labelView.startAnimation(outAnimation);
			outAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					//Change score label text
					labelView.setText(newText);
	
					//Refresh resource labels
					Animation inAnimation = new AlphaAnimation(0.1f, 1f);
					inAnimation.setDuration(300);
					labelView.startAnimation(inAnimation);
					
					//Finish animation with shimmer effect
					labelView.startShimmer(1, 750, 50, ContextCompat.getColor(CustomAppThemedActivityBase.this, R.color.colorShimmer));
				}
			});
		}
	}

	//Refresh all resource labels such as coins and stars
	private void refreshResourceLabels(boolean animateOnChange) {
		// A null coins label means bindViews never ran, so nothing is refreshed. The database must
		// also be initialised, because the values are read through peekInstance.
		if (txtGameCoins != null) {
			if (PuzzleListDatabase.isInitialized()) {
				String coins = String.valueOf(PuzzleListDatabase.peekInstance().getCoins());
				String totalStars = String.valueOf(PuzzleListDatabase.peekInstance().getTotalStars());
				String activeCoins = txtGameCoins.getText().toString();
				String activeStars = txtGameStars.getText().toString();
				
				// Label text is compared with the current database values ignoring case. For
				// example, a label showing 100 while the database holds 120 coins counts as
				// changed, and with animation only changed labels are swapped. Without animation,
				// both labels are set whenever either one differs.
				boolean hasCoinTextChanged = !activeCoins.equalsIgnoreCase(coins);
				boolean hasStarsTextChanged = !activeStars.equalsIgnoreCase(totalStars);

				if ((hasCoinTextChanged || hasStarsTextChanged)) {
					if (animateOnChange) {
						if (hasCoinTextChanged) {
							swapLabelText(txtGameCoins, coins);
						}
						
						if (hasStarsTextChanged) {
							swapLabelText(txtGameStars, totalStars);
						}
					} else {
						txtGameCoins.setText(coins);
						txtGameStars.setText(totalStars);
					}
				}
			}
		}
	}

	/**
	 * Thread-safe wrapper for refreshResourceLabels; onStart calls it without animation.
	 */
	public void refreshResourceLabelsOnUi(final boolean animateOnChange) {
		if (isOnMainThread()) {
			refreshResourceLabels(animateOnChange);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					refreshResourceLabels(animateOnChange);
				}
			});
		}
	}
	
	//Refresh score booster button state
	public void updateScoreBoosterOnUi(final boolean animateOnChange) {
		// Thread-safe wrapper for updateScoreBoosterVisibility.
		if (isOnMainThread()) {
			updateScoreBoosterVisibility(animateOnChange);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					updateScoreBoosterVisibility(animateOnChange);
				}
			});
		}
	}
	
	/**
	 * Only PuzzleListActivity screens show the booster; elsewhere it keeps its initial GONE state.
	 * The stored hasActiveRewardBooster flag sets the target state. A 300 ms fade runs only when
	 * animateOnChange is set and the button is not already in that state; otherwise the state is
	 * applied directly.
	 */
	private void updateScoreBoosterVisibility(final boolean animateOnChange) {
		//Show and animate score booster button
		if (btnScoreBooster != null && this instanceof PuzzleListActivity) {
			boolean scoreBoosterActive = SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false);
			
			if (scoreBoosterActive) {
				// The image animation is started in both branches, even when the button was
				// already visible.
				if (animateOnChange && btnScoreBooster.getVisibility() != View.VISIBLE) {
					Animation inAnimation = new AlphaAnimation(0f, 1f);
					inAnimation.setDuration(300);
					btnScoreBooster.startAnimation(inAnimation);
					btnScoreBooster.setVisibility(View.VISIBLE);
					btnScoreBooster.startImageAnimation();
				} else {
					btnScoreBooster.setVisibility(View.VISIBLE);
					btnScoreBooster.startImageAnimation();
				}
			} else {
				// An animated hide fades to 10 percent first and only then sets GONE and stops the
				// image animation, so the button stays visible and clickable during those 300 ms.
				if (animateOnChange && btnScoreBooster.getVisibility() != View.GONE) {
					Animation outAnimation = new AlphaAnimation(1f, 0.1f);
					outAnimation.setDuration(300);
					btnScoreBooster.startAnimation(outAnimation);
					outAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							btnScoreBooster.setVisibility(View.GONE);
							btnScoreBooster.stopImageAnimation();
						}
					});
				} else {
					btnScoreBooster.setVisibility(View.GONE);
					btnScoreBooster.stopImageAnimation();
				}
			}
		} 
	}

	/**
	 * Shows the sale button only while isSaleTime is stored true and the user has fewer than 4500
	 * coins and more than 3 recorded app opens. For example, 5000 coins or exactly 3 opens returns
	 * early unless AppUtils reports a test device. This method never hides the button, and any
	 * exception is logged and swallowed.
	 */
	public void checkCoinSaleButton() {
		try {
			boolean isSaleTime = SettingManager.getInstance(this).getBoolean("isSaleTime", false);
			if (isSaleTime) {
				int totalOpens = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
				int currentCoins = PuzzleListDatabase.getInstance(this).getCoins();
				
				if (currentCoins >= 4500 || totalOpens <= 3) {
					if (!AppUtils.isTestDevice()) {
						return;
					}
				}

				btnCoinSale.setVisibility(View.VISIBLE);
				btnCoinSale.startImageAnimation();
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	//Show or hide daily reward button
	private void updateReturningRewardButton(final int visibility, final View.OnClickListener clickListener, final boolean animateOnChange, final boolean burstReward) {
		// Like the booster, this button is handled only on PuzzleListActivity. Showing it installs
		// a listener that plays a click sound and flashes the button before calling clickListener,
		// which may be null. Hiding it removes the listener, so a hidden or fading button ignores
		// taps.
		if (btnReturningReward != null && this instanceof PuzzleListActivity) {
			if (visibility == View.VISIBLE) {
				//Set click listener
				btnReturningReward.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSound(50, "button_click");
						Animation anim = new AlphaAnimation(0.2f, 1.0f);
						anim.setDuration(300);
						btnReturningReward.startAnimation(anim);

						if (clickListener != null) {
							clickListener.onClick(v);
						}
					}
				});

				//Show reward button
				if (animateOnChange && btnReturningReward.getVisibility() != View.VISIBLE) {
					// After an animated 300 ms fade-in, the end listener plays the reward sound
					// and a daily reward burst of level 4 over 950 ms. This happens only if the
					// button is still visible, so hiding it during the fade suppresses the burst.
					Animation inAnimation = new AlphaAnimation(0f, 1f);
					inAnimation.setDuration(300);
					inAnimation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							//Burst the button if it is still visible
							if (btnReturningReward.getVisibility() == View.VISIBLE) {
								playSound(50, "daily_reward_offered");
								createDailyRewardBurst(btnReturningReward, 4, 950);
							}
						}

						public void onAnimationRepeat(Animation animation) {}

						public void onAnimationStart(Animation animation) {}
					});
					btnReturningReward.startAnimation(inAnimation);

					btnReturningReward.setVisibility(View.VISIBLE);
					btnReturningReward.startImageAnimation();
				} else {
					btnReturningReward.setVisibility(View.VISIBLE);
					btnReturningReward.startImageAnimation();
				}
			} else {
				//Remove existing listener
				btnReturningReward.setOnClickListener(null);

				//Hide reward button
				if (animateOnChange && btnReturningReward.getVisibility() != View.GONE) {
					// The listener was already removed above, so the button does nothing during
					// this 300 ms fade before it goes GONE.
					Animation outAnimation = new AlphaAnimation(1f, 0.1f);
					outAnimation.setDuration(300);
					btnReturningReward.startAnimation(outAnimation);
					outAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							btnReturningReward.setVisibility(View.GONE);
							btnReturningReward.stopImageAnimation();
						}
					});
				} else {
					btnReturningReward.setVisibility(View.GONE);
					btnReturningReward.stopImageAnimation();
				}
			}
		} 
	}
	
	public void setAddCoinsVisibility(int visibility) {
		// This setter tolerates a missing add-coins view, unlike the two below.
		if (imgAddCoins != null) {
			imgAddCoins.setVisibility(visibility);
		}
	}
	
	public void setSettingsVisibility(int visibility) {
		btnAppMenu.setVisibility(visibility);
	}
	
	public void setBackStackVisibility(int visibility) {
		btnBackStack.setVisibility(visibility);
	}
	
	/**
	 * Restores the settings icon, then passes the button to the fragment's refreshMenu, which
	 * handles the menu itself.
	 */
	private void refreshSettingsButton() {
		//Show settings menu
		btnAppMenu.setImageDrawableResource(R.drawable.ic_settings_white_48dp);
		settingsMenuFragment.refreshMenu(btnAppMenu);
	}
	
	//Update returning reward button state
	public void setReturningRewardOnUi(final int visibility, final View.OnClickListener clickListener, final boolean animateOnChange, final boolean burstReward) {
		// Thread-safe wrapper for updateReturningRewardButton; all four arguments are passed
		// through unchanged.
		if (isOnMainThread()) {
			updateReturningRewardButton(visibility, clickListener, animateOnChange, burstReward);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					updateReturningRewardButton(visibility, clickListener, animateOnChange, burstReward);
				}
			});
		}
	}
	
	/**
	 * Keeps a single dialog to notify of configuration changes; a later call replaces the earlier
	 * one, and null clears it.
	 */
	public void setConfigChangeListener(SlideDownDialog backgroundDialog) {
		configChangeListener = backgroundDialog;
	}
	
	/**
	 * Any value other than -1 only replaces the title bar background. -1 selects the top gradient
	 * and also removes the coin and star holder backgrounds and the back and settings button
	 * frames; the other branch does not restore them.
	 */
	public void setTitleBackground(int resId) {
		if (resId != -1) {
			titleContainer.setBackgroundResource(resId);
		} else {
			titleContainer.setBackgroundResource(R.drawable.text_background_top_gradient);
			pnlScoreCoinsHolder.setBackgroundResource(0);
			pnlScoreStarsHolder.setBackgroundResource(0);
			btnBackStack.setFrameDrawable(0);
			btnAppMenu.setFrameDrawable(0);
		}
	}
	
	/**
	 * A real icon makes the icon and its holder visible and recomputes the title layout at once.
	 * -1 hides only the icon and leaves the holder and text as they are.
	 */
	public void setTitleIcon(int resId) {
		if (resId != -1) {
			imgTitle.setImageResource(resId);
			imgTitle.setVisibility(View.VISIBLE);
			pnlTitleTextHolder.setVisibility(View.VISIBLE);
			updateTitleLayout();
		} else {
			imgTitle.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same pattern as setTitleIcon, for the title text: -1 hides only the text view.
	 */
	public void setTitleText(int resId) {
		if (resId != -1) {
			txtTitle.setText(resId);
			txtTitle.setVisibility(View.VISIBLE);
			pnlTitleTextHolder.setVisibility(View.VISIBLE);
			updateTitleLayout();
		} else {
			txtTitle.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the reward panel with the amounts and shows it over an overlay. Collecting starts the
	 * fly-to-counter animation and then reports true to callback at once, without waiting for the
	 * particles to land. If this method throws, the error is logged and callback is not called.
	 */
	public void showBonusRewardCollection(final int coins, final int bonusCoins, final int stars, boolean playCollectedSound, boolean showDialog, final ResultCallback callback) {
		try {
			if (bonusRewardCollection != null) {
				bonusRewardCollection.setRewards(coins, bonusCoins, stars, playCollectedSound, true);
				
				// showDialog only decides whether the open sound plays; it has no other effect
				// here.
				if (showDialog) {
					playSound(25, "dialog_open");
				}
				
				bonusRewardCollection.showWithOverlay(true, true, new BonusRewardCollectionView.OnCollectListener() {
					@Override
					public void onCollect() {
						hideBonusRewardCollection(coins, bonusCoins, stars);
						
						if (callback != null) {
							callback.onResult(true);
						}
					}
				});
				
				// The touch listener returns true while the panel is visible, consuming every
				// touch on it so taps do not reach the screen behind; once the panel is hidden,
				// touches pass through.
				bonusRewardCollection.setOnTouchListener(null);
				bonusRewardCollection.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						return bonusRewardCollection.getVisibility() == View.VISIBLE;
					}
				});
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}
	
	/**
	 * Uses the on-screen rectangles of the panel's coin and star images as launch points, flies
	 * the combined coins and the stars to the counters, and dismisses the panel after every
	 * particle has landed. For example, 30 coins plus 5 bonus coins give 35, capped later to 10
	 * coin particles, and 3 stars give 3 star particles.
	 */
	private void hideBonusRewardCollection(final int coins, final int bonusCoins, final int stars) {
		if (bonusRewardCollection != null) {
			//Start collect animations
			Rect coinsPos = new Rect();
			Rect starsPos = new Rect();
			bonusRewardCollection.coinsImage.getGlobalVisibleRect(coinsPos);
			bonusRewardCollection.starsImage.getGlobalVisibleRect(starsPos);
			// !isTitleBarShown is captured before animateRewardParticles forces the bar visible,
			// so a bar that was hidden is hidden again once the flight ends.
			animateRewardParticles(coinsPos, bonusCoins + coins, starsPos, stars, !isTitleBarShown, false, new ResultCallback() {
				@Override
				public void onResult(Object result) {
					if (bonusRewardCollection != null) {
						bonusRewardCollection.setOnTouchListener(null);
						bonusRewardCollection.dismiss(true, null);
					}
				}
			});
		}
	}
	
	/**
	 * Shows the title bar so the counters can serve as targets, then launches up to 10 coin and 10
	 * star particles; 35 coins and 3 stars launch 10 and 3. Each particle removes itself when
	 * done, and the last removal reports true. Zero or negative counts launch nothing, so callback
	 * is not called on that path. Failures before launch report false.
	 */
	private void animateRewardParticles(final Rect coinsPos, final int coins, final Rect starsPos, final int stars, final boolean hideTitleWhenDone, final boolean animateAlphaChange, final ResultCallback callback) {
		try {
			//Always show title bar at first
			showTitleBar();
			
			//Count max limits
			final int coinCounter = Math.min(coins, 10);
			final int starCounter = Math.min(stars, 10);
			
			//Read particle sizes from theme
			int itemSize = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play)
			.getDimension(R.styleable.puzzle_play_ppParticleSize, 35f);
			// Particle width and height come from the theme's ppParticleSize and ppSpacerSize
			// attributes. getDimension returns pixels, falling back to 35 when an attribute is
			// unset, and the result is truncated to int.
			int itemOuterSize = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play)
			.getDimension(R.styleable.puzzle_play_ppSpacerSize, 35f);
			
			//Find targets
			Rect coinsPositionMock = new Rect();
			Rect starsPositionMock = new Rect();
			// The counter icons' on-screen rectangles are the targets; only their left and top are
			// used as the landing point.
			imgGameCoins.getGlobalVisibleRect(coinsPositionMock);
			imgGameStars.getGlobalVisibleRect(starsPositionMock);
			
			//Set number of coin pieces and start all animations at once
			final int beforeChildCount = mainContainer.getChildCount();
			for (int i = 0; i < coinCounter; i++) {
				// Only the first coin plays the purchase sound, and only the first particle of
				// each kind refreshes its label, so 10 coins give one sound and one label swap.
				// Star particles never play the sound.
				final boolean playSound = i == 0;
				final boolean refreshScore = i == 0;
				launchCoinAnimation(beforeChildCount,
									i,
									coinsPos,
									R.drawable.ic_puzzle_gold_coin_new_48dp,
									itemSize,
									itemOuterSize,
									coinsPositionMock,
									txtGameCoins,
									playSound,
									refreshScore,
									hideTitleWhenDone,
									animateAlphaChange,
									callback);
			}
					   
			for (int i = 0; i < starCounter; i++) {
				final boolean refreshScore = i == 0;
				launchCoinAnimation(beforeChildCount,
									i,
									starsPos,
									R.drawable.ic_puzzle_gold_star_48dp,
									itemSize,
									itemOuterSize,
									starsPositionMock,
									txtGameStars,
									false,
									refreshScore,
									hideTitleWhenDone,
									animateAlphaChange,
									callback);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
			
			if (callback != null) {
				callback.onResult(false);
			}
		}
	}
	
	/**
	 * Adds one image particle to mainContainer and animates it from source to target with a
	 * staggered start, removing it at the end. itemSize must be at least 2, because
	 * nextInt(itemSize / 2) throws for zero; that exception is caught and reported to callback as
	 * false.
	 */
	private void launchCoinAnimation(final int beforeChildCount, final int itemIndex, final Rect coinsPos, final int coinResId, final int itemSize, final int itemOuterSize, Rect targetPos, final LabelView txtScore, final boolean playSound, final boolean refreshScore, final boolean hideTitleWhenDone, boolean animateAlphaChange, final ResultCallback callback) {
		try {
			//Define view
			final ImageView flyImage = new ImageView(CustomAppThemedActivityBase.this);
			flyImage.setImageResource(coinResId);
			// A random offset below half the particle size is added to both start coordinates, so
			// a batch does not stack exactly; itemSize 105 gives 0 to 51 pixels.
			int randomModifier = new Random().nextInt(itemSize / 2);
			
			//Start from the source position or from the container center
			int startLeft = coinsPos.left == 0 ? mainContainer.getWidth() / 2 : coinsPos.left;
			int startTop = coinsPos.top == 0 ? mainContainer.getHeight() / 2 : coinsPos.top;
			startLeft += randomModifier;
			startTop += randomModifier;
	
			//Target position
			int endLeft = targetPos.left;
			int endTop = targetPos.top;
					
			//Place particle at start position
			FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(itemSize, itemOuterSize);
			// Global screen coordinates are used directly as margins inside mainContainer. The
			// particle starts fully transparent and appears only when its fade-in begins after the
			// delay.
			par.leftMargin = startLeft;
			par.topMargin = startTop;
			flyImage.setLayoutParams(par);
			flyImage.setAlpha(0f);
			flyImage.setAdjustViewBounds(true);
			flyImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mainContainer.addView(flyImage);
			
			//Wait a short time before animating
			final long MIN_INTERVAL = 95; //in ms
			// The start delay grows by 95 ms per index plus 23 ms times a random 0 to 5. For
			// example, index 3 with random 4 waits 285 + 92 = 377 ms, and index 9 waits 855 to 970
			// ms, so a batch of 10 spreads over about a second.
			long waitTime = itemIndex * MIN_INTERVAL;
			int randomTimeMultiplier = new Random().nextInt(6);
			waitTime += 23 * randomTimeMultiplier;

			//Create animation
			PropertyValuesHolder pvhPosX = PropertyValuesHolder.ofFloat("translationX", 0, endLeft - startLeft);
			PropertyValuesHolder pvhPosY = PropertyValuesHolder.ofFloat("translationY", 0, endTop - startTop);
			ObjectAnimator animateLeft = ObjectAnimator.ofPropertyValuesHolder(flyImage, pvhPosX, pvhPosY);
			animateLeft.setInterpolator(new DecelerateInterpolator());
			animateLeft.setDuration(950);
			animateLeft.setStartDelay(waitTime);
			animateLeft.setRepeatCount(0);
			animateLeft.setRepeatMode(ValueAnimator.RESTART);
			
			//Scale up while moving
			pvhPosX = PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1.3f);
			pvhPosY = PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1.3f);
			ObjectAnimator animateScaleUp = ObjectAnimator.ofPropertyValuesHolder(flyImage, pvhPosX, pvhPosY);
			animateScaleUp.setDuration(475);
			animateScaleUp.setStartDelay(waitTime);
			animateScaleUp.setRepeatCount(0);
			animateScaleUp.setRepeatMode(ValueAnimator.RESTART);
	
			//Shrink back after scaling up
			pvhPosX = PropertyValuesHolder.ofFloat("scaleX", 1.2f, 0.8f);
			pvhPosY = PropertyValuesHolder.ofFloat("scaleY", 1.2f, 0.8f);
			ObjectAnimator animateScaleDown = ObjectAnimator.ofPropertyValuesHolder(flyImage, pvhPosX, pvhPosY);
			animateScaleDown.setDuration(475);
			animateScaleDown.setStartDelay(0);
			animateScaleDown.setRepeatCount(0);
			animateScaleDown.setRepeatMode(ValueAnimator.RESTART);

			//Fade in
			ObjectAnimator animateOpacity = ObjectAnimator.ofFloat(flyImage, "alpha", 0, 1);
			// The fade-in takes 633 ms when animateAlphaChange is set, as createRewardBurst
			// requests. Otherwise it takes 47 ms, which is nearly instant for the bonus collect
			// flight.
			if (animateAlphaChange) {
				animateOpacity.setDuration(633);
			} else {
				animateOpacity.setDuration(47);
			}
			animateOpacity.setStartDelay(waitTime);
			animateOpacity.setRepeatCount(0);
			animateOpacity.setRepeatMode(ValueAnimator.RESTART);

			//Join animations with delays
			AnimatorSet set = new AnimatorSet();
			set.playTogether(animateLeft, animateScaleUp, animateOpacity);
			set.play(animateScaleDown).after(animateScaleUp);
			set.playTogether(animateScaleDown);
			set.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
			set.start();
			// The listener fires when the whole set ends. The particle removes itself first, so
			// the child-count check below already sees it gone; sound and label refresh follow
			// only for the flagged particle. The new label text is read from the database at the
			// moment the particle lands.
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						super.onAnimationEnd(animation);
						flyImage.clearAnimation();
						mainContainer.removeView(flyImage);
						
						//Play coin sound only once
						if (playSound) {
							playSound(50, "coin_purchase");
						}
						
						//Swap text only for the first item
						if (refreshScore) {
							String coins = getResourceLabelText(txtScore);
							swapLabelText(txtScore, coins);
						}
						
						//Check if all particles are finished
						checkParticlesFinished(beforeChildCount, hideTitleWhenDone, callback);
					} catch (Exception e) {
						AppUtils.logException(e);

						if (callback != null) {
							callback.onResult(false);
						}
					}
				}
			});
		} catch (Exception e) {
			AppUtils.logException(e);
			
			if (callback != null) {
				callback.onResult(false);
			}
		}
	}
	
	/**
	 * Maps a counter label to its database value: the coin label gives coins, and any other label
	 * gives total stars. With a null label or an uninitialised database it returns an empty
	 * string, which swapLabelText then displays.
	 */
	private String getResourceLabelText(LabelView scoreLabel) {
		if (scoreLabel != null && PuzzleListDatabase.isInitialized()) {
			//Get score label text
			if (scoreLabel == txtGameCoins) {
				return String.valueOf(PuzzleListDatabase.peekInstance().getCoins());
			} else {
				return String.valueOf(PuzzleListDatabase.peekInstance().getTotalStars());
			}
		}
		
		return "";
	}
	
	/**
	 * Runs after each particle removal, but completes only when mainContainer is back to the child
	 * count recorded before launch, which happens on the last removal. It then optionally hides
	 * the title bar and reports true.
	 */
	private void checkParticlesFinished(final int beforeChildCount, final boolean hideTitleWhenDone, final ResultCallback callback) {
		if (mainContainer.getChildCount() == beforeChildCount) {
			if (hideTitleWhenDone) {
				hideTitleBar();
			}
			
			if (callback != null) {
				callback.onResult(true);
			}
		}
	}
	
	/**
	 * Builds a fresh one-button dialog on every call. The question is always set and the footer
	 * only when it is non-empty; only an OK label and check icon are configured, and the negative
	 * and neutral buttons are hidden.
	 */
	private void showMessageDialog(final String question, final String footer, final ResultCallback callback) {
		messageDialog = new ConfirmationDialog(CustomAppThemedActivityBase.this, true, new ConfirmationDialog.ConfirmationListener() {
			@Override
			public void onDismissed() {
				if (callback != null) {
					callback.onResult(true);
				}
			}
			
			// A response dismisses the stored dialog. The callback fires from onDismissed, and
			// this method calls it directly only when no dialog is stored.
			@Override
			public void onResponse(String resultId) {
				if (messageDialog != null) {
					messageDialog.dismiss();
				} else {
					if (callback != null) {
						callback.onResult(true);
					}
				}
			}
		});
		
		messageDialog.configure(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
		messageDialog.setQuestionPlainText(question);
		messageDialog.hideNegativeButtons();
		messageDialog.hideNeutralButtons();

		if (footer != null && !footer.isEmpty()) {
			messageDialog.setFooterPlainText(footer);
		}
		
		messageDialog.show();
	}
	
	/**
	 * Counterpart of setBodyVisibilityHideLoading: sets the body visibility and shows the spinner,
	 * on the main thread.
	 */
	public void setBodyVisibilityShowLoading(final int visibility) {
		if (isOnMainThread()) {
			bodyContainer.setVisibility(visibility);
			loadingIndicator.show();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					bodyContainer.setVisibility(visibility);
					loadingIndicator.show();
				}
			});
		}
	}
	
	/**
	 * Starts three emitters at targetItem: gold flares and white flashes built with length minus
	 * 50 ms, and booster icons built with the full length. burstLevel goes both to each
	 * constructor and to emitFrom; length 1000 gives the flares 950.
	 */
	public void showBoosterBurst(View targetItem, int burstLevel, long length) {
		long flickerLength = length - 50;
		
		//Gold flare
		ParticleEmitter coinBurst = new ParticleEmitter(this, burstLevel, R.drawable.ic_four_flare_gold_48dp, flickerLength);
		coinBurst.setScaleRange(0.6f, 1.2f);
		coinBurst.setSpeedRange(0.1f, 0.25f);
		coinBurst.setRotationRange(90, 180);
		coinBurst.setDuration(175, new AccelerateInterpolator());
		coinBurst.emitFrom(targetItem, burstLevel);
		
		//Booster
		ParticleEmitter boosterSmall = new ParticleEmitter(this, burstLevel, R.drawable.ic_reward_booster_alt_on_96dp, length);
		boosterSmall.setScaleRange(0.2f, 0.5f);
		boosterSmall.setSpeedRange(0.1f, 0.25f);
		boosterSmall.setRotationRange(45, 135);
		boosterSmall.setDuration(200, new AccelerateInterpolator());
		boosterSmall.emitFrom(targetItem, burstLevel);
		
		//Flash white flare
		ParticleEmitter whiteBurst = new ParticleEmitter(this, burstLevel, R.drawable.ic_one_flare_white_48dp, flickerLength);
		whiteBurst.setScaleRange(0.5f, 1.0f);
		whiteBurst.setSpeedRange(0.1f, 0.25f);
		whiteBurst.setRotationRange(90, 180);
		whiteBurst.setDuration(175, new AccelerateInterpolator());
		whiteBurst.emitFrom(targetItem, burstLevel);
	}
		
	/**
	 * A lighter flare: gold at the full level and white at a quarter of it, using integer
	 * division. Level 10 gives 2 white, and any level below 4 passes 0.
	 */
	private void createLightFlareBurst(View targetView, int burstLevel, long length) {
		int quarterLevel = burstLevel / 4;
		
		//Gold flare
		ParticleEmitter flareBurst = new ParticleEmitter(this, burstLevel, R.drawable.ic_four_flare_gold_48dp, length);
		flareBurst.setScaleRange(0.6f, 1.2f);
		flareBurst.setSpeedRange(0.1f, 0.25f);
		flareBurst.setRotationRange(90, 180);
		flareBurst.setDuration(175, new AccelerateInterpolator());
		flareBurst.emitFrom(targetView, burstLevel);
		
		//Flash white flare
		ParticleEmitter whiteBurst = new ParticleEmitter(this, quarterLevel, R.drawable.ic_one_flare_white_48dp, length - 50);
		whiteBurst.setScaleRange(0.5f, 1.0f);
		whiteBurst.setSpeedRange(0.1f, 0.25f);
		whiteBurst.setRotationRange(90, 180);
		whiteBurst.setDuration(175, new AccelerateInterpolator());
		whiteBurst.emitFrom(targetView, quarterLevel);
	}
	
	/**
	 * Both flare layers use triple the level and the icon layer uses the plain level. Level 4 with
	 * length 950, as the returning reward button uses, gives 12 flares built with 900 ms and 4
	 * icons built with 950 ms.
	 */
	public void createDailyRewardBurst(View targetItem, int burstLevel, long length) {
		int tripleLevel = 3 * burstLevel;
		
		long flickerLength = length - 50;
		
		//Small flare
		ParticleEmitter coinBurst = new ParticleEmitter(this, tripleLevel, R.drawable.ic_four_flare_gold_48dp, flickerLength);
		coinBurst.setScaleRange(0.6f, 1.2f);
		coinBurst.setSpeedRange(0.1f, 0.25f);
		coinBurst.setRotationRange(90, 180);
		coinBurst.setDuration(175, new AccelerateInterpolator());
		coinBurst.emitFrom(targetItem, tripleLevel);

		//Small shape
		ParticleEmitter boosterSmall = new ParticleEmitter(this, burstLevel, R.drawable.ic_daily_reward_1_48dp, length);
		boosterSmall.setScaleRange(0.2f, 0.9f);
		boosterSmall.setSpeedRange(0.1f, 0.25f);
		boosterSmall.setRotationRange(45, 135);
		boosterSmall.setDuration(200, new AccelerateInterpolator());
		boosterSmall.emitFrom(targetItem, burstLevel);
		
		//Flash white flare
		ParticleEmitter whiteBurst = new ParticleEmitter(this, tripleLevel, R.drawable.ic_one_flare_white_48dp, flickerLength);
		whiteBurst.setScaleRange(0.5f, 1.0f);
		whiteBurst.setSpeedRange(0.1f, 0.25f);
		whiteBurst.setRotationRange(90, 180);
		whiteBurst.setDuration(175, new AccelerateInterpolator());
		whiteBurst.emitFrom(targetItem, tripleLevel);
	}
	
	//Generic burst with a custom drawable
	public void createSimpleBurst(View targetItem, int burstLevel, int burstId, long length) {
		//Small shape
		ParticleEmitter boosterSmall = new ParticleEmitter(this, burstLevel, burstId, length);
		boosterSmall.setScaleRange(0.3f, 0.7f);
		boosterSmall.setSpeedRange(0.1f, 0.25f);
		boosterSmall.setRotationRange(45, 135);
		boosterSmall.setDuration(200, new AccelerateInterpolator());
		boosterSmall.emitFrom(targetItem, burstLevel);
	}
	
	/**
	 * Gold flares use the full level, coins a third and white flares a quarter, all by integer
	 * division. Level 12 gives 12, 4 and 3; the coin and white layers are built 100 ms and 50 ms
	 * shorter.
	 */
	public void createCoinBurst(View targetView, int burstLevel, long length, boolean emitScoreBurst) {
		int thirdLevel = burstLevel / 3;
		int quarterLevel = burstLevel / 4;
		
		//Gold flare
		ParticleEmitter starBurst = new ParticleEmitter(this, burstLevel, R.drawable.ic_four_flare_gold_48dp, length);
		starBurst.setScaleRange(0.6f, 1.2f);
		starBurst.setSpeedRange(0.1f, 0.25f);
		starBurst.setRotationRange(90, 180);
		starBurst.setDuration(175, new AccelerateInterpolator());
		starBurst.emitFrom(targetView, burstLevel);
		
		//Coins
		ParticleEmitter coinBurst = new ParticleEmitter(this, thirdLevel, R.drawable.ic_puzzle_gold_coin_new_48dp, length - 100);
		coinBurst.setScaleRange(0.2f, 0.5f);
		coinBurst.setSpeedRange(0.1f, 0.25f);
		coinBurst.setRotationRange(45, 135);
		coinBurst.setDuration(200, new AccelerateInterpolator());
		coinBurst.emitFrom(targetView, thirdLevel);
		
		//Flash white flare
		ParticleEmitter whiteBurst = new ParticleEmitter(this, quarterLevel, R.drawable.ic_one_flare_white_48dp, length - 50);
		whiteBurst.setScaleRange(0.5f, 1.0f);
		whiteBurst.setSpeedRange(0.1f, 0.25f);
		whiteBurst.setRotationRange(90, 180);
		whiteBurst.setDuration(175, new AccelerateInterpolator());
		whiteBurst.emitFrom(targetView, quarterLevel);
				   
		//Emit additional score burst if needed
		if (emitScoreBurst) {
			// The three layers are repeated on the coin counter only when both its holder and the
			// title bar are visible, so no burst appears at a hidden counter.
			if (pnlScoreCoinsHolder.getVisibility() == View.VISIBLE) {
				if (titleContainer.getVisibility() == View.VISIBLE) {
					//Gold flare
					ParticleEmitter coinBurstScore = new ParticleEmitter(this, burstLevel, R.drawable.ic_four_flare_gold_48dp, length);
					coinBurstScore.setScaleRange(0.6f, 1.2f);
					coinBurstScore.setSpeedRange(0.1f, 0.25f);
					coinBurstScore.setRotationRange(90, 180);
					coinBurstScore.setDuration(175, new AccelerateInterpolator());
					coinBurstScore.emitFrom(pnlScoreCoinsHolder, burstLevel);
					
					//Coins
					ParticleEmitter coinScore = new ParticleEmitter(this, thirdLevel, R.drawable.ic_puzzle_gold_coin_new_48dp, length - 100);	
					coinScore.setScaleRange(0.2f, 0.5f);
					coinScore.setSpeedRange(0.1f, 0.25f);
					coinScore.setRotationRange(45, 135);
					coinScore.setDuration(200, new AccelerateInterpolator());
					coinScore.emitFrom(pnlScoreCoinsHolder, thirdLevel);
					
					//Flash white flare
					ParticleEmitter whiteScore = new ParticleEmitter(this, quarterLevel, R.drawable.ic_one_flare_white_48dp, length - 50);
					whiteScore.setScaleRange(0.5f, 1.0f);
					whiteScore.setSpeedRange(0.1f, 0.25f);
					whiteScore.setRotationRange(90, 180);
					whiteScore.setDuration(175, new AccelerateInterpolator());
					whiteScore.emitFrom(pnlScoreCoinsHolder, quarterLevel);
				}
			}
		}
	}
	
	//Play reward animation for coins and stars based on input
	public void createRewardBurst(View targetView, int burstLevel, long length, boolean emitScoreBurst, boolean reducePower) {
		// With reducePower and no score burst, ten coin particles fly from a 48 dp square at the
		// target's centre to the coin counter, and a lighter flare plays. Otherwise the full coin
		// burst runs. At 3 pixels per dp the square is 144 pixels, so its left is centerX minus
		// 72. No stars fly and no callback is passed.
		if (reducePower && !emitScoreBurst) {
			Rect coinPosition = new Rect();
			targetView.getGlobalVisibleRect(coinPosition);
	
			//Always move to a part of the target
			final int itemSize = AppUtils.dpToPx(this, 48);
			final int barrierEdge = itemSize / 2;
			Rect endPosition = new Rect(coinPosition.centerX() - barrierEdge,
										coinPosition.centerY() - barrierEdge,
										coinPosition.centerX() + barrierEdge,
										coinPosition.centerY() + barrierEdge);
			
			// The same rectangle is passed as both sources with 0 stars, and true selects the
			// slower 633 ms fade-in.
			animateRewardParticles(endPosition, 10, endPosition, 0, !isTitleBarShown, true, null);
			createLightFlareBurst(targetView, burstLevel, length);
		} else {
			createCoinBurst(targetView, burstLevel, length, emitScoreBurst);
		}
	}
	
	/**
	 * Shows the welcome hint at targetView only if the bubble is not already visible and the title
	 * bar is. Returns true when shown, and false otherwise or after a logged exception.
	 */
	public boolean showWelcomeHint(View targetView, long startTime, long endTime) {
		try {
			if (speechBubble != null && !speechBubble.isBubbleVisible() && titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
				speechBubble.showAt(R.string.start_playing_welcome_hint, 148, 95, targetView, 8, 4, startTime, endTime, true, true, R.drawable.speech_bubble_right);
				return true;
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		
		return false;
	 }
	
	/**
	 * Same guard as showWelcomeHint; the challenge message is anchored at the stars counter.
	 */
	public boolean showChallengeBubble(long startTime, long endTime) {
		try {
			if (speechBubble != null && !speechBubble.isBubbleVisible() && titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
				speechBubble.showAt(R.string.ready_for_challenge, 130, 90, txtGameStars, 5, 4, startTime, endTime, true, true, R.drawable.speech_bubble_up_right);
				return true;
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		
		return false;
	}
	
	/**
	 * Same guard as showWelcomeHint; the coin-protection message is anchored at the settings
	 * button.
	 */
	public boolean showCoinsProtectBubble(long startTime, long endTime) {
		try {
			if (speechBubble != null && !speechBubble.isBubbleVisible() && titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
				speechBubble.showAt(R.string.login_to_protect_coins, 130, 90, btnAppMenu, 5, -4, startTime, endTime, true, true, R.drawable.speech_bubble_up_right);
				return true;
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		
		return false;
	}
	
	/**
	 * Shows the overlay from any thread, starting its spinner and label shimmer; hidePleaseWait
	 * undoes all three.
	 */
	public void showPleaseWait() {
		if (isOnMainThread()) {
			parentWaitHolder.setVisibility(View.VISIBLE);
			parentWaitIndicator.show();
			parentWaitLabel.startShimmer(50, 1500, 0, ContextCompat.getColor(this, R.color.colorShimmer));
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					parentWaitHolder.setVisibility(View.VISIBLE);
					parentWaitIndicator.show();
					parentWaitLabel.startShimmer(50, 1500, 0, ContextCompat.getColor(CustomAppThemedActivityBase.this, R.color.colorShimmer));
				}
			});
		}
	}
	
	/**
	 * Thread-safe wrapper for showMessageDialog.
	 */
	public void showMessageDialogOnUi(final String question, final String footer, final ResultCallback callback) {
		if (isOnMainThread()) {
			showMessageDialog(question, footer, callback);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					showMessageDialog(question, footer, callback);
				}
			});
		}
	}
	
	/**
	 * Starts the heartbeat animation only while the button is visible; it replaces any animation
	 * already running on the button, such as a fade.
	 */
	public void pulseReturningReward() {
		try {
			if (btnReturningReward.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.infinite_heart_beat_anim);
				btnReturningReward.startAnimation(anim);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}
	
	/**
	 * Each seasonal factory builds three emitters, starts them on viewContainer and returns them
	 * for the caller to keep and cancel. Here, witches use a fixed count of 2 and pumpkins 6,
	 * while leaves take standardAmount and emit with twice standardLifetimeMultiplier. px and py
	 * are the last two arguments of every setSpeedModuleAndAngleRange call.
	 */
	private ArrayList createHalloweenParticles(View viewContainer, int standardAmount, int standardDuration, int px, int py, int standardLifetimeMultiplier) {
		ArrayList emitters = new ArrayList<>();
		
		ParticleEmitter witchEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   2,
														   R.drawable.ic_witch_2_48dp,
														   standardDuration);
		witchEmitter.setScaleRange(1.25f, 1.6f);
		witchEmitter.setSpeedModuleAndAngleRange(0.03f, 0.06f, px, py);
		witchEmitter.setAcceleration(0.000001f, 10);
		witchEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		witchEmitter.emit(viewContainer, 1, standardDuration);
		
		ParticleEmitter pumpkinEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   6,
														   R.drawable.ic_pumpkin_1_48dp,
														   standardDuration);
		pumpkinEmitter.setScaleRange(0.5f, 0.65f);
		pumpkinEmitter.setSpeedModuleAndAngleRange(0.03f, 0.06f, px, py);
		pumpkinEmitter.setAcceleration(0.000001f, 10);
		pumpkinEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		pumpkinEmitter.emit(viewContainer, 1, standardDuration);
		
		ParticleEmitter leafEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_leaf_6_48dp,
														   standardDuration);
		leafEmitter.setScaleRange(0.5f, 0.65f);
		leafEmitter.setSpeedModuleAndAngleRange(0.03f, 0.07f, px, py);
		leafEmitter.setRotationRange(30, 85);
		leafEmitter.setAcceleration(0.000001f, 10);
		leafEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		leafEmitter.emit(viewContainer, standardLifetimeMultiplier * 2, standardDuration);
		
		emitters.add(witchEmitter);
		emitters.add(pumpkinEmitter);
		emitters.add(leafEmitter);
		
		return emitters;
	}


	/**
	 * Balloons use a fixed count of 4. Gold and white flares take standardAmount and emit with
	 * twice the multiplier.
	 */
	private ArrayList createNewYearParticles(View viewContainer, int standardAmount, int standardDuration, int px, int py, int standardLifetimeMultiplier) {
		ArrayList emitters = new ArrayList<>();
		
		ParticleEmitter balloonEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   4,
														   R.drawable.ic_balloon_1_48dp,
														   standardDuration);
		balloonEmitter.setScaleRange(1.2f, 1.6f);
		balloonEmitter.setSpeedModuleAndAngleRange(0.03f, 0.055f, px, py);
		balloonEmitter.setAcceleration(0.000001f, 10);
		balloonEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		balloonEmitter.emit(viewContainer, 1, standardDuration);
		
		ParticleEmitter flareGoldEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_one_flare_gold_48dp,
														   standardDuration);
		flareGoldEmitter.setScaleRange(0.5f, 0.85f);
		flareGoldEmitter.setSpeedModuleAndAngleRange(0.05f, 0.085f, px, py);
		flareGoldEmitter.setRotationRange(40, 80);
		flareGoldEmitter.setAcceleration(0.000001f, 10);
		flareGoldEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		flareGoldEmitter.emit(viewContainer, standardLifetimeMultiplier * 2, standardDuration);
		
		ParticleEmitter flareWhiteEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_one_flare_white_48dp,
														   standardDuration);
		flareWhiteEmitter.setScaleRange(0.5f, 0.85f);
		flareWhiteEmitter.setSpeedModuleAndAngleRange(0.05f, 0.085f, px, py);
		flareWhiteEmitter.setRotationRange(40, 80);
		flareWhiteEmitter.setAcceleration(0.000001f, 10);
		flareWhiteEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		flareWhiteEmitter.emit(viewContainer, standardLifetimeMultiplier * 2, standardDuration);
		
		emitters.add(balloonEmitter);
		emitters.add(flareGoldEmitter);
		emitters.add(flareWhiteEmitter);
		
		return emitters;
	}


	/**
	 * Love icons use a fixed count of 4. Both rose layers take standardAmount and emit with the
	 * plain multiplier.
	 */
	private ArrayList createValentineParticles(View viewContainer, int standardAmount, int standardDuration, int px, int py, int standardLifetimeMultiplier) {
		ArrayList emitters = new ArrayList<>();
		
		ParticleEmitter loveEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   4,
														   R.drawable.ic_love_2_48dp,
														   standardDuration);
		loveEmitter.setScaleRange(0.9f, 1.2f);
		loveEmitter.setSpeedModuleAndAngleRange(0.035f, 0.055f, px, py);
		loveEmitter.setAcceleration(0.000001f, 10);
		loveEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		loveEmitter.emit(viewContainer, 1, standardDuration);
		
		ParticleEmitter rose1Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_rose_2_48dp,
														   standardDuration);
		rose1Emitter.setScaleRange(0.7f, 0.9f);
		rose1Emitter.setSpeedModuleAndAngleRange(0.045f, 0.085f, px, py);
		rose1Emitter.setRotationRange(30, 85);
		rose1Emitter.setAcceleration(0.000001f, 10);
		rose1Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		rose1Emitter.emit(viewContainer, standardLifetimeMultiplier, standardDuration);
		
		ParticleEmitter rose2Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_rose_1_48dp,
														   standardDuration);
		rose2Emitter.setScaleRange(0.5f, 0.7f);
		rose2Emitter.setSpeedModuleAndAngleRange(0.045f, 0.075f, px, py);
		rose2Emitter.setRotationRange(30, 85);
		rose2Emitter.setAcceleration(0.000001f, 10);
		rose2Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		rose2Emitter.emit(viewContainer, standardLifetimeMultiplier, standardDuration);
		
		emitters.add(loveEmitter);
		emitters.add(rose1Emitter);
		emitters.add(rose2Emitter);
		
		return emitters;
	}


	/**
	 * Leaves take standardAmount and emit with twice the multiplier; turkeys use a fixed 2, and
	 * pumpkins take standardAmount but emit with 1.
	 */
	private ArrayList createThanksgivingParticles(View viewContainer, int standardAmount, int standardDuration, int px, int py, int standardLifetimeMultiplier) {
		ArrayList emitters = new ArrayList<>();
		
		ParticleEmitter leaf6Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_leaf_6_48dp,
														   standardDuration);
		leaf6Emitter.setScaleRange(0.65f, 0.7f);
		leaf6Emitter.setSpeedModuleAndAngleRange(0.03f, 0.07f, px, py);
		leaf6Emitter.setRotationRange(30, 85);
		leaf6Emitter.setAcceleration(0.000001f, 10);
		leaf6Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		leaf6Emitter.emit(viewContainer, standardLifetimeMultiplier * 2, standardDuration);
		
		ParticleEmitter turkeyEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   2,
														   R.drawable.ic_turkey_3_48dp,
														   standardDuration);
		turkeyEmitter.setScaleRange(1.05f, 1.45f);
		turkeyEmitter.setSpeedModuleAndAngleRange(0.04f, 0.075f, px, py);
		turkeyEmitter.setAcceleration(0.000001f, 10);
		turkeyEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		turkeyEmitter.emit(viewContainer, 1, standardDuration);
		
		ParticleEmitter pumpkinEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_pumpkin_3_48dp,
														   standardDuration);
		pumpkinEmitter.setScaleRange(0.5f, 0.6f);
		pumpkinEmitter.setSpeedModuleAndAngleRange(0.04f, 0.07f, px, py);
		pumpkinEmitter.setRotationRange(30, 85);
		pumpkinEmitter.setAcceleration(0.000001f, 10);
		pumpkinEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		pumpkinEmitter.emit(viewContainer, 1, standardDuration);
		
		emitters.add(leaf6Emitter);
		emitters.add(turkeyEmitter);
		emitters.add(pumpkinEmitter);
		
		return emitters;
	}


	/**
	 * All three flower layers take standardAmount. The largest emits with twice the multiplier,
	 * the middle with the plain multiplier and the smallest with 1.
	 */
	private ArrayList createSpringParticles(View viewContainer, int standardAmount, int standardDuration, int px, int py, int standardLifetimeMultiplier) {
		ArrayList emitters = new ArrayList<>();
		
		ParticleEmitter flower4Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_flower_4_48dp,
														   standardDuration);
		flower4Emitter.setScaleRange(1.0f, 1.3f);
		flower4Emitter.setSpeedModuleAndAngleRange(0.04f, 0.06f, px, py);
		flower4Emitter.setAcceleration(0.000001f, 10);
		flower4Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		flower4Emitter.emit(viewContainer, standardLifetimeMultiplier * 2, standardDuration);
		
		ParticleEmitter flower2Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_flower_2_48dp,
														   standardDuration);
		flower2Emitter.setScaleRange(0.6f, 0.8f);
		flower2Emitter.setSpeedModuleAndAngleRange(0.05f, 0.085f, px, py);
		flower2Emitter.setRotationRange(30, 85);
		flower2Emitter.setAcceleration(0.000001f, 10);
		flower2Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		flower2Emitter.emit(viewContainer, standardLifetimeMultiplier, standardDuration);
		
		ParticleEmitter flower1Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_flower_1_48dp,
														   standardDuration);
		flower1Emitter.setScaleRange(0.5f, 0.7f);
		flower1Emitter.setSpeedModuleAndAngleRange(0.045f, 0.075f, px, py);
		flower1Emitter.setRotationRange(30, 85);
		flower1Emitter.setAcceleration(0.000001f, 10);
		flower1Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		flower1Emitter.emit(viewContainer, 1, standardDuration);
		
		emitters.add(flower4Emitter);
		emitters.add(flower2Emitter);
		emitters.add(flower1Emitter);
		
		return emitters;
	}


	/**
	 * Three small snowflake layers scaled 0.2 to 0.3, all emitting with the plain multiplier; the
	 * middle call in playSeasonalAnimation passes 30 and 3.
	 */
	private ArrayList createSnowfallParticles(View viewContainer, int standardAmount, int standardDuration, int px, int py, int standardLifetimeMultiplier) {
		ArrayList emitters = new ArrayList<>();
		
		ParticleEmitter snowFlake3Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_snow_flake_3_48dp,
														   standardDuration);
		snowFlake3Emitter.setScaleRange(0.2f, 0.3f);
		snowFlake3Emitter.setSpeedModuleAndAngleRange(0.03f, 0.05f, px, py);
		snowFlake3Emitter.setRotationRange(30, 85);
		snowFlake3Emitter.setAcceleration(0.000001f, 10);
		snowFlake3Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		snowFlake3Emitter.emit(viewContainer, standardLifetimeMultiplier, standardDuration);
		
		ParticleEmitter snowFlake4Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_snow_flake_4_48dp,
														   standardDuration);
		snowFlake4Emitter.setScaleRange(0.2f, 0.3f);
		snowFlake4Emitter.setSpeedModuleAndAngleRange(0.03f, 0.06f, px, py);
		snowFlake4Emitter.setRotationRange(30, 85);
		snowFlake4Emitter.setAcceleration(0.000001f, 10);
		snowFlake4Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		snowFlake4Emitter.emit(viewContainer, standardLifetimeMultiplier, standardDuration);
		
		ParticleEmitter snowFlake1Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_snow_flake_1_48dp,
														   standardDuration);
		snowFlake1Emitter.setScaleRange(0.2f, 0.3f);
		snowFlake1Emitter.setSpeedModuleAndAngleRange(0.03f, 0.05f, px, py);
		snowFlake1Emitter.setRotationRange(30, 85);
		snowFlake1Emitter.setAcceleration(0.000001f, 10);
		snowFlake1Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		snowFlake1Emitter.emit(viewContainer, standardLifetimeMultiplier, standardDuration);
		
		emitters.add(snowFlake3Emitter);
		emitters.add(snowFlake4Emitter);
		emitters.add(snowFlake1Emitter);
		
		return emitters;
	}


	/**
	 * Three leaf layers that differ only in drawable, all emitting with the plain multiplier.
	 */
	private ArrayList createLeafParticles(View viewContainer, int standardAmount, int standardDuration, int px, int py, int standardLifetimeMultiplier) {
		ArrayList emitters = new ArrayList<>();
		
		ParticleEmitter leaf7Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_leaf_7_48dp,
														   standardDuration);
		leaf7Emitter.setScaleRange(0.55f, 0.65f);
		leaf7Emitter.setSpeedModuleAndAngleRange(0.03f, 0.07f, px, py);
		leaf7Emitter.setRotationRange(30, 85);
		leaf7Emitter.setAcceleration(0.000001f, 10);
		leaf7Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		leaf7Emitter.emit(viewContainer, standardLifetimeMultiplier, standardDuration);
		
		ParticleEmitter leaf6Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_leaf_6_48dp,
														   standardDuration);
		leaf6Emitter.setScaleRange(0.55f, 0.65f);
		leaf6Emitter.setSpeedModuleAndAngleRange(0.03f, 0.07f, px, py);
		leaf6Emitter.setRotationRange(30, 85);
		leaf6Emitter.setAcceleration(0.000001f, 10);
		leaf6Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		leaf6Emitter.emit(viewContainer, standardLifetimeMultiplier, standardDuration);
		
		ParticleEmitter leaf4Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_leaf_4_48dp,
														   standardDuration);
		leaf4Emitter.setScaleRange(0.55f, 0.65f);
		leaf4Emitter.setSpeedModuleAndAngleRange(0.03f, 0.07f, px, py);
		leaf4Emitter.setRotationRange(30, 85);
		leaf4Emitter.setAcceleration(0.000001f, 10);
		leaf4Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		leaf4Emitter.emit(viewContainer, standardLifetimeMultiplier, standardDuration);
		
		emitters.add(leaf7Emitter);
		emitters.add(leaf6Emitter);
		emitters.add(leaf4Emitter);
		
		return emitters;
	}


	/**
	 * All three summer layers use fixed counts of 4, 6 and 3 and emit with 1.
	 */
	private ArrayList createSummerParticles(View viewContainer, int standardAmount, int standardDuration, int px, int py, int standardLifetimeMultiplier) {
		ArrayList emitters = new ArrayList<>();
		
		ParticleEmitter summerOneEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   4,
														   R.drawable.ic_summer_1_48dp,
														   standardDuration);
		summerOneEmitter.setScaleRange(0.8f, 0.9f);
		summerOneEmitter.setSpeedModuleAndAngleRange(0.035f, 0.06f, px, py);
		summerOneEmitter.setAcceleration(0.000001f, 10);
		summerOneEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		summerOneEmitter.emit(viewContainer, 1, standardDuration);

		ParticleEmitter summerNineEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   6,
														   R.drawable.ic_summer_9_48dp,
														   standardDuration);
		summerNineEmitter.setScaleRange(1.0f, 1.4f);
		summerNineEmitter.setSpeedModuleAndAngleRange(0.025f, 0.05f, px, py);
		summerNineEmitter.setAcceleration(0.000001f, 10);
		summerNineEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		summerNineEmitter.emit(viewContainer, 1, standardDuration);

		ParticleEmitter summerSixEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   3,
														   R.drawable.ic_summer_6_48dp,
														   standardDuration);
		summerSixEmitter.setScaleRange(0.75f, 0.85f);
		summerSixEmitter.setSpeedModuleAndAngleRange(0.035f, 0.06f, px, py);
		summerSixEmitter.setRotationRange(30, 85);
		summerSixEmitter.setAcceleration(0.000001f, 10);
		summerSixEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		summerSixEmitter.emit(viewContainer, 1, standardDuration);

		emitters.add(summerOneEmitter);
		emitters.add(summerNineEmitter);
		emitters.add(summerSixEmitter);
		
		return emitters;   
	}


	/**
	 * Snowflakes scaled 0.2 to 0.4 emit with twice the multiplier, plus a Christmas layer that
	 * emits with 1.
	 */
	private ArrayList createXmasParticles(View viewContainer, int standardAmount, int standardDuration, int px, int py, int standardLifetimeMultiplier) {
		ArrayList emitters = new ArrayList<>();
		
		ParticleEmitter snowFlake3Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_snow_flake_3_48dp,
														   standardDuration);
		snowFlake3Emitter.setScaleRange(0.2f, 0.4f);
		snowFlake3Emitter.setSpeedModuleAndAngleRange(0.03f, 0.05f, px, py);
		snowFlake3Emitter.setRotationRange(30, 85);
		snowFlake3Emitter.setAcceleration(0.000001f, 10);
		snowFlake3Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		snowFlake3Emitter.emit(viewContainer, standardLifetimeMultiplier * 2, standardDuration);
		
		ParticleEmitter snowFlake4Emitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_snow_flake_4_48dp,
														   standardDuration);
		snowFlake4Emitter.setScaleRange(0.2f, 0.4f);
		snowFlake4Emitter.setSpeedModuleAndAngleRange(0.03f, 0.06f, px, py);
		snowFlake4Emitter.setRotationRange(30, 85);
		snowFlake4Emitter.setAcceleration(0.000001f, 10);
		snowFlake4Emitter.setDuration(standardDuration, new AccelerateInterpolator());
		snowFlake4Emitter.emit(viewContainer, standardLifetimeMultiplier * 2, standardDuration);
		
		ParticleEmitter xmasSevenEmitter = new ParticleEmitter(CustomAppThemedActivityBase.this,
														   standardAmount,
														   R.drawable.ic_xmas_7_48dp,
														   standardDuration);
		xmasSevenEmitter.setScaleRange(0.75f, 0.85f);
		xmasSevenEmitter.setSpeedModuleAndAngleRange(0.03f, 0.06f, px, py);
		xmasSevenEmitter.setRotationRange(30, 85);
		xmasSevenEmitter.setAcceleration(0.000001f, 10);
		xmasSevenEmitter.setDuration(standardDuration, new AccelerateInterpolator());
		xmasSevenEmitter.emit(viewContainer, 1, standardDuration);
		
		emitters.add(snowFlake3Emitter);
		emitters.add(snowFlake4Emitter);
		emitters.add(xmasSevenEmitter);
		
		return emitters;
	}
	
	/**
	 * Counterpart of hideTitleBar; it changes only the flag and the visibility and leaves the
	 * speech bubble alone.
	 */
	public void showTitleBar() {
		if (!isTitleBarShown) {
			isTitleBarShown = true;
			titleContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Places the title text between the left and right button groups, acting only when the holder
	 * is visible or was hidden for lack of room. It hides the text when the bar is not wider than
	 * both groups plus 200 dp. It left-aligns when either group plus 3 dp exceeds 35 percent of
	 * the bar, and otherwise centres it with extra padding on one side to offset the width
	 * difference.
	 */
	public void updateTitleLayout() {
		try {
			if (pnlTitleTextHolder.getVisibility() == View.VISIBLE || isTitleTextHolderHidden) {
				int padding = AppUtils.dpToPx(this, 3);
				int offset = AppUtils.dpToPx(this, 200);
				int pnlBtnInfoHolderWidth = pnlBtnInfoHolder.getWidth();
				int pnlBtnBackHolderWidth = pnlBtnBackHolder.getWidth();
				int parentWidth = titleContainer.getWidth();
	
				if (pnlBtnInfoHolderWidth > 0 && parentWidth > 0 && pnlBtnBackHolderWidth > 0) {
					//Validate if there is enough space in container
					if (parentWidth > pnlBtnBackHolderWidth + pnlBtnInfoHolderWidth + offset) {
						// At 3 pixels per dp, a 1080-pixel bar with groups of 150 and 100 passes,
						// since 1080 > 850. The limit is 378 and neither side exceeds it, so the
						// text is centred with padding 9 on the left and 150 - 100 + 9 = 59 on the
						// right.
						double maxSideWidth = parentWidth * 0.35;
						
						if (pnlBtnBackHolderWidth + padding > maxSideWidth || pnlBtnInfoHolderWidth + padding > maxSideWidth) {
							pnlTitleTextHolder.setGravity(Gravity.LEFT);
							pnlTitleTextHolder.setPadding(padding, 0, padding, 0);
							pnlTitleTextHolder.setVisibility(View.VISIBLE);
							isTitleTextHolderHidden = false;
						} else {
							pnlTitleTextHolder.setGravity(Gravity.CENTER);
		
							//Balance padding so the title stays centered
							if (pnlBtnBackHolderWidth >= pnlBtnInfoHolderWidth) {
								pnlTitleTextHolder.setPadding(padding, 0, pnlBtnBackHolderWidth - pnlBtnInfoHolderWidth + padding, 0);
							} else {
								pnlTitleTextHolder.setPadding(pnlBtnInfoHolderWidth - pnlBtnBackHolderWidth + padding, 0, padding, 0);
							}
		
							pnlTitleTextHolder.setVisibility(View.VISIBLE);
							isTitleTextHolderHidden = false;
						}
					} else {
						//Hide text if there is less than 200dp space
						pnlTitleTextHolder.setVisibility(View.GONE);
						isTitleTextHolderHidden = true;
					}
				} else {
					//Try to adjust defaults based on screen layout
					ScreenLayout currentLayout = ScreenLayout.detectLayout(this);
					// Unmeasured widths, as before the first layout pass, fall back to hiding the
					// text on phone portrait or unknown layouts and centring it on every other
					// layout.
					if (currentLayout == ScreenLayout.PHONE_PORTRAIT || currentLayout == ScreenLayout.UNKNOWN) {
						pnlTitleTextHolder.setVisibility(View.GONE);
						isTitleTextHolderHidden = true;
					} else {
						pnlTitleTextHolder.setGravity(Gravity.CENTER);
						pnlTitleTextHolder.setPadding(padding * 2, 0, padding, 0);
						pnlTitleTextHolder.setVisibility(View.VISIBLE);
						isTitleTextHolderHidden = false;
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}
	
	/**
	 * Skips the default back handling while the activity is finishing, and logs any exception that
	 * handling throws instead of propagating it.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (!super.isFinishing()) {
				super.onBackPressed();
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}
	
	/**
	 * Subclass layouts are inflated as children of bodyContainer rather than replacing the frame,
	 * which onCreate sets through super.setContentView. Call this after super.onCreate; if
	 * onCreate returned early, bodyContainer is null and the inflated view is attached to nothing.
	 */
	@Override
	public void setContentView(int layoutResID) {
		//Inflate custom content into body container
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutResID, bodyContainer);
	}
	
	/**
	 * After super, hides the title text at once and recomputes its layout 300 ms later, when the
	 * bar has its new width. It then forwards the change to the registered dialog, if any.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		//Hide title text now and
		//schedule layout update
		if (pnlTitleTextHolder != null) {
			if (pnlTitleTextHolder.getVisibility() == View.VISIBLE || isTitleTextHolderHidden) {
				isTitleTextHolderHidden = true;
				pnlTitleTextHolder.setVisibility(View.GONE);
				pnlTitleTextHolder.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateTitleLayout();
					}
				}, 300);
			}
		}

		if (configChangeListener != null) {
			configChangeListener.onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * Stops right after the parent's onCreate when isContentAllowed returns false, leaving every
	 * view field null. Otherwise it sets the frame chosen by layoutResId and binds it.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		if (!isContentAllowed()) {
			return;
		}

		//Initiate views
		super.setContentView(layoutResId);
		bindViews();
    }
	
	/**
	 * Clears mainContainer's background after the parent's onDestroy, so the view no longer
	 * references that drawable.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mainContainer != null) {
			mainContainer.setBackground(null);
		}
	}
	
	/**
	 * Cancels every seasonal emitter and empties the list, so none keeps running while the screen
	 * is paused; a later playSeasonalAnimation starts fresh ones.
	 */
	@Override
	public void onPause() {
		super.onPause();

		try {
			if (emitters != null) {
				//Stop current animations
				for (Object tmpEmitter : emitters) {
					((ParticleEmitter) tmpEmitter).cancel();
				}

				//Clear emitter list
				emitters.clear();
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Refreshes the counters without animation, so values changed while the screen was stopped
	 * show when it returns.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		//Refresh resource labels when activity starts
		refreshResourceLabelsOnUi(false);
	}

 	/**
 	 * Plays a seasonal particle show once per stored animation id, and only after more than 2
 	 * recorded app opens and more than 7,200,000 ms since the last show. A matching id stores the
 	 * current time, clears the id and starts emitter sets at the top-right, top-left and
 	 * top-middle holders. An unknown or empty id does nothing and leaves the settings untouched.
 	 */
 	public void playSeasonalAnimation() {
		try {
			//Display seasonal animation based on stored settings
	 		int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
	 		long lastSeasonalAnimationViewTime = SettingManager.getInstance(this).getLong("lastSeasonalAnimationViewTime", 0);
	 	
	 		if (appUsageCounter > 2) {
	 			long twoHoursPassed = 7200000; //in milliseconds
	 			// Three hours since the last show gives 10,800,000 ms, which passes the limit. On
	 			// first run, the stored 0 makes the age equal to the current epoch time, so it
	 			// also passes.
	 			long animationAge = new Date().getTime() - lastSeasonalAnimationViewTime;
	 			
	 			if (animationAge > twoHoursPassed) {
		 			String animationId = SettingManager.getInstance(this).getString("currentSeasonalAnimation", "");
	
	 				// Ids are matched ignoring case, and each branch clears the id before starting
	 				// emitters, so the same show does not repeat until a new id is stored.
	 				if (animationId.equalsIgnoreCase("snowFall")) {
	 					SettingManager.getInstance(this).putSetting("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
						SettingManager.getInstance(this).putSetting("currentSeasonalAnimation", "");
						
						// Each holder gets its own px and py pair: 90 and 175 on the right, 5 and
						// 90 on the left, -170 and 10 in the middle. The middle set uses a larger
						// amount and multiplier. Every returned emitter is added to the list so
						// onPause can cancel it.
						emitters.addAll(createSnowfallParticles(pnlTopRightHolder, 15, 8000, 90, 175, 2));
						emitters.addAll(createSnowfallParticles(pnlTopLeftHolder, 15, 8000, 5, 90, 2));
						emitters.addAll(createSnowfallParticles(pnlTopMiddleHolder, 30, 8000, -170, 10, 3));
	 				} else if (animationId.equalsIgnoreCase("leafFall")) {
	 					SettingManager.getInstance(this).putSetting("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
						SettingManager.getInstance(this).putSetting("currentSeasonalAnimation", "");
						
						emitters.addAll(createLeafParticles(pnlTopRightHolder, 15, 6000, 90, 175, 1));
						emitters.addAll(createLeafParticles(pnlTopLeftHolder, 15, 6000, 5, 90, 1));
						emitters.addAll(createLeafParticles(pnlTopMiddleHolder, 20, 6000, -170, 10, 2));
	 					SettingManager.getInstance(this).putSetting("currentSeasonalAnimation", "");
					} else if (animationId.equalsIgnoreCase("thanksGiving")) {
	 					SettingManager.getInstance(this).putSetting("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
						SettingManager.getInstance(this).putSetting("currentSeasonalAnimation", "");
						
						emitters.addAll(createThanksgivingParticles(pnlTopRightHolder, 15, 5000, 90, 175, 1));
						emitters.addAll(createThanksgivingParticles(pnlTopLeftHolder, 15, 5000, 5, 90, 1));
						emitters.addAll(createThanksgivingParticles(pnlTopMiddleHolder, 25, 5000, -170, 10, 2));
	 				} else if (animationId.equalsIgnoreCase("xmass")) {
	 					SettingManager.getInstance(this).putSetting("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
						SettingManager.getInstance(this).putSetting("currentSeasonalAnimation", "");
						
						emitters.addAll(createXmasParticles(pnlTopRightHolder, 20, 8000, 90, 175, 1));
						emitters.addAll(createXmasParticles(pnlTopLeftHolder, 20, 8000, 5, 90, 1));
						emitters.addAll(createXmasParticles(pnlTopMiddleHolder, 35, 8000, -170, 10, 2));
	 				} else if (animationId.equalsIgnoreCase("halloween")) {
	 					SettingManager.getInstance(this).putSetting("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
						SettingManager.getInstance(this).putSetting("currentSeasonalAnimation", "");
	 					
	 					//Set halloween icon when appropriate
	 					imgTitle.setImageResource(R.drawable.ic_ghost_1_48dp);
						
						emitters.addAll(createHalloweenParticles(pnlTopRightHolder, 10, 5000, 90, 175, 1));
						emitters.addAll(createHalloweenParticles(pnlTopLeftHolder, 10, 5000, 5, 90, 1));
						emitters.addAll(createHalloweenParticles(pnlTopMiddleHolder, 20, 5000, -170, 10, 2));
	 				} else if (animationId.equalsIgnoreCase("newYear")) {
	 					SettingManager.getInstance(this).putSetting("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
						SettingManager.getInstance(this).putSetting("currentSeasonalAnimation", "");
						
						emitters.addAll(createNewYearParticles(pnlTopRightHolder, 15, 5000, 90, 175, 1));
						emitters.addAll(createNewYearParticles(pnlTopLeftHolder, 15, 5000, 5, 90, 1));
						emitters.addAll(createNewYearParticles(pnlTopMiddleHolder, 30, 5000, -170, 10, 2));
	 				} else if (animationId.equalsIgnoreCase("valentine")) {
	 					SettingManager.getInstance(this).putSetting("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
						SettingManager.getInstance(this).putSetting("currentSeasonalAnimation", "");
						
						emitters.addAll(createValentineParticles(pnlTopRightHolder, 15, 5000, 90, 175, 1));
						emitters.addAll(createValentineParticles(pnlTopLeftHolder, 15, 5000, 5, 90, 1));
						emitters.addAll(createValentineParticles(pnlTopMiddleHolder, 30, 5000, -170, 10, 2));
	 				} else if (animationId.equalsIgnoreCase("springTime")) {
	 					SettingManager.getInstance(this).putSetting("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
						SettingManager.getInstance(this).putSetting("currentSeasonalAnimation", "");
						
						emitters.addAll(createSpringParticles(pnlTopRightHolder, 15, 5000, 90, 175, 1));
						emitters.addAll(createSpringParticles(pnlTopLeftHolder, 15, 5000, 5, 90, 1));
						emitters.addAll(createSpringParticles(pnlTopMiddleHolder, 25, 5000, -170, 10, 2));
	 				} else if (animationId.equalsIgnoreCase("summerTime")) {
	 					SettingManager.getInstance(this).putSetting("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
						SettingManager.getInstance(this).putSetting("currentSeasonalAnimation", "");
						
						emitters.addAll(createSummerParticles(pnlTopRightHolder, 10, 5000, 90, 175, 1));
						emitters.addAll(createSummerParticles(pnlTopLeftHolder, 10, 5000, 5, 90, 1));
						emitters.addAll(createSummerParticles(pnlTopMiddleHolder, 15, 5000, -170, 10, 2));
	 				}
	 			}
	 		}
 		} catch (Exception e) {
 			AppUtils.logException(e);
 		}
	}
}
