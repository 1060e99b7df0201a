/*
 * Sends commands to the server over the PrintWriter and reads its answers line by line through
 * getfromserver, which takes them from the reply queue of ma.reader. send shows a busy box and
 * starts a thread, kept in ma.connect, that writes the command line and hands over to a handler
 * picked by substring. Each handler writes or reads the further lines its command needs, fills
 * MainActivity fields such as plugins, disabledplugins, allp and line, posts view updates with
 * runOnUiThread and hides the box. Lists from the server end in marker lines, and reply lines must
 * be consumed in the order the server writes them.
 */
package gorb.com.controlminecraftserver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class sendtoserver {

    Scanner in;
    PrintWriter out;
    MainActivity ma;
    ArrayList<String> commandin;
    Thread console;


    public sendtoserver(PrintWriter out, Scanner in, MainActivity ma ){
        commandin =new ArrayList<>();
        this.in=in;
        this.out=out;
        this.ma=ma;
        commandin.add("Dumm");
        commandin.add("Hi");
    }

    /**
     * befehl is the command line written first. werte is a second line that only the command, ban
     * list and whitelist branches send, so other commands may pass null. The tests run in order
     * and the first substring found wins: a befehl holding both "save" and "command" goes to
     * bsave. A befehl that matches none is written, and nothing more happens on the thread.
     */
    public void send(final String befehl, final String werte){
        ma.alertDialog = ma.msgBox();
        ma.connect= new Thread(new Runnable() {
            @Override
            public void run() {
                // The command line goes out before any handler runs, so the server knows which
                // lines come next.
                out.println(befehl);
                try {
                    if (befehl.contains("interface")){
                        binterface();
                    } else if (befehl.contains("save")) {
                        bsave();
                    } else if (befehl.contains("reload") ){
                        ma.hidemsgBox(ma.alertDialog);
                    } else if (befehl.contains("sendconsole") ){
                        bchat();
                    }  else if (befehl.contains("getplayers") ){
                        bgetplayers();
                    }  else if (befehl.contains("command") ){
                        bcommand(werte);
                    }  else if (befehl.contains("banlistadd") ){
                        // The name in werte goes out as the line after the command, and no reply
                        // is read.
                        out.println(werte);
                        ma.hidemsgBox(ma.alertDialog);
                    } else if (befehl.contains("banlistremove") ){
                        out.println(werte);
                        ma.hidemsgBox(ma.alertDialog);
                    } else if (befehl.contains("whitelistadd") ){
                        out.println(werte);
                        ma.hidemsgBox(ma.alertDialog);
                    } else if (befehl.contains("whitelistremove") ){
                        out.println(werte);
                        ma.hidemsgBox(ma.alertDialog);
                    } else if (befehl.contains("getplugins") ){
                        bgetplugins();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ma.hidemsgBox(ma.alertDialog);

                }
            }
        });
        ma.connect.start();
    }

    /**
     * Each plugin request is two lines: the verb, then the plugin name as the server listed it.
     * The caller reads the answer.
     */
    private void disableplugin(String name){
        out.println("disableplugin");
        out.println(name);
    }

    private void enabledplugin(String name){
        out.println("enabledplugin");
        out.println(name);
    }

    /**
     * Reads enabled plugin names up to a line containing "stop" and posts that list. It then reads
     * disabled names up to a line containing "secoundstop" and posts that list. The test is
     * contains, so a name that itself holds "stop" ends the first list at that name. If the
     * connection ends, getfromserver returns null, ma.line.contains throws, and the catch only
     * hides the box.
     */
    private void bgetplugins() {
        ma.line = null;
        try {
            ma.plugins=new ArrayList<>();
            ma.disabledplugins=new ArrayList<>();
            ma.line = getfromserver(in);
            while (!ma.line.contains("stop")) {
                ma.download=null;
                ma.plugins.add(ma.line);
                ma.line = getfromserver(in);
            }
            // Set once the list is complete, so an empty list is shown too and the reading
            // thread never adds to a list that the UI thread is showing.
            ma.runOnUiThread(ma.download= new Runnable() {
                @Override
                public void run() {
                    ListView listView = (ListView) ma.findViewById(R.id.lvplugins);
                    // The adapter wraps ma.plugins itself, so a removal from that list followed by
                    // notifyDataSetChanged, as in qdisabled, updates the shown rows.
                    ArrayAdapter aaplugins = new ArrayAdapter(ma, android.R.layout.simple_list_item_1, ma.plugins);
                    listView.setAdapter(aaplugins);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A tap on an enabled plugin asks whether to disable it.
                            qdisabled(position);
                        }
                    });
                    aaplugins.notifyDataSetChanged();
                }
            });
            // Reading goes straight on after the first post. The posted Runnable only reads
            // ma.plugins, which this loop no longer changes.
            ma.line = getfromserver(in);
            while (!ma.line.contains("secoundstop")){
                ma.download=null;
                ma.disabledplugins.add(ma.line);
                ma.line = getfromserver(in);
            }
            ma.runOnUiThread(ma.download= new Runnable() {
                @Override
                public void run() {
                    ListView displ=(ListView) ma.findViewById(R.id.lvdisplugins);
                    ArrayAdapter displugins = new ArrayAdapter(ma, android.R.layout.simple_list_item_1, ma.disabledplugins);
                    displ.setAdapter(displugins);
                    displ.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long idp) {
                            // Sends and waits for the server's answer on a thread of its own, not
                            // on the UI thread, then goes on there. A null answer (the connection
                            // ended) changes nothing.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    enabledplugin(ma.disabledplugins.get(position));
                                    final String answer = getfromserver(in);
                                    ma.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only an answer containing "enabled" changes
                                            // anything. The row is removed locally,
                                            // send("getplugins", null) re-reads both lists from
                                            // the server, and qreload offers a reload.
                                            if (answer != null && answer.contains("enabled")){
                                                try{
                                                    ma.disabledplugins.remove(position);
                                                    displugins.notifyDataSetChanged();
                                                    // This starts a new send thread with its own busy
                                                    // box. A null werte is harmless here because the
                                                    // getplugins branch never reads it.
                                                    send("getplugins",null);
                                                    qreload();
                                                } catch (Exception e){
                                                    e.printStackTrace();

                                                }

                                            }
                                            System.out.println("OOOOKK");
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                    displugins.notifyDataSetChanged();
                }
            });
            // The box is hidden only after both lists have been read, though the two list updates
            // may still be queued on the UI thread.
            ma.hidemsgBox(ma.alertDialog);
        } catch (Exception e) {
            try {
                ma.hidemsgBox(ma.alertDialog);
                e.printStackTrace();
                System.out.println("Hide Box");
            } catch ( NullPointerException e1){
                System.out.println("Tried Hide Box");
                e1.printStackTrace();
            }

        }
    }




        /**
         * werte is the console command itself, written as the second line, and no reply is read. A
         * command containing "stop" also interrupts and clears the ma.Chat thread, then calls
         * ma.stopped on the UI thread.
         */
        private void bcommand (String werte){
            out.println(werte);
            ma.hidemsgBox(ma.alertDialog);
            if (werte.contains("stop")) {
                if (ma.Chat!=null) {
                    ma.Chat.interrupt();
                    ma.Chat=null;
                }
                ma.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ma.stopped();
                    }
                });

            }
        }

        /**
         * Runs on the UI thread after a tap in the enabled list. On Yes, a worker thread sends
         * disableplugin with the name at position and waits for one reply. The list change and the
         * reload prompt then run back on the UI thread. No only closes the dialog.
         */
        public void qdisabled ( final int position){
            AlertDialog.Builder builder = new AlertDialog.Builder(ma);
            builder.setTitle(ma.getString(R.string.qudisable));
            builder.setMessage(ma.getString(R.string.disableplugin));
            builder.setPositiveButton(ma.getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends and waits for the server's reply on a thread of its own, not
                            // on the UI thread, then goes on there. A null reply (the connection
                            // ended) removes nothing.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    disableplugin(ma.plugins.get(position));
                                    final String reply = getfromserver(in);
                                    ma.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only a reply containing "removed" takes the row out
                                            // of ma.plugins. position was fixed when the row was
                                            // tapped, so it indexes the list as it stood then.
                                            if (reply != null && reply.contains("removed")){
                                                try{
                                                    ma.plugins.remove(position);
                                                    qreload();
                                                    // The shown adapter reads ma.plugins.
                                                    ((ArrayAdapter) ((ListView) ma.findViewById(R.id.lvplugins)).getAdapter()).notifyDataSetChanged();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // send runs for every reply, null included, so both
                                            // lists are re-read from the server either way. If the
                                            // connection has ended, that send's handler fails on
                                            // the null line and only hides its box.
                                            send("getplugins",null);
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
            builder.setNegativeButton(ma.getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }

        /**
         * Asks what to do after a plugin change. The first button sends the console command
         * "reload". The neutral one sends "stop", which bcommand also treats as a shutdown and
         * stops the Chat thread. The last only dismisses the dialog.
         */
        public void qreload () {
            AlertDialog.Builder builder = new AlertDialog.Builder(ma);
            builder.setTitle(ma.getString(R.string.qreload));
            builder.setMessage(ma.getString(R.string.changes));
            // The label reuses the title text with every "?" removed, so a title such as "Reload?"
            // gives "Reload".
            builder.setPositiveButton(ma.getString(R.string.qreload).replace("?", ""),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            send("command", "reload");
                        }
                    });
            builder.setNeutralButton(ma.getString(R.string.shutdown),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            send("command", "stop");
                        }
                    });
            builder.setNegativeButton(ma.getString(R.string.loadlater),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }

        /**
         * Reads lines up to one containing "stop" and keeps only those that hold the separator
         * "---//ppp//---", taking the second piece of the split: "x---//ppp//---Steve" adds
         * "Steve". Other lines are skipped. A line that ends in the separator splits into one
         * piece, so added[1] throws and the catch only hides the box. A null line at the end of
         * the connection does the same.
         */
        private void bgetplayers () {
            ma.line = null;
            try {
                ma.allp=new ArrayList<>();
                ma.line = getfromserver(in);
                while (!ma.line.contains("stop")) {
                    System.out.println(" Box");
                    ma.download=null;
                    if (ma.line.contains("---//ppp//---")) {
                        String[] added = ma.line.split("---//ppp//---");
                        ma.allp.add(added[1]);
                    }
                    ma.line = getfromserver(in);
                }
                // The list is shown only after the end marker, and the adapter wraps ma.allp
                // directly.
                ma.runOnUiThread(ma.download= new Runnable() {
                    @Override
                    public void run() {
                        ListView listView=(ListView) ma.findViewById(R.id.lvplayer);
                        ArrayAdapter aaplayer = new ArrayAdapter(ma,android.R.layout.simple_list_item_1, ma.allp);
                        listView.setAdapter(aaplayer);
                        aaplayer.notifyDataSetChanged();

                    }
                });
                ma.hidemsgBox(ma.alertDialog);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    ma.hidemsgBox(ma.alertDialog);
                    System.out.println("Hide Box");
                } catch ( NullPointerException e1){
                    System.out.println("Tried Hide Box");
                    e1.printStackTrace();
                }

            }
        }

        /**
         * Runs on the send thread and hides the box first, since no reply is read. The
         * SpecialAdapter wraps ma.reader.commandin, the list that Reader appends console lines to
         * on the UI thread before calling ma.itemsAdapter.notifyDataSetChanged. Because of that,
         * lines arriving later show up in this list.
         */
        private void bchat () {
            ma.hidemsgBox(ma.alertDialog);
            ma.itemsAdapter = new SpecialAdapter(ma, android.R.layout.simple_list_item_1, ma.reader.commandin);
           ma.itemsAdapter.notifyDataSetChanged();

            final ListView lv = (ListView) ma.findViewById(R.id.lvconsole);
            lv.setOnItemClickListener(new SpecialOnClickListener(ma));
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press deletes the row from the shared list itself, so the line is
                    // gone, not just hidden. Returning true marks the long press as handled, so no
                    // click follows it.
                    ma.reader.commandin.remove(position);
                    ma.itemsAdapter.notifyDataSetChanged();
                    Toast.makeText(ma, "entry removed", Toast.LENGTH_LONG).show();
                    return true;
                }
            });

            ma.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lv.setAdapter(ma.itemsAdapter);
                    ma.itemsAdapter.notifyDataSetChanged();
                    // This is queued behind the current Runnable, so the scroll to the last row
                    // happens once the new adapter is in place.
                    lv.post(new Runnable() {
                        @Override
                        public void run() {
                            lv.setSelection(lv.getCount() - 1);
                        }
                    });

                }
            });
        }

        /**
         * Writes nine lines in the order binterface reads them: whitelist flag, MOTD text, max
         * players as typed, game mode and difficulty as spinner positions, then the command block,
         * PvP, animals and monster switches. Booleans go out as "true" or "false", and no reply is
         * read.
         */
        private void bsave () {
            CheckBox cwhitelist = (CheckBox) ma.findViewById(R.id.checkwhitelist);
            out.println(cwhitelist.isChecked());
            EditText modt = (EditText) ma.findViewById(R.id.etmodt);
            out.println(modt.getText().toString());

            EditText players = (EditText) ma.findViewById(R.id.etmaxplayer);
            out.println(players.getText().toString());

            Spinner gamemode = (Spinner) ma.findViewById(R.id.sgamemode);
            out.println(gamemode.getSelectedItemPosition());
            Spinner difficulty = (Spinner) ma.findViewById(R.id.sdifficulty);
            out.println(difficulty.getSelectedItemPosition());

            Switch commandblock = (Switch) ma.findViewById(R.id.swcommand);
            Switch pvp = (Switch) ma.findViewById(R.id.swpvp);
            Switch animals = (Switch) ma.findViewById(R.id.swanimals);
            Switch monster = (Switch) ma.findViewById(R.id.swmonster);

            out.println(commandblock.isChecked());
            out.println(pvp.isChecked());
            out.println(animals.isChecked());
            out.println(monster.isChecked());

            ma.hidemsgBox(ma.alertDialog);
        }

        /**
         * Reads nine reply lines in order: whitelist, MOTD, max players, game mode, difficulty,
         * command block, PvP, animals, monsters. A non-numeric mode or difficulty line throws on
         * the UI thread; replies cut short by the end of the connection only hide the box.
         */
        private void binterface () {
            // All nine lines are taken before any view is touched, so these replies leave the
            // queue in one run on this worker thread.
            final String iswhite = getfromserver(in);
            final String motd = getfromserver(in);
            final String maxplayers = getfromserver(in);
            final String gamemodeline = getfromserver(in);
            final String diffline = getfromserver(in);

            final String commandline = getfromserver(in);
            final String pvpline = getfromserver(in);
            final String aniline = getfromserver(in);
            final String monsterline = getfromserver(in);
            // getfromserver gives null only once the connection has ended, and from then on for
            // every line, so a null last line means the replies are incomplete: nothing is shown.
            if (monsterline == null) {
                ma.hidemsgBox(ma.alertDialog);
                return;
            }


            ma.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckBox cwhitelist = (CheckBox) ma.findViewById(R.id.checkwhitelist);
                    // Any line containing "true" checks the box, and anything else, such as
                    // "false", clears it. The four switches below follow the same rule.
                    if (iswhite.contains("true")) {
                        cwhitelist.setChecked(true);
                    } else {
                        cwhitelist.setChecked(false);
                    }
                    EditText modt = (EditText) ma.findViewById(R.id.etmodt);
                    modt.setText(motd);

                    EditText players = (EditText) ma.findViewById(R.id.etmaxplayer);
                    players.setText(maxplayers);

                    Spinner gamemode = (Spinner) ma.findViewById(R.id.sgamemode);
                    // The number is used as a spinner position: "1" selects the second entry, the
                    // same position bsave sends back.
                    gamemode.setSelection(Integer.parseInt(gamemodeline));

                    Spinner difficulty = (Spinner) ma.findViewById(R.id.sdifficulty);
                    difficulty.setSelection(Integer.parseInt(diffline));

                    Switch commandblock = (Switch) ma.findViewById(R.id.swcommand);
                    Switch pvp = (Switch) ma.findViewById(R.id.swpvp);
                    Switch animals = (Switch) ma.findViewById(R.id.swanimals);
                    Switch monster = (Switch) ma.findViewById(R.id.swmonster);

                    if (commandline.contains("true")) {
                        commandblock.setChecked(true);
                    } else {
                        commandblock.setChecked(false);
                    }
                    if (pvpline.contains("true")) {
                        pvp.setChecked(true);
                    } else {
                        pvp.setChecked(false);
                    }

                    if (aniline.contains("true")) {
                        animals.setChecked(true);
                    } else {
                        animals.setChecked(false);
                    }
                    if (monsterline.contains("true")) {
                        monster.setChecked(true);
                    } else {
                        monster.setChecked(false);
                    }

                    ma.hidemsgBox(ma.alertDialog);

                }
            });

        }

    /**
     * Takes the next line from the reply queue through ma.reader.getin(true), which spins until a
     * line arrives, so every caller in this class runs it on a worker thread. A line containing
     * "memory:" becomes null. null also marks the end of the connection: getin then throws
     * NoSuchElementException, and a missing reader gives a NullPointerException. Both of these,
     * and any other exception, end in a null result.
     */
    public String getfromserver(Scanner in){
        String input=null;
        try {
            input = ma.reader.getin(true);
            if (input.contains("memory:")) {
                input=null;
            }
        } catch (NullPointerException | NoSuchElementException e) {
        } catch (Exception e){
        }
        return input;
    }

    }
