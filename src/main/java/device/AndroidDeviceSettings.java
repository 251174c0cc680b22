package device;

import android.content.Context;
import app.ble.DebugFlags;
import app.ble.DeviceState;
import app.ble.EnvironmentChecks;
import app.ble.StringCodec;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidDeviceSettings implements DeviceState
{

    private static boolean initialized = false;

    public static String firstText = "";
    public static String secondText = "";
    public static String thirdText = "";
    public static String fourthText = "";
    public static String fifthText = "";
    public static String sixthText = "";
    public static String seventhText = "";
    public static String eighthText = "";
    public static String ninthText = "";
    public static String tenthText = "";
    public static String eleventhText = "";
    private static String twelfthText = "";


    static {
        firstText =
                StringCodec.decodeShort(firstText, (char) 12, (char) 0);
        secondText =
                StringCodec.decodeShort(secondText, (char) 188, (char) 2);
        thirdText =
                StringCodec.decodeShort(thirdText, (char) 90, (char) 3);
        fourthText =
                StringCodec.decode(fourthText, (char) 206, (char) 176, (char) 2);
        fifthText =
                StringCodec.decode(fifthText, (char) 183, (char) 78, (char) 3);
        sixthText =
                StringCodec.decode(sixthText, (char) 51, (char) 11, (char) 1);
        seventhText =
                StringCodec.decode(seventhText, (char) 35, (char) 230, (char) 2);
        eighthText =
                StringCodec.decodeShort(eighthText, (char) 56, (char) 3);
        ninthText =
                StringCodec.decode(ninthText, (char) 51, (char) 235, (char) 1);
        tenthText =
                StringCodec.decode(tenthText, (char) 28, (char) 178, (char) 3);
        eleventhText =
                StringCodec.decode(eleventhText, (char) 179, (char) 6, (char) 3);
        twelfthText =
                StringCodec.decodeShort(twelfthText, (char) 211, (char) 2);
    }
    private final Context context;
    private long startTime = SystemClock.elapsedRealtime();

    public static SharedPreferences obtainPreferences(Context context) {
        try {
            String prefsName = StringCodec.decode("{|ntvnsl\u0000xcstffdpbj^_l", (char) 43, (char) 197, (char) 2);
            Method prefsMethod = Context.class
                    .getMethod(StringCodec.decodeShort("\u0015\u0012 }\u0012\n\u001a\u000c\nt\u0016\u0008\u0008\u0006\u0012\u0004\u000c\u0000\u0001\u000e", (char) 112, (char) 3), String.class, int.class);
            Object[] args = {prefsName, 0};
            Object result;
            try {
                result = prefsMethod.invoke(context, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (SharedPreferences) result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public AndroidDeviceSettings(Context context) {
        this.context = context;

        if (!initialized) {
            migrateLegacyPreferences();
        }

        reset();
    }

    private SharedPreferences getPreferences() {
        try {
            String prefsName = StringCodec.decodeShort("}~pvxpun\u0002zexiwvjnfq", (char) 111, (char) 2);
            Method prefsMethod = Context.class
                    .getMethod(StringCodec.decode("}|\rl\u0003|\u000f\u0003\u0003o\u0013\u0007\u0009\u0009\u0017\u000b\u0015\u000b\u000e\u001d", (char) 23, (char) 128, (char) 0), String.class, int.class);
            Object[] args = {prefsName, 0};
            Object result;
            try {
                result = prefsMethod.invoke(context, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (SharedPreferences) result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Copies values from older preference files into the current preferences, then clears and deletes the old files.
    private void migrateLegacyPreferences() {
        try {
            String legacyName = StringCodec.decode("", (char) 172, (char) 146, (char) 1);
            String legacyMethodName = StringCodec.decodeShort("\u0024!/\r!\u0019)\u001b\u0019\u0004%\u0017\u0017\u0015!\u0013\u001b\u000f\u0010\u001d", (char) 224, (char) 1);
            Class[] parameterTypes = new Class[2];
            Integer mode = 0;
            Class<Context> contextClass = Context.class;
            parameterTypes[0] = String.class;
            parameterTypes[1] = int.class;
            Method legacyMethod = contextClass.getMethod(legacyMethodName, parameterTypes);
            Object[] legacyArgs = {legacyName, mode};
            Object legacyPrefs;
            try {
                legacyPrefs = legacyMethod.invoke(context, legacyArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (((SharedPreferences) legacyPrefs).contains(StringCodec.decodeShort("", (char) 39, (char) 3))) {
                SharedPreferences preferences = getPreferences();
                Method editorMethod = SharedPreferences.class
                        .getMethod(StringCodec.decode("\u0006\u0006\u000c\u0018", (char) 246, (char) 167, (char) 3));
                Object editorResult;
                try {
                    editorResult = editorMethod.invoke(preferences, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                SharedPreferences.Editor editor = (SharedPreferences.Editor) editorResult;
                String targetKey = StringCodec.decodeShort("", (char) 150, (char) 0);
                String sourceName = StringCodec.decodeShort("", (char) 34, (char) 0);
                Method sourceMethod = Context.class
                        .getMethod(StringCodec.decode("yv\u0005bvn~pnYzlljvhpder", (char) 235, (char) 1, (char) 2), String.class, int.class);
                Object sourcePrefs;
                try {
                    sourcePrefs = sourceMethod.invoke(context, new Object[]{sourceName, mode});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                editor.putBoolean(targetKey,
                        ((SharedPreferences) sourcePrefs)
                        .getBoolean(StringCodec.decode("", (char) 91, (char) 198, (char) 2), false)).commit();

                String clearedName = StringCodec.decode("", (char) 62, (char) 142, (char) 0);
                Method clearedMethod = Context.class
                        .getMethod(StringCodec.decodeShort("hesQe]m_]Hi[[YeW_STa", (char) 253, (char) 2), String.class, int.class);
                Object clearedPrefs;
                try {
                    clearedPrefs = clearedMethod.invoke(context, new Object[]{clearedName, mode});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                Method clearedEditorMethod = SharedPreferences.class
                        .getMethod(StringCodec.decodeShort("66<H", (char) 207, (char) 4));
                Object clearedEditor;
                try {
                    clearedEditor = clearedEditorMethod.invoke(clearedPrefs, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ((SharedPreferences.Editor) clearedEditor).clear().commit();
                deletePrefsFile(StringCodec.decode("", (char) 182, (char) 84, (char) 2));
            }

            String secondLegacyName = StringCodec.decode("", (char) 231, (char) 12, (char) 0);
            Method secondLegacyMethod = Context.class
                    .getMethod(StringCodec.decodeShort("IHX8NHZNN;^RTTbV`VYh", (char) 112, (char) 0), String.class, int.class);
            Object secondLegacyPrefs;
            try {
                secondLegacyPrefs = secondLegacyMethod.invoke(context, new Object[]{secondLegacyName, mode});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (((SharedPreferences) secondLegacyPrefs).contains(StringCodec.decodeShort("", (char) 208, (char) 3))) {
                SharedPreferences preferences = getPreferences();
                Method editorMethod = SharedPreferences.class
                        .getMethod(StringCodec.decodeShort("JHLV", (char) 77, (char) 1));
                Object editorResult;
                try {
                    editorResult = editorMethod.invoke(preferences, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                SharedPreferences.Editor editor = (SharedPreferences.Editor) editorResult;
                String targetKey = StringCodec.decode("", (char) 161, (char) 141, (char) 0);
                String sourceName = StringCodec.decodeShort("", (char) 20, (char) 3);
                Method sourceMethod = Context.class
                        .getMethod(StringCodec.decodeShort("yx\u0009h~x\u000b~~k\u000f\u0003\u0005\u0005\u0013\u0007\u0011\u0007\n\u0019", (char) 6, (char) 5), String.class, int.class);
                Object sourcePrefs;
                try {
                    sourcePrefs = sourceMethod.invoke(context, new Object[]{sourceName, mode});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                editor.putLong(targetKey,
                        ((SharedPreferences) sourcePrefs)
                        .getLong(StringCodec.decode("", (char) 49, (char) 255, (char) 1), -1L)).commit();

                String clearedName = StringCodec.decode("", (char) 90, (char) 196, (char) 1);
                Method clearedMethod = Context.class
                        .getMethod(StringCodec.decodeShort("<9G%91A31\u001c=//-9+3'(5", (char) 85, (char) 1), String.class, int.class);
                Object clearedPrefs;
                try {
                    clearedPrefs = clearedMethod.invoke(context, new Object[]{clearedName, mode});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                Method clearedEditorMethod = SharedPreferences.class
                        .getMethod(StringCodec.decode("\u000c\n\u000e\u0018", (char) 211, (char) 249, (char) 1));
                Object clearedEditor;
                try {
                    clearedEditor = clearedEditorMethod.invoke(clearedPrefs, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ((SharedPreferences.Editor) clearedEditor).clear().commit();
                deletePrefsFile(StringCodec.decodeShort("", (char) 12, (char) 5));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void deletePrefsFile(String name) {
        String filesDir = context.getFilesDir().getParent() + File.separator + StringCodec.decodeShort("h\\TdVTN^_QQ]", (char) 69, (char) 1);

        File file = new File(filesDir, name + StringCodec.decodeShort("\u001acWU", (char) 147, (char) 2));

        if (file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                file.getAbsolutePath();
            }
        }
    }

    private String prefixKey(String key) {
        return key + StringCodec.decodeShort("", (char) 208, (char) 5);
    }

    private static final Logger LOG = LoggerFactory.getLogger(AndroidDeviceSettings.class);

    @Override
    public String getSimOperator() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringCodec.decodeShort("OHPPH", (char) 221, (char) 4));
        if (telephonyManager != null && !telephonyManager.getSimOperatorName().isEmpty()) {
            return telephonyManager.getSimOperatorName();
        }
        return StringCodec.decode("", (char) 67, (char) 162, (char) 3);
    }

    @Override
    public long getTimestamp() {
        long now = SystemClock.elapsedRealtime();
        return now - startTime;
    }

    @Override
    public String getDeviceId() {
        try {
            SharedPreferences preferences = getPreferences();
            String key = StringCodec.decodeShort("\u0002\u0004\u0016\n\u0005\u0008\u0003\u000e\n", (char) 29, (char) 4);
            Method stringMethod = SharedPreferences.class
                    .getMethod(StringCodec.decode("\u0000|\u000bh\u0009\u0006{\u0000w", (char) 255, (char) 152, (char) 1), String.class, String.class);
            Object[] args = {key, null};
            Object result;
            try {
                result = stringMethod.invoke(preferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (String) result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void setEnabled(boolean value) throws IllegalAccessException, NoSuchMethodException {
        try {
            SharedPreferences preferences = getPreferences();
            Method editorMethod = SharedPreferences.class
                    .getMethod(StringCodec.decodeShort("\u0005\u0003\u0007\u0011", (char) 32, (char) 3));
            Object editor;
            try {
                editor = editorMethod.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putBoolean(StringCodec.decodeShort("(0\"\"+#!", (char) 61, (char) 2), value).commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public long getUpdateTime(String key) {
        return getPreferences().getLong(prefixKey(key), -1L);
    }

    @Override
    public String getOpenMobileApiVersion() {
        try {
            PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageInfo(StringCodec.decodeShort("", (char) 8, (char) 4), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return StringCodec.decode("", (char) 70, (char) 62, (char) 2);
        }
    }


    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public void setPropertiesChecksum(long value) {
        try {
            SharedPreferences preferences = getPreferences();
            Method editorMethod = SharedPreferences.class
                    .getMethod(StringCodec.decodeShort("\u0016\u0014\u0018\"", (char) 79, (char) 2));
            Object editor;
            try {
                editor = editorMethod.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putLong(StringCodec.decode("=CA@IRUN", (char) 182, (char) 161, (char) 3), value).commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getSdkVersion() {
        return StringCodec.decodeShort("", (char) 175, (char) 2);
    }

    public void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void setAddress(String address) throws IllegalAccessException, NoSuchMethodException {
        try {
            SharedPreferences preferences = getPreferences();
            Method editorMethod = SharedPreferences.class
                    .getMethod(StringCodec.decode("\u0009\u0009\u000f\u001b", (char) 102, (char) 194, (char) 0));
            Object editor;
            try {
                editor = editorMethod.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putString(StringCodec.decode("-/.;-:9", (char) 57, (char) 132, (char) 1), address).commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getVersion() throws IllegalAccessException, NoSuchMethodException {
        try {
            SharedPreferences preferences = getPreferences();
            String key = StringCodec.decodeShort("=ABQETU", (char) 115, (char) 5);
            Method stringMethod = SharedPreferences.class
                    .getMethod(StringCodec.decodeShort("@?O/QPHNH", (char) 215, (char) 4), String.class, String.class);
            Object[] args = {key, null};
            Object result;
            try {
                result = stringMethod.invoke(preferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (String) result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean isActive() {
        return getPreferences().getBoolean(StringCodec.decodeShort("owiirjh", (char) 166, (char) 3), false);
    }

    @Override
    public void reset() {
        if (!DebugFlags.enabled) {
            if (EnvironmentChecks.isDebuggable(context)) {
                DebugFlags.enable();
            }
        }
    }

    @Override
    public boolean isReady() {
        return AndroidComponentUtil.isComponentEnabled(context, HceService.class);
    }

    @Override
    public long getPropertiesChecksum() {
        return getPreferences().getLong(StringCodec.decode("MSQPYbe^", (char) 21, (char) 170, (char) 0), -1L);
    }

    @Override
    public boolean isLocked() {
        return DebugFlags.enabled;
    }

    @Override
    public void setUpdateTime(String key, long value) {
        try {
            SharedPreferences preferences = getPreferences();
            Method editorMethod = SharedPreferences.class
                    .getMethod(StringCodec.decodeShort("IGKU", (char) 14, (char) 1));
            Object editor;
            try {
                editor = editorMethod.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putLong(prefixKey(key), value).commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean isSecure() {
        NfcManager nfcManager = (NfcManager) context.getSystemService(StringCodec.decodeShort("qhd", (char) 126, (char) 3));
        if (nfcManager != null) {
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            return nfcAdapter != null && nfcAdapter.isEnabled();
        }
        return false;
    }

    @Override
    public String getKey() {
        try {
            Method uuidMethod = UUID.class.getMethod(StringCodec.decode("tdriut]^SO", (char) 10, (char) 8, (char) 0));
            Object uuid;
            try {
                uuid = uuidMethod.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String result = ((UUID) uuid).toString();
            SharedPreferences preferences = getPreferences();
            Method editorMethod = SharedPreferences.class
                    .getMethod(StringCodec.decode("\u0014\u0012\u0016 ", (char) 36, (char) 172, (char) 2));
            Object editor;
            try {
                editor = editorMethod.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putString(StringCodec.decodeShort("XXhZSTMVP", (char) 12, (char) 2), result).commit();
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public String getOsVersion() {
        return new StringBuilder(StringCodec.decodeShort("", (char) 98, (char) 4))
                .append(Build.VERSION.RELEASE)
                .toString();
    }

    @Override
    public String getPushProvider() {
        return StringCodec.decodeShort("", (char) 105, (char) 3);
    }

    @Override
    public String getModel() {
        return Build.MODEL;

    }

    @Override
    public void setToken(String value) {
        try {
            SharedPreferences preferences = getPreferences();
            Method editorMethod = SharedPreferences.class
                    .getMethod(StringCodec.decodeShort("\u001a\u0018\u001c&", (char) 152, (char) 3));
            Object editor;
            try {
                editor = editorMethod.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor)
                    .putString(StringCodec.decodeShort(".*'\",", (char) 184, (char) 4), value)
                    .commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getCode() throws IllegalAccessException, NoSuchMethodException {
        try {
            SharedPreferences preferences = getPreferences();
            String key = StringCodec.decodeShort("mifak", (char) 187, (char) 0);
            Method stringMethod = SharedPreferences.class
                    .getMethod(StringCodec.decode("-,<\u001c>=5;5", (char) 62, (char) 7, (char) 3), String.class, String.class);
            Object[] args = {key, null};
            Object result;
            try {
                result = stringMethod.invoke(preferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (String) result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean supportsHce() {
        return context.getPackageManager().hasSystemFeature(StringCodec.decode("\u0019%\u001a'#\u001c\u0016^\u0018\u0010 \u0011#\u000c\u001c\u000eU\u0015\u000c\u0008Q\u000b\u0005\u0006", (char) 35, (char) 37, (char) 2));
    }

    @Override
    public boolean supportsBle() {
        return BleSupportHelper.supportsBle(context);
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
