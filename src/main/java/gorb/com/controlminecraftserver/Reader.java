package gorb.com.controlminecraftserver;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * Splits each server line by tag. Lines with "memory:" feed RAM queries, tagged lines go to the
 * console list, all others form the reply stream for commands.
 */
public class Reader {


    private ArrayList<String> ramin;
    private ArrayList<String> normalin;
    private Scanner input;
    public ArrayList<String> commandin;

    public Reader(final MainActivity ma,Scanner in){
        input=in;
        ramin=new ArrayList<>();
        normalin=new ArrayList<>();
        commandin=new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final String thisline = input.nextLine();
                        // A "memory:" line is never shown as console output and never returned as
                        // a command reply through the normal queue.
                        if (thisline.contains("memory:")) {
                            ramin.add(thisline);
                        } else if (thisline.contains("cmsconsole...///")) {
                            // commandin backs the console adapter, so it is only changed on the UI
                            // thread, together with its notify call.
                            ma.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    commandin.add(thisline.replace("cmsconsole...///",""));
                                    ma.itemsAdapter.notifyDataSetChanged();
                                    final ListView lv = (ListView) ma.findViewById(R.id.lvconsole);
                                    try {
                                        lv.setSelection(lv.getCount() - 1);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } else {
                            normalin.add(thisline);
                        }
                    }
                } catch (Exception e){
                    // Any read failure, including end of input, ends the loop for good and reports
                    // the stop. No reconnect happens here.
                    ma.stopped();
                }
            }
        }).start();

    }


    /**
     * Blocks until a line is queued. True takes from the reply queue, false from the memory queue.
     * It spins without sleeping, and list access errors while empty are swallowed and retried.
     */
    public String getin(boolean mode){
        String returne=null;
        if (mode){
            while (returne==null){
                try {
                    returne=normalin.get(0);
                    normalin.remove(0);
                } catch (Exception e){

                }
            }
        } else {
            while (returne==null){
                try {
                    returne=ramin.get(0);
                    ramin.remove(0);
                } catch (Exception e){

                }
            }
        }
        return returne;
    }
}
