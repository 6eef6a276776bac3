/*
 * Drives MarioActivity under Robolectric and checks its effects by reading its private fields by
 * name (emulator, emulatorView, mAdView, mInterstitial, glThread) and the log output of the stub
 * libraries. A fresh activity is built before every test, and its private files directory holds
 * the download folder that the activity creates at start. Work the activity posts to the main
 * looper or to glThread runs only when a test idles that looper, so checks on ads and script calls
 * come after an idle. The stub Emulator only records what it is handed, so its fields show what
 * the activity asked of the core.
 */
package classic.snes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import fr.sne.marigame.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

// Each test starts MarioActivity as Android does and makes the calls that the game's script makes.
@RunWith(RobolectricTestRunner.class)
public class MarioActivityTest {

    private ActivityController<MarioActivity> controller;
    private MarioActivity activity;
    private File downloadFolder;

    @Before
    public void start() {
        // setup() runs create, start, postCreate, resume and visible, so every test begins with a
        // resumed, shown activity.
        controller = Robolectric.buildActivity(MarioActivity.class).setup();
        activity = controller.get();
        // This is the folder DownloadHandler.init builds, so files made by rom() can be opened by
        // bare name.
        downloadFolder = new File(activity.getFilesDir(), "download");
    }

    /**
     * Reads a private field of the activity's emulator by reflection; T is inferred at the call
     * site, so a wrong type fails with ClassCastException at the cast or assignment.
     */
    private <T> T emulator(String field) {
        return getField(getField(activity, "emulator"), field);
    }

    /**
     * ad names the activity's ad field, mAdView or mInterstitial; both stub ad classes keep the id
     * in adUnitId.
     */
    private String adUnitId(String ad) {
        return getField(getField(activity, ad), "adUnitId");
    }

    private int visibility(String view) {
        return ((View) getField(activity, view)).getVisibility();
    }

    /**
     * Gathers the messages logged under tag, in order; the stub libraries report their work this
     * way.
     */
    private List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * createNewFile returns false for an existing file, so each test can create a name only once;
     * an empty file is enough, because the stub loadROM checks only that it is readable.
     */
    private File rom(String name) throws IOException {
        File rom = new File(downloadFolder, name);
        assertTrue(rom.createNewFile());
        return rom;
    }

    /**
     * Runs the tasks queued on the main looper, such as the stub ad loads that call onAdLoaded.
     */
    private static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAddsHiddenViewsAndSetsUpEmulatorAndDownloadFolder() {
        assertSame(activity, MarioActivity.instance);
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        View content = activity.findViewById(android.R.id.content);
        assertSame(content, ((View) getField(activity, "emulatorView")).getParent());
        assertSame(content, ((View) getField(activity, "mAdView")).getParent());
        // Both views start hidden: openGame shows the emulator view, and a loaded banner shows
        // mAdView.
        assertEquals(View.INVISIBLE, visibility("emulatorView"));
        assertEquals(View.INVISIBLE, visibility("mAdView"));
        Map<String, Boolean> options = emulator("options");
        assertEquals(Map.of("soundEnabled", true, "enableSRAM", true, "apuEnabled", true), options);
        assertTrue(downloadFolder.isDirectory());
    }

    @Test
    public void adUnitIdsFallBackToTheResourcesWhenEmpty() {
        activity.setKeyBanner("banner-key");
        // An empty key falls back to the string resource, and a non-empty key is used as given.
        activity.setKeyPage("");
        assertEquals("banner-key", adUnitId("mAdView"));
        assertEquals(activity.getString(R.string.ad_pager_unit_id), adUnitId("mInterstitial"));
        activity.setKeyBanner("");
        activity.setKeyPage("page-key");
        assertEquals(activity.getString(R.string.ad_baner_unit_id), adUnitId("mAdView"));
        assertEquals("page-key", adUnitId("mInterstitial"));
        // setEmulatorConfig sets both ids in a single call.
        activity.setEmulatorConfig("config-banner", "config-page");
        assertEquals("config-banner", adUnitId("mAdView"));
        assertEquals("config-page", adUnitId("mInterstitial"));
    }

    @Test
    public void bannerShowsWhenLoadedAndAHideBeforeTheLoadKeepsItHidden() {
        // visibleAds(1, ...) targets the banner; the show takes effect only after the stub's load
        // callback runs on the main looper.
        activity.visibleAds(1, true);
        idleMainLooper();
        assertEquals(View.VISIBLE, visibility("mAdView"));
        activity.visibleAds(1, true);
        // A hide made before the load callback runs wins: after the idle the banner stays
        // invisible, even though a show came first.
        activity.visibleAds(1, false);
        idleMainLooper();
        assertEquals(View.INVISIBLE, visibility("mAdView"));
    }

    @Test
    public void interstitialIsLoadedThenShownOnlyWhenAskedVisible() {
        activity.setKeyPage("page-key");
        // Asking for it invisible shows nothing, so nothing is logged under the tag.
        activity.visibleAds(2, false);
        idleMainLooper();
        assertTrue(logs("InterstitialAd").isEmpty());
        activity.visibleAds(2, true);
        idleMainLooper();
        // Exactly one show is logged across both calls, carrying the unit id set by setKeyPage.
        assertEquals(List.of("Show interstitial page-key"), logs("InterstitialAd"));
    }

    @Test
    public void linksOpenTheUrlAndTheStoreWithTheWebPageAsFallback() {
        activity.openURL("https://example.com/");
        Intent url = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.com/", url.getDataString());
        activity.openInStore();
        assertEquals("market://details?id=fr.sne.marigame", shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=fr.sne.marigame";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With this flag, startActivity throws for an intent that nothing resolves, so the market
        // link fails and openInStore falls back to the web page, which has the browser registered
        // above.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.openInStore();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openGameShowsTheEmulatorOnlyForAReadableRomAndCloseGameHidesIt() throws IOException {
        // A missing file fails the stub's readability check, so the view stays hidden and the
        // emulator stays paused.
        activity.openGame(new File(downloadFolder, "missing.smc").getPath());
        assertEquals(View.INVISIBLE, visibility("emulatorView"));
        assertTrue((Boolean) emulator("paused"));

        File rom = rom("game.smc");
        activity.openGame(rom.getPath());
        assertEquals(View.VISIBLE, visibility("emulatorView"));
        assertFalse((Boolean) emulator("paused"));
        assertEquals(rom.getPath(), emulator("rom"));

        activity.closeGame();
        assertEquals(View.INVISIBLE, visibility("emulatorView"));
        assertTrue((Boolean) emulator("paused"));
    }

    @Test
    public void resetGameReopensTheRomFromTheDownloadFolder() throws IOException {
        File rom = rom("game.smc");
        activity.openGame(rom.getPath());
        activity.closeGame();
        // resetGame takes a bare name, which resolves against the download folder to the same path
        // as the absolute one opened before.
        activity.resetGame("game.smc", "Game");
        assertEquals(View.VISIBLE, visibility("emulatorView"));
        assertEquals(rom.getPath(), emulator("rom"));
    }

    @Test
    public void emulatorActionSetsTheKeyStates() {
        // The value reaches the emulator's setKeyStates unchanged.
        activity.emulatorAction(0x81);
        assertEquals(0x81, (int) emulator("keyStates"));
    }

    @Test
    public void saveSlotsAreSavedLoadedAndDeletedPerRomAndSlot() throws IOException {
        File rom = rom("game.smc");
        activity.openGame(rom.getPath());
        // The stub saveState writes the loaded ROM path into the slot file, so loading that slot
        // later sets state to this path.
        activity.saveGame("game", "1");
        assertTrue(activity.checkGameSlotAvailable("game", "1"));
        assertFalse(activity.checkGameSlotAvailable("game", "2"));
        // A slot is keyed by both ROM name and slot, so the same slot number under another ROM is
        // absent.
        assertFalse(activity.checkGameSlotAvailable("other", "1"));
        activity.loadGame("game", "1");
        assertEquals(rom.getPath(), emulator("state"));
        activity.deleteSlot("game", "1");
        assertFalse(activity.checkGameSlotAvailable("game", "1"));
        // Deleting a slot that never existed completes without an exception.
        activity.deleteSlot("game", "3");
        assertFalse(activity.checkGameSlotAvailable("game", "3"));
    }

    @Test
    public void enableSoundSetsTheSoundOption() {
        // The same map is read after each call, so the option is updated in place; 0 turns sound
        // off and 1 turns it on.
        Map<String, Boolean> options = emulator("options");
        activity.enableSound(0);
        assertFalse(options.get("soundEnabled"));
        activity.enableSound(1);
        assertTrue(options.get("soundEnabled"));
    }

    @Test
    public void resizeScreenCyclesTheScalingModes() {
        int[] modes = new int[3];
        for (int i = 0; i < modes.length; i++) {
            activity.resizeScreen();
            modes[i] = getField(getField(activity, "emulatorView"), "scalingMode");
        }
        // The mode alternates between 3 and 2, and the first call gives 3.
        assertArrayEquals(new int[]{3, 2, 3}, modes);
    }

    @Test
    public void pauseFollowsTheScriptAndTheWindowFocus() {
        // While the window has focus, the script's pause flag decides: 1 pauses and 0 resumes.
        controller.windowFocusChanged(true);
        activity.doPauseEmulator(1);
        assertTrue((Boolean) emulator("paused"));
        activity.doPauseEmulator(0);
        assertFalse((Boolean) emulator("paused"));

        // Losing focus pauses the emulator whatever the script asked, and a script resume while
        // unfocused is ignored.
        controller.windowFocusChanged(false);
        assertTrue((Boolean) emulator("paused"));
        activity.doPauseEmulator(0);
        assertTrue((Boolean) emulator("paused"));
        activity.emulatorAction(0x81);
        controller.windowFocusChanged(true);
        // Regaining focus resumes the emulator and also resets the key states set just before to
        // 0.
        assertFalse((Boolean) emulator("paused"));
        assertEquals(0, (int) emulator("keyStates"));

        // controller.pause() runs onPause, which pauses the emulator as well.
        controller.pause();
        assertTrue((Boolean) emulator("paused"));
    }

    @Test
    public void callJsEvaluatesTheUrlEncodedObjectOnTheGlThread() {
        // The argument is URL-encoded (space becomes +, the quote becomes %22) and wrapped in
        // quotes as a single call; evalString runs only once glThread's looper is idled.
        activity.callJS("f", "a b\"");
        shadowOf(((HandlerThread) getField(activity, "glThread")).getLooper()).idle();
        assertEquals(List.of("f(\"a+b%22\");"), logs("Cocos2dxJS"));
    }

    @Test
    public void billingGetsTheKeyResourceTheActivityResultsAndTheDestroy() {
        assertEquals(activity.getString(R.string.google_iap_basecode), activity.getIAPbasecode());
        // Request code 7 and RESULT_OK (-1) are passed straight to GameBilling, whose stub logs
        // them.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // Destroying the activity also reaches GameBilling.onDestroy, the second logged message.
        controller.destroy();
        assertEquals(List.of("onActivityResult 7/-1: no purchase", "onDestroy"), logs("GameBilling"));
    }

    @Test
    public void surfaceCallbacksHandTheSurfaceAndTheCentredRegionToTheEmulator() {
        // The test calls surfaceCreated and surfaceDestroyed itself, on each callback the activity
        // registered on the fake holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) getField(activity, "emulatorView")).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertSame(holder, emulator("surface"));
        holder.emitSurfaceChanged(PixelFormat.RGB_565, 1080, 720);
        // The 256x224 frame is centred in 1080x720: x = (1080-256)/2 = 412 and y = (720-224)/2 =
        // 248.
        assertArrayEquals(new int[]{412, 248, 256, 224}, emulator("surfaceRegion"));
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertNull(emulator("surface"));
    }
}
