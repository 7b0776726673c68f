package dialogs;

import android.app.Activity;
import android.content.Context;

import ads.PersonalizedAdsConsentManager;

import tek.games.net.jigsawpuzzle.R;

/**
 * The app's own "personalized ads?" question, asked where no consent-management form is
 * available. The answer goes to PersonalizedAdsConsentManager.setAdsState; a restricted
 * question cannot be cancelled without an answer.
 */
public class OwnConsentDialog {

    private final ConfirmationDialog dialog;

    public OwnConsentDialog(final Context context, boolean restricted) {
        // Restricted means not cancelable, so an answer must be given.
        dialog = new ConfirmationDialog(context, !restricted, new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onResponse(String response) {
                // Any response but "Positive" (case ignored) limits personalized ads. The context
                // must be an Activity or this cast throws.
                PersonalizedAdsConsentManager.getOrCreate(context).setAdsState((Activity) context, response.equalsIgnoreCase("Positive"));
                dialog.dismiss();
            }

            @Override
            public void onDismissed() {
            }
        });
        dialog.configure(R.string.personalized_ads_title, -1, R.string.personalized_ads_question,
                R.string.personalized_ads_allow, -1, R.string.personalized_ads_limit, -1, -1, -1);
    }

    public void show() {
        dialog.show();
    }
}
