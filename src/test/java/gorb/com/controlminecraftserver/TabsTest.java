package gorb.com.controlminecraftserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppHarness {

    /**
     * Each item goes through String.valueOf; a list with no adapter yet gives an empty list
     * instead of failing.
     */
    private static List<String> rows(MainActivity a, int id) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = ((ListView) a.findViewById(id)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    private static void tapRow(MainActivity a, int id, String row) {
        ListView lv = a.findViewById(id);
        int i = rows(a, id).indexOf(row);
        assertTrue(row, i >= 0);
        // A fresh row view is built for the click and the position doubles as the id; settle then
        // lets any command the tap started finish.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        settle(a);
    }

    private static void answer(MainActivity a, String name, int button) {
        // Expects the latest dialog to carry an EditText as its custom view; the name is typed
        // there before the given button is pressed.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(d).getView();
        input.setText(name);
        d.getButton(button).performClick();
        settle(a);
    }

    private static void backAtLogin(MainActivity a) throws InterruptedException {
        waitUntil(() -> a.findViewById(R.id.etip) != null && a.getActionBar().getTabCount() == 0);
        assertEquals("Connection Lost", ShadowToast.getTextOfLatestToast());
    }

    /** Sends a console command, waits for this line of its output and taps it. */
    private static void sendAndTap(MainActivity a, String command, String line) throws InterruptedException {
        type(a, R.id.etcmd, command);
        click(a, "Send");
        // Console lines arrive asynchronously over the socket, so the row may appear only after
        // several polls.
        waitUntil(() -> rows(a, R.id.lvconsole).contains(line));
        tapRow(a, R.id.lvconsole, line);
    }

    private static int colour(ListView lv, int row) {
        return ((ColorDrawable) lv.getAdapter().getView(row, null, lv).getBackground()).getColor();
    }

    /** Taps while the stand-in holds back its answer; true if the tap returned without waiting for it. */
    private boolean returnsBeforeTheAnswer(Runnable tap) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1), tapped = new CountDownLatch(1);
        AtomicBoolean waited = new AtomicBoolean();
        Thread holder = new Thread(() -> {
            synchronized (server.console) { // the stand-in logs under this lock before it answers
                held.countDown();
                try {
                    // waited becomes true only if the tap took longer than 5 s, as a tap that
                    // blocks on the held-back answer does.
                    waited.set(!tapped.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    waited.set(true);
                }
            }
        });
        holder.start();
        held.await();
        tap.run();
        tapped.countDown();
        holder.join();
        return !waited.get();
    }

    private static long mb(MainActivity a, int id) {
        String t = ((TextView) a.findViewById(id)).getText().toString();
        // Keeps the digits right before MB and drops the rest: "Total: 512MB" becomes 512. Text
        // without that pattern stays unchanged and parseLong throws.
        return Long.parseLong(t.replaceAll("^\\D*(\\d+)MB.*$", "$1"));
    }

    @Test
    public void overviewShowsMemoryAndReloadEndsTheConnection() throws Exception {
        MainActivity a = loggedIn();
        TextView total = a.findViewById(R.id.tvtotal);
        waitUntil(() -> total.getText().length() > 0);
        assertTrue(total.getText().toString().startsWith(a.getString(R.string.totalram) + " "));
        assertTrue(mb(a, R.id.tvtotal) > 0);
        assertEquals(mb(a, R.id.tvtotal) - mb(a, R.id.tvfree), mb(a, R.id.tvused));

        click(a, "Reload server");
        backAtLogin(a);
        waitUntil(() -> server.console.contains("[INFO] Reload complete."));
    }

    @Test
    public void consoleStreamsColoursExplainsRemovesAndSendsCommands() throws Exception {
        MainActivity a = loggedIn();
        selectTab(a, 1);
        ListView lv = a.findViewById(R.id.lvconsole);
        waitUntil(() -> rows(a, R.id.lvconsole).contains("[INFO] admin connected from the app"));
        int first = rows(a, R.id.lvconsole).indexOf("[INFO] admin connected from the app");
        assertEquals(Color.GREEN, colour(lv, first));

        String unknown = "[INFO] Unknown command. Type \"help\" for help.";
        sendAndTap(a, "fly", unknown);
        // Tapping the unknown-command line explains it in a dialog with the tryhelp text.
        assertEquals(a.getString(R.string.tryhelp), message());

        String left = "[INFO] bob left the game";
        sendAndTap(a, "kick bob", left);
        // A player leaving gives a yellow row, and tapping it shows the discon text.
        assertEquals(Color.YELLOW, colour(lv, rows(a, R.id.lvconsole).indexOf(left)));
        assertEquals(a.getString(R.string.discon), message());
        // Checks recycling: row 1, built from row 0's yellow view, must come back with no
        // background, so a reused view keeps no colour.
        SpecialAdapter recycling = new SpecialAdapter(a, android.R.layout.simple_list_item_1,
                new ArrayList<>(Arrays.asList(left, "Preparing spawn area")));
        assertNull(recycling.getView(1, recycling.getView(0, null, lv), lv).getBackground());

        int count = lv.getAdapter().getCount();
        // The listener is called directly with no view; the long press removes exactly that row.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, first, first);
        assertEquals(count - 1, lv.getAdapter().getCount());
        assertFalse(rows(a, R.id.lvconsole).contains("[INFO] admin connected from the app"));

        type(a, R.id.etcmd, "stop");
        click(a, "Send");
        backAtLogin(a);
        waitUntil(() -> server.console.contains("[INFO] Stopping the server"));
    }

    @Test
    public void playerListRefreshesAndNamesAreBannedPardonedAndWhitelisted() throws Exception {
        MainActivity a = loggedIn();
        selectTab(a, 2);
        assertEquals(Arrays.asList("alice", "bob"), rows(a, R.id.lvplayer));

        click(a, "Ban");
        answer(a, "bob", DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> server.banned.contains("bob"));
        click(a, "Refresh");
        assertEquals(Arrays.asList("alice"), rows(a, R.id.lvplayer));
        // With no players online the answer is only the stop line, and the list must come out
        // empty.
        server.players.clear();
        click(a, "Refresh");
        assertTrue(rows(a, R.id.lvplayer).isEmpty());

        click(a, "Pardon");
        answer(a, "bob", DialogInterface.BUTTON_POSITIVE);
        click(a, "Whitelist add");
        answer(a, "carol", DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !server.banned.contains("bob") && server.whitelist.contains("carol"));
        click(a, "Whitelist remove");
        answer(a, "carol", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(server.whitelist.contains("carol"));
        click(a, "Whitelist remove");
        answer(a, "carol", DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !server.whitelist.contains("carol"));
    }

    @Test
    public void pluginsAreDisabledAndEnabledThenReloadDialogCloses() throws Exception {
        MainActivity a = loggedIn();
        selectTab(a, 3);
        assertEquals(Arrays.asList("backup", "chat", "maps"), rows(a, R.id.lvplugins));

        tapRow(a, R.id.lvplugins, "chat");
        AlertDialog disable = dialog(a, R.string.qudisable);
        assertTrue(returnsBeforeTheAnswer(() -> {
            disable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(a);
        }));
        waitUntil(() -> dialog(a, R.string.qreload) != null);
        settle(a);
        assertEquals(Arrays.asList("chat"), server.disabledPlugins);
        assertEquals(Arrays.asList("backup", "maps"), rows(a, R.id.lvplugins));
        assertEquals(Arrays.asList("chat"), rows(a, R.id.lvdisplugins));
        dialog(a, R.string.qreload).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(a);
        assertNull(dialog(a, R.string.qreload));

        // Tapping a disabled plugin enables it straight away, with no confirmation and again
        // without waiting for the answer.
        assertTrue(returnsBeforeTheAnswer(() -> tapRow(a, R.id.lvdisplugins, "chat")));
        waitUntil(() -> dialog(a, R.string.qreload) != null);
        settle(a);
        assertTrue(server.disabledPlugins.isEmpty());
        assertEquals(Arrays.asList("backup", "maps", "chat"), rows(a, R.id.lvplugins));
        server.plugins.clear();
        click(a, "Refresh");
        assertTrue(rows(a, R.id.lvplugins).isEmpty());
        dialog(a, R.string.qreload).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(a);
        backAtLogin(a);
    }

    @Test
    public void settingsAreShownSavedAndReloaded() throws Exception {
        MainActivity a = loggedIn();
        selectTab(a, 4);
        assertEquals("A game server", ((EditText) a.findViewById(R.id.etmodt)).getText().toString());
        assertEquals(2, ((Spinner) a.findViewById(R.id.sdifficulty)).getSelectedItemPosition());
        assertTrue(((Switch) a.findViewById(R.id.swpvp)).isChecked());

        type(a, R.id.etmodt, "Welcome");
        ((CheckBox) a.findViewById(R.id.checkwhitelist)).setChecked(true);
        ((Spinner) a.findViewById(R.id.sgamemode)).setSelection(1);
        ((Switch) a.findViewById(R.id.swmonster)).setChecked(false);
        click(a, "Save");
        // Saving is asynchronous, so the MOTD slot is polled first.
        waitUntil(() -> server.settings[1].equals("Welcome"));
        assertEquals(Arrays.asList("true", "Welcome", "20", "1", "2", "false", "true", "true", "false"),
                Arrays.asList(server.settings));

        type(a, R.id.etmaxplayer, "99");
        server.settings[2] = "30";
        // Reload replaces the unsaved 99 with the server's 30, while monsters stays off as saved.
        click(a, "Reload");
        assertEquals("30", ((EditText) a.findViewById(R.id.etmaxplayer)).getText().toString());
        assertFalse(((Switch) a.findViewById(R.id.swmonster)).isChecked());
    }

    @Test
    public void customCommandsAreKeptSentAndRemoved() throws Exception {
        MainActivity a = loggedIn();
        selectTab(a, 5);
        type(a, R.id.etc, "say hello");
        click(a, "Save");
        assertEquals(Arrays.asList("say hello"), rows(a, R.id.lvsc));

        // A new activity and login still list the command, so it is kept beyond one activity.
        MainActivity restarted = start();
        login(restarted, "localhost", server.port(), "admin", "secret");
        selectTab(restarted, 5);
        assertEquals(Arrays.asList("say hello"), rows(restarted, R.id.lvsc));
        tapRow(restarted, R.id.lvsc, "say hello");
        waitUntil(() -> server.console.contains("[INFO] [Server] hello"));

        ListView lv = restarted.findViewById(R.id.lvsc);
        // The long click reports the event handled and deletes the command.
        assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0));
        assertTrue(rows(restarted, R.id.lvsc).isEmpty());
        selectTab(restarted, 0);
        // Leaving the tab and coming back rebuilds it, and the command stays gone.
        selectTab(restarted, 5);
        assertTrue(rows(restarted, R.id.lvsc).isEmpty());
    }
}
