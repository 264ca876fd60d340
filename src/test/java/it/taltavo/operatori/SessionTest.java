/*
 * Covers the sign-in flow against the stub server: the launcher form, a wrong password, a required
 * password change, and the forgotten-password link. It also covers the account page and sign-out,
 * a session the server no longer knows, and pages limited by role. Screen.field and Screen.button
 * throw when nothing matches, so plain lookups here act as checks.
 */
package it.taltavo.operatori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;

import org.junit.Test;

import stub.MobileApiStub;

public class SessionTest extends StubSession {
    @Test
    public void launcherShowsSignIn() {
        assertTrue(shows("Accedi al tuo spazio"));
        Screen.field(activity, "Email");
        // Only the variation bits of the input type are compared, so the password field must be
        // the masked variation.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, Screen.field(activity, "Password").getInputType() & InputType.TYPE_MASK_VARIATION);
        Screen.button(activity, "Accedi");
    }

    @Test
    public void signInAndWrongPassword() {
        signIn("giulia@archivio.example", "sbagliata");
        assertEquals("Email o password non corretti.", Screen.message());
        assertTrue(shows("Accedi al tuo spazio"));
        // A failed sign-in clears the password field and stays on the sign-in form.
        assertEquals("", Screen.field(activity, "Password").getText().toString());
        signIn("giulia@archivio.example", "francobolli-2026");
        // After sign-in the second text on screen is the listings heading.
        assertEquals("Inserzioni", Screen.texts(activity).get(1));
    }

    @Test
    public void requiredPasswordChange() {
        signIn("nuova@archivio.example", "provvisoria-2026");
        assertTrue(shows("Cambia password"));
        // "corta" has 5 characters, under the stub's minimum of 12, so the stub refuses the change
        // with this message.
        changePassword("provvisoria-2026", "corta", "corta");
        assertEquals("La nuova password deve avere almeno 12 caratteri.", Screen.message());
        changePassword("provvisoria-2026", "una-password-lunga", "una-password-lunga");
        // The stub drops the session after a successful change, so the app returns to sign-in.
        assertTrue(shows("Accedi al tuo spazio"));
        assertEquals("Password aggiornata. Accedi nuovamente.", Screen.message());
        signIn("nuova@archivio.example", "provvisoria-2026");
        // The old password no longer works, and the new one opens the listings.
        assertEquals("Email o password non corretti.", Screen.message());
        signIn("nuova@archivio.example", "una-password-lunga");
        assertEquals("Inserzioni", Screen.texts(activity).get(1));
    }

    private void changePassword(String current, String next, String confirm) {
        Screen.field(activity, "Password attuale").setText(current);
        Screen.field(activity, "Nuova password").setText(next);
        Screen.field(activity, "Conferma nuova password").setText(confirm);
        Screen.click(activity, "Salva password");
    }

    @Test
    public void forgottenPasswordOpensThePortal() {
        Screen.click(activity, "Password dimenticata?");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://app.operator-portal.example/forgot-password", web.getDataString());
    }

    @Test
    public void accountAndSignOut() {
        signIn("giulia@archivio.example", "francobolli-2026");
        Screen.click(activity, "Account");
        assertTrue(Screen.texts(activity).containsAll(java.util.List.of("Giulia Operatrice", "giulia@archivio.example", "Archivio Postale Due Torri", "Versione 1.0.1")));
        Screen.click(activity, "Cambia password");
        assertTrue(shows("Conferma nuova password"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.click(activity, "Account");
        Screen.click(activity, "Esci");
        assertTrue(shows("Accedi al tuo spazio"));
        // After sign-out, no session still held by the stub has a user.
        assertTrue(stub.sessions.values().stream().allMatch(session -> session.user == null));
    }

    @Test
    public void forgottenSessionLeadsBackToSignIn() throws Exception {
        signIn("giulia@archivio.example", "francobolli-2026");
        // A new stub starts with no sessions, so the app's cookie matches none and the next call
        // gets 401.
        stub.stop();
        stub = MobileApiStub.start();
        // The new stub listens on a different free port, so the client's origin must be pointed at
        // it.
        ApiClient.INSTANCE.origin = stub.origin();
        Screen.click(activity, "Account");
        Screen.click(activity, "Inserzioni");
        assertTrue(shows("Accedi al tuo spazio"));
        // The 401 message is shown and the app goes back to sign-in.
        assertEquals("Sessione scaduta. Accedi di nuovo.", Screen.message());
    }

    @Test
    public void rolesLimitThePages() {
        signIn("marco@archivio.example", "valutazioni-2026");
        // An account without listings access sees this notice on its home page.
        assertTrue(shows("Il tuo ruolo ha accesso allo Sportello Valutazioni."));
        Screen.click(activity, "Account");
        Screen.click(activity, "Esci");
        signIn("paolo@filatelia.example", "inserzioni-2026");
        Screen.click(activity, "Sportello");
        // For an organization without the desk, the desk page shows that it is not active, and the
        // role notice is absent.
        assertTrue(shows("Sportello non attivo per questa organizzazione."));
        assertFalse(shows("Il tuo ruolo ha accesso allo Sportello Valutazioni."));
    }
}
