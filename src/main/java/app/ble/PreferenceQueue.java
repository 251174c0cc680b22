package app.ble;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

public class PreferenceQueue extends AbstractQueue<KeyEntry> implements Queue<KeyEntry> {
    public static String primaryText = "";
    public static String secondaryText = "";
    public static String tertiaryText = "";
    public static String auxiliaryText = "";

    private final Context context;

    static {
        primaryText = StringCodec.decodeShort(primaryText, (char) 149, (char) 1);
        auxiliaryText = StringCodec.decode(auxiliaryText, (char) 12, (char) 41, '\u0000');
        secondaryText = StringCodec.decodeShort(secondaryText, (char) 65, (char) 5);
        tertiaryText = StringCodec.decode(tertiaryText, (char) 80, (char) 249, '\u0000');
    }

    public PreferenceQueue(final Context context) {
        this.context = context;
    }

    @Override
    public boolean offer(final KeyEntry keyEntry) {
        if (keyEntry == null) {
            throw new IllegalArgumentException(StringCodec.decodeShort("", (char) 160, (char) 4));
        }
        if (!isEmpty()) {
            return false;
        }

        try {
            final SharedPreferences.Editor editor = edit(openPreferences(), StringCodec.decode("", (char) 11, (char) 70, '\u0002'));
            editor.putString(StringCodec.decode("", (char) 126, (char) 141, '\u0001'), keyEntry.getLabel())
                    .putString(StringCodec.decode("", (char) 183, (char) 113, '\u0000'), keyEntry.getAlias())
                    .putString(StringCodec.decodeShort("", (char) 96, (char) 0), keyEntry.getKind().toString())
                    .commit();
            return true;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public KeyEntry poll() {
        final KeyEntry result = peek();
        if (result != null) {
            try {
                final SharedPreferences.Editor editor = edit(openPreferences(), StringCodec.decodeShort("", (char) 189, (char) 1));
                editor.remove(StringCodec.decode("", (char) 119, (char) 219, '\u0000'))
                        .remove(StringCodec.decode("", (char) 26, (char) 245, '\u0002'))
                        .commit();
            } catch (Throwable thrown) {
                throw rethrowUnchecked(thrown);
            }
        }
        return result;
    }

    @Override
    public KeyEntry peek() {
        try {
            final String alias = getString(openPreferences(), StringCodec.decode("", (char) 87, (char) 93, '\u0002'), (String)null, StringCodec.decode("", (char) 244, (char) 233, '\u0003'));
            final String label = getString(openPreferences(), StringCodec.decodeShort("", (char) 159, (char) 5), (String)null, StringCodec.decode("", (char) 229, (char) 93, '\u0001'));
            final String keyString = getString(openPreferences(), StringCodec.decodeShort("", (char) 177, (char) 0), (String)null, StringCodec.decode("", (char) 163, (char) 190, '\u0002'));

            return (alias != null ? new KeyEntry(label, alias, KeyTypes.Kind.parse(keyString)) : null);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public void clear() {
        try {
            final SharedPreferences.Editor editor = edit(openPreferences(), StringCodec.decode("", (char) 228, (char) 127, '\u0003'));
            editor.clear()
                    .commit();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public Iterator<KeyEntry> iterator() {
        return (isEmpty()
                ? Collections.<KeyEntry>emptyList()
                : Arrays.asList(peek())
        ).iterator();
    }

    @Override
    public int size() {
        try {
            return getString(openPreferences(), StringCodec.decode("", (char) 217, (char) 37, '\u0000'), (String)null, StringCodec.decode("", (char) 222, (char) 181, '\u0002')) != null ? 1 : 0;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Opens the queue's preferences file through reflection.
    public SharedPreferences openPreferences() throws Throwable {
        try {
            return (SharedPreferences) Context.class.getMethod(StringCodec.decode("", (char) 68, (char) 168, '\u0003'), String.class, int.class).invoke(this.context, StringCodec.decodeShort("", (char) 239, (char) 0), Context.MODE_PRIVATE);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private SharedPreferences.Editor edit(final SharedPreferences sharedPreferences, final String methodName) throws Throwable {
        try {
            return ((SharedPreferences.Editor) SharedPreferences.class.getMethod(methodName).invoke(sharedPreferences));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private String getString(final SharedPreferences sharedPreferences, final String key, final String defValue, final String methodName) throws Throwable {
        try {
            return ((String) SharedPreferences.class.getMethod(methodName, String.class, String.class).invoke(sharedPreferences, key, defValue));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
