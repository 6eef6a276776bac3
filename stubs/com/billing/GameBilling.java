// Stand-in for the billing service: it knows no purchase, so every answer is unpaid.
package com.billing;

import android.content.Intent;
import android.util.Log;

public class GameBilling {

    private static GameBilling instance;

    public static GameBilling instance() {
        if (instance == null) {
            instance = new GameBilling();
        }
        return instance;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("GameBilling", "onActivityResult " + requestCode + "/" + resultCode + ": no purchase");
        return false;
    }

    public void onDestroy() {
        Log.i("GameBilling", "onDestroy");
        instance = null;
    }
}
