package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.assaabloy.mobilekeys.api.EventParameters;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.mixpanel.android.mpmetrics.MPConfig;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MixpanelTrackerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        allowInternet(context);
        // Mixpanel keeps what it queues in its SQLite store: nothing is posted.
        MPConfig.getInstance(context).setOfflineMode(() -> true);
    }

    /** The host app's manifest asks for INTERNET; without it Mixpanel gives no instance. */
    public static void allowInternet(Context context) {
        PackageInfo info = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    /** The device facts the SDK keeps; stands in for the settings object that creates the tracker. */
    static DeviceState device(String serial, boolean locked) {
        return (DeviceState) Proxy.newProxyInstance(DeviceState.class.getClassLoader(), new Class<?>[]{DeviceState.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSdkVersion": return serial;
                        case "isLocked": return locked;
                        case "getManufacturer": case "getModel": case "getOsVersion": return method.getName();
                        default: return null;
                    }
                });
    }

    static MixpanelTracker tracker(Context context, Short customValue, List<ItemFilter> filters) {
        EventParameters parameters = () -> customValue;
        TrackerStorage storage = () -> "user-7";
        return new MixpanelTracker(context, device("SN-1", true), storage, "project", parameters, filters);
    }

    /** The rows Mixpanel queued in one table of its store, as JSON. */
    public static List<JSONObject> queued(Context context, String table) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        if (!context.getDatabasePath("mixpanel").exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT data FROM " + table + " ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.add(new JSONObject(cursor.getString(0)));
            }
        } catch (android.database.sqlite.SQLiteException tableNotYetMade) {
            // the worker makes its tables on first write
        } finally {
            db.close();
        }
        return rows;
    }

    /** Waits for Mixpanel's worker to queue the named event; gives all events queued by then. */
    public static List<JSONObject> events(Context context, String name) throws Exception {
        for (int attempt = 0; attempt < 100; attempt++) {
            List<JSONObject> rows = queued(context, "events");
            for (JSONObject row : rows) {
                if (name.equals(row.getString("event"))) {
                    return rows;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " event in " + queued(context, "events"));
    }

    public static JSONObject event(List<JSONObject> rows, String name) throws Exception {
        for (JSONObject row : rows) {
            if (name.equals(row.getString("event"))) {
                return row.getJSONObject("properties");
            }
        }
        throw new AssertionError("no " + name + " event in " + rows);
    }

    @Test
    public void sdkEventIsTrackedWithHoursUserIdSuperPropertiesAndCounter() throws Exception {
        StatisticsListener listener = tracker(context, (short) 5, Collections.emptyList());

        listener.onResponse(new KeyIssuedEvent());

        JSONObject properties = event(events(context, "COUNT"), "COUNT");
        assertEquals("user-7", properties.getString("userId"));
        assertTrue(Math.abs(System.currentTimeMillis() / 3_600_000L - properties.getLong("hours")) <= 1);
        assertEquals("SN-1", properties.getString("serial"));
        assertEquals("getManufacturergetModelgetOsVersionSN-1", properties.getString("deviceId"));
        assertTrue(properties.getBoolean("locked"));
        assertFalse(properties.getBoolean("disabled"));
        assertEquals(5, properties.getInt("customEventValue"));
        List<JSONObject> people = queued(context, "anonymous_people");
        assertEquals(1, people.get(0).getJSONObject("$add").getInt("Key count"));
    }

    @Test
    public void statusAndSampledValuesBecomeSuperPropertiesAndCustomValueIsDropped() throws Exception {
        StatisticsListener listener = tracker(context, null, Collections.emptyList());

        listener.onStatus("af-1");
        listener.invokeMethod("af-2", 3);
        listener.invokeMethod("af-3", 3);
        listener.onResponse(new StatusMessage(9));

        List<JSONObject> rows = events(context, "STATUS");
        JSONObject status = event(rows, "STATUS");
        assertEquals("af-3", status.getString("appsFlyerId"));
        assertFalse(status.has("customEventValue"));
        int sampled = 0;
        for (JSONObject row : rows) {
            sampled += row.getString("event").equals("INDEX") ? 1 : 0;
        }
        assertEquals(1, sampled);
    }

    @Test
    public void timedEventGetsItsDuration() throws Exception {
        StatisticsListener listener = tracker(context, null, Collections.emptyList());

        listener.timeEvent(LogEvent.EventType.DEFAULT);
        listener.onResponse(new CompletedEvent());

        assertTrue(event(events(context, "DEFAULT"), "DEFAULT").has("$duration"));
    }

    @Test
    public void pendingFilterDropsALonePairAndSendsAFailedStepWithTheNextPair() throws Exception {
        StatisticsListener listener = tracker(context, null, Collections.singletonList(new PendingEventFilter()));

        listener.onResponse(new AkeEvent(1, 1));
        listener.onResponse(new FailedAkeEvent(1, 1, InternalErrorCode.SECURE_ELEMENT_ERROR));
        listener.onResponse(new AkeEvent(1, 2));

        List<JSONObject> pairs = new ArrayList<>();
        for (JSONObject row : events(context, "INT_PAIR")) {
            if (row.getString("event").equals("INT_PAIR")) {
                pairs.add(row.getJSONObject("properties"));
            }
        }
        assertEquals(1, pairs.size());
        assertEquals(2, pairs.get(0).getInt("second"));
        assertEquals("SECURE_ELEMENT_ERROR", pairs.get(0).getString("code"));
    }

    @Test
    public void allowedEventsComeFromTheStatisticsServerAndAreKeptForTheNextStart() throws Exception {
        keyserver.KeyServerStandIn server = new keyserver.KeyServerStandIn();
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(DeviceIds.SERVER_URL, server.url());
        server.failNext(500, "down");
        ServerEventFilter failed = new ServerEventFilter(context, "APP");
        awaitRequests(server, 1);
        assertTrue(failed.filterEvent(new CompletedEvent()) != null); // every kind passes until the server lists them

        server.setAllowedEvents("{\"events\":[\"COUNT\"]}");
        ServerEventFilter listed = new ServerEventFilter(context, "APP");
        awaitRequests(server, 2);
        assertTrue(listed.filterEvent(new CompletedEvent()) == null);
        assertTrue(listed.filterEvent(new KeyIssuedEvent()) != null);

        server.stop(); // the next start uses the stored list while the server is away
        ServerEventFilter offline = new ServerEventFilter(context, "APP");
        Thread.sleep(300);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(offline.filterEvent(new CompletedEvent()) == null);
    }

    private static void awaitRequests(keyserver.KeyServerStandIn server, int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.requests().size() < count; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
