package app.config;

import android.content.Context;

/**
 * Stand-in for the sign-in service's account (the sign-in SDK is not here): always signed out,
 * with no user id or name; nothing signs in.
 */
public class AccountInfo {
    private Context context;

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
        return false;
    }

    public String getUserId() {
        return "";
    }

    public String getUserName() {
        return "";
    }

    public void signOut() {
    }
}
