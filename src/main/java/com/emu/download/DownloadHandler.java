/*
 * Resolves ROM and save-slot files against a "download" folder in the app's private files
 * directory, and passes ROM paths on to the running MarioActivity. init() needs
 * MarioActivity.instance set and must run before the path methods: until then downloadFolder is
 * null, and new File(null, name) resolves only the bare name.
 */
package com.emu.download;

import android.util.Log;

import classic.snes.MarioActivity;

import java.io.File;

/**
 * Keeps the download folder, where the app holds its game files and save slots, in the app's own storage.
 */
public class DownloadHandler {

    private static DownloadHandler instance;
    private File downloadFolder;

    public static DownloadHandler instance() {
        if (instance == null) {
            instance = new DownloadHandler();
        }
        return instance;
    }

    public void init() {
        downloadFolder = new File(MarioActivity.instance.getFilesDir(), "download");
        // A folder that already exists is kept; if mkdirs fails, the error is only logged and init
        // still returns.
        if (!downloadFolder.isDirectory() && !downloadFolder.mkdirs()) {
            Log.e("DownloadHandler", "Cannot create " + downloadFolder);
        }
    }

    // One file per ROM and slot.
    public String getGameSlotPath(String romname, String slot) {
        // For example, romname "game" and slot "1" give download/game.slot1.
        return new File(downloadFolder, romname + ".slot" + slot).getPath();
    }

    // rom is a ROM file in the download folder: its name there, or a path as given.
    public void openGame(String rom, String title) {
        File file = new File(rom);
        // A relative name such as "game.smc" becomes downloadFolder/game.smc; an absolute path is
        // used unchanged.
        if (!file.isAbsolute()) {
            file = new File(downloadFolder, rom);
        }
        Log.i("DownloadHandler", "Open game " + title + " " + file);
        MarioActivity.instance.openGame(file.getPath());
    }
}
