/*
 * Lists the app's languages in a dialog. Each LanguageItem is built from matching entries of the
 * code and name arrays, together with the current language. Tapping an item closes the dialog and
 * hands its code to LocaleHelper.setAppLanguage.
 */
package dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import app.config.LocaleHelper;
import app.config.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LanguageAdapter;
import tek.games.net.jigsawpuzzle.ui.components.LanguageItem;

/**
 * The app's language list; a choice is saved by LocaleHelper, which restarts the app in it.
 */
public class LanguageSettings extends SlideDownDialog {

    public LanguageSettings(final Activity activity) {
        super(activity, R.layout.dialog_app_language_selection, 250L, true, true, false, true);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);

        // The two arrays are read in parallel by index, so names needs at least as many entries as
        // codes.
        String[] codes = activity.getResources().getStringArray(R.array.app_language_codes);
        String[] names = activity.getResources().getStringArray(R.array.app_language_names);
        // With no saved choice, the device's default language counts as current.
        String current = SettingManager.getInstance(activity).getString("userSelectedAppLanguage", Locale.getDefault().getLanguage());
        ArrayList<LanguageItem> items = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            // Each item gets the current code so the adapter can compare it with the item's own
            // code.
            items.add(new LanguageItem(current, codes[i], names[i], R.drawable.ic_language_white_48dp));
        }
        RecyclerView list = findViewById(R.id.languageSelectionList);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        list.setAdapter(new LanguageAdapter(items, activity, new LanguageSelectionListener() {
            @Override
            public void onLanguageSelected(LanguageItem item) {
                // The dialog is closed first, so it is not left showing while the new language is
                // applied.
                dismiss();
                LocaleHelper.setAppLanguage(activity, item.getCode());
            }
        }));
    }

    public interface LanguageSelectionListener {
        void onLanguageSelected(LanguageItem item);
    }
}
