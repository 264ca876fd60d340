package it.taltavo.operatori;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.MobileApiStub;

/** Starts the stub server on a free port, points the app at it and starts the app as its launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubSession {
    MobileApiStub stub;
    MainActivity activity;

    @Before
    public void startStub() throws Exception {
        stub = MobileApiStub.start();
        ApiClient.INSTANCE.clear();
        ApiClient.INSTANCE.origin = stub.origin();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    void signIn(String email, String password) {
        Screen.field(activity, "Email").setText(email);
        Screen.field(activity, "Password").setText(password);
        Screen.click(activity, "Accedi");
    }

    /** The server's entry of that list ("listings", "cases") with that id. */
    JSONObject entry(String list, String id) throws Exception {
        JSONArray entries = stub.data.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) if (entries.getJSONObject(i).getString("id").equals(id)) return entries.getJSONObject(i);
        throw new AssertionError(id);
    }

    boolean shows(String text) {
        return Screen.texts(activity).contains(text);
    }
}
