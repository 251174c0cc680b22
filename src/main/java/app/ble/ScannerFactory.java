package app.ble;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

public class ScannerFactory {
    public BaseScanner createScanner(Context context, TaskQueue handler, ScanSessionListener callback, ScanConfiguration configuration) {
        if (Build.VERSION.SDK_INT > 23) {
            return new MarshmallowScanner(context, handler, callback, configuration);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            return new LollipopScanner(context, handler, callback, configuration);
        }
        if (Build.VERSION.SDK_INT >= 18) {
            return new JellyBeanScanner(context, handler, callback, configuration);
        }
        throw new IllegalStateException(StringCodec.decodeShort(",U]LZTSWJ\u0001,$}KKOyLMGFDFG75", (char) 138, (char) 1));
    }
}
