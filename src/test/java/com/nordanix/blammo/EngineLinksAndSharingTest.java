/*
 * Drives the game's renderer under Robolectric and checks the intents it starts: web and store
 * links, the rating screen, social pages, image and text sharing, the clipboard and quitting. Each
 * test starts a game through start, which writes manifest meta-data first and then clears the
 * activities that startup launched, so viewed and the other reads see only what the test itself
 * caused. The package manager shadow is shared with install and shareTarget. They add packages and
 * share targets that the renderer then finds when it looks for an app to hand a link or an image
 * to.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/** The links the engine opens and what it shares. */
@RunWith(RobolectricTestRunner.class)
public class EngineLinksAndSharingTest {
    /**
     * The application, its shadow and its package manager shadow are fields, so every helper reads
     * and changes the same Robolectric state that the game sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication started = shadowOf(app);
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    /** The game, started with the given properties (key, value, ...) in the manifest's meta-data. */
    private Game start(String... properties) throws Exception {
        // Properties come in key, value pairs, so i steps by two: start("BUILD_TYPE", "web")
        // writes one entry with i = 0, and an odd count throws ArrayIndexOutOfBoundsException on
        // the last key's missing value. They are written before Game.start so the started game
        // sees them.
        for (int i = 0; i < properties.length; i += 2) {
            packages.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString(properties[i], properties[i + 1]);
        }
        Game game = Game.start("5e1f00d", null);
        // Startup may launch activities of its own. Clearing them makes the first
        // getNextStartedActivity in a test return what that test caused.
        started.clearNextStartedActivities();
        return game;
    }

    /** The address of the next activity started to view one. */
    private String viewed() {
        // Consumes the oldest started activity not yet read, so consecutive calls pair up in order
        // with consecutive openUrl or launch calls.
        Intent intent = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Adds a package whose enabled flag the renderer's installed checks read. The social test
     * installs with true to get the app links, then reinstalls with false to fall back to the web
     * address.
     */
    private void install(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        packages.installPackage(info);
    }

    @Test
    public void urlsOpenWithASchemeAndTheGamesOwnStoreLinksGoToItsStore() throws Exception {
        // With no properties set, an address with no scheme is trimmed and given http, and a full
        // address passes unchanged. The more_games keyword becomes a store search, and a web link
        // to the game's own store page becomes a store details link.
        Game game = start();
        game.renderer.openUrl(" www.example.com/news ");
        assertEquals("http://www.example.com/news", viewed());
        game.renderer.openUrl("https://www.example.com/");
        assertEquals("https://www.example.com/", viewed());
        game.renderer.openUrl("more_games");
        assertEquals("market://search?q=pub:%22Example%20Studio%22", viewed());
        game.renderer.openUrl("http://play.google.com/store/apps/details?id=com.nordanix.stardomkim");
        assertEquals("market://details?id=com.nordanix.stardomkim", viewed());
    }

    @Test
    public void storeLinksFollowTheBuildType() throws Exception {
        // Setting BUILD_TYPE and the market type to the same store makes the static store URLs,
        // and the rewriting of store links, follow that store instead of the default.
        Game game = start("BUILD_TYPE", "amazon", "Glu-Market-Type", "amazon");
        assertEquals("amzn://apps/android?p=com.nordanix.stardomkim", Blammo.getGameURL());
        assertEquals("amzn://apps/android?p=com.nordanix.stardomkim&showAll=1", Blammo.getMoreGamesURL());
        game.renderer.openUrl("market://details?id=com.nordanix.stardomkim");
        assertEquals("amzn://apps/android?p=com.nordanix.stardomkim", viewed());
        game.renderer.openUrl("gcs.example/gcs/android/index.jsp?src=stardomkim"); // Amazon's more games page
        assertEquals("http://gcs.example/gcs/fe?wsid=2&cid=157873&src=stardomkim_app", viewed());
        // The first game goes through pause, stop and destroy before a second one starts with
        // other properties.
        game.controller.pause().stop().destroy();

        start("BUILD_TYPE", "web"); // a build for no store: its game view waits for no sign-in
        // With the web build type, both static URLs come back as the same site address.
        assertEquals("http://m.studio.example", Blammo.getGameURL());
        assertEquals("http://m.studio.example", Blammo.getMoreGamesURL());
    }

    @Test
    public void theRatingScreenOpensOnlyWhereANookProductIsSet() throws Exception {
        Game game = start();
        // With no product code in the meta-data, nothing is started.
        game.renderer.launchRatingIntent();
        assertNull(started.getNextStartedActivity());
        game.controller.pause().stop().destroy();

        // Once the product code is set, the rating screen is an intent to the shop's details
        // action, carrying that code as an extra.
        game = start("NOOK_EAN", "2940043351234");
        game.renderer.launchRatingIntent();
        Intent shop = started.getNextStartedActivity();
        assertEquals("com.bn.sdk.shop.details", shop.getAction());
        assertEquals("2940043351234", shop.getStringExtra("product_details_ean"));
    }

    @Test
    public void socialPagesOpenInTheirAppWhenItIsInstalledAndEnabledElseAtTheFallbackAddress() throws Exception {
        Game game = start();
        BlammoRenderer renderer = game.renderer;
        // Nothing is installed yet, so both checks are false and each launch falls back to its
        // second argument, the web address.
        assertFalse(renderer.isFacebookAppInstalled());
        assertFalse(renderer.isInstagramAppInstalled());
        renderer.launchFacebookPage("4242", "https://facebook.example/stardom");
        assertEquals("https://facebook.example/stardom", viewed());
        renderer.launchTwitterPage("twitter://user?screen_name=stardom", "https://twitter.example/stardom");
        assertEquals("https://twitter.example/stardom", viewed());
        renderer.launchInstagramPage("stardom", "https://instagram.example/stardom");
        assertEquals("https://instagram.example/stardom", viewed());

        // With the three apps installed and enabled, each launch uses the app form. The page id is
        // put into a page link, the Twitter argument is opened as given, and the Instagram name
        // goes into a profile link.
        install("com.facebook.katana", true);
        install("com.twitter.android", true);
        install("com.instagram.android", true);
        assertTrue(renderer.isFacebookAppInstalled());
        assertTrue(renderer.isInstagramAppInstalled());
        renderer.launchFacebookPage("4242", "https://facebook.example/stardom");
        assertEquals("fb://page/4242", viewed());
        renderer.launchTwitterPage("twitter://user?screen_name=stardom", "https://twitter.example/stardom");
        assertEquals("twitter://user?screen_name=stardom", viewed());
        renderer.launchInstagramPage("stardom", "https://instagram.example/stardom");
        assertEquals("http://instagram.com/_u/stardom", viewed());

        // Reinstalling with enabled set to false shows that an installed but disabled app counts
        // as absent.
        install("com.facebook.katana", false);
        renderer.launchFacebookPage("4242", "https://facebook.example/stardom");
        assertEquals("https://facebook.example/stardom", viewed());
    }

    /**
     * Registers an activity as an answer to a send of a JPEG. This is how the share code finds
     * candidate apps, by package and by activity name.
     */
    private void shareTarget(String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), info);
    }

    @Test
    public void imagesAreSharedOnlyWithMatchingAppsThroughTheFileProvider() throws Exception {
        Game game = start();
        // The image sits in the activity's files folder so the file provider can hand it out; its
        // three bytes are read back through the content URI below.
        File look = new File(game.activity.getFilesDir(), "look.jpg");
        Files.write(look.toPath(), new byte[] {1, 2, 3});
        // Three targets: the Facebook one, and two whose names hold mail, one in the package and
        // one only in the activity name. No Instagram target is registered.
        shareTarget("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        shareTarget("com.example.mail", "com.example.mail.Compose");
        shareTarget("com.example.chat", "com.example.chat.mail.Send");

        // No registered target matches, so nothing starts.
        game.renderer.sendInstagramImage("My look", look.getPath());
        assertNull(started.getNextStartedActivity());

        // The share is started for result from the activity with FACEBOOK_SHARE_RESULT and aimed
        // at that package. It carries the caption as text and the image as a content URI under the
        // game's provider, with read access granted.
        game.renderer.sendFacebookImage("My look", look.getPath(), 0, 0);
        ShadowActivity.IntentForResult share = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(Blammo.FACEBOOK_SHARE_RESULT, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("com.facebook.katana", share.intent.getPackage());
        assertEquals("My look", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.nordanix.stardomkim.provider/files/look.jpg", stream.toString());
        // Reading the URI through the content resolver shows that the provider maps it back to the
        // file written above.
        assertArrayEquals(new byte[] {1, 2, 3}, app.getContentResolver().openInputStream(stream).readAllBytes());
        assertTrue((share.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Two matching apps: the player chooses.
        started.clearNextStartedActivities();
        // Matching mail hits both the package name and the activity name, which gives two targets.
        // The first becomes the chooser's main intent and the rest go into its initial intents,
        // here exactly one.
        Blammo.shareViaApp("mail", "Hello", null);
        Intent chooser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("com.example.mail", first.getPackage());
        assertEquals("com.example.chat", ((Intent) others[0]).getPackage());
        assertEquals(1, others.length);
    }

    @Test
    public void textGoesToTheClipboardAndQuittingClosesTheGame() throws Exception {
        Game game = start();
        game.renderer.copyStringToClipboard("STAR-42");
        // The clipboard write is posted, so the looper must run before the clip is read.
        Game.idle();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("STAR-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Quitting finishes the game's activity.
        game.renderer.quitGame();
        assertTrue(game.activity.isFinishing());
    }
}
