/*
 * Gives each console row a background colour chosen by keywords in its text, on top of the plain
 * row layout that the base ArrayAdapter inflates. getView clears the old background, then runs
 * every keyword test in turn, and each match overwrites any colour an earlier match set.
 */
package gorb.com.controlminecraftserver;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SpecialAdapter extends ArrayAdapter {
    private int[] colors = new int[] { 0x30FF0000, 0x300000FF };

    public SpecialAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter may reuse convertView, so the background an earlier row set is cleared
        // first; a row that matches no keyword shows none.
        View view = super.getView(position, convertView, parent);
        view.setBackgroundDrawable(null);

        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        // The tests are not exclusive, so the last match wins: a row holding both "INFO" and
        // "issued server command:" ends up yellow, not green.
        if ( tv.getText().toString().contains("INFO"))
        {
            view.setBackgroundColor(Color.GREEN);
        }

        if ( tv.getText().toString().contains("ERROR"))
        {
            view.setBackgroundColor(Color.RED);
        }

        if ( tv.getText().toString().contains("WARNING"))
        {
            view.setBackgroundColor(Color.MAGENTA);
        }

        // The text uses a typographic apostrophe, so a row written with a plain ASCII apostrophe
        // does not match this test.
        if ( tv.getText().toString().contains("Can’t keep up!"))
        {
            view.setBackgroundColor(Color.MAGENTA);
        }
        if ( tv.getText().toString().contains("logged in with entity id"))
        {
            view.setBackgroundColor(Color.YELLOW);
        }
        if ( tv.getText().toString().contains("issued server command:"))
        {
            view.setBackgroundColor(Color.YELLOW);
        }
        if ( tv.getText().toString().contains("UUID of player"))
        {
            view.setBackgroundColor(Color.YELLOW);
        }
        // Either phrase alone is enough to colour the row.
        if ( tv.getText().toString().contains("lost connection") || tv.getText().toString().contains("left the game"))
        {
            view.setBackgroundColor(Color.YELLOW);
        }

        return view;
    }
}
