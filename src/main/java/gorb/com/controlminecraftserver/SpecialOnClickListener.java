/*
 * Shows a help dialog when a console row is tapped, with the text chosen by keywords in that row.
 * onItemClick tests the phrases as one else-if chain, so only the first match counts, and it
 * passes the matching string resource to msg, which builds and shows the dialog. A row that
 * matches nothing gets the generic unknown-output text. The held MainActivity supplies both the
 * strings and the dialog's context.
 */
package gorb.com.controlminecraftserver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public class SpecialOnClickListener implements AdapterView.OnItemClickListener {
    MainActivity ma;
    public SpecialOnClickListener(MainActivity ma){
        this.ma=ma;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final TextView tv = (TextView) view.findViewById(android.R.id.text1);
        // Order sets priority: a row holding both "Unknown command" and "left the game" gets the
        // unknown-command help, because that test comes first.
        if ( tv.getText().toString().contains("Can’t keep up!") )
        {
            msg(ma.getString(R.string.cantkeepup));
        }   else if (tv.getText().toString().contains("logged in with entity id") || tv.getText().toString().contains("UUID of player"))
        {
            msg(ma.getString(R.string.loggedin));
        }   else if (tv.getText().toString().contains("issued server command:") )
        {
            msg(ma.getString(R.string.servercommand));
        }   else if (tv.getText().toString().contains("[SEVERE]") )
        {
            msg(ma.getString(R.string.servere));
        }   else if (tv.getText().toString().contains("Connection from CMS App") )
        {
            msg(ma.getString(R.string.connectionfromapp));
        }   else if (tv.getText().toString().contains("connected from CMS App") )
        {
            msg(ma.getString(R.string.successcon));
        }   else if (tv.getText().toString().contains("A user tried to login from App with wrong password or username") )
        {
            msg(ma.getString(R.string.wrongpassword));
        }   else if (tv.getText().toString().contains("Unknown command")  )
        {
            msg(ma.getString(R.string.tryhelp));
        }   else if ( tv.getText().toString().contains("lost connection") || tv.getText().toString().contains("left the game"))
        {
            msg(ma.getString(R.string.discon));
        }   else{
            msg(ma.getString(R.string.unknownoutput));
        }
    }

    /**
     * Every dialog has the same help title. Being cancelable, it can also be closed with the back
     * key, and OK only dismisses it.
     */
    public void msg(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(ma);
        builder.setTitle(ma.getString(R.string.shelp));
        builder.setMessage(message);

        builder.setCancelable(true);

        builder.setPositiveButton
                (
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );

        builder.show();
    }
}
