package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkReceiver extends BroadcastReceiver implements NetworkMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkReceiver.class);

    private final Context context;

    private CompletionCallback listener;

    public NetworkReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void awaitConnection(CompletionCallback listener) {
        listener.getClass().getSimpleName();

        IntentFilter filter = new IntentFilter();
        filter.addAction(
            StringCodec.decodeShort("kyp\u0000}xt?\u0001x\u0009Cy\u0007\u0007\u0008H^kkldcukymy\u0000\u0007kqkysr",
                ((char) 88),
                ((char) 5)
            )
        );

        context.registerReceiver(this, filter);

        this.listener = listener;
    }

    @Override
    public void stopAwaiting() {
        context.unregisterReceiver(this);
        this.listener = null;
    }

    @Override
    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
            StringCodec.decodeShort("-::;32D:H<HN",
                ((char) 100),
                ((char) 0)
            )
        );
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && isConnected()) {
            listener.onCompleted();
        }
    }
}
