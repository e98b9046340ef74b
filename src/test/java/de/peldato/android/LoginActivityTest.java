package de.peldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.peldato.android.activities.LoginActivity;
import de.peldato.android.activities.MainActivity;

public class LoginActivityTest extends AppTestBase {

    /** Opens the login dialog, fills it in and logs in; returns the login screen */
    private static LoginActivity logInWith(Intent intent, String account, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.login).performClick();
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.account)).setText(account);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.login).performClick();
        waitForTasks();
        return login;
    }

    private static Intent loginIntent() {
        return new Intent().putExtra(Constants.EXTRA_NEXT_ACTIVITY_CLASS, MainActivity.class.getName());
    }

    @Test
    public void aGoodLogInStoresTheSessionAndStartsTheNextActivity() throws Exception {
        LoginActivity login = logInWith(loginIntent(), "demo", "demo");

        assertEquals("demo", preferences().getString(Constants.PREF_KEY_NAME, null));
        assertNotNull(preferences().getString(Constants.PREF_KEY_SESSION, null));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aNewMessageOfTheDayIsShownBeforeTheNextActivity() throws Exception {
        server.setMotd("Welcome back", 1700000000, null);
        LoginActivity login = logInWith(loginIntent(), "demo", "demo");

        AlertDialog motd = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome back", shadowOf(motd).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        motd.dismiss();
        waitFor(() -> true);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedLogInShowsTheErrorAndStoresNothing() throws Exception {
        LoginActivity login = logInWith(loginIntent(), "demo", "wrong");

        assertEquals(login.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertNull(preferences().getString(Constants.PREF_KEY_SESSION, null));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutThenLogInReturnsToTheMainScreen() throws Exception {
        logIn();
        preferences().edit().putString("scale", "FIT").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.logout).performClick();

        assertTrue(main.isFinishing());
        assertNull(preferences().getString(Constants.PREF_KEY_SESSION, null));
        assertNull(preferences().getString(Constants.PREF_KEY_NAME, null));
        assertEquals("FIT", preferences().getString("scale", null));
        Intent loginAgain = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginAgain.getComponent().getClassName());

        LoginActivity login = logInWith(loginAgain, "demo", "demo");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
