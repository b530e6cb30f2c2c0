// A small stand-in for the support library's custom tabs (which no reachable registry serves),
// written from what the app calls.
package android.support.customtabs;

import android.content.Context;
import android.content.Intent;

/**
 * The app's handle on a bound custom tabs service.
 */
public class CustomTabsClient {

    /**
     * Binds to the custom tabs service of the given browser package; the connection hears of it
     * once bound. Returns false when the binding cannot be made, and then nothing follows.
     */
    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        intent.setPackage(packageName);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks nothing of the browser here; it always reports success.
     */
    public boolean warmup(long flags) {
        return true;
    }

    /**
     * The callback is not used.
     */
    public CustomTabsSession newSession(Object callback) {
        // This never returns null; the support library gives null on refusal.
        return new CustomTabsSession();
    }
}
