package it.taltavo.operatori;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
        collect(activity.getWindow().getDecorView(), result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), result);
        } else if (view instanceof Button) {
            result.add("[" + ((Button) view).getText() + "]");
        } else if (view instanceof EditText) {
            result.add("<" + ((EditText) view).getText() + ">");
        } else if (view instanceof TextView) {
            result.add(((TextView) view).getText().toString());
        }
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
        for (View view : views(activity)) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        }
        throw new AssertionError("no button " + label + " in " + texts(activity));
    }

    /** Clicks, then lets the network work and what it hands back to the screen finish. */
    static void click(Activity activity, String label) {
        button(activity, label).performClick();
        settle();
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
