/*
 * A small debug screen that only a test device signed in with one fixed user id may use, and that
 * closes itself for anyone else. onCreate defers initViews by 50 ms, and initViews wires two
 * buttons. One button loads a JSON array from RemoteHttpMethods.fetchDisabled into the spinner,
 * using each object's "name" value. The other sends the spinner's selected text to
 * RemoteHttpMethods.deleteUserDataStub and shows the JSON reply. Every entry point repeats
 * isAuthorized and calls finish when it fails, so the check holds on each click, not only at
 * creation.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.catalog.PuzzleListDatabase;
import app.config.AccountInfo;
import app.config.AppUtils;
import network.RemoteHttpMethods;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.CustomAppThemedActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

public class SampleActivity extends CustomAppThemedActivityBase {

    /**
     * Assigned only in initViews and only when isAuthorized passes; until then these stay null.
     */
    private CompositeButton getItemsButton, setItemButton;
    private Spinner itemsSpinner;
    /**
     * Created with the activity on the main thread, so runnables posted here, such as the spinner
     * update in loadItems, run on that thread whatever thread delivers the network callback.
     */
    private final Handler handler = new Handler();

    /**
     * Yields an empty string when no account is ready or the account manager is null; an empty id
     * never matches in isAuthorized, so those cases fail the check instead of throwing.
     */
    private String getCurrentUserId() {
        if (isLoggedIn()) {
            AccountInfo accountInfo = PuzzleListDatabase.peekInstance().getAccountManager();
            if (accountInfo != null) {
                return accountInfo.getUserId();
            }
        }
        return "";
    }


    private void loadItems() {

        try {
            if (isAuthorized()) {
                showToastMessage("please wait ..");
                RemoteHttpMethods.fetchDisabled(new RemoteHttpMethods.ArrayCallback() {
                    @Override
                    public void onError(Exception ex) {
                        showToastMessage("onError getItems");
                    }
                    @Override
                    public void onSuccess(JSONArray array) {
                        // A null or empty array leaves the spinner's current contents untouched
                        // and only shows a toast.
                        if(array!= null && array.length() > 0){

                            // The binding is posted with a 500 ms delay, so the items appear half
                            // a second after the reply arrives.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ArrayList<String> all = new ArrayList<>();
                                        for (int i = 0; i < array.length(); i++) {
                                            // optString gives an empty string when "name" is
                                            // absent, so such entries show as blank rows. A
                                            // non-object element makes getJSONObject throw and
                                            // lands in the catch below, and then nothing is bound.
                                            all.add(array.getJSONObject(i).optString("name").toString());
                                        }
                                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(SampleActivity.this, android.R.layout.simple_list_item_1, all);
                                        itemsSpinner.setAdapter(arrayAdapter);
                                    } catch (Exception e) {
                                        AppUtils.logException(e);
                                        showToastMessage("unable to bind all items");
                                    }
                                }
                            }, 500);

                        } else{
                            showToastMessage("no item found");
                        }
                    }
                });
            } else {
                finish();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            showToastMessage("unexpected error getItems");
        }

    }

    /**
     * isInitialized is checked first so peekInstance is never reached before the catalog database
     * exists; in that case the user counts as logged out.
     */
    private boolean isLoggedIn() {
        if (PuzzleListDatabase.isInitialized()) {
            return PuzzleListDatabase.peekInstance().isAccountReady();
        } else {
            return false;
        }
    }

    private void submitSelectedItem() {

        try {
            if (isAuthorized()) {
                showToastMessage("please wait ..");
                // Nothing is sent while the spinner has no selection, for example before loadItems
                // has filled it.
                if(itemsSpinner != null && itemsSpinner.getSelectedItem() != null) {

                    // The selected item's text is the "name" string that loadItems bound.
                    RemoteHttpMethods.deleteUserDataStub(itemsSpinner.getSelectedItem().toString(), new RemoteHttpMethods.ObjectCallback() {
                            @Override
                            public void onError(Exception ex) {
                                showToastMessage("onError setItem");
                            }
                            @Override
                            public void onSuccess(JSONObject object) {
                                showToast(object.toString(), 6500);
                            }
                        });
                } else {
                    showToastMessage("no item selected");
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            showToastMessage("unexpected error setItem");
        }
    }



    // Only a test device signed in with the designated account may use this screen
    private boolean isAuthorized(){

        // All three conditions must hold, and the short-circuit order means a non-test device
        // never touches the account database.
        return  (AppUtils.isTestDevice()
                && isLoggedIn()
                && getCurrentUserId().equalsIgnoreCase("google_100000000000000000001"));
    }

    private void initViews() {
        try {
            if (isAuthorized()) {
                getItemsButton = findViewById(R.id.btnGetItems);
                setItemButton = findViewById(R.id.btnSetItem);
                itemsSpinner  = findViewById(R.id.drpItems);

                getItemsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadItems();
                    }
                });
                setItemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitSelectedItem();
                    }
                });
            } else {
                finish();
            }
        } catch (Exception e) {
            // Any failure here, such as a view id missing from the layout so that findViewById
            // returns null, closes the screen rather than leaving buttons without listeners.
            AppUtils.logDebug("SampleActivity", e.getMessage());
            AppUtils.logException(e);
            finish();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // False when the base class has already redirected to the intro screen; returning skips
        // the layout and view setup for an activity that is finishing.
        if (!isContentAllowed()) return;

        super.setContentView(R.layout.activity_sample);

        super.setTitleText(R.string.app_name);
        super.setTitleIcon(R.drawable.ic_all_out_white_48dp);
        super.setBackStackVisibility(View.VISIBLE);

        // The buttons are wired 50 ms after onCreate returns, so taps cannot reach loadItems or
        // submitSelectedItem before then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initViews();
            }
        }, 50);
    }
}
