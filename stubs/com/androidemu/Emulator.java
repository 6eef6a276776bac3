// Stand-in for the Java face of the native SNES core: it keeps what it is handed and emulates nothing.
package com.androidemu;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Emulator {

    private final Map<String, Boolean> options = new HashMap<>();
    private int keyStates;
    private boolean paused = true;
    private String rom;
    private String state;
    private SurfaceHolder surface;
    private int[] surfaceRegion;

    public static Emulator createInstance(Context context, String core) {
        return new Emulator();
    }

    public void setOption(String name, boolean value) {
        options.put(name, value);
    }

    public void setKeyStates(int states) {
        keyStates = states;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean loadROM(String path) {
        if (!new File(path).canRead()) {
            return false;
        }
        rom = path;
        return true;
    }

    public void unloadROM() {
        rom = null;
    }

    public int getVideoWidth() {
        return 256;
    }

    public int getVideoHeight() {
        return 224;
    }

    /**
     * Unlike a real emulator save state, which would hold machine state, this stub writes only the
     * loaded ROM path as UTF-8 text, or the string "null" when no ROM is loaded.
     */
    public void saveState(String path) {
        try {
            Files.write(new File(path).toPath(), String.valueOf(rom).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("Emulator", "saveState " + path, e);
        }
    }

    public void loadState(String path) {
        try {
            state = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("Emulator", "loadState " + path, e);
        }
    }

    public void setSurface(SurfaceHolder holder) {
        surface = holder;
    }

    public void setSurfaceRegion(int x, int y, int width, int height) {
        surfaceRegion = new int[]{x, y, width, height};
    }
}
