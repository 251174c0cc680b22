package com.selbevia.origo.api;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class OrigoUserPresentReceiver extends BroadcastReceiver {
    private final OrigoOnUserPresentListener listener;
    private Context context;

    public OrigoUserPresentReceiver(OrigoOnUserPresentListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public boolean isKeyGuardVisisble() {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            listener.onUserPresent();
        }
    }

    public IntentFilter getFilter() {
        IntentFilter result = new IntentFilter();
        result.addAction(Intent.ACTION_USER_PRESENT);
        return result;
    }

    public void register() {
        context.registerReceiver(this, getFilter());
    }

    public void unRegister() {
        context.unregisterReceiver(this);
    }

    public interface OrigoOnUserPresentListener {
        void onUserPresent();
    }
}
