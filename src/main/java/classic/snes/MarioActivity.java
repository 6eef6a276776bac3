/*
 * Runs an emulator on a full-screen SurfaceView under a Cocos2d-x JavaScript layer and adds a
 * banner and an interstitial ad, then exposes public methods the script side calls to open, close,
 * reset, save and load games, switch sound, show ads and open store links. onCreate builds the
 * emulator and its view first, then the ads, then hides the banner. Most public methods post their
 * work to the UI thread with runOnUiThread, and callJS posts script back to the GL thread. The
 * emulator, its view, the scaling index and the banner flag are shared by these calls, and the
 * SurfaceHolder callbacks hand the drawing surface and a centered region to the emulator.
 */
package classic.snes;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.androidemu.Emulator;
import com.androidemu.EmulatorView;
import com.billing.GameBilling;
import com.emu.download.DownloadHandler;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import fr.sne.marigame.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

@SuppressLint("SdCardPath")
public class MarioActivity extends Cocos2dxActivity implements SurfaceHolder.Callback {

    /**
     * Holds the activity from its latest onCreate; null until onCreate has run.
     */
    public static  MarioActivity instance ;
    // Scaling modes cycled through by resizeScreen()
    private static final int[] SCREEN_SCALE_SIZE = new int[]{2, 3};
    private final static String deviceTest1 = "";
    /**
     * Index into SCREEN_SCALE_SIZE; index 0 is mode 2, while the view starts in mode 3 from
     * initEmulatorView.
     */
    private int screenScaleSizeIndex = 0;
    private Emulator emulator = null;
    private EmulatorView emulatorView = null;
    private AdView mAdView;
    private InterstitialAd mInterstitial;
    /**
     * Records whether the script wants the banner, so a banner that finishes loading after it was
     * hidden stays invisible.
     */
    private boolean isBanerShow;
    /**
     * Reused on every surfaceChanged call instead of allocating a new Rect.
     */
    private Rect surfaceRegion = new Rect();

    static {
        // Loaded in the static initializer so the native library is present before any instance is
        // created.
        System.loadLibrary("cocos2djs");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance  = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Order matters: the emulator view goes into the content frame first, so the banner added
        // by initAdMob stacks above it, and visibleAds(1,false) then hides the banner without
        // loading an ad.
        initEmulatorView();
        initAdMob();
        visibleAds(1,false);
        //Init  download folder
        DownloadHandler.instance().init();
    }

     /**
      * Both ads are created with no ad unit id; setKeyBanner, setKeyPage or setEmulatorConfig
      * assign the ids later.
      */
     protected void initAdMob() {
        FrameLayout parent = findViewById(android.R.id.content);
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER | Gravity.BOTTOM));
        parent.addView(mAdView);
        mAdView.bringToFront();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Reapplies the wanted visibility when the load completes, since a load may finish
                // after the banner was shown or hidden.
                mAdView.setVisibility(isBanerShow ? View.VISIBLE : View.INVISIBLE);
                Log.i("Admob", "Load banner");
            }
        });
        isBanerShow = false;

        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shows the interstitial as soon as it loads, so a load started by visibleAds type
                // 2 ends in a show with no second call.
                mInterstitial.show();
                Log.i("Admob", "Load interstitial");
            }
        });
    }



    public void setKeyBanner(String key){
        // An empty key falls back to the string resource; a null key throws NullPointerException
        // at equals.
        if(key.equals("")){
            key = getResources().getString(R.string.ad_baner_unit_id);
        }
        Log.i("GBE","setKeyBanner " + key);
        if(mAdView != null){
            mAdView.setAdUnitId(key);
        }
    }

    /**
     * Same empty-key fallback as setKeyBanner, using the interstitial resource.
     */
    public void setKeyPage(String key){
        if(key.equals("")){
            key = getResources().getString(R.string.ad_pager_unit_id);
        }
        Log.i("GBE","setKeyPage " + key);
        if(mInterstitial != null){
            mInterstitial.setAdUnitId(key);
        }
    }


    /**
     * Returns the billing base code string resource as stored.
     */
    public String getIAPbasecode(){
        return getResources().getString(R.string.google_iap_basecode);
    }


    protected void initEmulatorView(){

        Log.i("GBE","Init Emulator View ");
        // Initialize the emulator instance
        this.emulator = Emulator.createInstance(this.getApplicationContext(), "snes_comp");

        // Create and add the emulator view to the UI
        this.emulatorView = new EmulatorView(this);
        // The activity receives the surface callbacks and forwards the surface to the emulator.
        this.emulatorView.getHolder().addCallback(this);
        this.emulatorView.requestFocus();
        // Stays hidden until loadROM succeeds.
        this.emulatorView.setVisibility(View.INVISIBLE);
        this.emulatorView.setScalingMode(3);

        FrameLayout parent = findViewById(android.R.id.content);
        ViewGroup.LayoutParams view_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.emulatorView.setLayoutParams(view_params);

        parent.addView(this.emulatorView);

        // Default emulator options
        this.emulator.setOption("soundEnabled", true);
        this.emulator.setOption("enableSRAM", true);
        this.emulator.setOption("apuEnabled", true);
    }

    /**
     * Unlike setKeyBanner and setKeyPage, assigns both ids with no empty-string fallback and no
     * null checks.
     */
    public void setEmulatorConfig(String config_banner,String config_inter){
        Log.i("GBA", "Emulator Config "+ config_banner+"/" + config_inter);
        mAdView.setAdUnitId(config_banner);
        mInterstitial.setAdUnitId(config_inter);
    }

    /**
     * The int replaces the whole key state at once, as the zero passed on focus gain shows; calls
     * before the emulator exists are ignored.
     */
    public void emulatorAction(int action){
        if(emulator!=null)
            emulator.setKeyStates(action);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Billing is torn down after the activity's own onDestroy.
        GameBilling.instance().onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Check Billing
        GameBilling.instance().onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResume(){
        super.onResume();

    }

    /**
     * Only pauses; resuming is left to onWindowFocusChanged, since onResume does nothing.
     */
    @Override
    protected void onPause(){
        super.onPause();
        //Emulator
        if(emulator!=null)
            emulator.pause();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (emulator != null) {
            // Keys are cleared before resuming so a key held when focus was lost does not stay
            // pressed.
            if (hasFocus) {

                // Clear all key states (just in case)
                emulator.setKeyStates(0);

                emulator.resume();
            } else {

                emulator.pause();
            }
        }
    }


    /**
     * Type 1 is the banner, type 2 the interstitial, and any other type does nothing; hiding with
     * type 2 and visible false also does nothing.
     */
    public void visibleAds(final int type, final boolean visible) {
        Log.i("GameActivity", "visibleAds " + type + "/" + visible);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 1:
                        isBanerShow = visible;
                        if (visible) {
                            // A new request is built on every show, so each call to show the
                            // banner starts another load.
                            AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceTest1).build();
                            mAdView.loadAd(adRequest);
                        }
                        // Visibility is set at once; if the ad is still loading, the listener sets
                        // it again when the load ends.
                        mAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case 2:
                    {
                        if(visible){
                            // A loaded interstitial is shown at once; otherwise a load starts and
                            // the listener shows it when loaded.
                            if( mInterstitial.isLoaded()){
                                mInterstitial.show();
                            }else{
                                AdRequest adIRequest = new AdRequest.Builder().addTestDevice(deviceTest1).build();
                                // Begin loading your interstitial.
                                mInterstitial.loadAd(adIRequest);
                            }
                        }
                    }
                    break;
                }
            }
        });
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW; unlike openInStore, there is no catch
     * for a missing handler.
     */
    public void openURL(final String url){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    public void openInStore() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Uri uri = Uri.parse(("market://details?id=" + getPackageName()));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Keep the store page out of this app's history and open it in its own task
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // When nothing handles the market scheme, falls back to the web store page;
                    // openURL posts again to the UI thread.
                    String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    openURL(url);
                }
            }
        });
    }


    public void openGame(final String rom){
        Log.i("GBE","Activity Open Game "+ rom);
        // Raises the GL surface above the emulator surface on the caller's thread, before the
        // posted work runs; closeGame lowers it again.
        mGLSurfaceView.setZOrderOnTop(true);
        //emulator Rom config
        if(emulator!=null) {
            if(emulatorView!=null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pause and hide come before loadROM, so if loading fails the view stays
                        // hidden and the emulator paused.
                        emulator.pause();
                        emulatorView.setVisibility(View.INVISIBLE);
                        loadROM(rom);
                    }
                });
            }
        }
    }

    public void closeGame(){

        mGLSurfaceView.setZOrderOnTop(false);
        if(emulator!=null) {
            if(emulatorView!=null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emulator.pause();
                        emulatorView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

    }

    /**
     * The current ROM is unloaded, then DownloadHandler opens the game by rom and title; nothing
     * runs when no emulator exists.
     */
    public void resetGame(final String rom, final String title){
        if(emulator!=null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emulator.unloadROM();
                    DownloadHandler.instance().openGame(rom,title);
                }
            });
        }
    }


    /**
     * The slot path comes from DownloadHandler by rom name and slot, the same path loadGame,
     * deleteSlot and checkGameSlotAvailable use, so all four agree on one file per slot.
     */
    public void saveGame(final String romname, String slot){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Save Game
                emulator.saveState(DownloadHandler.instance().getGameSlotPath(romname,slot));
            }
        });
    }

    public void loadGame(final String romname, String slot){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Load Game
                emulator.loadState(DownloadHandler.instance().getGameSlotPath(romname,slot));
            }
        });
    }

    public void deleteSlot(final String romname, String slot){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Delete saved slot
                String fileName = DownloadHandler.instance().getGameSlotPath(romname,slot);
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        });

    }

    /**
     * Runs on the caller's thread and returns at once, unlike the posted slot methods.
     */
    public boolean checkGameSlotAvailable(String romname, String slot) {
        String fileName = DownloadHandler.instance().getGameSlotPath(romname,slot);
        File file = new File(fileName);
        return file.exists();
    }


    /**
     * 1 turns sound on and any other value turns it off; the resume here does not check window
     * focus, unlike resumeEmulator.
     */
    public void enableSound(final int enable){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(emulator!=null) {
                    emulator.setOption("soundEnabled",enable == 1);
                    emulator.pause();
                    emulator.resume();
                }
            }
        });

    }

    public void resizeScreen(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Cycles the index 0, 1, 0, ... over SCREEN_SCALE_SIZE, so the first call after
                // start selects mode 3. loadROM sets mode 2 directly and leaves screenScaleSizeIndex
                // unchanged.
                screenScaleSizeIndex++;
                if(screenScaleSizeIndex>=SCREEN_SCALE_SIZE.length) screenScaleSizeIndex = 0;
                // The actual size is refreshed from the current video size before the new mode is
                // applied.
                emulatorView.setActualSize(emulator.getVideoWidth(), emulator.getVideoHeight());
                emulatorView.setScalingMode(SCREEN_SCALE_SIZE[screenScaleSizeIndex]);
            }
        });


    }

    /**
     * 1 pauses and any other value resumes.
     */
    public void doPauseEmulator(final int pause){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pause ==1){
                    pauseEmulator();
                }else{
                    resumeEmulator();
                }
            }
        });
    }


    private void loadROM(String rom){
        if(emulator!=null) {
            Log.i("SNES","Load Game " + rom);
            // Any earlier ROM is unloaded before the new one is loaded.
            emulator.unloadROM();


            // On failure nothing else happens, so the view stays invisible.
            if(emulator.loadROM(rom)){

                Log.i("GBE","Load room success ");

                emulatorView.setVisibility(View.VISIBLE);
                emulatorView.setActualSize(emulator.getVideoWidth(), emulator.getVideoHeight());
                // Example: after one resizeScreen the index is 1; a new ROM sets mode 2 here, and
                // the next resizeScreen moves to index 0, also mode 2, so that call changes
                // nothing on screen.
                emulatorView.setScalingMode(2);
                emulator.resume();

            }


        }
    }


    private void pauseEmulator() {

        if (emulator != null) {
            emulator.pause();
        }
    }

    private void resumeEmulator() {

        if (emulator != null) {

            // Without window focus the emulator stays paused until onWindowFocusChanged resumes
            // it.
            if (hasWindowFocus()) {
                emulator.resume();
            }
        }
    }


    /**
     * The argument is URL-encoded so quotes cannot end the script string; for example a "b"
     * becomes a+%22b%22, giving func("a+%22b%22");, and the script side must decode it, while func
     * is inserted as given.
     */
    public void callJS(final String func, final String obj){
        runOnGLThread(new Runnable(){
            @Override
            public void run() {
                try {
                    String encoded = URLEncoder.encode(obj, "UTF-8");
                    String js = func + "(\"" + encoded + "\");";
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // The surface is cleared in surfaceDestroyed so the emulator stops drawing to a released
        // surface.
        this.emulator.setSurface(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        this.emulator.setSurface(null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        int w = this.emulator.getVideoWidth();
        int h = this.emulator.getVideoHeight();

        // Centers the video frame in the surface; for a 1080x1920 surface and 256x224 video, left
        // is 412 and top is 848, and a video larger than the surface gives negative offsets.
        this.surfaceRegion.left = (width - w) / 2;
        this.surfaceRegion.top = (height - h) / 2;
        this.surfaceRegion.right = this.surfaceRegion.left + w;
        this.surfaceRegion.bottom = this.surfaceRegion.top + h;

        this.emulator.setSurfaceRegion(this.surfaceRegion.left, this.surfaceRegion.top, w, h);
    }


}
