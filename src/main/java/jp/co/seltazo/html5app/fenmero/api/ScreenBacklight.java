/*
 * Declares an empty class with no members.
 */
package jp.co.seltazo.html5app.fenmero.api;

public class ScreenBacklight {
}
