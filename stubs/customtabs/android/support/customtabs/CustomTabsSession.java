// A small stand-in for the support library's custom tabs (which no reachable registry serves),
// written from what the app calls.
package android.support.customtabs;

/**
 * A session from CustomTabsClient.newSession, passed to CustomTabsIntent.Builder.
 */
public class CustomTabsSession {
}
