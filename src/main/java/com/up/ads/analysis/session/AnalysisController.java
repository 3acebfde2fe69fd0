/*
 * Runs a process-wide analytics session. start opens a per-app event database, then a private
 * handler thread loads persisted identifiers, consent and a cached remote key configuration into a
 * shared static SessionState. insertEvent turns events into INSERT orders queued on the database;
 * events that arrive before start are held in memory and replayed at the end of loadConfig. When
 * the database reports inserts on EventTable2, onResult asks the dispatcher to flush, at most once
 * per 12 ms. The user and customer ID setters persist through PrefsHelper, update the shared state
 * and trigger check-in refreshes or listener notifications.
 */
package com.up.ads.analysis.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.up.ads.analysis.dispatch.AnalysisService;
import com.up.ads.analysis.dispatch.EventDispatcher;
import com.up.ads.analysis.dispatch.internal.impl.EventDispatcherImpl;
import com.up.ads.analysis.checkin.CheckinManager;
import com.up.ads.analysis.storage.db.ResultCallback;
import com.up.ads.analysis.db.DbManager;
import com.up.ads.analysis.db.DbManagerImpl;
import com.up.ads.analysis.order.DbOrder;
import com.up.ads.analysis.order.DbOrderCallback;
import com.up.ads.analysis.order.DbOrderFactory;
import com.up.ads.analysis.order.DbOrderType;
import com.up.ads.analysis.event.AnalysisEvent;
import com.beldedor.playablead.loader.network.NetworkMonitor;
import com.up.ads.analysis.config.log.LogConfig;
import com.up.ads.analysis.tracking.core.ReferrerCallback;
import com.up.ads.analysis.tracking.core.ReferrerTask;
import com.up.ads.analysis.tracking.core.UserIdListener;
import com.up.ads.analysis.util.DeviceUtil;
import com.up.ads.analysis.util.Logger;
import com.up.ads.analysis.util.PathUtil;
import com.up.ads.analysis.util.prefs.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisController implements AnalysisService, ResultCallback {
    /**
     * Static and shared by all instances; getState rebuilds it if it is ever null.
     */
    private static SessionState state = new SessionState();
    private static Context context;
    private String customerId;
    private boolean privacyDisabled;
    private static volatile AnalysisController instance;
    private List<UserIdListener> listeners;
    /**
     * Wall-clock time of the last onResult that triggered a flush; 0 means none yet, which turns
     * the throttle off.
     */
    private long lastEventTime;
    private boolean initialized;
    private static EventDispatcher dispatcher;
    private Handler handler;
    private static DbManager database;
    /**
     * Events received before start finished; loadConfig drains them once the controller is
     * initialized.
     */
    private Vector<AnalysisEvent> pendingEvents;
    private CheckinManager checkinManager;
    private ReferrerCallback referrerCallback;

    static {
        database = new DbManagerImpl();
        dispatcher = new EventDispatcherImpl();
    }

    public AnalysisController() {
        super();
        this.pendingEvents = new Vector<AnalysisEvent>(10);
    }

    /**
     * Keeps only the application context in the static field. Starts the worker thread whose
     * handler later runs loadConfig and the delayed referrer restart, registers this controller
     * with the dispatcher and initializes PrefsHelper once. Any failure is swallowed.
     */
    private void init(Context context) {
        try {
            AnalysisController.context = context.getApplicationContext();
            HandlerThread thread = new HandlerThread("eventanalysis_controller");
            thread.start();
            this.handler = new Handler(thread.getLooper());
            dispatcher.register(this);
            if (!PrefsHelper.isInitialized()) {
                PrefsHelper.init(AnalysisController.context);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the worker thread that start posts to. The send-state reset, network monitor and
     * identity values are set before the dispatcher is flushed, and queued events are replayed
     * only at the end.
     */
    private void loadConfig(ReferrerCallback callback) {
        this.initDebugFlag();
        this.resetSendState();
        if (!NetworkMonitor.getInstance().isRegistered()) {
            NetworkMonitor.getInstance().register(AnalysisController.context);
        }
        // A disable request made before start is saved here as 1. Otherwise a stored 1 turns the
        // flag on, so once saved it stays on in later runs.
        if (!this.privacyDisabled) {
            this.privacyDisabled = PrefsHelper.getInt("key_disable_access_privacy_info") == 1;
        } else {
            PrefsHelper.setInt("key_disable_access_privacy_info", 1);
        }
        state.privacyInfoDisabled = this.privacyDisabled;
        // Reconciles the saved and in-memory customer IDs, and an ID set before start wins and is
        // persisted. Example: saved "a" with field "b" stores "b"; saved "a" with an empty field
        // adopts "a"; saved empty with an empty field leaves the saved empty value in state.
        String storedCustomerId = PrefsHelper.getString("key_customer_id");
        if (!TextUtils.isEmpty(storedCustomerId)) {
            if ((TextUtils.isEmpty(this.customerId)) || (storedCustomerId.equals(this.customerId))) {
                this.customerId = storedCustomerId;
            } else {
                storedCustomerId = this.customerId;
                PrefsHelper.storeString("key_customer_id", storedCustomerId);
            }
        } else if (!TextUtils.isEmpty(this.customerId)) {
            storedCustomerId = this.customerId;
            PrefsHelper.storeString("key_customer_id", storedCustomerId);
        }
        state.customerId = storedCustomerId;
        if (LogConfig.debug) {
            Logger.log("===> xxx customerid: " + storedCustomerId);
            Logger.log("===> xxx customerid: " + storedCustomerId);
            Logger.log("===> xxx disableAccessPrivacyInfo: " + this.privacyDisabled);
            Logger.log("===> xxx disableAccessPrivacyInfo: " + this.privacyDisabled);
        }
        String storedUserId = PrefsHelper.getString("userId");
        state.userId = storedUserId;
        state.deviceId = DeviceUtil.getDeviceId(AnalysisController.context);
        state.lastCheckinTime = PrefsHelper.getLong("sp_key_last_checkin_time");
        // Seeds the check-in key preference only when it is empty, so an existing value is never
        // overwritten.
        if (TextUtils.isEmpty(PrefsHelper.getString("checkin_key"))) {
            PrefsHelper.setString("checkin_key", "_CI");
        }

        dispatcher.flush();

        if (this.checkinManager == null) {
            this.checkinManager = new CheckinManager();
        }
        // No saved user ID yet, so the check-in manager is asked to refresh.
        if (TextUtils.isEmpty(storedUserId)) {
            this.checkinManager.refresh();
        }
        // Reloads the config cached by an earlier saveConfig. Passing it back through saveConfig
        // rewrites the file and rebuilds state.remoteConfig.
        File filesDir = AnalysisController.context.getFilesDir();
        if (filesDir.exists()) {
            File configFile = new File(filesDir, "config_json_" + DeviceUtil.getAppId(AnalysisController.context) + ".txt");
            if (LogConfig.verbose) {
                Logger.log("read Config file: " + configFile.getName() + ",exist: " + configFile.exists());
            }
            String configJson = DeviceUtil.readFile(configFile);
            if (!TextUtils.isEmpty(configJson)) {
                this.saveConfig(configJson);
            }
        }
        this.checkinManager.init();
        // The referrer callback gets the stored referrer and the user ID. The referrer task starts
        // only when needsCheckin reports that a check-in is due.
        if (DeviceUtil.shouldRunStartupTasks(AnalysisController.context)) {
            if (callback != null) {
                String referrer = PrefsHelper.getString("receive_reffer");
                String userId = state.userId;

                if (LogConfig.debug) {
                    Logger.log("===> SQL_KEY_RECEIVE_REFFER: " + referrer);
                    Logger.log("===> userId: " + userId);
                }
                callback.onReferrer(referrer, userId);
            }
            if(this.needsCheckin()) {
                ReferrerTask.start();
            }
        }
        // Works on a snapshot and clears the queue first. initialized is already true here, so
        // insertEvent enqueues each event to the database, in original order, instead of queuing
        // it again.
        if (this.pendingEvents.size() > 0) {
            try {
                Vector<AnalysisEvent> queued = new Vector<AnalysisEvent>(this.pendingEvents);
                this.pendingEvents.clear();
                for (int remaining = queued.size(); remaining > 0; --remaining) {
                    this.insertEvent(queued.remove(0));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Double-checked locking; the volatile field makes the built instance visible to other
     * threads.
     */
    public static AnalysisController getInstance() {
        if (AnalysisController.instance == null) {
            synchronized (AnalysisController.class) {
                if (AnalysisController.instance == null) {
                    AnalysisController.instance = new AnalysisController();
                }
            }
        }
        return AnalysisController.instance;
    }

    /**
     * Accepts non-empty keys of at most 128 chars, all in printable ASCII 32..126. For example, a
     * 129-char key returns false, and so does a key containing a tab (9).
     */
    private boolean isValidKey(String key) {
        if (TextUtils.isEmpty(key)) return false;
        int length = key.length();
        if (length <= 128) {
            char[] chars = key.toCharArray();
            int index = 0;
            int count = chars.length;
            while (index < count) {
                char ch = chars[index];
                // only printable ASCII characters are accepted
                if ((ch >= 32) && (ch < 127)) {
                    ++index;
                }
                else {
                    if (LogConfig.debug) {
                        Logger.log("the key invalid char: " + ch);
                    }
                    return false;
                }
            }
            return true;
        }
        if (LogConfig.debug) {
            Logger.log("the key\'s length: " + length);
        }
        return false;
    }

    /**
     * Builds a map from key to settings object out of a JSON object string. Each value's text is
     * reparsed as a JSONObject, entries whose value is not an object are skipped, and unparsable
     * input yields an empty map.
     */
    private Map<String, JSONObject> parseKeyMap(String keys) {
        Map<String, JSONObject> map = new ConcurrentHashMap<>();
        if (!TextUtils.isEmpty(keys)) {
            try {
                JSONObject json = new JSONObject(keys);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = json.get(key).toString();
                    try {
                        map.put(key, new JSONObject(value));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Turns debug logging on when a log.txt file exists in the app data directory; once debug is
     * true the check is skipped.
     */
    private void initDebugFlag() {
        if (!LogConfig.debug) {
            try {
                String dataDir = PathUtil.getDataDir(AnalysisController.context);
                Logger.log("xxx ==> dataDir: "+dataDir);
                if (!TextUtils.isEmpty(dataDir)) {
                    File dir = new File(dataDir);
                    if(dir.exists()){
                        LogConfig.debug  = new File(dir,"log.txt").exists();
                        Logger.log( "xxx ==> dataDir exist: "+LogConfig.debug);
                    }else{
                        Logger.log("xxx ==> dataDir path not exist ");
                    }
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the listeners under their lock and calls them outside it, so callbacks run without
     * holding the lock and list changes during a callback do not disturb the loop. Nothing is sent
     * when the user ID is empty.
     */
    private void notifyUserIdListeners() {
        if (this.listeners != null && !TextUtils.isEmpty(AnalysisController.state.userId)) {
            try {
                ArrayList<UserIdListener> listener_copy=new ArrayList<UserIdListener>();
                synchronized (this.listeners) {
                        listener_copy.addAll(listeners);
                    }
                for (UserIdListener listener : listener_copy) {
                    listener.onUserIdChanged(AnalysisController.state.userId);
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    private void resetSendState() {
        // Sets every row whose sendState is not '1', or whose failtime is nonzero, back to
        // sendState '1' and failtime 0, the same values insertEvent gives new rows.
        this.executeSql(DbOrderFactory.ofSql("UPDATE EventTable2 set sendState=\'1\',failtime=0 WHERE sendState!=\'1\' OR failtime!=0", DbOrderType.ALYDBOrderTypeResetSendState));
    }

    /**
     * Ignores repeat calls once initialized. Opens a per-app database at version 4 and registers
     * for EventTable2 results before marking itself initialized, then posts loadConfig to the
     * worker thread with no delay. A failure before initialized is set leaves it false, so a later
     * start can retry.
     */
    public void start(Context context, String appKey, String channel, boolean sandbox, ReferrerCallback callback) {
        if (this.initialized) {
            return;
        }
        try {
            this.init(context);
            this.referrerCallback = callback;
            LogConfig.sandbox = sandbox;
            state.channel = channel;
            state.appKey = appKey;
            String dbName = "channelTable" + DeviceUtil.getAppId(AnalysisController.context) + ".db";
            AnalysisController.database.init(AnalysisController.context, dbName, 4);
            AnalysisController.database.addResultListener("EventTable2", this);
            this.initialized = true;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AnalysisController.this.loadConfig(AnalysisController.this.referrerCallback);
                    }
                    catch (Throwable ignored) {
                    }
                }
            }, 0);
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Null orders are ignored.
     */
    public void executeSql(DbOrder order) {
        if (order != null && AnalysisController.database != null) {
            AnalysisController.database.enqueue(order);
        }
    }

    /**
     * Wraps the callback and its argument in a call order queued on the same database as the SQL
     * orders.
     */
    @Override
    public void dispatchDbOrder(DbOrderCallback callback, Object obj) {
        if (AnalysisController.database != null) {
            AnalysisController.database.enqueue(DbOrderFactory.ofCall(callback, obj));
        }
    }

    public void insertEvent(AnalysisEvent ev) {
        DbOrder order;
        // A null event is dropped; before start, a non-null event is buffered instead of inserted.
        if ((ev == null) || AnalysisController.database == null || (!this.initialized)) {
            if (ev != null) {
                // drop the oldest queued events when the queue grows too large
                if (this.pendingEvents.size() > 256) {
                    // Once the size passes 256, the seven oldest are removed (i runs 1..7). For
                    // example, 257 queued becomes 250, then 251 after the add.
                    for (int i = 1; i < 8; i++) {
                        this.pendingEvents.remove(0);
                    }
                }
                this.pendingEvents.add(ev);
            }
            return;
        }
        order = new DbOrder();
        order.type = DbOrderType.ALYDBOrderTypeInsertData;
        // Normalizes the fields for the insert: a null msgKey becomes "", sendState is forced to 1
        // and a zero date becomes the current time in ms.
        if (ev.msgKey == null) {
            ev.msgKey = "";
        }
        if (ev.sendState != 1) {
            ev.sendState = 1;
        }
        if (ev.date == 0) {
            ev.date = System.currentTimeMillis();
        }
        // Text columns go through escapeSql; level and date are numeric and written as they are.
        // order.table matches the name registered with addResultListener in start, which ties
        // inserts to onResult.
        order.sql = "INSERT INTO EventTable2(key, sendState, value, msgKey, level, date) VALUES (\'" + escapeSql(ev.key) + "\'," + ev.sendState + ",\'" + escapeSql(ev.value) + "\',\'" + escapeSql(ev.msgKey) + "\'," + ev.level + "," + ev.date + ")";
        order.table = "EventTable2";
        AnalysisController.database.enqueue(order);
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void onResult(String table) {
        if (LogConfig.verbose) {
            Logger.log("onDBInserted call for tableName:" + table);
        }
        // Throttle: a notice within 12 ms of the last flush is dropped without updating
        // lastEventTime. Example: with a flush at 1000, a notice at 1005 gives 5 < 12 and returns,
        // while a notice at 1012 flushes.
        if (this.lastEventTime > 0) {
            long timeInterval = System.currentTimeMillis() - this.lastEventTime;
            if (timeInterval < 12) {
                if (LogConfig.verbose) {
                    Logger.log("onDatabaseDidInsertData, 两次通知的时间太短，dxtime:" + timeInterval);
                }
                return;
            }
        }

        this.lastEventTime = System.currentTimeMillis();
        if (LogConfig.verbose) {
            Logger.log("onDatabaseDidInsertData, will call notifyDatabaseDidInsertEvent");
        }
        if (dispatcher != null) {
            dispatcher.flush();
        }
    }

    @Override
    public boolean hasUserId() {
        return !TextUtils.isEmpty(getState().userId);
    }

    /**
     * Always stores the ID on the field. When it is non-empty and differs from the state's ID, it
     * also persists it, updates the state and refreshes the check-in manager if one exists.
     */
    public void setCustomerId(String cid) {
        this.customerId = cid;

        if (AnalysisController.getInstance().getState() != null && !TextUtils.isEmpty(this.customerId)) {
            String current = AnalysisController.getInstance().getState().customerId;
            if ((TextUtils.isEmpty(current)) || (!current.equals(this.customerId))) {
                cid = this.customerId;
                PrefsHelper.storeString("key_customer_id", cid);
                AnalysisController.getInstance().getState().customerId = cid;
                if (this.checkinManager != null) {
                    this.checkinManager.refresh();
                }
            }
        }

    }

    @Override
    public boolean isAllowed() {
        // Sending is allowed before start has stored a context; afterwards it follows network
        // availability.
        if (context != null) {
            return DeviceUtil.isNetworkAvailable(context);
        }
        return true ;
    }

    /**
     * Empty IDs are ignored. A new ID is saved and clears the dispatcher's pending work before the
     * listeners are told. Whether or not it changed, a ready referrer callback or a stored
     * referrer schedules a restart on the worker thread one second later.
     */
    public void setUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        if (TextUtils.isEmpty(state.userId)
                || !state.userId.equals(userId)) {

            getState().userId = userId;
            PrefsHelper.setString("userId", userId);
            if (!TextUtils.isEmpty(userId)) {
                AnalysisController.dispatcher.clearPending();
                this.notifyUserIdListeners();
            }
        }
        if(this.referrerCallback != null && (this.referrerCallback.isReady() || !TextUtils.isEmpty(PrefsHelper.getString("receive_reffer")))) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(LogConfig.verbose) {
                        Logger.log("===> Reffer GetterTask will restart after userid ok.");
                    }

                    if(AnalysisController.this.referrerCallback != null) {
                        AnalysisController.this.referrerCallback.restart();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Recreates the shared state if it was set to null, so callers always get an object.
     */
    public SessionState getState() {
        if (state == null) {
            state = new SessionState();
        }
        return state;
    }

    /**
     * Invalid keys are rejected. Other keys are enabled by default and disabled only when sql_keys
     * lists them with an object whose open is not "1". optString returns "" for a missing open, so
     * a listed key without it is disabled.
     */
    public boolean isKeyEnabled(String key) {
        if (!this.isValidKey(key)) {
            return false;
        }
        if (AnalysisController.state != null && AnalysisController.state.remoteConfig != null) {
            Object keysValue = AnalysisController.state.remoteConfig.get("sql_keys");
            if(keysValue!=null && keysValue instanceof Map){
                Map keyMap=(Map)keysValue;
                if(keyMap.containsKey(key)){
                    Object keyConfig=keyMap.get(key);
                    if(keyConfig instanceof JSONObject){
                        String open= ((JSONObject) keyConfig).optString("open");
                        if(open!=null){
                            return open.equals("1");
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Prefers the state's customer ID and falls back to the field when the state's value is empty.
     */
    public String getCustomerId() {
        String customerid = null;
        if (AnalysisController.getInstance().getState() == null) {
            customerid = this.customerId;
        }
        else if (TextUtils.isEmpty(AnalysisController.getInstance().getState().customerId)) {
            customerid = this.customerId;
        }
        else {
            customerid = AnalysisController.getInstance().getState().customerId;
        }

        return customerid;
    }

    /**
     * Ignores empty input and the literal "null". Writes the raw text to the cache file before
     * parsing, then replaces the config version and the parsed key map under the map's lock. If
     * parsing fails, the error is printed and the previous map is left in place.
     */
    public void saveConfig(String configJson) {
        if (!TextUtils.isEmpty(configJson) && !"null".equals(configJson)) {
            try {
                File filesDir = AnalysisController.context.getFilesDir();
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                File configFile = new File(filesDir, "config_json_" + DeviceUtil.getAppId(AnalysisController.context) + ".txt");
                if (LogConfig.verbose) {
                    Logger.log("setConfig saved file: " + configFile.getName() + ",exist: " + configFile.exists());
                }
                DeviceUtil.writeFile(configJson, configFile);
                JSONObject config = new JSONObject(configJson);
                String ver = config.optString("config_ver");
                String keys = config.optString("keys");
                if (LogConfig.verbose) {
                    Logger.log("ver:" + ver);
                    Logger.log("keys:" + keys);
                }

                if (AnalysisController.state.remoteConfig == null) {
                    AnalysisController.state.remoteConfig = new ConcurrentHashMap<>();
                }

                Map<String, JSONObject> keyMap = this.parseKeyMap(keys);
                synchronized (AnalysisController.state.remoteConfig) {
                    AnalysisController.state.remoteConfig.clear();
                    AnalysisController.state.remoteConfig.put("sql_config_ver", ver);
                    AnalysisController.state.remoteConfig.put("sql_keys", keyMap);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sets the flag on the field, in prefs and in state. If this is called before start,
     * loadConfig also persists it from the field.
     */
    public void disableAccessPrivacyInfo() {
        this.privacyDisabled = true;
        if (AnalysisController.getInstance().getState() != null) {
            PrefsHelper.setInt("key_disable_access_privacy_info", 1);
            AnalysisController.getInstance().getState().privacyInfoDisabled = true;
        }
    }

    /**
     * With no recorded check-in, it records now and returns true, so a second call right after
     * returns false. Otherwise a check-in is due once more than 21,595,000 ms have passed; for
     * example, 21,600,000 ms since the last one gives true.
     */
    public boolean needsCheckin() {
        boolean needed = false;
        if (state == null) {
            return needed;
        }
        if (state.lastCheckinTime == 0) {
            this.updateCheckinTime();
            return true;
        }
        if (System.currentTimeMillis() - state.lastCheckinTime > 21595000L) {
            needed = true;
        }
        return needed;
    }

    /**
     * Persists the time and caches it; the two currentTimeMillis calls can differ by a few ms.
     */
    public void updateCheckinTime() {
        if (state != null) {
            PrefsHelper.setLong("sp_key_last_checkin_time", System.currentTimeMillis());
            state.lastCheckinTime = System.currentTimeMillis();
        }
    }
    public Context getContext() {
        return context;
    }

}
