/*
 * Checks the login screen without a server: the four fields' default texts, their clearing on a
 * tap, their refill from saved preferences, and the Help page with its Back button.
 */
package gorb.com.controlminecraftserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends AppHarness {

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fieldsShowDefaultsThenSavedValuesAndClearOnTap() {
        MainActivity a = start();
        assertEquals("server ip", text(a, R.id.etip));
        assertEquals("3141", text(a, R.id.etport));
        assertEquals("username", text(a, R.id.etusername));
        assertEquals("password", text(a, R.id.etpassword));
        // Each field must empty when tapped, checked one field at a time.
        for (int id : new int[] {R.id.etip, R.id.etport, R.id.etusername, R.id.etpassword}) {
            ((EditText) a.findViewById(id)).performClick();
            assertEquals("", text(a, id));
        }

        // commit writes synchronously, so the activity started next reads these keys; the port is
        // stored as an int yet shown as the text 4000.
        a.getPreferences(Context.MODE_PRIVATE).edit().putString("serverip", "game.example")
                .putInt("port", 4000).putString("username", "op").putString("password", "pw").commit();
        MainActivity again = start();
        assertEquals("game.example", text(again, R.id.etip));
        assertEquals("4000", text(again, R.id.etport));
        assertEquals("op", text(again, R.id.etusername));
        assertEquals("pw", text(again, R.id.etpassword));
    }

    @Test
    public void helpShowsTextWithDownloadLineAndBackReturnsToLogin() {
        MainActivity a = start();
        click(a, "Help");
        String help = text(a, R.id.tvhelptext);
        // The page shows the helptext resource first and more text after it, which must include
        // the download line.
        assertTrue(help.startsWith(a.getString(R.string.helptext)));
        assertTrue(help.contains("Download and Tutorial"));
        click(a, "Back");
        assertNotNull(a.findViewById(R.id.etip));
        // No preferences were saved in this test, so the default comes back.
        assertEquals("server ip", text(a, R.id.etip));
    }
}
