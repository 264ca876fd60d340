/*
 * Builds a single-activity Android interface entirely in code, tearing down and rebuilding the
 * whole screen for every page through shell. In preview mode it serves demo pages plus a local
 * draft editor; otherwise page changes and extra editor actions are handed to the connected
 * workspace object. Edits flow from the editor fields through captureForm into the editing JSON,
 * are validated in save and written to the draft store under either the "preview" key or the
 * connected owner. Photos from the camera or the document picker arrive in onActivityResult, are
 * kept in app-private storage, checked, then shown downscaled.
 */
package it.taltavo.operatori;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    static final int INK=0xFF18273C,NAVY=0xFF101C30,PAPER=0xFFF5F3EE,GOLD=0xFFC8A14B;
    ConnectedWorkspace connected;
    /**
     * page names the current screen and drives back handling and restore; photo is the attached
     * image's absolute path or empty; an empty draftId means the draft has no id yet; preview
     * selects demo mode.
     */
    DraftStore store;LinearLayout root,content;String page="home",photo="",draftId="";JSONObject editing=new JSONObject();boolean preview=false;
    @Override public void onCreate(Bundle state){super.onCreate(state);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){handleBack();}});
        // FLAG_SECURE keeps the content out of screenshots and the recent-apps thumbnail. On
        // restore, a malformed editing string leaves the empty object. Outside preview the
        // connected workspace takes over whatever page was saved; in preview the editor is rebuilt
        // from the saved editing JSON, and any other page goes through navigate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);store=new DraftStore(this);connected=new ConnectedWorkspace(this);if(state!=null){preview=state.getBoolean("preview");page=state.getString("page","home");try{editing=new JSONObject(state.getString("editing","{}"));}catch(JSONException e){}photo=state.getString("photo","");draftId=state.getString("draftId","");pendingPhoto=state.getString("pendingPhoto","");}if(!preview)connected.start();else if(page.equals("editor"))editor(editing);else navigate(page);}
    /**
     * captureForm runs first so typed but unsaved editor text is inside editing before it is
     * serialized. pendingPhoto is kept so a camera result delivered after recreation can still
     * find its output file.
     */
    @Override protected void onSaveInstanceState(Bundle state){if(page.equals("editor"))captureForm();state.putBoolean("preview",preview);state.putString("page",page);state.putString("editing",editing.toString());state.putString("photo",photo);state.putString("draftId",draftId);state.putString("pendingPhoto",pendingPhoto);super.onSaveInstanceState(state);}
    /**
     * Converts density-independent pixels to pixels, e.g. dp(20) at density 2.75 gives
     * Math.round(55.0) = 55.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    TextView text(String s,int sp,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setPadding(0,dp(6),0,dp(6));return t;}
    /**
     * Replaces the whole content view. The scroll area gets height 0 with weight 1, so it fills
     * what the header leaves and a bar appended later by navigation stays pinned below it. Every
     * page builder must call this before adding to content.
     */
    void shell(String title){root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(NAVY);root.setFitsSystemWindows(true);TextView h=text("ARCHIVIO POSTALE  /  OPERATORI",14,0xFFF4D487);h.setBackgroundColor(NAVY);h.setPadding(dp(20),dp(18),dp(20),dp(18));root.addView(h);ScrollView scroll=new ScrollView(this);scroll.setBackgroundColor(PAPER);scroll.setFillViewport(true);content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(dp(20),dp(14),dp(20),dp(24));scroll.addView(content);root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));TextView t=text(title,28,INK);t.setTypeface(Typeface.create("serif",Typeface.BOLD));content.addView(t);if(preview)content.addView(text("ANTEPRIMA · dati dimostrativi · nessun invio al server",12,0xFF725014));setContentView(root);}
    void button(LinearLayout parent,String label,Runnable action,boolean primary){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextSize(15);b.setTextColor(primary?NAVY:INK);b.setBackgroundTintList(ColorStateList.valueOf(primary?GOLD:0xFFE4E8EC));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.topMargin=dp(8);parent.addView(b,lp);b.setOnClickListener(v->action.run());}
    /**
     * Appends the bottom bar to root after the scroll area, so it must run after shell; the three
     * buttons share the width equally through weight 1.
     */
    void navigation(){LinearLayout nav=new LinearLayout(this);nav.setPadding(dp(8),dp(4),dp(8),dp(6));nav.setBackgroundColor(NAVY);String[] names={"Inserzioni","Sportello","Account"};String[] pages={"home","cases","account"};for(int i=0;i<3;i++){final String target=pages[i];Button b=new Button(this);b.setText(names[i]);b.setAllCaps(false);b.setTextSize(12);b.setTextColor(0xFFF4D487);b.setBackgroundTintList(ColorStateList.valueOf(NAVY));nav.addView(b,new LinearLayout.LayoutParams(0,dp(52),1));b.setOnClickListener(v->navigate(target));}root.addView(nav);}
    /**
     * Resets preview to false, so any later navigate call goes to the connected workspace.
     */
    private void welcome(){preview=false;page="welcome";shell("Il lavoro, a portata di mano.");content.addView(text("Inserzioni e sportello valutazioni, in un’app Android dedicata agli operatori.",18,INK));content.addView(text("Prima anteprima installabile",20,INK));content.addView(text("Puoi creare bozze e aggiungere foto sul telefono. Le pratiche e le emissioni mostrate sono esempi. L’accesso agli account aziendali e la sincronizzazione saranno attivati con il collegamento al gestionale.",16,INK));button(content,"Entra nell’anteprima",()->{preview=true;navigate("home");},true);content.addView(text("Nessuna password richiesta in questa versione. Le bozze restano private su questo dispositivo e non vengono pubblicate.",14,INK));button(content,"Apri il gestionale esistente",()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://app.gestionale.example/login"))),false);}
    /**
     * Any target not listed, such as "detail", falls to the default branch, which also rewrites
     * page to "home".
     */
    void navigate(String target){if(!preview){connected.navigate(target);return;}page=target;switch(target){case "cases":cases();break;case "account":account();break;case "automatic":automatic();break;default:page="home";home();}}
    /**
     * Adds the card to content and returns it so callers can append lines or buttons inside it.
     */
    LinearLayout card(String title,String status){LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(16),dp(12),dp(16),dp(14));card.setBackgroundColor(0xFFFFFFFF);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.topMargin=dp(14);content.addView(card,lp);card.addView(text(title,19,INK));card.addView(text(status,14,0xFF536275));return card;}
    /**
     * A new draft clears photo and draftId so captureForm later mints a fresh id. Each "Apri
     * bozza" lambda captures its own d and copies its photo and id into the activity before
     * opening the editor. If listing fails, a dialog is shown but the navigation bar is still
     * added.
     */
    private void home(){shell("Inserzioni");content.addView(text("Dalla foto alla bozza",17,INK));button(content,"+ Crea inserzione manuale",()->{photo="";draftId="";editor(new JSONObject());},true);button(content,"Emissioni automatiche · demo",()->navigate("automatic"),false);content.addView(text("Bozze su questo dispositivo",21,INK));try{JSONArray drafts=store.list("preview");if(drafts.length()==0)content.addView(text("Non ci sono ancora bozze. Crea la prima e aggiungi una foto dalla fotocamera o dalla galleria.",16,INK));for(int i=0;i<drafts.length();i++){JSONObject d=drafts.getJSONObject(i);LinearLayout card=card(d.optString("title"),d.optString("status"));if(!d.optString("price").isEmpty())card.addView(text("Prezzo indicativo: € "+d.optString("price"),15,INK));button(card,"Apri bozza",()->{photo=d.optString("photo");draftId=d.optString("id");editor(d);},false);}}catch(Exception e){message("Impossibile leggere le bozze sul dispositivo.");}navigation();}
    EditText field(String label,String value,int type){content.addView(text(label,14,INK));EditText e=new EditText(this);e.setText(value);e.setTextColor(INK);e.setTextSize(17);e.setInputType(type);e.setPadding(dp(12),dp(10),dp(12),dp(10));e.setBackgroundTintList(ColorStateList.valueOf(GOLD));content.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));return e;}
    EditText titleField,priceField,descriptionField;
    /**
     * The photo preview reads the activity's photo field, not the draft's, so callers set it
     * before calling. setKeyListener limits the price to digits, dot and comma; setRawInputType
     * afterwards brings back the decimal number keyboard without replacing that listener.
     */
    void editor(JSONObject draft){page="editor";editing=draft;shell(draft.optString("origin").equals("automatic_emission")?"Emissione automatica":"Inserzione manuale");content.addView(text(preview?"Bozza privata sul dispositivo. Nessun invio al server.":"Salva sul dispositivo o sincronizza la bozza nel gestionale.",14,INK));titleField=field("Titolo *",draft.optString("title"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);descriptionField=field("Descrizione",draft.optString("description"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);descriptionField.setMinLines(3);priceField=field("Prezzo indicativo (€)",draft.optString("price"),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);priceField.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));priceField.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);if(!photo.isEmpty())showPhoto(photo,content);button(content,"Scatta una foto",this::camera,false);button(content,"Scegli dalla galleria",this::gallery,false);button(content,"Salva bozza sul dispositivo",this::save,true);if(!preview)connected.editorActions();button(content,"Torna alle bozze",this::leaveEditor,false);} 

    /**
     * Rebuilds editing as a copy through toString, so the object passed to editor, such as an
     * entry from the store list, is not modified; keys the form does not show, like origin, are
     * carried over. The id is generated once and written back to draftId, so later saves of the
     * same draft reuse it.
     */
    void captureForm(){if(titleField!=null)try{editing=new JSONObject(editing.toString()).put("id",draftId.isEmpty()?UUID.randomUUID().toString():draftId).put("title",titleField.getText().toString().trim()).put("description",descriptionField.getText().toString().trim()).put("price",priceField.getText().toString().trim()).put("photo",photo);draftId=editing.optString("id");}catch(JSONException ignored){}}
    /**
     * Checks run in order: empty title, then length limits, then price format; the first failure
     * stops the save.
     */
    private void save(){captureForm();if(editing.optString("title").isEmpty()){titleField.setError("Inserisci il titolo");titleField.requestFocus();return;}if(editing.optString("title").length()>200||editing.optString("description").length()>10000){message("Usa un titolo entro 200 caratteri e una descrizione entro 10.000.");return;}
        // A comma becomes a dot, then at most 8 integer digits and 2 decimals are allowed: "12,5"
        // becomes "12.5" and passes, "1.234,50" becomes "1.234.50" and is rejected. An empty price
        // is accepted. synced is reset to false on every local save.
        String price=editing.optString("price").replace(',','.');if(!price.isEmpty()&&!price.matches("[0-9]{1,8}(\\.[0-9]{1,2})?")){priceField.setError("Inserisci un prezzo valido, con massimo due decimali");return;}try{editing.put("price",price);editing.put("synced",false);store.save(preview?"preview":connected.owner(),editing);Toast.makeText(this,"Bozza salvata sul dispositivo",Toast.LENGTH_SHORT).show();navigate("home");}catch(Exception e){message("Salvataggio non riuscito. Riprova.");}}
    /**
     * Confirming navigates home without calling captureForm, so field edits made since the last
     * save are dropped.
     */
    private void leaveEditor(){new AlertDialog.Builder(this).setTitle("Uscire dalla bozza?").setMessage("Le modifiche non salvate andranno perse.").setPositiveButton("Esci",(d,w)->navigate("home")).setNegativeButton("Continua a modificare",null).show();}

    /**
     * Path handed to the camera app while a capture is in progress; onActivityResult always clears
     * it in its finally block.
     */
    private String pendingPhoto="";
    /**
     * Only builds a uniquely named File under files/photos; the file itself is created later by
     * whoever writes to it. An IOException signals that the directory could not be made.
     */
    private File newPhoto()throws IOException{File dir=new File(getFilesDir(),"photos");if(!dir.exists()&&!dir.mkdirs())throw new IOException();return new File(dir,UUID.randomUUID()+".jpg");}
    /**
     * The form is captured first because a successful result rebuilds the editor from editing. The
     * URI goes both in EXTRA_OUTPUT and in ClipData so the read/write grant flags reach the camera
     * app. Any failure, including getUriForFile rejecting the path, clears pendingPhoto.
     */
    private void camera(){captureForm();try{File output=newPhoto();pendingPhoto=output.getAbsolutePath();Uri uri=FileProvider.getUriForFile(this,getPackageName()+".files",output);Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);intent.setClipData(ClipData.newRawUri("Foto",uri));intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);startActivityForResult(intent,10);}catch(Exception e){pendingPhoto="";message("Fotocamera non disponibile. Puoi scegliere una foto dalla galleria.");}}
    private void gallery(){captureForm();Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT);pick.setType("image/*");pick.addCategory(Intent.CATEGORY_OPENABLE);try{startActivityForResult(pick,11);}catch(ActivityNotFoundException e){message("Galleria non disponibile su questo dispositivo.");}}
    /**
     * Request 10 is the camera and 11 the picker. On cancel, a camera output file is deleted.
     * Picked images are copied in 8 KiB chunks and the copy aborts once more than 20 MiB (20971520
     * bytes) is read. A bounds-only decode then confirms the file is a readable image, since
     * failed decodes leave the width and height below 1; the size is rechecked for camera files.
     * Any failure deletes the file before the error dialog.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(result!=RESULT_OK){if(request==10&&!pendingPhoto.isEmpty())new File(pendingPhoto).delete();return;}File copied=null;try{if(request==10&&!pendingPhoto.isEmpty())copied=new File(pendingPhoto);else if(request==11&&data!=null&&data.getData()!=null){copied=newPhoto();try(InputStream in=getContentResolver().openInputStream(data.getData());OutputStream out=new FileOutputStream(copied)){if(in==null)throw new IOException();byte[] buffer=new byte[8192];int read;long total=0;while((read=in.read(buffer))!=-1){total+=read;if(total>20L*1024*1024)throw new IOException();out.write(buffer,0,read);}}}if(copied==null)throw new IOException();BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(copied.getAbsolutePath(),bounds);if(bounds.outWidth<1||bounds.outHeight<1||copied.length()>20L*1024*1024)throw new IOException();photo=copied.getAbsolutePath();editor(editing);}catch(Exception e){if(copied!=null)copied.delete();message("Foto non valida o troppo grande. Scegli un’immagine entro 20 MB.");}finally{pendingPhoto="";}}

    /**
     * inSampleSize doubles until the longer side divided by it is at most 1200: a 4000x3000 image
     * tries 1 (4000), 2 (2000), then 4 (1000) and decodes near 1000x750. If decoding fails,
     * nothing is added.
     */
    private void showPhoto(String path,LinearLayout parent){BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(path,bounds);BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/options.inSampleSize>1200)options.inSampleSize*=2;Bitmap bitmap=BitmapFactory.decodeFile(path,options);if(bitmap!=null){ImageView image=new ImageView(this);image.setImageBitmap(bitmap);image.setContentDescription("Foto della bozza");image.setScaleType(ImageView.ScaleType.FIT_CENTER);parent.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,dp(220)));}}

    private void automatic(){shell("Emissioni automatiche");content.addView(text("Anteprima della coda. In questa versione non vengono avviate generazioni o pubblicazioni.",16,INK));card("Emissione commemorativa · esempio","Da verificare · bozza generata automaticamente").addView(text("Controllo suggerito: immagini, descrizione, prezzo e destinazione prima della pubblicazione.",15,INK));card("Serie filatelica · esempio","Pronta per revisione").addView(text("Il collegamento alle emissioni reali sarà disponibile con la sincronizzazione.",15,INK));button(content,"Torna alle inserzioni",()->navigate("home"),false);navigation();}
    /**
     * The detail page is built inline and sets page to "detail", which navigate does not
     * recognize, so back from it leads home. Each button lambda captures its own item.
     */
    private void cases(){shell("Sportello valutazioni");content.addView(text("Coda di lavoro dimostrativa",17,INK));String[][] demo={{"DEMO-001","In arrivo","Collezione italiana","Richiesta di valutazione di una piccola collezione. Dati sintetici, nessun cliente reale."},{"DEMO-002","In lavorazione","Album di francobolli","Esempio di pratica assegnata a un operatore. La gestione reale degli stati arriverà con il collegamento al server."}};for(String[] item:demo){LinearLayout card=card(item[0]+" · "+item[2],item[1]);button(card,"Apri pratica",()->{page="detail";shell(item[0]);content.addView(text(item[2],22,INK));content.addView(text(item[1],15,INK));content.addView(text(item[3],17,INK));button(content,"Torna allo sportello",()->navigate("cases"),true);navigation();},false);}navigation();}
    private void account(){shell("Account");card("Modalità anteprima","Versione 1.0.1").addView(text("Nessun account aziendale collegato. Le bozze di prova restano in questo telefono. Disinstallando l’app vengono eliminate.",16,INK));button(content,"Esci dall’anteprima",this::welcome,false);navigation();}
    void message(String text){new AlertDialog.Builder(this).setMessage(text).setPositiveButton("OK",null).show();}
    /**
     * In the editor, back asks for confirmation. In preview, or when ApiClient.INSTANCE.user is
     * set, any other page except home goes home. Everything else closes the activity.
     */
    private void handleBack(){if(page.equals("editor"))leaveEditor();else if((preview||ApiClient.INSTANCE.user!=null)&&!page.equals("home"))navigate("home");else finish();}
    /**
     * The draft store is closed with the activity; it is opened again in onCreate.
     */
    @Override protected void onDestroy(){store.close();super.onDestroy();}

}
