package gorb.com.controlminecraftserver;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Splits each server line by tag. Lines with "memory:" feed RAM queries, tagged lines go to the
 * console list, all others form the reply stream for commands.
 */
public class Reader {


    // Filled by the reading thread and emptied by others, so both queues are thread-safe.
    private ConcurrentLinkedQueue<String> ramin;
    private ConcurrentLinkedQueue<String> normalin;
    private Scanner input;
    public ArrayList<String> commandin;
    // Set once the reading loop has ended; getin then fails instead of waiting for ever.
    private volatile boolean ended;

    public Reader(final MainActivity ma,Scanner in){
        input=in;
        ramin=new ConcurrentLinkedQueue<>();
        normalin=new ConcurrentLinkedQueue<>();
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
                    ended = true;
                    ma.stopped();
                }
            }
        }).start();

    }


    /**
     * Blocks until a line is queued. True takes from the reply queue, false from the memory queue.
     * It spins without sleeping while the queue is empty, and throws NoSuchElementException once
     * the queue is empty and the connection has ended.
     */
    public String getin(boolean mode){
        String returne=null;
        if (mode){
            while (returne==null){
                if (ended && normalin.isEmpty()) {
                    throw new NoSuchElementException("Connection lost");
                }
                returne=normalin.poll();
            }
        } else {
            while (returne==null){
                if (ended && ramin.isEmpty()) {
                    throw new NoSuchElementException("Connection lost");
                }
                returne=ramin.poll();
            }
        }
        return returne;
    }
}
