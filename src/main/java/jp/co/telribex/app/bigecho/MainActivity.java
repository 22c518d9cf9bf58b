/*
 * Gives this package an activity class built on the shared base activity.
 */
package jp.co.telribex.app.bigecho;

public class MainActivity extends jp.co.seltazo.html5app.MainActivity {
}
