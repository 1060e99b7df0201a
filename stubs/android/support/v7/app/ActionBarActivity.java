/*
 * Stand-in for the support library's ActionBarActivity (appcompat is served by no registry
 * reachable here): a plain Activity whose support action bar hands on to the framework's own
 * action bar, which the activity's theme provides.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // Wraps anew on each call; the support library returns one kept instance.
        return bar == null ? null : new ActionBar(bar);
    }
}
