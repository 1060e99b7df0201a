/*
 * Stand-in for the support library's FragmentTransaction (appcompat is served by no registry
 * reachable here). The app only receives it in its tab callbacks; the stand-in ActionBar hands in
 * null, as the framework's tabs run no fragment transaction for this app.
 */
package android.support.v4.app;

/**
 * Declares no members, whereas the support library's FragmentTransaction declares add, replace,
 * commit and more as abstract methods.
 */
public abstract class FragmentTransaction {
}
