package gorb.com.controlminecraftserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {

    @Test
    public void loginShowsSixTabsOnOverviewAndSavesTheFields() throws Exception {
        MainActivity a = loggedIn();
        assertEquals(6, a.getActionBar().getTabCount());
        assertEquals(0, a.getActionBar().getSelectedNavigationIndex());
        assertNotNull(a.findViewById(R.id.tvtotal));

        // A fresh activity shows the values just used, so a successful login stored them.
        MainActivity next = start();
        assertEquals("localhost", ((EditText) next.findViewById(R.id.etip)).getText().toString());
        assertEquals(String.valueOf(server.port()), ((EditText) next.findViewById(R.id.etport)).getText().toString());
        assertEquals("admin", ((EditText) next.findViewById(R.id.etusername)).getText().toString());
        assertEquals("secret", ((EditText) next.findViewById(R.id.etpassword)).getText().toString());
    }

    @Test
    public void failedLoginsEachTellWhy() throws Exception {
        startServer("1.0");
        MainActivity a = start();
        int lines = server.console.size();

        login(a, "localhost", server.port(), "admin", "");
        assertEquals(a.getString(R.string.allfields), ShadowToast.getTextOfLatestToast());
        assertEquals(lines, server.console.size());

        login(a, "localhost", server.port(), "admin", "guess");
        assertEquals(a.getString(R.string.wrong), message());
        // Waits for the activity's timer field to be cleared before the next attempt.
        waitUntil(() -> a.timer == null);

        int free;
        // A port bound and released just now is most likely free, so connecting to it should be
        // refused; the message is the error string, a newline, then the exception text.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        login(a, "localhost", free, "admin", "secret");
        assertTrue(message().startsWith(a.getString(R.string.error) + "\n"));
        assertTrue(message().contains("refused"));

        // The .invalid top-level domain is reserved and never resolves, which gives the
        // unknown-host message.
        login(a, "nohost.invalid", 3141, "admin", "secret");
        assertEquals(a.getString(R.string.uhost), message());

        // A server that answers the login with an unknown word, then one that just hangs up.
        try (ServerSocket other = new ServerSocket(0)) {
            new Thread(() -> {
                // Serves two logins in turn: it reads the user and password lines, answers the
                // first with a version and the unknown word busy, and closes the second without a
                // word; an IOException once the socket is closed ends the thread.
                for (String answer : new String[] {"Version: 1.0\nbusy", null}) {
                    try (Socket c = other.accept()) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        r.readLine();
                        r.readLine();
                        if (answer != null) {
                            new PrintWriter(c.getOutputStream(), true).println(answer);
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            login(a, "localhost", other.getLocalPort(), "admin", "secret");
            assertEquals(a.getString(R.string.error) + "\nbusy", message());
            login(a, "localhost", other.getLocalPort(), "admin", "secret");
            assertEquals(a.getString(R.string.error) + "\nConnection lost", message());
        }
        // startServer overwrites the field, so this server must be closed here; stopServer would
        // only close the next one.
        server.close();

        startServer("2.5");
        login(a, "localhost", server.port(), "admin", "secret");
        // Version 2.5 differs from the one the app expects, so the outdated dialog names both
        // versions and no tabs are added.
        AlertDialog outdated = dialog(a, R.string.outdatedtitle);
        assertNotNull(outdated);
        String text = String.valueOf(shadowOf(outdated).getMessage());
        assertTrue(text.contains("1.0") && text.contains("2.5"));
        assertEquals(0, a.getActionBar().getTabCount());
    }

    @Test
    public void serverEndingTheConnectionBringsBackTheLogin() throws Exception {
        MainActivity a = loggedIn();
        server.close();
        waitUntil(() -> a.findViewById(R.id.etip) != null);
        assertEquals("Connection Lost", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.getActionBar().getTabCount());
    }
}
