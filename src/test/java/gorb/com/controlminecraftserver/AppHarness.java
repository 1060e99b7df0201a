/*
 * Drives MainActivity through its views as a user would, against an in-process GameServer on a
 * loopback port. Each tap ends in settle, which waits for the activity's connect thread and then
 * drains the main looper, so the UI updates that thread posted are in place before the next
 * assertion. stopServer closes the server after every test.
 */
package gorb.com.controlminecraftserver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** Shared steps of the tests: the stand-in server, the login and the waits. */
abstract class AppHarness {

    /**
     * Set by startServer; stays null in tests that never start one, so stopServer skips them.
     */
    GameServer server;

    GameServer startServer(String version) throws Exception {
        // Port 0 lets the system pick a free port, read back through port(); the tests assert
        // against these credentials, players and plugins.
        server = new GameServer(0, "admin", "secret", version,
                Arrays.asList("alice", "bob"), Arrays.asList("backup", "chat", "maps")).start();
        return server;
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.close();
            // Gives the app's and the server's threads time to react to the closed sockets before
            // the main looper is drained, so their posted work runs here.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static MainActivity start() {
        // setup() takes the activity through create, start and resume, so its login layout is in
        // place on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void type(MainActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills the login fields and taps Login, as a user does. */
    static void login(MainActivity a, String host, int port, String user, String password) {
        type(a, R.id.etip, host);
        type(a, R.id.etport, String.valueOf(port));
        type(a, R.id.etusername, user);
        type(a, R.id.etpassword, password);
        click(a, "Login");
    }

    MainActivity loggedIn() throws Exception {
        startServer("1.0");
        MainActivity a = start();
        login(a, "localhost", server.port(), "admin", "secret");
        return a;
    }

    static void selectTab(MainActivity a, int position) {
        ActionBar bar = a.getActionBar();
        bar.selectTab(bar.getTabAt(position));
        settle(a);
    }

    /** Taps the button with this label in the activity's current layout, then lets its work finish. */
    static void click(MainActivity a, String label) {
        Button b = find(a.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, b);
        b.performClick();
        settle(a);
    }

    /**
     * Depth-first, checking a view before its children, so the first button in layout order whose
     * label matches, ignoring case, wins; null when nothing matches.
     */
    private static Button find(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(label)) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Waits for the app's command thread and runs what it posted to the UI thread. */
    static void settle(MainActivity a) {
        try {
            Thread t = a.connect;
            if (t != null) {
                // The join gives up after 5 s without failing; a null thread means no command is
                // running, and only the short sleep and the idle remain.
                t.join(5000);
            }
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Checks before sleeping, so a condition that already holds returns at once; every round
        // idles the main looper so results posted from other threads become visible.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The message of the dialog shown last. */
    static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The showing dialog with this title, as the app built it. */
    static AlertDialog dialog(MainActivity a, int title) {
        String text = a.getString(title);
        // Only dialogs still showing count, so null also tells a test that a dialog with that
        // title was closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
