// Stand-in for the SSLDroid TLS tunnel service: no tunnel is opened, the service only keeps the
// values it was started with so runs can see them.
package hu.blint.ssldroid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SSLDroid extends Service {

    public static volatile boolean running = false;
    public static volatile int localPort;
    public static volatile String remoteHost;
    public static volatile int remotePort;
    public static volatile String pkcsPass;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            localPort = intent.getIntExtra("localPort", 0);
            remoteHost = intent.getStringExtra("remoteHost");
            remotePort = intent.getIntExtra("remotePort", 0);
            pkcsPass = intent.getStringExtra("pkcsPass");
        }
        running = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
