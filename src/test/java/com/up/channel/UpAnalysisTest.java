/*
 * Runs the analysis pipeline against a Robolectric SQLite database and the report server: logged
 * events are stored in EventTable2, posted, and their rows deleted after a successful post. The
 * controller, its state, database and dispatcher are static, so reset replaces them by reflection
 * before each test, and row reads the pipeline's own database file to check counts and send
 * states. Other tests cover events logged before init, a failed post, a session with no listener,
 * an empty cursor wrapper, two concurrent first calls to getInstance and a key disabled by the
 * check-in config.
 */
package com.up.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.up.ads.analysis.db.CursorWrapper;
import com.up.ads.analysis.db.DbManagerImpl;
import com.up.ads.analysis.dispatch.internal.impl.EventDispatcherImpl;
import com.up.ads.analysis.http.session.HttpSession;
import com.up.ads.analysis.session.AnalysisController;
import com.up.ads.analysis.session.SessionState;
import com.up.ads.analysis.util.prefs.PrefsHelper;
import com.up.ads.stub.ReportServer;
import com.up.ads.tool.DeviceInfoHelper;
import com.up.ads.tool.SpHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UpAnalysisTest {
    /**
     * The number of stored rows; "0" means every stored event has been posted and deleted.
     */
    private static final String COUNT = "SELECT COUNT(*) FROM EventTable2";
    private final Application app = RuntimeEnvironment.getApplication();

    // the pipeline lives in statics: give every test a fresh controller, database, dispatcher and prefs
    @Before
    public void reset() throws Exception {
        setStatic(AnalysisController.class, "instance", null);
        setStatic(AnalysisController.class, "state", new SessionState());
        setStatic(AnalysisController.class, "database", new DbManagerImpl());
        setStatic(AnalysisController.class, "dispatcher", new EventDispatcherImpl());
        setStatic(PrefsHelper.class, "sContext", null);
        // Also clears the channel's init flag, so init runs its full path again.
        setStatic(UpAnalysis.class, "sChannelInited", false);
        ReportServer.install();
        ReportServer.setAvailable(true);
        // Posts and check-ins from earlier tests are dropped, so index 0 is always this test's
        // first.
        ReportServer.RECORDS.clear();
        ReportServer.CHECKINS.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** the first row of a query on the pipeline's database, columns joined by "|" */
    private String row(String sql) {
        // The file name is "channelTable" + package name + ".db"; it is opened read-only, so the
        // test does not change what the pipeline writes.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("channelTable" + app.getPackageName() + ".db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            // No row gives null, which the Poll conditions treat as not yet met.
            if (!c.moveToFirst()) {
                return null;
            }
            // getString is used for every column, so numbers come back as text, for example "1|1".
            StringBuilder sb = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) {
                sb.append('|').append(c.getString(i));
            }
            return sb.toString();
        } finally {
            db.close();
        }
    }

    @Test
    public void loggedEventsAreStoredCheckedInPostedAndDeleted() throws Exception {
        UpAnalysis.init(app, "1001", "2002");
        UpAnalysis.log(app, "_NEW_PA_SHOW", Collections.singletonMap("slot", "s1"));
        UpAnalysis.log(app, "_NEW_PA_CLICK", "text");
        UpAnalysis.log(app, "_NEW_PA_CLOSE");

        Poll.until(() -> ReportServer.RECORDS.size() == 3 && "0".equals(row(COUNT)));
        // sqlite_sequence keeps the highest AUTOINCREMENT id handed out, so "3" proves all three
        // events were inserted even though the table is now empty.
        assertEquals("3", row("SELECT seq FROM sqlite_sequence WHERE name='EventTable2'"));
        assertEquals("1001", ReportServer.CHECKINS.get(0).get("appKey"));
        assertEquals("2002", ReportServer.CHECKINS.get(0).get("channel"));
        String userId = UpAnalysis.getUserId(app);
        // The user id is 32 lowercase hex characters and matches the one DeviceInfoHelper returns.
        assertTrue(userId.matches("[0-9a-f]{32}"));
        assertEquals(userId, DeviceInfoHelper.getUserId(app));
        JSONObject first = ReportServer.RECORDS.get(0);
        assertEquals("_NEW_PA_SHOW", first.getString("key"));
        assertEquals("s1", first.getJSONObject("data").getString("slot"));
        // A string payload is posted as a plain "data" string, while a map is posted as a JSON
        // object.
        assertEquals("text", ReportServer.RECORDS.get(1).getString("data"));
        assertEquals("_NEW_PA_CLOSE", ReportServer.RECORDS.get(2).getString("key"));
    }

    @Test
    public void eventsBeforeStartAreReplayedAndWaitForAUserId() throws Exception {
        // The event is logged before init, with the server refusing posts.
        ReportServer.setAvailable(false);
        UpAnalysis.log(app, "_NEW_PA_SHOW");
        UpAnalysis.init(app, "1001", "2002");

        // The event logged before init is stored with sendState 1; with no user id yet, nothing is
        // posted.
        Poll.until(() -> "_NEW_PA_SHOW|1".equals(row("SELECT key, sendState FROM EventTable2")));
        assertEquals("", UpAnalysis.getUserId(app));
        assertTrue(ReportServer.RECORDS.isEmpty());

        ReportServer.setAvailable(true);
        // Setting a customer id lets the held event go out, and the latest check-in carries that
        // id.
        UpAnalysis.setCustomerId("c1");
        Poll.until(() -> ReportServer.RECORDS.size() == 1 && "0".equals(row(COUNT)));
        Poll.until(() -> "c1".equals(ReportServer.CHECKINS.get(ReportServer.CHECKINS.size() - 1).get("customerId")));
    }

    @Test
    public void aFailedPostPutsItsRowBackToUnsent() throws Exception {
        // A stored user id means only the server's refusal keeps this post from succeeding.
        SpHelper.putString(app, "userId", "u1");
        ReportServer.setAvailable(false);
        UpAnalysis.init(app, "1001", "2002");
        UpAnalysis.log(app, "_NEW_PA_SHOW");

        // After the failed post the row is kept, with sendState 1 and failtime 1, instead of being
        // deleted.
        Poll.until(() -> "1|1".equals(row("SELECT sendState, failtime FROM EventTable2")));
        assertTrue(ReportServer.RECORDS.isEmpty());

        // the failed row goes with the next upload
        ReportServer.setAvailable(true);
        // The new event triggers an upload that also carries the failed row, giving two records
        // and an empty table.
        UpAnalysis.log(app, "_NEW_PA_CLICK");
        Poll.until(() -> ReportServer.RECORDS.size() == 2 && "0".equals(row(COUNT)));
    }

    @Test
    public void aSessionWithoutAListenerGivesUpAFailedPost() throws Exception {
        ReportServer.setAvailable(false);
        HttpSession session = new HttpSession();
        // each request is posted 4 times, given up, and the session takes the next one
        for (int i = 0; i < 2; i++) {
            // Each enqueue holds one request of one map; reaching queue size 0 twice shows a
            // request that keeps failing does not block the next.
            session.enqueueList(Collections.singletonList(Collections.singletonMap("value", "{}")));
            Poll.until(() -> session.getQueueSize() == 0);
        }
    }

    @Test
    public void aWrapperWithoutAnOpenCursorHasNoRows() {
        // A wrapper never given a cursor and one holding a closed cursor both report no rows.
        assertFalse(new CursorWrapper().hasRows());
        CursorWrapper closed = new CursorWrapper();
        MatrixCursor cursor = new MatrixCursor(new String[]{"ID"});
        cursor.close();
        closed.setCursor(cursor);
        assertFalse(closed.hasRows());
    }

    @Test
    public void twoFirstCallersGetOneController() throws Exception {
        AnalysisController[] got = new AnalysisController[2];
        Thread[] callers = {new Thread(() -> got[0] = AnalysisController.getInstance()),
                new Thread(() -> got[1] = AnalysisController.getInstance())};
        // both find no controller and wait for the lock together
        synchronized (AnalysisController.class) {
            for (Thread t : callers) {
                t.start();
            }
            // The lock is held until both threads are BLOCKED on the class monitor, so both have
            // found no controller and then contend to create it.
            while (callers[0].getState() != Thread.State.BLOCKED || callers[1].getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
        }
        for (Thread t : callers) {
            t.join();
        }
        // Both callers get the same object, so the one that takes the lock second must use the
        // controller created by the first.
        assertSame(got[0], got[1]);
    }

    @Test
    public void aKeySwitchedOffByTheCheckinConfigIsNotStored() throws Exception {
        UpAnalysis.init(app, "1001", "2002");
        // Waits until the check-in config has switched the key off before logging it.
        Poll.until(() -> !AnalysisController.getInstance().isKeyEnabled("_NEW_SSD_DLD"));
        UpAnalysis.log(app, "_NEW_SSD_DLD");
        UpAnalysis.log(app, "_NEW_PA_SHOW");

        Poll.until(() -> ReportServer.RECORDS.size() == 1 && "0".equals(row(COUNT)));
        assertEquals("_NEW_PA_SHOW", ReportServer.RECORDS.get(0).getString("key"));
        // seq "1" shows the disabled key was never inserted, rather than inserted and later
        // deleted.
        assertEquals("1", row("SELECT seq FROM sqlite_sequence WHERE name='EventTable2'"));
        assertFalse(ReportServer.CHECKINS.isEmpty());
    }
}
