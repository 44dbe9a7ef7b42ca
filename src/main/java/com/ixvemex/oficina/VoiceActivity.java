/*
 * Hosts a voice session. It closes at once unless VoiceService.allowed accepts the voice_url
 * extra; otherwise it starts VoiceService, as a foreground service on Android 8 and later, and
 * binds to it. While bound, the activity attaches itself when connected and on resume, sends the
 * service to the background on pause, and detaches and unbinds on destroy. Permission results with
 * request code MIC are passed to the service.
 */
package com.ixvemex.oficina;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

public final class VoiceActivity extends Activity {
    final static int MIC = 941;
    private VoiceService service;
    private boolean bound;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        String url = getIntent().getStringExtra("voice_url");
        if (!VoiceService.allowed(url)) { finish(); return; }
        Intent service = new Intent(this, VoiceService.class)
                .putExtra("voice_url", url);
        // The service is started as well as bound, so it can outlive the unbind in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
        bound = bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VoiceActivity.this.service = ((VoiceService.LocalBinder) service).get();
            VoiceActivity.this.service.attach(VoiceActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // Losing the service connection ends the activity.
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (service != null) service.attach(this);
    }

    @Override
    protected void onPause() {
        if (service != null) service.background();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (service != null) service.detach(this);
        if (bound) unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code == MIC && service != null) service.finishMicrophone();
    }
}
