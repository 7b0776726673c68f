package app.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the sign-in service's account (the sign-in SDK is not here): a player signed in on
 * this device. The user id is made on first use and kept as a device account in AccountManager,
 * outside the app's data as the sign-in service keeps it, so it outlives clearing the app's data;
 * the name is "Player". signOut signs this account out; nothing signs in again until the next start.
 */
public class AccountInfo {
    private static final String ACCOUNT_TYPE = "app.config.AccountInfo";
    private Context context;
    private boolean signedIn = true;

    private AccountInfo(Context context) {
        this.context = context;
    }

    public static AccountInfo getInstance(Context context) {
        return new AccountInfo(context);
    }

    public void bindContext(Context context) {
        this.context = context;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public String getUserId() {
        AccountManager accounts = AccountManager.get(context.getApplicationContext());
        Account[] kept = accounts.getAccountsByType(ACCOUNT_TYPE);
        if (kept.length > 0) {
            return kept[0].name;
        }
        Account account = new Account("player_" + UUID.randomUUID(), ACCOUNT_TYPE);
        accounts.addAccountExplicitly(account, null, null);
        return account.name;
    }

    public String getUserName() {
        return "Player";
    }

    public void signOut() {
        signedIn = false;
    }
}
