package it.taltavo.operatori;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Reads and works the screen as a user does: texts in order, buttons by label, fields by their label. */
final class Screen {
    private Screen() {}

    /** Texts in order; a button as [label], a field as <value>. */
    static List<String> texts(Activity activity) {
        List<String> result = new ArrayList<>();
        for (View view : views(activity)) {
            if (view instanceof Button) result.add("[" + ((Button) view).getText() + "]");
            else if (view instanceof EditText) result.add("<" + ((EditText) view).getText() + ">");
            else if (view instanceof TextView) result.add(((TextView) view).getText().toString());
        }
        return result;
    }

    static List<View> views(Activity activity) {
        return views(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    private static List<View> views(View view, List<View> result) {
        result.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), result);
        return result;
    }

    static Button button(Activity activity, String label) {
        return button(activity, null, label);
    }

    /** The first button with that label after the text (after nothing: the first on the screen). */
    static Button button(Activity activity, String after, String label) {
        boolean seen = after == null;
        for (View view : views(activity)) {
            if (seen && view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
            seen |= view instanceof TextView && ((TextView) view).getText().toString().equals(after);
        }
        throw new AssertionError("no button " + label + " after " + after + " in " + texts(activity));
    }

    /** Clicks, then lets the network work and what it hands back to the screen finish. */
    static void click(Activity activity, String after, String label) {
        button(activity, after, label).performClick();
        settle();
    }

    static void click(Activity activity, String label) {
        click(activity, null, label);
    }

    static void settle() {
        for (int i = 0; i < 4; i++) {
            try {
                ApiClient.EXECUTOR.submit(() -> { }).get();
            } catch (Exception error) {
                throw new AssertionError(error);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** "Scegli dalla galleria", with the gallery (played here) answering a file of these bytes. */
    static void pick(Activity activity, byte[] bytes) throws IOException {
        click(activity, "Scegli dalla galleria");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) throw new AssertionError(intent);
        File picked = new File(activity.getCacheDir(), "scelta");
        Files.write(picked.toPath(), bytes);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** Presses a button of the newest dialog. */
    static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    /** The message of the newest dialog. */
    static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The field that follows the text label. */
    static EditText field(Activity activity, String label) {
        List<View> all = views(activity);
        for (int i = 0; i + 1 < all.size(); i++) {
            if (!(all.get(i) instanceof EditText) && all.get(i) instanceof TextView && ((TextView) all.get(i)).getText().toString().equals(label) && all.get(i + 1) instanceof EditText) return (EditText) all.get(i + 1);
        }
        throw new AssertionError("no field " + label + " in " + texts(activity));
    }
}
