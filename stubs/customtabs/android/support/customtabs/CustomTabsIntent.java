// A small stand-in for the support library's custom tabs (which no reachable registry serves),
// written from what the app calls.
package android.support.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL in the browser, with the toolbar options kept as intent extras.
 */
public class CustomTabsIntent {

    private final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Starts the view intent for the URL from the given context.
     */
    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static class Builder {
        /**
         * The support library also adds a session extra; this does not.
         */
        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        /**
         * The session is not used.
         */
        public Builder(CustomTabsSession session) {
        }

        public Builder setToolbarColor(int color) {
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", color);
            return this;
        }

        public Builder setShowTitle(boolean showTitle) {
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", showTitle ? 1 : 0);
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(intent);
        }
    }
}
