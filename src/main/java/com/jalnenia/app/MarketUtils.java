/*
 * Builds and opens app-store links. The store field says which store this build targets, and the
 * two converters turn a sublink into another store's form. openMarketLink tries a store URI, then
 * a web URL, then shows a toast.
 */
package com.jalnenia.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class MarketUtils {
    enum Store { GOOGLE_PLAY, AMAZON, ALTERNATE }

    // The store this build is for.
    static Store store = Store.GOOGLE_PLAY;

    static boolean isAmazonMarket() {
        return store == Store.AMAZON;
    }

    static boolean isAlternateMarket() {
        return store == Store.ALTERNATE;
    }

    // Turns a Google Play sublink into an Amazon Appstore one, or "" where there is none.
    static String toAmazonSublink(String sublink) {
        // For example, "details?id=x" becomes "android?p=x" and "search?q=y" becomes
        // "android?s=y"; any other sublink gives "".
        if (sublink.startsWith("details?id=")) {
            return "android?p=" + sublink.substring("details?id=".length());
        } else if (sublink.startsWith("search?q=")) {
            return "android?s=" + sublink.substring("search?q=".length());
        }
        return "";
    }

    static String getAlternateMarketUrl(Context context, String sublink) {
        String url = context.getString(R.string.alternate_market_url);
        // An empty configured URL gives "" rather than the bare sublink.
        return url.length() > 0 ? url + sublink : "";
    }

    static void openMarketLink(Context context, String marketUri, String webUrl) {
        try {
            startView(context, marketUri);
        } catch (ActivityNotFoundException e) {
            try {
                // Reached when no app handles the store URI. If no app handles the web URL either,
                // a second ActivityNotFoundException leads to the toast.
                startView(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The context may be the application, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
