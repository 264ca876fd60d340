package it.taltavo.operatori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void launcherShowsSignIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.texts(activity).contains("Accedi al tuo spazio"));
        Screen.field(activity, "Email");
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, Screen.field(activity, "Password").getInputType() & InputType.TYPE_MASK_VARIATION);
        Screen.button(activity, "Accedi");
    }
}
