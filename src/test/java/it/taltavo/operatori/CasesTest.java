/*
 * Drives the valuation desk ("Sportello") against the stub server that StubSession starts: listing
 * and paging cases, searching, filtering by status, opening a case with its attachments, and
 * changing its assignee and status. Every test begins on the desk page reached in the @Before
 * method. The tests check the screen texts and also the stub's in-memory data. Some tests edit
 * that data directly to create a version conflict.
 */
package it.taltavo.operatori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ImageView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CasesTest extends StubSession {
    @Before
    public void openSportelloAsMarco() {
        signIn("marco@archivio.example", "valutazioni-2026");
        Screen.click(activity, "Sportello");
    }

    /** Chooses an entry of the list dialog, then confirms. */
    private void choose(String button, int item) {
        Screen.click(activity, button);
        // clickOnItem only selects a row here. The dialog's positive button applies the choice.
        // Screen.answer then settles the request that the choice starts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void casesAndTheirPages() {
        // The stub returns 4 entries per page, so the first page shows VAL-2026-001 and
        // VAL-2026-002 but not VAL-2026-005.
        assertTrue(Screen.texts(activity).containsAll(List.of("VAL-2026-001 · Anna Bianchi", "In arrivo", "VAL-2026-002 · Carlo Rossi", "In lavorazione")));
        assertFalse(shows("VAL-2026-005 · Gina Galli"));
        Screen.click(activity, "Pagina successiva");
        assertTrue(shows("VAL-2026-005 · Gina Galli"));
        // Page two replaces page one rather than adding to it, so the first case is gone.
        // VAL-2026-100 is listed on neither page.
        assertFalse(shows("VAL-2026-001 · Anna Bianchi"));
        assertFalse(shows("VAL-2026-100 · Maria Conti"));
    }

    private void search(String text) {
        Screen.field(activity, "Cerca pratica, nome o email").setText(text);
        Screen.click(activity, "Cerca");
    }

    @Test
    public void searchByNameOrEmail() {
        // The stub lowercases both the query and the number, name and email it searches, so
        // "BIANCHI" finds both cases with that surname.
        search("BIANCHI");
        assertTrue(Screen.texts(activity).containsAll(List.of("VAL-2026-001 · Anna Bianchi", "VAL-2026-006 · Luca Bianchi")));
        assertFalse(shows("VAL-2026-002 · Carlo Rossi"));
        // Neither the number nor the name shown contains "studio-verdi", so this match can only
        // come from the case's email.
        search("studio-verdi");
        assertTrue(shows("VAL-2026-003 · Elena Verdi"));
        assertFalse(shows("VAL-2026-001 · Anna Bianchi"));
        search("nessuno");
        // A search with no result shows the empty-list text instead of rows.
        assertTrue(shows("Nessuna pratica presente."));
    }

    @Test
    public void filterByStatus() {
        Screen.click(activity, "Filtra per stato");
        // Index 0 is the no-filter entry, so the status entries start at index 1.
        assertEquals("Tutte le pratiche", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // clickOnItem bypasses Screen.click, so this settle is what lets the filtered reload
        // arrive before the asserts.
        Screen.settle();
        assertTrue(Screen.texts(activity).containsAll(List.of("VAL-2026-002 · Carlo Rossi", "VAL-2026-006 · Luca Bianchi")));
        assertFalse(shows("VAL-2026-001 · Anna Bianchi"));
        Screen.click(activity, "Filtra per stato");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screen.settle();
        assertTrue(shows("VAL-2026-001 · Anna Bianchi"));
    }

    @Test
    public void caseDetailWithAttachments() {
        // The first "Apri pratica" opens VAL-2026-001, which is case 201 in the stub's data (see
        // the email shown after its status change below).
        Screen.click(activity, "Apri pratica");
        assertTrue(Screen.texts(activity).containsAll(List.of("VAL-2026-001", "Anna Bianchi", "anna.bianchi@posta.example · In arrivo", "Album di francobolli della Repubblica, anni '50 e '60.", "Nota interna", "Allegato: inventario.pdf")));
        Screen.click(activity, "Foto · album.png");
        // A photo attachment opens a dialog built around an ImageView. A non-null drawable means
        // the bytes came back from case-images and were decoded.
        assertNotNull(((ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getDrawable());
    }

    @Test
    public void assignAndUnassign() throws Exception {
        Screen.click(activity, "Apri pratica");
        choose("Assegna operatore", 1);
        // Operator index 1 stores id "42". The stub writes status and assignee from the same
        // request, so the unchanged "arrivo" shows the status was sent as it was.
        assertEquals("42", entry("cases", "201").getString("assigned_user_id"));
        assertEquals("arrivo", entry("cases", "201").getString("status"));
        choose("Assegna operatore", 0);
        // Index 0 of the operator list clears the assignment, which the stub stores as an empty
        // string.
        assertEquals("", entry("cases", "201").getString("assigned_user_id"));
    }

    @Test
    public void statusChangesClosedCasesAndStaleVersions() throws Exception {
        // The "after" form picks the "Apri pratica" button that follows VAL-2026-004's row. That
        // case shows neither action button.
        Screen.click(activity, "VAL-2026-004 · Franco Neri", "Apri pratica");
        assertFalse(shows("[Aggiorna stato]"));
        assertFalse(shows("[Assegna operatore]"));
        Screen.click(activity, "Torna allo sportello");
        Screen.click(activity, "Apri pratica");
        choose("Aggiorna stato", 0);
        assertEquals("lavorazione", entry("cases", "201").getString("status"));
        assertTrue(shows("anna.bianchi@posta.example · In lavorazione"));
        // Raising the stub's version past the one the open screen holds makes the next update fail
        // with 409. The status stays at "lavorazione".
        entry("cases", "201").put("version", 9);
        choose("Aggiorna stato", 1);
        assertTrue(Screen.message().startsWith("La pratica è stata modificata nel frattempo"));
        assertEquals("lavorazione", entry("cases", "201").getString("status"));
    }
}
