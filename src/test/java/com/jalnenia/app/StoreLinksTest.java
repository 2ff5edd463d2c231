/*
 * Checks the two link classes whose runIntent opens a store page through MarketUtils, by reading
 * the activities Robolectric records as started. MarketUtils.store is static and selects the
 * store, so each test may change it and resetStore puts back Google Play. When a link cannot be
 * opened, a toast with the string unable_to_open_market_link is shown instead, and these tests
 * compare against that.
 */
package com.jalnenia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path tails for an app details page and a developer page, shared by the expected market, web
     * and alternate-store links.
     */
    private static final String APP = "details?id=com.jalnenia.app", DEV = "developer?id=Jalnenia";

    // Robolectric itself rejects a start from the application without FLAG_ACTIVITY_NEW_TASK.
    private void assertOpened(String uri) {
        // Pops the next recorded start, so each call consumes exactly one activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @After
    public void resetStore() {
        MarketUtils.store = MarketUtils.Store.GOOGLE_PLAY;
    }

    @Test
    public void opensGooglePlay() {
        new Googleplay_1606813006_7099205aac().runIntent(app);
        assertOpened("market://" + APP);
        new Googleplay_1606813069_0d01687f83().runIntent(app);
        assertOpened("market://" + DEV);
    }

    @Test
    public void fallsBackToWebThenToast() {
        // With activity checks on, any start that resolves to no activity fails, and only the
        // developer page's web address is given a resolver below.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/" + DEV;
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), info);
        new Googleplay_1606813069_0d01687f83().runIntent(app);
        assertOpened(web);
        // The details link has no resolvable market or web target here, so nothing starts and a
        // toast appears.
        new Googleplay_1606813006_7099205aac().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonOpensAppstoreOrToasts() {
        MarketUtils.store = MarketUtils.Store.AMAZON;
        new Googleplay_1606813006_7099205aac().runIntent(app);
        assertOpened("amzn://apps/android?p=com.jalnenia.app");
        // A developer link has no Amazon sublink (it maps to the empty string, as amazonSublinks
        // shows), so it toasts.
        new Googleplay_1606813069_0d01687f83().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensItsAddress() {
        MarketUtils.store = MarketUtils.Store.ALTERNATE;
        new Googleplay_1606813069_0d01687f83().runIntent(app);
        assertOpened("https://store.example.org/" + DEV);
    }

    @Test
    public void amazonSublinks() {
        // details?id= maps to p= and search?q= maps to s=; anything else maps to an empty string.
        assertEquals("android?p=a.b", MarketUtils.toAmazonSublink("details?id=a.b"));
        assertEquals("android?s=x", MarketUtils.toAmazonSublink("search?q=x"));
        assertEquals("", MarketUtils.toAmazonSublink(DEV));
    }
}
