package localsignin;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for Google's sign-in service, which can't be had here (it is not Google's and does not act as it).
 * A local sign-in: the sign-in screen's intent carries the scopes asked for; whoever stands in for the user
 * answers it with {@link #signIn} (a local account, type {@value #ACCOUNT_TYPE}, is signed in with those scopes)
 * or {@link #cancel}. Signing out forgets the account and the tokens issued to it. Access tokens are issued by
 * {@link ShadowGoogleAuthUtil} (what GoogleAccountCredential asks for each request) for a signed-in account and
 * only for the scopes it signed in with; the Drive stand-in (driveserver.DriveServer) asks {@link #accountOf}
 * whose a token is.
 */
public final class LocalSignIn {
    public static final String ACCOUNT_TYPE = "localsignin";
    private static final String ACTION_SIGN_IN = "localsignin.SIGN_IN";
    private static final String EXTRA_SCOPES = "localsignin.scopes";
    private static final String EXTRA_ACCOUNT = "localsignin.account";

    private static final Map<String, Set<String>> signedIn = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();

    private LocalSignIn() {
    }

    public static Intent signInIntent(List<String> scopes) {
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(scopes));
    }

    /** The user signs in on the screen signInIntent opens, as this account: the data the screen hands back. */
    public static synchronized Intent signIn(Intent signInIntent, String accountName) {
        signedIn.put(accountName, new HashSet<>(signInIntent.getStringArrayListExtra(EXTRA_SCOPES)));
        return new Intent().putExtra(EXTRA_ACCOUNT, accountName);
    }

    /** The user leaves the sign-in screen: the data it hands back (with Activity.RESULT_CANCELED). */
    public static Intent cancel(Intent signInIntent) {
        return new Intent();
    }

    /** The account the sign-in screen's result names, if it is signed in. */
    public static synchronized String signedInAccount(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        return name != null && signedIn.containsKey(name) ? name : null;
    }

    public static synchronized void signOut() {
        signedIn.clear();
        tokens.clear();
    }

    /** A new access token for a signed-in account, for scope "oauth2:" and the scope URLs (space-separated). */
    static synchronized String issueToken(String accountName, String scope) throws SignInException {
        Set<String> granted = signedIn.get(accountName);
        if (granted == null) throw new SignInException(accountName + " is not signed in");
        List<String> asked = Arrays.asList(scope.replaceFirst("^oauth2:", "").trim().split("\\s+"));
        if (!granted.containsAll(asked)) throw new SignInException(accountName + " did not grant " + asked);
        // Every call makes a new token, and none ever expires; Google's access tokens lapse after
        // about an hour.
        String token = UUID.randomUUID().toString();
        tokens.put(token, accountName + " " + String.join(" ", asked));
        return token;
    }

    static synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    /** The account a token was issued to, when it was issued for this scope; else null. */
    public static synchronized String accountOf(String token, String scope) {
        String entry = token == null ? null : tokens.get(token);
        if (entry == null) return null;
        List<String> parts = Arrays.asList(entry.split(" "));
        return parts.subList(1, parts.size()).contains(scope) ? parts.get(0) : null;
    }

    static final class SignInException extends Exception {
        SignInException(String message) {
            super(message);
        }
    }
}
