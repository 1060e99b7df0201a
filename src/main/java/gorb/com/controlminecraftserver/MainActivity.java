/*
 * Drives a remote server control client: a login form first, then a set of action-bar tabs.
 * clicklogin checks the four fields and calls login. The login thread opens a socket, builds the
 * Reader, starts the memory poll, sends the user name and password, compares the server's version
 * with the app's version name, and writes the outcome into the volatile serverstatus field.
 * clicklogin spins until that field is set, then either shows a dialog or calls finishedlogin to
 * add six tabs and save the fields. Every later request goes through connecttoserver to the
 * sendtoserver object made on a successful login, and stopped tears it all down back to the login
 * form.
 */
package gorb.com.controlminecraftserver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {

    /**
     * Copies of the last submitted login fields. They are set right after login is started, and
     * each later request passes sip and sport along.
     */
    String sip = "";
    int sport = 0;
    String suser = "";
    String spass = "";
    /**
     * Set to this in startscreen. Anonymous listeners and background threads use it as the
     * activity context, so startscreen must run before msgBox or login.
     */
    MainActivity ma;
    /**
     * Socket streams opened by the login thread. The PrintWriter is built with autoflush, so each
     * println reaches the server at once.
     */
    Scanner in;
    PrintWriter out;
    ArrayList<String> allp;
    ArrayList<String> plugins;
    ArrayList<String> disabledplugins;
    ArrayAdapter<String> itemsAdapter;
    AlertDialog alertDialog;
    Timer timer;
    /**
     * Memory figures in megabytes, after initreadram divides the raw values by 1024 twice.
     */
    long usedram,freeram,totalram;
    Thread threadram,Chat,connect;
    Canvas canvas;
    /**
     * Parallel lists of graph points in pixels: index i of each list forms one point. Both are
     * seeded with (0,0) and reset together when the graph wraps.
     */
    ArrayList<Integer> pxold;
    ArrayList<Integer> pyold;
    String line = "";
    /**
     * Sample counter for the graph. The next point's x is abstand * 50 pixels, and the counter
     * returns to 1 when the graph wraps.
     */
    int abstand = 1;
    /**
     * Written by the login thread and polled by clicklogin; volatile makes that write visible to
     * the polling loop. Its values are loggedin, wrong, uhost, outdated, or error:: followed by a
     * message.
     */
    volatile String serverstatus;
    /**
     * Saved custom commands: arrayList backs the tab 5 list through adapter, and savedcommands is
     * the set stored under the key savedcommands. Because it is stored as a set, duplicates
     * collapse and order is not kept across reloads.
     */
    ArrayAdapter<String> adapter;
    ArrayList<String> arrayList;
    Set<String> savedcommands;
    Runnable download;
    Reader reader;
    ArrayList<String> commands;


    /**
     * Created only when the server answers isloggedin. Until then, any send call throws and ends
     * in connecttoserver's error dialog.
     */
    sendtoserver connection;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Inflates the login layout, then fills it from preferences through startscreen.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
            startscreen();

        }
            /**
             * Rebuilds the login form and runs again whenever the app returns to the login layout.
             * Defaults apply when nothing is saved: port 3141 and placeholder texts. It also
             * replaces commands with an empty list.
             */
            public void startscreen() {
                ma = this;
                commands = new ArrayList<String>();
                // getPreferences is scoped to this activity; finishedlogin writes the same four
                // keys.
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                String ip = sharedPref.getString("serverip", "server ip");
                int port = sharedPref.getInt("port", 3141);
                String user = sharedPref.getString("username", "username");
                String pass = sharedPref.getString("password","password");

                final EditText server = (EditText) findViewById(R.id.etip);
                final EditText etport = (EditText) findViewById(R.id.etport);
                final EditText etuser = (EditText) findViewById(R.id.etusername);
                final EditText etpass = (EditText) findViewById(R.id.etpassword);
                server.setText(ip);
                etport.setText(String.valueOf(port));
                etuser.setText(user);
                etpass.setText(pass);

                // Each field empties itself on tap, so a restored value is wiped as soon as its
                // field is touched.
                server.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        server.getText().clear();
                    }
                });
                etport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etport.getText().clear();
                    }
                });
                etuser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etuser.getText().clear();
                    }
                });
                etpass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etpass.getText().clear();
                    }
                });
    }
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // No menu resource is inflated here, so there are no menu entries.
            return true;
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // action_settings is consumed with no action; any other item goes to the superclass.
            if (id == R.id.action_settings) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Shows a loading dialog, validates the fields, starts login, then waits on the calling
         * thread until serverstatus is set before reacting to it.
         */
        public void clicklogin(View view) {
            alertDialog =msgBox();

            EditText server = (EditText) findViewById(R.id.etip);
            EditText port = (EditText) findViewById(R.id.etport);
            EditText username = (EditText) findViewById(R.id.etusername);
            EditText password = (EditText) findViewById(R.id.etpassword);
            // An empty field stops here with a toast, so parseInt below never sees an empty port
            // string.
            if(server.getText().toString().isEmpty() || port.getText().toString().isEmpty() || username.getText().toString().isEmpty() || password.getText().toString().isEmpty()){
                hidemsgBox(alertDialog);
                Toast.makeText(this,getResources().getText(R.string.allfields),Toast.LENGTH_LONG).show();
            }else {
                // Cleared before login so the wait below cannot read a status left over from an
                // earlier attempt.
                serverstatus = null;
                login(server.getText().toString(), Integer.parseInt(port.getText().toString()), username.getText().toString(), password.getText().toString());
                // Saved after login is started. The login thread gets its values from the call's
                // arguments, so this order does not affect it.
                sip = server.getText().toString();
                sport = Integer.parseInt(port.getText().toString());
                suser = username.getText().toString();
                spass = password.getText().toString();
                // wait until the login thread has set a status
                while (serverstatus == null) {

                }
                // The loading dialog closes before any result dialog opens.
                hidemsgBox(alertDialog);
                // Status is matched by substring. For error::Connection refused, the dialog shows
                // Connection refused once the prefix is stripped.
                if(serverstatus.contains("error::")){
                    AlertDialog ad = new AlertDialog.Builder(this).create();
                    ad.setCancelable(false);
                    ad.setMessage(getResources().getText(R.string.error) + "\n" + serverstatus.replace("error::",""));
                    ad.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                }
                if(serverstatus.contains("uhost")){
                    AlertDialog ad = new AlertDialog.Builder(this).create();
                    ad.setCancelable(false);
                    ad.setMessage(getResources().getText(R.string.uhost));
                    ad.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                }
                if(serverstatus.contains("wrong")){
                    AlertDialog ad = new AlertDialog.Builder(this).create();
                    ad.setCancelable(false);
                    ad.setMessage(getResources().getText(R.string.wrong));
                    ad.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                }
                // Only this status moves on to the tabbed view. The fields are read again and the
                // port is parsed a second time.
                if(serverstatus.contains("loggedin")){
                    finishedlogin(server.getText().toString(), Integer.parseInt(port.getText().toString()), username.getText().toString(), password.getText().toString());
                }
                // Nothing happens here for outdated, because the login thread already posts its
                // own dialog to the UI thread.
                if (serverstatus.contains("outdated")) {
                }
            }

        }
        /**
         * Sends one request over the connection made at login; ip and port are not read. befehl
         * names the request, such as getplugins, command or sendconsole, and werte carries its
         * argument or null.
         */
        public void connecttoserver(final String ip, final int port, final String befehl, final String werte) {


            // Any exception while stopping the previous connect thread is swallowed, including the
            // one raised when connect is null, so the send below still runs.
            try{
                    connect.interrupt();
                    connect.stop();
                    connect = null;
                }catch(Exception e){

                }
            try{
                connection.send(befehl, werte);

            }catch(Exception e){
                // On a failed send, the last loading dialog made by clicklogin is closed and the
                // exception message is shown.
                hidemsgBox(alertDialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(ma);
                builder.setTitle("Error");
                builder.setMessage(getString(R.string.error) + "\n" + e.getMessage());
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

 });
                builder.show();
            }
    }
    /**
     * Sets up the memory poll. Every 12 seconds, after a first 12-second delay, it reads a free
     * and a total value, updates three labels and the progress bar, and redraws a line graph on
     * the svgraph surface.
     */
    public void initreadram() {
        pxold = new ArrayList<Integer>();
        pyold = new ArrayList<Integer>();

        // Seed point (0,0), so the first sample's segment starts at the top-left corner.
        pxold.add(0);
        pyold.add(0);
        // The runnable only creates and schedules the timer; the timer's own thread does the
        // periodic work.
        threadram = new Thread(new Runnable() {
            @Override
            public void run() {
                timer = new Timer();
                // The timer task runs off the UI thread, so every view change is posted through
                // runOnUiThread.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Two reads per tick: the first is taken as free memory, the second as
                            // total. If either line lacks memory:, the pair is dropped, but both
                            // lines have still been consumed.
                            String getram = reader.getin(false);
                            String getram2 = reader.getin(false);

                            if(getram.contains("memory:") && getram2.contains("memory:")) {
                                freeram = Long.parseLong(getram.replace("memory:",""));
                                totalram = Long.parseLong(getram2.replace("memory:", ""));
                                // Integer division truncates. For example, 1610612736 becomes 1536
                                // MB, while 1048575 becomes 0.
                                freeram=freeram/1024/1024;
                                totalram = totalram/1024/1024;
                                usedram = totalram-freeram;
                                // Percentage in use. With free 512 and total 2048, used is 1536
                                // and process is 75.0.
                                final double process = (double)usedram/(double)totalram*100;

                                try{
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The NullPointerException catch skips the whole tick
                                            // when a view is missing, for instance when another
                                            // tab's layout is showing.
                                            try{
                                                TextView tvt = (TextView) findViewById(R.id.tvtotal);
                                                TextView tvf = (TextView) findViewById(R.id.tvfree);
                                                TextView tvu = (TextView) findViewById(R.id.tvused);

                                                tvt.setText(getString(R.string.totalram) + " " + totalram + "MB");
                                                tvf.setText(getString(R.string.freeram) + " " + freeram + "MB");
                                                tvu.setText(getString(R.string.usedram) + " " + usedram + "MB  (" + (int) process + "%)");
                                                // A white fill clears the whole surface each tick,
                                                // before the labels, graph and grid are drawn again.
                                                Paint paint = new Paint();
                                                paint.setColor(Color.WHITE);
                                                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                                                paint.setAntiAlias(true);
                                                SurfaceView sv = (SurfaceView) findViewById(R.id.svgraph);
                                                sv.setBackgroundDrawable(null);
                                                SurfaceHolder svh = sv.getHolder();
                                                canvas = svh.lockCanvas();
                                                paint.setStrokeWidth(2);
                                                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
                                                paint.setColor(Color.BLACK);
                                                // Labels grow downward: 0% sits at the top edge and
                                                // 100% at the bottom. This matches the y formula
                                                // below, so higher usage plots lower.
                                                canvas.drawText("100%", 0, sv.getHeight(), paint);
                                                canvas.drawText("75%", 0, sv.getHeight() * (float) 0.75, paint);
                                                canvas.drawText("50%", 0, sv.getHeight() / 2, paint);
                                                canvas.drawText("25%", 0, sv.getHeight() / 4, paint);
                                                canvas.drawText("0%", 0, 1, paint);
                                                paint.setStyle(Paint.Style.STROKE);
                                                paint.setStrokeWidth(6);
                                                paint.setColor(Color.RED);
                                                // Points are 50 px apart, so the third sample, with
                                                // abstand 3, lands at x 150.
                                                int x = (abstand * 50);
                                                // For example, 40% on a 300 px high surface gives y
                                                // 120.
                                                int y = (int) (process / 100 * sv.getHeight());
                                                Path path = new Path();
                                                // graph reached the right edge: start over from the left
                                                if (sv.getWidth() < x + 50) {
                                                    // On wrap, both lists are replaced by empty ones,
                                                    // then re-seeded with (0,0), and the new sample is
                                                    // placed at x 50.
                                                    for (int i = pxold.size() - 1; i > 0; i--) {
                                                        pxold = new ArrayList<Integer>();
                                                        pyold = new ArrayList<Integer>();

                                                    }
                                                    // For example, on a 400 px wide surface, abstand 8
                                                    // gives x 400, and 400 < 450 triggers the wrap. That
                                                    // sample is drawn at x 50, and abstand ends the tick
                                                    // at 2.
                                                    abstand = 1;
                                                    pxold.add(0);
                                                    pyold.add(0);
                                                    x = 50;
                                                }
                                                pxold.add(x);
                                                pyold.add(y);
                                                // Each point joins its neighbour with one segment,
                                                // and the last point only moves the pen, so n points
                                                // give n-1 segments.
                                                for (int i = 0; i < pxold.size(); i++) {
                                                    if (i == pxold.size() - 1) {
                                                        path.moveTo(pxold.get(i), pyold.get(i));
                                                    } else {
                                                        path.moveTo(pxold.get(i), pyold.get(i));
                                                        try {
                                                            path.lineTo(pxold.get(i + 1), pyold.get(i + 1));
                                                        } catch (IndexOutOfBoundsException e) {

                                                        }
                                                    }
                                                }
                                                path.close();
                                                canvas.drawPath(path, paint);
                                                paint.setStrokeWidth(1);
                                                paint.setColor(Color.BLACK);
                                                // Grid lines sit at 0, 25, 50, 75 and 100 percent of
                                                // the height, starting 5 px from the left edge.
                                                Path path1 = new Path();
                                                path1.moveTo(5, 0);
                                                path1.lineTo(sv.getWidth(), 0);
                                                path1.moveTo(5, sv.getHeight() * (float) 0.25);
                                                path1.lineTo(sv.getWidth(), sv.getHeight() * (float) 0.25);
                                                path1.moveTo(5, sv.getHeight() * (float) 0.50);
                                                path1.lineTo(sv.getWidth(), sv.getHeight() * (float) 0.50);
                                                path1.moveTo(5, sv.getHeight() * (float) 0.75);
                                                path1.lineTo(sv.getWidth(), sv.getHeight() * (float) 0.75);
                                                path1.moveTo(5, sv.getHeight());
                                                path1.lineTo(sv.getWidth(), sv.getHeight());
                                                path1.close();
                                                canvas.drawPath(path1, paint);
                                                // Advanced only after drawing succeeds, so a tick
                                                // skipped by an exception leaves no gap in x.
                                                abstand++;
                                            // Posts the canvas locked above; the surface shows
                                            // nothing new until this call.
                                            svh.unlockCanvasAndPost(canvas);
                                            ProgressBar bar = (ProgressBar) findViewById(R.id.usedram);
                                            bar.setProgress((int) process);

                                            }catch(NullPointerException e){}
                                        }
                                    });

                                }catch(NullPointerException e){}

                            }
                        }catch(NullPointerException e){ e.printStackTrace();}catch(Exception e){e.printStackTrace();}

                    }
                },12000,12000);
            }
        });
        // Runs here, before the login is sent, so that stopped() always finds the timer to cancel.
        threadram.run();
}
        /**
         * Appends the text of etc to arrayList, stores the whole list again as a set, refreshes
         * the view and clears the field. It relies on arrayList and adapter, which exist only once
         * tab 5 has been opened. A duplicate shows twice now but is stored once, so it appears
         * once after reopening the tab.
         */
        public  void  savecommand(View view){
            TextView tv = (TextView) findViewById(R.id.etc);
            arrayList.add(tv.getText().toString());
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            savedcommands = new HashSet<String>();
            savedcommands.addAll(arrayList);
            editor.putStringSet("savedcommands",savedcommands);
            editor.commit();
            adapter.notifyDataSetChanged();
            tv.setText("");
        }

        /**
         * Builds and shows a dialog with a spinning progress bar that the user cannot dismiss. It
         * returns the dialog so hidemsgBox can close it later.
         */
        public AlertDialog msgBox(){
            AlertDialog.Builder builder = new AlertDialog.Builder(ma);
            builder.setTitle(getString(R.string.loading));
            ProgressBar input = new ProgressBar(ma);
            builder.setView(input);
            builder.setCancelable(false);
            return builder.show();

        }
        /**
         * Cancels the dialog passed in; clicklogin and connecttoserver use it to close the loading
         * dialog.
         */
        public void hidemsgBox(AlertDialog builder){

            builder.cancel();

        }


    /**
     * Asks the server for its plugin list over the login connection.
     */
    public void clickplugins(View view){
        connecttoserver(sip,sport,"getplugins",null);
    }
    /**
     * Asks the server for the current player list.
     */
    public void rplayerlist(View view){
        connecttoserver(sip,sport,"getplayers",null);
    }
    /**
     * Sends the typed text as a console command. The field is read before it is cleared.
     */
    public void sendcmd(View view){
        EditText cmd = (EditText) findViewById(R.id.etcmd);
        connecttoserver(sip,sport,"command",cmd.getText().toString());
        cmd.setText("");
    }
    /**
     * Sends reload, drops the console thread, and returns straight to the login layout without
     * waiting for any reply.
     */
    public void clickreloadserver(View view) {
        Toast.makeText(this,"Reloading the Server",Toast.LENGTH_LONG).show();
        connecttoserver(sip,sport,"reload",null);
        if(Chat != null) {
            Chat.interrupt();
            Chat = null;
        }

        setContentView(R.layout.activity_main);
        Toast.makeText(this,"Connection Lost",Toast.LENGTH_LONG).show();
        startscreen();
    }
    /**
     * Shows the login layout again with the saved fields restored.
     */
    public void backtologin(View view){
        setContentView(R.layout.activity_main);
        startscreen();
    }
    /**
     * Shows the help layout with the help string plus a fixed download line. LinkMovementMethod
     * lets the TextView act on link spans in its text.
     */
    public void gotohelp(View view) {
        setContentView(R.layout.help);
        TextView textView = (TextView) findViewById(R.id.tvhelptext);
        textView.setText(getString(R.string.helptext));

        textView.setText(textView.getText().toString() + "\n\nDownload and Tutorial: http://dev.bukkit.org/bukkit-plugins/controlminecraftserver/");
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    /**
     * Requests the settings data the server offers for the interface view.
     */
    public void clickreload(View view) {

        Toast.makeText(this, "Loading Data from Server", Toast.LENGTH_LONG).show();
        connecttoserver(sip,sport,"interface",null);
    }
    /**
     * Asks for a player name and sends it as a ban console command, so Steve becomes ban Steve.
     * Cancel only closes the dialog.
     */
    public void banlistadd(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.typeplayer));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connecttoserver(sip, sport, "command", "ban " + input.getText().toString());

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Same prompt as banlistadd, but the name is sent after pardon to lift a ban.
     */
    public void banlistremove(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.typeplayer));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connecttoserver(sip, sport, "command", "pardon " + input.getText().toString());

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Prompts for a name and sends whitelist add followed by it. An empty entry still sends the
     * bare prefix.
     */
    public void whitelistadd(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.typeplayer));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connecttoserver(sip, sport, "command", "whitelist add " + input.getText().toString());

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }
    /**
     * Prompts for a name and sends whitelist remove followed by it.
     */
    public void whitelistremove(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.typeplayer));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connecttoserver(sip, sport, "command", "whitelist remove " + input.getText().toString());

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Both toasts are queued in the same call; the second one does not wait for any server reply.
     */
    public void save(View view){
        Toast.makeText(this,"Sending Data to Server ...",Toast.LENGTH_LONG).show();
        connecttoserver(sip,sport,"save",null);
        Toast.makeText(this,"Settings saved",Toast.LENGTH_LONG).show();
    }

        /**
         * Switches the action bar to tabs, in the order onTabSelected relies on: overview 0,
         * console 1, player 2, plugins 3, settings 4, custom commands 5. It then saves the login
         * fields under the keys startscreen reads.
         */
        public void finishedlogin(String ip,int port,String username, String password) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.overview)));
            actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.console)));
            actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.player)));
            actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.plugins)));
            actionBar.addTab(actionBar.newTab().setTabListener(this).setText(" " + getString(R.string.action_settings) + " "));
            actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.customc)));
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("serverip", ip);

            editor.putInt("port",port);
            editor.putString("username",username);
            editor.putString("password",password);
            // commit writes synchronously, so the values are stored before this method returns.
            editor.commit();

        }
    /**
     * Runs the handshake on a new thread and returns serverstatus at once, which is still null or
     * an earlier value; clicklogin ignores this return value. The socket order is: user name,
     * password, then read a version line and a result line.
     */
    public String login(final String serverip,final int port,final String username,final String password){
        new Thread(new Runnable() {
            @Override
            public void run() {
                 try{
                    Socket server = new Socket(serverip, port);

                    in = new Scanner(server.getInputStream());
                    out = new PrintWriter(server.getOutputStream(),true);
                    // Reader and the memory poll are set up before the credentials are sent, and
                    // both read from the same Scanner.
                    reader = new Reader(ma,in);
                    initreadram();

                     out.println(username);
                     out.println(password);
                     // The first reply is expected as Version: x. The prefix is stripped, and the
                     // rest must be contained in the app's version name; for example, server 1.2
                     // matches app 1.2.1.
                     String getversion = reader.getin(true);
                             getversion = getversion.replace("Version: ", "");
                     PackageInfo pInfo = ma.getPackageManager().getPackageInfo(ma.getPackageName(), 0);
                     System.out.println(pInfo.versionName);
                    if(pInfo.versionName.contains(getversion)) {
                        String fromserver = reader.getin(true);
                        System.out.println("back " + fromserver);
                        // Exact matches only. Because connection is assigned before the volatile
                        // status write, clicklogin sees connection set once it reads loggedin.
                        if (fromserver.equals("isloggedin")) {
                            serverstatus = "loggedin";
                            connection = new sendtoserver(out, in, ma);

                        } else if(fromserver.equals("wrong")){
                            serverstatus = "wrong";
                        } else {
                            serverstatus = "error::" + fromserver;
                        }
                    }else{

                        serverstatus = "outdated";
                            // Built on this thread but shown through runOnUiThread, since dialogs
                            // must be shown from the UI thread.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(ma);
                            builder.setTitle(getString(R.string.outdatedtitle));
                            builder.setMessage(getString(R.string.outdatedplugin).replace("//av//",pInfo.versionName).replace("//pv//",getversion));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                builder.show();
                            }
                        });


                    }
                }catch(UnknownHostException e){
                    // Each catch writes a status, which is what lets clicklogin's wait loop end.
                    serverstatus = "uhost";

                }catch(IOException e){
                    serverstatus = "error::" + e.getMessage();
                    e.printStackTrace();
                }   catch (Exception e){
                     serverstatus = "error::" + e.getMessage();
                     e.printStackTrace();
                 }
            }
        }).start();

        return serverstatus;
    }
    /**
     * Cancels the timer, ignoring errors such as a null timer, interrupts and drops the ram,
     * console and connect threads, then returns to a refreshed login screen. It is synchronized so
     * overlapping calls run one at a time.
     */
    public synchronized void stopped(){
        try{
            timer.cancel();
            timer = null;
            }catch(Exception e){

            }
        // interrupt only sets the thread's flag; a thread that never checks it keeps running.
        if(threadram != null){
            threadram.interrupt();
            threadram = null;
        }
        if(Chat != null){
        Chat.interrupt();

        Chat = null;
        }
        if(connect != null) {
                ma.connect.interrupt();

                ma.connect = null;

        }

            // The tab and layout changes are posted to the UI thread, so this method can be called
            // from a background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ma.getSupportActionBar().removeAllTabs();
                    ma.setContentView(R.layout.activity_main);
                    Toast.makeText(ma, "Connection Lost", Toast.LENGTH_LONG).show();
                    ma.startscreen();
        }
    });
    }
    /**
     * Maps each tab position set in finishedlogin to a layout and the request that fills it. Every
     * branch except console and settings interrupts and clears the Chat thread.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        if(tab.getPosition() == 0){
            if(Chat != null){
                Chat.interrupt();
                Chat = null;
            }
            setContentView(R.layout.overview);

        } else if(tab.getPosition()==1){
            setContentView(R.layout.console);
            // Console output is requested only when no Chat thread exists, so returning while one
            // runs just swaps the layout.
            if(Chat == null) {
                System.out.println("Starte Console ...");
                connecttoserver(sip, sport, "sendconsole", null);
            }


        }else if(tab.getPosition()==2){
            if(Chat != null){
                Chat.interrupt();
                Chat = null;
            }
            setContentView(R.layout.player);
            connecttoserver(sip,sport,"getplayers",null);
        }else if(tab.getPosition()==4){
            setContentView(R.layout.interfaceview);
            connecttoserver(sip,sport,"interface",null);
        }else if(tab.getPosition()==5){
            if(Chat != null){
                Chat.interrupt();
                Chat = null;
            }
            setContentView(R.layout.custom);
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            // getStringSet returns null when nothing was saved, and an empty set is used instead.
            savedcommands = sharedPref.getStringSet("savedcommands",null);
            if(savedcommands == null){
                savedcommands = new HashSet<String>();
            }
            ListView lv = (ListView) findViewById(R.id.lvsc);
            arrayList = new ArrayList<String>();
            // Copies the set into arrayList, which the adapter and both click handlers index by
            // position.
            for(int i=0;savedcommands.size() > i;i++){
                System.out.println(savedcommands.toArray()[i].toString());
            arrayList.add(savedcommands.toArray()[i].toString());
            }
            adapter = new ArrayAdapter<String>(ma,android.R.layout.simple_list_item_1, arrayList);
            lv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            lv.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            // Tapping an entry sends it to the server as a console command.
                            connecttoserver(sip,sport,"command",arrayList.get(position));
                        }
                    });

            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press deletes the entry and stores the remaining list as a new set.
                    // Returning true consumes the event, so no tap follows.
                    arrayList.remove(position);
                    adapter.notifyDataSetChanged();
                    savedcommands = new HashSet<String>();
                    savedcommands.addAll(arrayList);
                    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putStringSet("savedcommands", savedcommands);
                    editor.commit();
                    return true;
                }
            });
        }else{

            // Only position 3, the plugins tab, reaches this branch.
            if(Chat != null){
                Chat.interrupt();
                Chat = null;
            }
            setContentView(R.layout.plugins);
            connecttoserver(sip,sport,"getplugins",null);
        }
    }

    /**
     * Only swaps to the plugins layout; nothing is stopped or sent.
     */
    public void stop(){
        setContentView(R.layout.plugins);

    }
    /**
     * Nothing to undo here, because each selection replaces the whole layout.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Selecting the current tab again neither reloads its layout nor sends a request.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
