/*
 * Allocates arrays registered under one of two location codes, 1 for transient and 2 for
 * persistent. A caller can later zero every registered array of a location in place with clear.
 * Arrays stay registered after clearing, so the same references remain usable and read as zeros.
 */
package app.ble;

import java.util.ArrayList;

/**
 * Holds temporary sensitive data in memory
 */
public class SecretBuffers {

    public ArrayList persistentItems = new ArrayList();
    public ArrayList transientItems = new ArrayList();

    /**
     * Matches each item by exact array class. Short, byte and boolean arrays are zeroed and Object
     * arrays are nulled; anything else is left as is. Always returns true.
     */
    private boolean wipeItems(ArrayList items) {

        for (int i = 0; i < items.size(); i++) {

            if (items.get(i).getClass() == short[].class) {

                short[] temp = (short[])items.get(i);

                for (int j = 0; j < temp.length; j++) {
                    temp[j] = 0;
                }
            } else if (items.get(i).getClass() == byte[].class) {

                byte[] temp = (byte[])items.get(i);

                for (int j = 0; j < temp.length; j++) {
                    temp[j] = 0;
                }

            } else if (items.get(i).getClass() == boolean[].class) {

                boolean[] temp = (boolean[])items.get(i);

                for (int j = 0; j < temp.length; j++) {
                    temp[j] = false;
                }

            } else if (items.get(i).getClass() == Object[].class) {

                Object[] temp = (Object[])items.get(i);

                for (int j = 0; j < temp.length; j++) {
                    temp[j] = null;
                }
            }
        }

        return true;
    }

    public void clear(byte location) {

        ArrayList items;

        // Codes other than 1 and 2 raise status 1 and wipe nothing.
        if (location == 1) {
            items = transientItems;
        } else if (location == 2) {
            items = persistentItems;
        } else {

            StatusException.throwStatus((short)1);
            return;
        }

        wipeItems(items);

    }


    private void addItem(Object item, byte location) {

        ArrayList items;

        if (location == 1) {
            items = transientItems;
        } else if (location == 2) {
            items = persistentItems;
        } else {

            StatusException.throwStatus((short)1);
            return;
        }

        // Items are never removed, so each allocation grows its list.
        items.add(item);
    }


    /**
     * Allocates a false-filled array and registers it; an invalid location raises status 1 before
     * the array is registered.
     */
    public boolean[] newBooleanArray(short length, byte location) {

        boolean[] booleans = new boolean[length];
        addItem(booleans, location);

        return booleans;
    }

    public Object[] newObjectArray(short length, byte location) {

        Object[] objects = new Object[length];
        addItem(objects, location);

        return objects;
    }

    public short[] newShortArray(short length, byte location) {

        short[] shorts = new short[length];
        addItem(shorts, location);

        return shorts;
    }

    public byte findLocation(Object item) {

        // contains compares arrays by identity, so only the exact registered array matches.
        // Persistent is checked first, and 0 means the item is unregistered.
        if (persistentItems.contains(item)) {

            return 2;
        } else if (transientItems.contains(item)) {

            return 1;
        }

        return 0;
    }

    public byte[] newByteArray(short length, byte location) {

        byte[] bytes = new byte[length];
        addItem(bytes, location);

        return bytes;
    }
}
