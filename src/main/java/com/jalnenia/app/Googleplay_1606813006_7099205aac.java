/*
 * Opens the store entry named by a string resource, picking the store at run time: Amazon
 * Appstore, an alternate market URL from MarketUtils, or Google Play when neither applies. Each
 * branch ends in MarketUtils.openMarketLink with two links built from the same sublink.
 */
package com.jalnenia.app;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1606813006_7099205aac {
    public void runIntent(Context context) {
        // For Google Play the market scheme gets the sublink unchanged. The web link uses the
        // https store/apps path for a dev? sublink, the http store/apps path for one starting with
        // details? or developer?, and the plain http store path for anything else.
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1606813006_7099205aac_sublink);

        if (MarketUtils.isAmazonMarket()) {
            // open the link in the Amazon Appstore
            String sub = MarketUtils.toAmazonSublink(sublink);
            // An empty Amazon form of the sublink shows a toast instead of opening anything.
            if (sub.length() > 0) {
                MarketUtils.openMarketLink(context, "amzn://apps/" + sub, "http://www.amazon.com/gp/mas/dl/" + sub);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

            return;
        } else if (MarketUtils.isAlternateMarket()) {
            String url = MarketUtils.getAlternateMarketUrl(context, sublink);
            // A null or empty alternate URL opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                MarketUtils.openMarketLink(context, url, url);
            }

            return;
        }

        // otherwise the sub link is for Google Play
        MarketUtils.openMarketLink(context,
                "market://" + sublink,
                (!sublink.startsWith("details?") && !sublink.startsWith("developer?")
                        ? (sublink.startsWith("dev?"))
                            ? "https://play.google.com/store/apps/" + sublink
                            : "http://play.google.com/store/" + sublink
                        : "http://play.google.com/store/apps/" + sublink));
    }
}
