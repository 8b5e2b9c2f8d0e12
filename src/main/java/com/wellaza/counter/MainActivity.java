/*
 * Hosts the Capacitor bridge with the AudioHold plugin registered, and clears AudioHold.holding
 * when the activity is destroyed.
 */
package com.wellaza.counter;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册自定义原生插件（保活）；须在 super.onCreate 之前
        registerPlugin(AudioHold.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        AudioHold.holding = false;   // 确保任何路径下保活标志都收敛到 false
        super.onDestroy();
    }
}
