package it.taltavo.operatori;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the app's host here, creates MainActivity as a launcher would, and this
 * prints what the screen shows. No test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Screen.texts(Robolectric.buildActivity(MainActivity.class).setup().get()).forEach(System.out::println);
    }
}
