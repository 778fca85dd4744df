package com.zaltetec.blemeter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Only DeviceDetailActivity's field mBluetoothLeService names this service; nothing starts or
 * binds it, so it does no work of its own.
 */
public class BluetoothLeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
