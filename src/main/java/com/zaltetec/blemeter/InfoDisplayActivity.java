package com.zaltetec.blemeter;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows what the app does and how it estimates a device's distance.
 */
public class InfoDisplayActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
