/*
 * Checks the listing screens of an account allowed to edit listings, signed in before each test,
 * against the stub server. The tests cover paging and reload, an automatic emission with its
 * photo, a listing that can't be edited, and device drafts kept per account. They also cover
 * saving to the server with a photo, the version check on updates, and filling the form by
 * recognising a photo. Expected values come from the stub's rules: 4 entries per page, versions
 * that rise by one per update, and recognition by identical image bytes.
 */
package it.taltavo.operatori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ListingsTest extends StubSession {
    @Before
    public void signInAsGiulia() {
        signIn("giulia@archivio.example", "francobolli-2026");
    }

    private void type(String title, String description) {
        Screen.field(activity, "Titolo *").setText(title);
        Screen.field(activity, "Descrizione").setText(description);
    }

    @Test
    public void manualListingsPagesAndReload() throws Exception {
        // The first page of manual listings shows a draft priced 4.50. "Gronchi rosa" is further
        // back in the list.
        assertTrue(shows("Siracusana 100 lire"));
        assertTrue(shows("Bozza · € 4.50"));
        assertFalse(shows("Gronchi rosa"));
        Screen.click(activity, "Pagina successiva");
        assertTrue(shows("Gronchi rosa"));
        assertFalse(shows("Siracusana 100 lire"));
        // On the last page the stub gives no next offset, and the next-page button is gone.
        assertFalse(shows("[Pagina successiva]"));
        // Editing the stub's data and pressing "Aggiorna" shows the new title, so the reload
        // fetches from the server again.
        entry("listings", "106").put("title", "Siracusana 100 lire, coppia");
        Screen.click(activity, "Aggiorna");
        assertTrue(shows("Siracusana 100 lire, coppia"));
    }

    @Test
    public void automaticEmissionOpensWithItsPhoto() {
        Screen.click(activity, "Emissioni automatiche");
        Screen.click(activity, "Apri inserzione");
        // The second text on screen is the page heading. An automatic emission opens under
        // "Emissione automatica" rather than the manual title.
        assertEquals("Emissione automatica", Screen.texts(activity).get(1));
        assertEquals("Giornata del francobollo 2025", Screen.field(activity, "Titolo *").getText().toString());
        Screen.click(activity, "Visualizza foto 1");
        assertNotNull(((ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getDrawable());
    }

    @Test
    public void listingThatIsNotEditable() {
        Screen.click(activity, "Michelangiolesca 1 lira", "Apri inserzione");
        // For a listing the stub marks as not editable, the title field is disabled, a notice is
        // shown and the save button is missing.
        assertFalse(Screen.field(activity, "Titolo *").isEnabled());
        assertTrue(shows("Questa inserzione non è modificabile nello stato attuale."));
        assertFalse(shows("[Salva nel gestionale]"));
    }

    @Test
    public void deviceDraftBelongsToItsAccount() throws Exception {
        Screen.click(activity, "+ Crea inserzione manuale");
        type("Bozza locale", "Da completare");
        Screen.click(activity, "Salva bozza sul dispositivo");
        assertTrue(shows("Sul dispositivo · da sincronizzare"));
        // The draft is stored under this account's key in the device store, apart from other
        // accounts.
        assertEquals(1, activity.store.list("7:42").length());
        Screen.click(activity, "Riprendi bozza");
        assertEquals("Da completare", Screen.field(activity, "Descrizione").getText().toString());
        // Back from the editor asks for confirmation, and the positive answer leaves it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        Screen.click(activity, "Account");
        Screen.click(activity, "Esci");
        signIn("paolo@filatelia.example", "inserzioni-2026");
        assertTrue(shows("Lotto misto Europa"));
        // After signing in with another account, that account's listings appear but the first
        // account's device draft does not.
        assertFalse(shows("Bozza locale"));
    }

    @Test
    public void newDraftIsSavedToTheServerWithItsPhoto() throws Exception {
        Screen.click(activity, "+ Crea inserzione manuale");
        Screen.click(activity, "Salva nel gestionale");
        // With an empty title and description, the app refuses the save with this message.
        assertEquals("Inserisci titolo e descrizione.", Screen.message());
        Screen.pick(activity, Screen.jpeg());
        type("Nuova inserzione", "Con foto");
        Screen.click(activity, "Salva nel gestionale");
        assertEquals("Bozza salvata nel gestionale. Nessuna pubblicazione automatica.", Screen.message());
        assertTrue(shows("Nuova inserzione"));
        assertFalse(shows("Sul dispositivo · da sincronizzare"));
        // The stub puts each new listing at index 0.
        JSONObject created = stub.data.getJSONArray("listings").getJSONObject(0);
        assertEquals("Nuova inserzione", created.getString("title"));
        // The stub creates a listing at version 1 and adds one per update, so 2 means the save
        // made one update after the create.
        assertEquals(2, created.getInt("version"));
        // The picked photo was uploaded and linked, so the listing has one image id.
        assertEquals(1, created.getJSONArray("images").length());
    }

    @Test
    public void openedListingIsUpdatedUnlessItMovedOn() throws Exception {
        Screen.click(activity, "Siracusana 100 lire", "Apri inserzione");
        Screen.field(activity, "Titolo *").setText("Siracusana, nuova");
        Screen.click(activity, "Salva nel gestionale");
        assertEquals("Siracusana, nuova", entry("listings", "106").getString("title"));
        // One save moved the version from 1 to 2.
        assertEquals(2, entry("listings", "106").getInt("version"));
        Screen.click(activity, "Siracusana, nuova", "Apri inserzione");
        // The reopened form holds version 2. With the stub at 3, the update gets 409 and the
        // stored title stays the same.
        entry("listings", "106").put("version", 3);
        Screen.field(activity, "Titolo *").setText("Sovrascritta");
        Screen.click(activity, "Salva nel gestionale");
        assertTrue(Screen.message().startsWith("L’inserzione è stata modificata nel frattempo"));
        assertEquals("Siracusana, nuova", entry("listings", "106").getString("title"));
    }

    @Test
    public void recognitionFromThePhoto() throws Exception {
        Screen.click(activity, "+ Crea inserzione manuale");
        Screen.click(activity, "Genera da questa foto");
        // Without a photo, the app shows this message before sending any request.
        assertEquals("Scatta o seleziona prima una foto.", Screen.message());
        // These bytes equal a stored listing image, which is what the stub treats as "identified",
        // so the form takes that listing's title.
        Screen.pick(activity, Files.readAllBytes(Paths.get("stubs", "francobollo.png")));
        Screen.click(activity, "Genera da questa foto");
        assertTrue(Screen.message().startsWith("Analisi completata"));
        assertEquals("Giornata del francobollo 2025", Screen.field(activity, "Titolo *").getText().toString());
        // A freshly encoded JPEG matches no stored image. The stub answers "not_identified" and
        // the title typed by hand is kept.
        Screen.pick(activity, Screen.jpeg());
        Screen.field(activity, "Titolo *").setText("Mia bozza");
        Screen.click(activity, "Genera da questa foto");
        assertTrue(Screen.message().startsWith("Identificazione non disponibile"));
        assertEquals("Mia bozza", Screen.field(activity, "Titolo *").getText().toString());
    }
}
