package localsignin;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the token service behind Play services' GoogleAuthUtil (which can't be had here): a Robolectric
 * shadow, registered in src/test/resources/robolectric.properties, that has the local sign-in
 * ({@link LocalSignIn}) issue and revoke the access tokens GoogleAccountCredential puts on Drive requests.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        try {
            // A new token on every call; GoogleAuthUtil keeps one cached until clearToken.
            return LocalSignIn.issueToken(accountName, scope);
        } catch (LocalSignIn.SignInException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
        LocalSignIn.revokeToken(token);
    }
}
