/*
 * Drives the signed-in screens. Each screen method rebuilds the activity's content, then calls run
 * to fetch data off the UI thread and add cards and buttons when the response arrives. The busy
 * flag and the generation counter are shared by every screen. Navigation bumps generation, so a
 * response that arrives after the user has moved on is dropped. Drafts are saved to a local
 * DraftStore before and during upload, so a retried sync can reuse its saved creation request.
 * Login, password change and logout all lead back to the welcome screen built by login.
 */
package it.taltavo.operatori;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectedWorkspace {
  /**
   * Shared client whose user field is read everywhere; a null user means signed out.
   */
  private final ApiClient api = ApiClient.INSTANCE;
  private final MainActivity activity;

  /**
   * Work runs on the executor thread, and its returned object is passed to Result, which runs on
   * the UI thread.
   */
  interface Work { JSONObject run() throws Exception; }
  interface Result { void show(JSONObject response) throws Exception; }

  /**
   * True while a run is in flight. A second run call made in that time returns at once and is
   * dropped, not queued.
   */
  private boolean busy;
  /**
   * Incremented by navigation. run compares it with the value captured at start: if it was 3 when
   * the request began and the user navigated to make it 4, the response is not shown.
   */
  private int generation;

  ConnectedWorkspace(MainActivity activity) { this.activity = activity; }

  /**
   * Local draft key: organization "7" and id "42" give "7:42". Missing keys become empty strings,
   * so the key can be just ":".
   */
  String owner() { return api.user == null ? "signed-out" : api.user.optString("organization") + ":" + api.user.optString("id"); }

  void run(Work work, Result result) {
    if (busy) return;
    busy = true;
    final int startedGeneration = generation;
    // The dialog is not cancellable, so it stays up until the callback dismisses it.
    ProgressDialog dialog = new ProgressDialog(activity);
    dialog.setMessage("Operazione in corso…");
    dialog.setCancelable(false);
    dialog.show();
    ApiClient.EXECUTOR.execute(() -> {
      JSONObject response = null; Exception failure = null;
      try { response = work.run(); } catch (Exception error) { failure = error; }
      // The results are copied into final locals so the UI-thread lambda can capture them.
      JSONObject finalResponse = response; Exception finalFailure = failure;
      activity.runOnUiThread(() -> {
        // busy is cleared before any early return, so a dropped or failed result never leaves
        // later runs blocked.
        busy = false;
        if (!activity.isDestroyed()) dialog.dismiss();
        // Results are discarded if the activity is gone or the screen changed since the run began.
        if (activity.isDestroyed() || activity.isFinishing() || startedGeneration != generation) return;
        if (finalFailure != null) {
          // A 401 rebuilds the login screen, and the server's message is still shown on top of it.
          if (finalFailure instanceof ApiClient.Failure && ((ApiClient.Failure) finalFailure).status == 401) login();
          // Only ApiClient.Failure messages are shown as they are; any other exception gets the
          // generic network text.
          activity.message(finalFailure instanceof ApiClient.Failure ? finalFailure.getMessage() : "Collegamento non riuscito. Controlla la rete e riprova. Le bozze salvate restano sul dispositivo.");
          return;
        }
        // An exception while rendering, such as a missing JSON key, becomes a message instead of
        // escaping the UI callback.
        try { result.show(finalResponse); }
        catch (Exception error) { activity.message("Impossibile visualizzare i dati. Ricarica la schermata."); }
      });
    });
  }

  /**
   * Picks the first screen in this order: login if there is no user, a forced password change,
   * reopening the editor, or else the saved page.
   */
  void start() { if (api.user == null) login(); else if (api.user.optBoolean("password_change_required")) password(); else if (activity.page.equals("editor")) activity.editor(activity.editing); else navigate(activity.page); }

  void login() {
    // Bumping generation drops any response still in flight from the previous screen.
    generation++; activity.preview = false; activity.page = "welcome";
    activity.shell("Accedi al tuo spazio");
    activity.content.addView(activity.text("Inserzioni e Sportello Valutazioni", 18, MainActivity.INK));
    EditText email = activity.field("Email", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    EditText password = activity.field("Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // Keeps the typed password out of the view's saved instance state.
    password.setSaveEnabled(false);
    activity.button(activity.content, "Accedi", () -> {
      // The password is read and the field cleared before the request starts, so the field is
      // empty while the request waits.
      String value = password.getText().toString(); password.setText("");
      // On success, the fresh api.user decides between a forced password change and the home list.
      run(() -> api.login(email.getText().toString().trim(), value), response -> { if (api.user.optBoolean("password_change_required")) password(); else navigate("home"); });
    }, true);
    activity.button(activity.content, "Password dimenticata?", () -> openWeb("/forgot-password"), false);
    // enterPreview goes through the activity's navigate, not this class's.
    activity.button(activity.content, "Entra nell’anteprima", this::enterPreview, false);
    activity.content.addView(activity.text("Usa l’account aziendale. Le operazioni rispettano i permessi del gestionale.", 14, MainActivity.INK));
  }

  private void enterPreview() { activity.preview = true; activity.navigate("home"); }

  void navigate(String target) {
    if (api.user == null) { login(); return; }
    // The page is set before the password check, so the target stays remembered while the password
    // screen is shown.
    generation++; activity.page = target;
    if (api.user.optBoolean("password_change_required")) { password(); return; }
    switch (target) {
      case "cases": cases("", "", 0); break;
      case "automatic": listings(true, 0); break;
      case "account": account(); break;
      // Any other target, such as "home" or "detail", resets the page to "home" and shows the
      // manual listings.
      default: activity.page = "home"; listings(false, 0); break;
    }
  }

  void listings(boolean automatic, int offset) {
    activity.shell(automatic ? "Emissioni automatiche" : "Inserzioni");
    // Roles without listings permission get a notice and the navigation bar, and no request is
    // made.
    if (!api.user.optBoolean("listings_allowed")) { activity.content.addView(activity.text("Il tuo ruolo ha accesso allo Sportello Valutazioni.", 17, MainActivity.INK)); activity.navigation(); return; }
    if (!automatic) {
      activity.button(activity.content, "+ Crea inserzione manuale", () -> openDraft(new JSONObject()), true);
      activity.button(activity.content, "Emissioni automatiche", () -> navigate("automatic"), false);
      try {
        // Local drafts come newest first, because DraftStore orders rows by update time,
        // descending.
        JSONArray drafts = activity.store.list(owner());
        for (int index = 0; index < drafts.length(); index++) {
          JSONObject draft = drafts.getJSONObject(index);
          // Only drafts not marked synced are listed here; synced ones are left to the server list
          // below.
          if (!draft.optBoolean("synced")) {
            LinearLayout card = activity.card(draft.optString("title"), "Sul dispositivo · da sincronizzare");
            activity.button(card, "Riprendi bozza", () -> openDraft(draft), false);
          }
        }
      } catch (Exception error) { activity.message("Impossibile leggere le bozze locali."); }
    }
    activity.content.addView(activity.text(automatic ? "Bozze prodotte dalle automazioni del gestionale. Controlla i contenuti prima della pubblicazione." : "Bozze nel gestionale", 17, MainActivity.INK));
    activity.button(activity.content, "Aggiorna", () -> listings(automatic, 0), false);
    activity.navigation();
    // offset is sent as is; the server's next_offset, when not null, drives the "Pagina
    // successiva" button.
    run(() -> api.request("GET", "/listings?kind=" + (automatic ? "automatic" : "manual") + "&offset=" + offset, null), response -> {
      JSONArray items = response.getJSONArray("items");
      if (items.length() == 0) activity.content.addView(activity.text("Nessuna inserzione presente.", 16, MainActivity.INK));
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.getJSONObject(index);
        LinearLayout card = activity.card(item.optString("title"), item.optString("status") + " · € " + item.optString("price"));
        // Opening an item fetches its full detail and adds server_id, so editorActions treats it
        // as an existing listing rather than a new one.
        activity.button(card, "Apri inserzione", () -> run(() -> api.request("GET", "/listings/" + item.getString("id"), null), detail -> openDraft(detail.getJSONObject("item").put("server_id", item.getString("id")))), false);
      }
      if (!response.isNull("next_offset")) activity.button(activity.content, "Pagina successiva", () -> listings(automatic, response.optInt("next_offset")), false);
    });
  }

  void openDraft(JSONObject draft) {
    // optString yields "" for missing keys, so a blank new draft starts with no photo and no id.
    generation++; activity.photo = draft.optString("photo"); activity.draftId = draft.optString("id"); activity.editor(draft);
  }

  void editorActions() {
    // A draft without server_id is being created; editable defaults to true when absent.
    boolean creating = activity.editing.optString("server_id").isEmpty();
    if (!creating && !activity.editing.optBoolean("editable", true)) {
      activity.titleField.setEnabled(false); activity.descriptionField.setEnabled(false); activity.priceField.setEnabled(false);
      activity.content.addView(activity.text("Questa inserzione non è modificabile nello stato attuale.", 15, MainActivity.INK));
    } else {
      activity.button(activity.content, "Salva nel gestionale", () -> sync(false), true);
      // Photo recognition is offered only for drafts not yet on the server.
      if (creating) activity.button(activity.content, "Genera da questa foto", () -> sync(true), false);
    }
    JSONArray images = activity.editing.optJSONArray("images");
    if (images != null) for (int index = 0; index < images.length(); index++) {
      // Strips the artifact prefix to build the download path, e.g. "artifact:abc" becomes
      // "/images/abc".
      String image = images.optString(index).replace("artifact:", "");
      activity.button(activity.content, "Visualizza foto " + (index + 1), () -> showImage("/images/" + image), false);
    }
  }

  void sync(boolean recognize) {
    // Copies the form fields into activity.editing before validation reads them.
    activity.captureForm();
    // Title and description are required only for saving; recognition needs just a photo.
    if (!recognize && (activity.editing.optString("title").isBlank() || activity.editing.optString("description").isBlank())) { activity.message("Inserisci titolo e descrizione."); return; }
    if (recognize && activity.photo.isEmpty()) { activity.message("Scatta o seleziona prima una foto."); return; }
    final JSONObject draft;
    // A parsed copy keeps the worker from touching activity.editing. It is marked unsynced and
    // saved locally before any network call, so a failure leaves a resumable draft.
    try { draft = new JSONObject(activity.editing.toString()); draft.put("synced", false); activity.store.save(owner(), draft); }
    catch (Exception error) { activity.message("Salvataggio locale non riuscito."); return; }
    // Owner and context are taken on the UI thread. The worker opens its own store, which
    // try-with-resources closes when the work ends.
    final String owner = owner(); final Context context = activity.getApplicationContext();
    run(() -> {
      try (DraftStore store = new DraftStore(context)) {
      String photo = draft.optString("photo");
      // Uploads only when the photo path differs from the last uploaded one, so a retry after a
      // later failure does not upload it again.
      if (!photo.isEmpty() && !photo.equals(draft.optString("uploaded_photo"))) {
        String id = api.upload(new File(photo)).getString("id");
        draft.put("artifact_ids", new JSONArray().put(id)); draft.put("uploaded_photo", photo); store.save(owner, draft);
      }
      if (recognize) {
        // Recognition uses the first artifact id, which comes from this upload or from an earlier
        // one kept in the draft.
        String artifact = draft.getJSONArray("artifact_ids").getString(0);
        JSONObject result = api.request("POST", "/recognize/" + artifact, new JSONObject());
        // The draft rides along in the result so the UI callback gets the copy that holds the
        // artifact ids.
        result.put("draft", draft); return result;
      }
      String id = draft.optString("server_id");
      JSONObject command = draft.optJSONObject("creation_request");
      // A pending creation request is kept locally so a retry reuses the same request id
      if (id.isEmpty() && command == null) {
        // The creation command is a snapshot of the draft, with the local draft id as its request
        // id.
        command = new JSONObject(draft.toString());
        command.put("request_id", draft.getString("id"));
        draft.put("creation_request", command); store.save(owner, draft);
      }
      // New listings post the stored command to the collection; existing ones post the full draft
      // to their own id.
      JSONObject result = api.request("POST", id.isEmpty() ? "/listings" : "/listings/" + id, id.isEmpty() ? command : draft);
      JSONObject item = result.getJSONObject("item");
      // Once the server id is stored and the creation request removed, a failure after this point
      // retries as an update, not a second creation.
      draft.put("server_id", item.getString("id")); draft.put("version", item.getInt("version")); draft.put("synced", false);
      draft.remove("creation_request"); store.save(owner, draft);
      if (id.isEmpty()) {
        // A newly created listing then gets a second post with the full draft, and that response's
        // version replaces the one from creation.
        result = api.request("POST", "/listings/" + item.getString("id"), draft);
        draft.put("version", result.getJSONObject("item").getInt("version"));
      }
      // The draft is marked synced only after every request has succeeded.
      draft.put("synced", true); store.save(owner, draft); return result;
      }
    }, response -> {
      if (recognize) {
        JSONObject recognized = response.getJSONObject("draft"), item = response.getJSONObject("item");
        // Title and description are taken only when the item was identified; country, year and
        // series are copied whenever non-empty, even if it was not.
        if (!item.optString("status").equals("not_identified")) {
          if (!item.optString("title").isEmpty()) recognized.put("title", item.optString("title"));
          if (!item.optString("description").isEmpty()) recognized.put("description", item.optString("description"));
        }
        for (String field : new String[]{"country", "year", "series"}) {
          if (!item.optString(field).isEmpty()) recognized.put(field, item.optString(field));
        }
        // Saved under the owner captured before the request, then reopened in the editor with the
        // suggestions filled in.
        activity.store.save(owner, recognized);
        openDraft(recognized);
        activity.message(item.optString("status").equals("not_identified") ? "Identificazione non disponibile. Compila i dati manualmente o riprova con una foto più nitida di un singolo francobollo." : "Analisi completata. Verifica i suggerimenti prima di salvare; i campi non riconosciuti vanno compilati manualmente.");
      } else { navigate("home"); activity.message("Bozza salvata nel gestionale. Nessuna pubblicazione automatica."); }
    });
  }

  void cases(String search, String status, int offset) {
    activity.shell("Sportello Valutazioni"); activity.navigation();
    // Without valuations permission only the notice is shown, and nothing is fetched.
    if (!api.user.optBoolean("valuations_allowed")) { activity.content.addView(activity.text("Sportello non attivo per questa organizzazione.", 17, MainActivity.INK)); return; }
    EditText input = activity.field("Cerca pratica, nome o email", search, InputType.TYPE_CLASS_TEXT);
    activity.button(activity.content, "Cerca", () -> cases(input.getText().toString(), status, 0), false);
    // The search text is URL-encoded as UTF-8, e.g. "Rossi & C" becomes "Rossi+%26+C"; status is
    // sent as given.
    run(() -> api.request("GET", "/cases?offset=" + offset + "&status=" + status + "&search=" + URLEncoder.encode(search, StandardCharsets.UTF_8.name()), null), response -> {
      JSONArray statuses = response.getJSONArray("statuses");
      activity.button(activity.content, "Filtra per stato", () -> {
        // Entry 0 means all cases, so choice w maps to statuses[w-1], and w == 0 clears the filter
        // to "".
        String[] labels = new String[statuses.length()+1]; labels[0] = "Tutte le pratiche";
        for (int i=0;i<statuses.length();i++) labels[i+1] = statuses.optJSONObject(i).optString("label");
        new AlertDialog.Builder(activity).setItems(labels, (d,w) -> cases(search, w == 0 ? "" : statuses.optJSONObject(w-1).optString("id"), 0)).show();
      }, false);
      JSONArray items = response.getJSONArray("items");
      if (items.length() == 0) activity.content.addView(activity.text("Nessuna pratica presente.", 16, MainActivity.INK));
      for (int i=0;i<items.length();i++) { JSONObject item = items.getJSONObject(i); LinearLayout card = activity.card(item.optString("number") + " · " + item.optString("name"), item.optString("status_label")); activity.button(card, "Apri pratica", () -> caseDetail(item.optString("id")), false); }
      // Paging keeps the current search text and status filter.
      if (!response.isNull("next_offset")) activity.button(activity.content, "Pagina successiva", () -> cases(search, status, response.optInt("next_offset")), false);
    });
  }

  void caseDetail(String id) {
    run(() -> api.request("GET", "/cases/" + id, null), response -> {
      // Generation and page change only after the detail arrives, so the list stays on screen if
      // the request fails.
      generation++; activity.page="detail";
      JSONObject item = response.getJSONObject("item");
      activity.shell(item.optString("number")); activity.navigation();
      activity.card(item.optString("name"), item.optString("email") + " · " + item.optString("status_label"));
      activity.content.addView(activity.text(item.optString("description"), 18, MainActivity.INK));
      if (!item.optString("internal_note").isEmpty()) activity.card("Nota interna", item.optString("internal_note"));
      JSONArray attachments = item.getJSONArray("attachments");
      for (int i=0;i<attachments.length();i++) { JSONObject file = attachments.getJSONObject(i); if (file.optString("kind").equals("photo")) activity.button(activity.content, "Foto · " + file.optString("name"), () -> showImage("/case-images/" + file.optString("id")), false); else activity.content.addView(activity.text("Allegato: " + file.optString("name"), 14, MainActivity.INK)); }
      JSONArray transitions = item.getJSONArray("transitions"); JSONArray operators = item.getJSONArray("operators");
      // Assignment is offered only when the case has status transitions.
      if (transitions.length() > 0) activity.button(activity.content, "Assegna operatore", () -> {
        String[] names = new String[operators.length()+1]; names[0]="Non assegnata";
        for(int index=0; index<operators.length(); index++) names[index+1]=operators.optJSONObject(index).optString("name");
        // Sends the item's version and its unchanged status with the new assignee, or "" for
        // choice 0, then reloads the detail on success.
        new AlertDialog.Builder(activity).setTitle("Assegnazione").setItems(names, (d,w)->new AlertDialog.Builder(activity).setMessage("Confermi: " + names[w] + "?").setNegativeButton("Annulla",null).setPositiveButton("Conferma",(ignored,ok)->run(()->api.request("POST","/cases/"+id+"/status",new JSONObject().put("version",item.getInt("version")).put("status",item.getString("status")).put("assigned_user_id", w==0?"":operators.getJSONObject(w-1).getString("id"))),updated->caseDetail(id))).show()).show();
      }, false);
      if (transitions.length() > 0) activity.button(activity.content, "Aggiorna stato", () -> {
        String[] labels = new String[transitions.length()];
        for (int i=0; i<transitions.length();i++) labels[i]=transitions.optJSONObject(i).optString("label");
        // Changes the status while keeping the current assignee and the version read with the
        // item, then reloads the detail.
        new AlertDialog.Builder(activity).setTitle("Nuovo stato").setItems(labels, (d,w)->new AlertDialog.Builder(activity).setMessage("Confermi lo stato «"+labels[w]+"»?").setNegativeButton("Annulla", null).setPositiveButton("Conferma", (ignored,ok)->run(()->api.request("POST","/cases/"+id+"/status", new JSONObject().put("version", item.getInt("version")).put("assigned_user_id", item.optString("assigned_user_id")).put("status", transitions.getJSONObject(w).getString("id"))), updated -> caseDetail(id))).show()).show();
      }, true);
      activity.button(activity.content, "Torna allo sportello", () -> navigate("cases"), false);
    });
  }

  void showImage(String path) {
    // A one-slot array lets the worker lambda hand the downloaded bytes to the UI callback.
    final byte[][] bytes = new byte[1][];
    run(() -> { bytes[0] = api.download(path); return new JSONObject(); }, ignored -> {
      // The first decode reads only the image dimensions, without allocating pixels.
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes[0], 0, bytes[0].length, bounds);
      int sample = 1, maximum = Math.max(bounds.outWidth, bounds.outHeight);
      while (maximum / sample > 1600) sample *= 2;
      // The second decode builds a bitmap reduced by the sample factor.
      BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
      ImageView image = new ImageView(activity); image.setAdjustViewBounds(true); image.setContentDescription("Foto del gestionale"); image.setImageBitmap(BitmapFactory.decodeByteArray(bytes[0], 0, bytes[0].length, options));
      new AlertDialog.Builder(activity).setView(image).setPositiveButton("Chiudi", null).show();
    });
  }

  void account() {
    activity.shell("Account"); activity.navigation();
    activity.card(api.user.optString("name"), api.user.optString("email"));
    activity.card(api.user.optString("organization_name"), "Versione 1.0.1");
    activity.button(activity.content, "Cambia password", this::password, false);
    // A failed logout request is swallowed, so the session is still cleared locally and the login
    // screen shown.
    activity.button(activity.content, "Esci", () -> run(() -> {try { return api.logout(); } catch (Exception ignored) { return new JSONObject(); } }, ok -> { api.clear(); login(); }), false);
  }

  void password() {
    // Unlike the other screens, this one does not bump generation.
    activity.page="password"; activity.shell("Cambia password");
    activity.content.addView(activity.text("Inserisci almeno 12 caratteri. Al termine sarà necessario accedere nuovamente.", 16, MainActivity.INK));
    EditText current = activity.field("Password attuale", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD), next = activity.field("Nuova password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD), confirm = activity.field("Conferma nuova password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    current.setSaveEnabled(false); next.setSaveEnabled(false); confirm.setSaveEnabled(false);
    activity.button(activity.content, "Salva password", () -> {
      try {
        // The request is built before the fields are cleared; a JSON error shows a hint instead.
        JSONObject request = new JSONObject().put("current_password", current.getText().toString()).put("new_password", next.getText().toString()).put("confirm_password", confirm.getText().toString());
        current.setText(""); next.setText(""); confirm.setText("");
        // On success the session is cleared, and the user has to sign in again.
        run(() -> api.request("POST", "/password", request), ok -> { api.clear(); login(); activity.message("Password aggiornata. Accedi nuovamente."); });
      } catch (JSONException error) { activity.message("Controlla i campi."); }
    }, true);
  }

  /**
   * The path is appended to a fixed base web address and opened through a view intent.
   */
  void openWeb(String path) { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.operator-portal.example" + path))); }
}
