/*
 * Runs the app in preview mode with no server: each test builds a fresh MainActivity and enters
 * preview from the welcome screen. The tests cover drafts saved in the device store under the
 * "preview" key, save-time validation, and photos from the camera (through a FileProvider content
 * URI) and from the gallery. They also cover leaving the editor with back, the demo pages and
 * account page, and keeping the editor across activity recreation. The controller is kept in a
 * field so a test can recreate the activity, and the photos folder under the app's files directory
 * is checked directly.
 */
package it.taltavo.operatori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void enterPreview() throws Exception {
        // FileProvider keeps each authority's folders in a static cache; every test has new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so reflection must open it before it can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // INSTANCE is shared by every test, so it is cleared here as StubSession does before each
        // test.
        ApiClient.INSTANCE.clear();
        // setup() takes the activity through creation to the resumed state. The controller is kept
        // for recreate().
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screen.click(activity, "Entra nell’anteprima");
    }

    @Test
    public void signInLeadsIntoPreviewHome() {
        List<String> texts = Screen.texts(activity);
        assertTrue(texts.contains("Inserzioni"));
        assertTrue(texts.contains("ANTEPRIMA · dati dimostrativi · nessun invio al server"));
        // A preview with no drafts shows an empty-state text instead of a list.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Non ci sono ancora bozze")));
    }

    private void type(String title, String description, String price) {
        Screen.field(activity, "Titolo *").setText(title);
        Screen.field(activity, "Descrizione").setText(description);
        Screen.field(activity, "Prezzo indicativo (€)").setText(price);
    }

    /**
     * Preview drafts use the "preview" key of the device store.
     */
    private JSONArray drafts() throws Exception { return activity.store.list("preview"); }

    @Test
    public void draftIsSavedListedAndUpdated() throws Exception {
        Screen.click(activity, "+ Crea inserzione manuale");
        // A comma is accepted as the decimal separator: "12,5" is shown as "€ 12.5".
        type("Gronchi rosa", "Francobollo del 1961", "12,5");
        Screen.click(activity, "Salva bozza sul dispositivo");
        List<String> texts = Screen.texts(activity);
        assertTrue(texts.contains("Gronchi rosa"));
        assertTrue(texts.contains("Prezzo indicativo: € 12.5"));
        Screen.click(activity, "Apri bozza");
        Screen.field(activity, "Titolo *").setText("Gronchi rosa, usato");
        Screen.click(activity, "Salva bozza sul dispositivo");
        // Saving a draft opened from the list replaces it, so there is still one draft and one
        // "Apri bozza" button.
        assertEquals(1, drafts().length());
        assertEquals("Gronchi rosa, usato", drafts().getJSONObject(0).getString("title"));
        assertEquals(1, Screen.texts(activity).stream().filter("[Apri bozza]"::equals).count());
    }

    @Test
    public void saveChecksTitlePriceAndLengths() throws Exception {
        Screen.click(activity, "+ Crea inserzione manuale");
        type("", "", "");
        Screen.click(activity, "Salva bozza sul dispositivo");
        // An empty title is reported as an error on the field, not in a dialog.
        assertEquals("Inserisci il titolo", Screen.field(activity, "Titolo *").getError().toString());
        // A ten-digit amount and an amount with three decimals each leave an error on the price
        // field.
        for (String price : new String[]{"1234567890", "1,234"}) {
            type("Titolo", "", price);
            Screen.click(activity, "Salva bozza sul dispositivo");
            assertNotNull(price, Screen.field(activity, "Prezzo indicativo (€)").getError());
        }
        // 201 characters is one over the limit. That case is reported in a dialog rather than on
        // the field.
        type("x".repeat(201), "", "");
        Screen.click(activity, "Salva bozza sul dispositivo");
        assertTrue(Screen.message().startsWith("Usa un titolo entro 200 caratteri"));
        // None of the refused saves stored anything.
        assertEquals(0, drafts().length());
    }

    private boolean showsPhoto() {
        // The draft photo is found by its content description, so other ImageViews on screen don't
        // count.
        return Screen.views(activity).stream().anyMatch(v -> v instanceof ImageView && "Foto della bozza".contentEquals(v.getContentDescription()));
    }

    private File[] photos() {
        // listFiles gives null when the photos folder doesn't exist yet. That case is reported as
        // no photos.
        File[] files = new File(activity.getFilesDir(), "photos").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void cameraPhotoIsShownAndSaved() throws Exception {
        Screen.click(activity, "+ Crea inserzione manuale");
        type("Con foto", "", "");
        Screen.click(activity, "Scatta una foto");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        // The camera is given a content URI from the app's FileProvider authority to write into.
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("it.taltavo.operatori.files", output.getAuthority());
        // The test writes a JPEG to that URI in place of the camera app, then returns RESULT_OK.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(Screen.jpeg()); }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(showsPhoto());
        assertEquals("Con foto", Screen.field(activity, "Titolo *").getText().toString());
        Screen.click(activity, "Salva bozza sul dispositivo");
        // The saved draft records the absolute path of the file in the photos folder.
        assertEquals(photos()[0].getAbsolutePath(), drafts().getJSONObject(0).getString("photo"));
    }

    @Test
    public void cancelledCameraLeavesNoFile() throws Exception {
        Screen.click(activity, "+ Crea inserzione manuale");
        Screen.click(activity, "Scatta una foto");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Opening the output stream creates the target file, which is why one file exists before
        // the result arrives.
        activity.getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).close();
        assertEquals(1, photos().length);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture deletes that file and shows no photo.
        assertEquals(0, photos().length);
        assertFalse(showsPhoto());
    }

    @Test
    public void galleryCopiesImagesAndRefusesOtherFiles() throws Exception {
        Screen.click(activity, "+ Crea inserzione manuale");
        Screen.pick(activity, "non è un'immagine".getBytes());
        // Bytes that aren't an image are refused with this message, and no copy is kept.
        assertEquals("Foto non valida o troppo grande. Scegli un’immagine entro 20 MB.", Screen.message());
        assertEquals(0, photos().length);
        Screen.pick(activity, Screen.jpeg());
        // A valid image is copied into the photos folder.
        assertEquals(1, photos().length);
        assertTrue(showsPhoto());
    }

    @Test
    public void backAndLeavingTheEditor() {
        Screen.click(activity, "+ Crea inserzione manuale");
        Screen.click(activity, "Torna alle bozze");
        assertEquals("Uscire dalla bozza?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The negative answer keeps the editor open.
        Screen.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("editor", activity.page);
        // The system back button shows the same leave dialog, whose negative button reads
        // "Continua a modificare".
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Continua a modificare", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("home", activity.page);
        Screen.click(activity, "Account");
        // Back from the account page returns home without closing the app. Back on home finishes
        // the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("home", activity.page);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void demoPagesAccountAndWelcome() {
        // In preview the desk shows demo cases, which open and return like real ones.
        Screen.click(activity, "Sportello");
        assertTrue(Screen.texts(activity).contains("DEMO-001 · Collezione italiana"));
        Screen.click(activity, "Apri pratica");
        assertTrue(Screen.texts(activity).contains("DEMO-001"));
        Screen.click(activity, "Torna allo sportello");
        assertTrue(Screen.texts(activity).contains("Sportello valutazioni"));
        Screen.click(activity, "Inserzioni");
        // Automatic emissions in preview show a demo example.
        Screen.click(activity, "Emissioni automatiche · demo");
        assertTrue(Screen.texts(activity).contains("Emissione commemorativa · esempio"));
        Screen.click(activity, "Account");
        assertTrue(Screen.texts(activity).containsAll(List.of("Modalità anteprima", "Versione 1.0.1")));
        // Leaving preview returns to the welcome screen, whose web button opens the existing
        // management site with ACTION_VIEW.
        Screen.click(activity, "Esci dall’anteprima");
        assertTrue(Screen.texts(activity).contains("Il lavoro, a portata di mano."));
        Screen.click(activity, "Apri il gestionale esistente");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://app.gestionale.example/login", web.getDataString());
        Screen.click(activity, "Entra nell’anteprima");
        assertTrue(Screen.texts(activity).contains("ANTEPRIMA · dati dimostrativi · nessun invio al server"));
    }

    @Test
    public void recreationKeepsTheEditor() throws Exception {
        Screen.click(activity, "+ Crea inserzione manuale");
        Screen.pick(activity, Screen.jpeg());
        type("Prima", "Descritta", "3");
        Screen.click(activity, "Salva bozza sul dispositivo");
        Screen.click(activity, "Apri bozza");
        Screen.field(activity, "Titolo *").setText("Dopo la rotazione");
        // recreate() destroys and rebuilds the activity, as a rotation would. The preview flag,
        // the unsaved texts and the photo must all survive it.
        activity = controller.recreate().get();
        assertTrue(activity.preview);
        assertEquals("Dopo la rotazione", Screen.field(activity, "Titolo *").getText().toString());
        assertEquals("Descritta", Screen.field(activity, "Descrizione").getText().toString());
        assertTrue(showsPhoto());
        Screen.click(activity, "Salva bozza sul dispositivo");
        // The recreated editor still knows which draft it opened, so saving replaces that draft
        // instead of adding one.
        assertEquals(1, drafts().length());
        assertEquals("Dopo la rotazione", drafts().getJSONObject(0).getString("title"));
    }
}
