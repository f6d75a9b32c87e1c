/*
 * Stores an Android notification-blocking app's data in one SQLite database: per-app blocking and
 * alert settings, per-notification-id rules, content filters, Wi-Fi network names and a history of
 * blocked notifications. A single DenotifyDatabase is created lazily through the nested
 * DatabaseProvider, and every table and column name and CREATE statement is read back through
 * DatabaseProvider's static resolve methods. Reads rebuild BlockedApp objects by querying the apps
 * table first and then attaching each app's notification ids, content filters and Wi-Fi networks
 * with separate queries. Writes go through ContentValues, and history is trimmed by count and by
 * age. Schema changes between versions run as numbered steps in onUpgrade.
 */
package org.zenrodex.denotify.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.zenrodex.denotify.model.AppNotification;
import org.zenrodex.denotify.model.BlockMode;
import org.zenrodex.denotify.model.BlockedApp;
import org.zenrodex.denotify.model.ContentFilter;
import org.zenrodex.denotify.model.NotificationColor;
import org.zenrodex.denotify.model.LedMode;
import org.zenrodex.denotify.model.NotificationId;
import org.zenrodex.denotify.model.SoundMode;
import org.zenrodex.denotify.settings.HistoryLimit;
import org.zenrodex.denotify.settings.RemovalAge;

/**
 * SQLiteOpenHelper subclass that owns the schema and every query; callers obtain the one shared
 * instance from PROVIDER.getDatabase, since the constructor is private. Several public methods use
 * `this` for database access, while getAllApps and saveApp go through the stored singleton, so in
 * practice both paths reach the same object once getDatabase has run.
 */
public final class DenotifyDatabase extends SQLiteOpenHelper {

    /**
     * Shared accessor object; the CREATE statements below call its static resolve methods while
     * the class is initialised, so this field must stay declared before them.
     */
    public static final DatabaseProvider PROVIDER = new DatabaseProvider();

    /**
     * File name handed to SQLiteOpenHelper; changing it makes the helper open or create a
     * different database file, leaving stored data behind.
     */
    private static final String DB_NAME = "denotify_db";

    /**
     * Current schema version. When an existing file has a lower version, onUpgrade runs one
     * upgradeStep for each version number above it, so raising this needs a matching case in
     * upgradeStep and an updated CREATE statement for fresh installs.
     */
    private static final int DB_VERSION = 3;

    // Apps Table
    private static final String TABLE_APPS = "stored_apps";
    /**
     * Primary key of the apps table and the join column used by the four other tables to link
     * their rows to an app.
     */
    private static final String COL_PACKAGE_NAME = "package_name";
    /**
     * Holds BlockMode.getId() in both the apps table and the notification ids table.
     */
    private static final String COL_BLOCK_TYPE = "block_type";
    /**
     * The four start/end hour and minute columns store a blocking window; apps always write them,
     * notification ids only when their block mode is TIME.
     */
    private static final String COL_BLOCK_START_HOUR = "block_start_hour";
    private static final String COL_BLOCK_START_MINUTE = "block_start_minute";
    private static final String COL_BLOCK_END_HOUR = "block_end_hour";
    private static final String COL_BLOCK_END_MINUTE = "block_end_minute";
    /**
     * Stores SoundMode.ordinal(), read back by indexing SoundMode.values(), so reordering the enum
     * changes the meaning of stored rows.
     */
    private static final String COL_SOUND_MODE = "sound_mode";
    /**
     * Holds the app's sound URI string as returned by getSoundUri.
     */
    private static final String COL_SOUND_RESOURCE = "sound_resource";
    /**
     * Holds the string from getFallbackUri and is read back into setFallbackUri.
     */
    private static final String COL_VIBRATION_PATTERN = "vibration_pattern";
    /**
     * Stores LedMode.ordinal(), read back by indexing LedMode.values().
     */
    private static final String COL_LED_MODE = "led_mode";
    /**
     * Stores NotificationColor.ordinal() and is decoded with
     * NotificationColor.companion.fromIndex.
     */
    private static final String COL_LED_COLOR = "led_color";
    /**
     * Added by upgrade step 2; holds the long returned by getNextId and written back through
     * setNextId.
     */
    private static final String COL_TOTAL_BLOCKED = "total_blocked_notifications";
    /**
     * Epoch milliseconds, added by upgrade step 2; NULL means no lastSeen date, which readers
     * check with isNull before building a Date.
     */
    private static final String COL_LAST_BLOCKED_TIMESTAMP = "last_blocked_timestamp";

    /**
     * One row per app, keyed by package name; the trailing two columns are the ones upgrade step 2
     * adds to older files with ALTER TABLE.
     */
    private static final String CREATE_STORED_APPS = "CREATE TABLE " + DatabaseProvider.resolveTableApps(PROVIDER) + " ("
            + DatabaseProvider.resolveColPackageName(PROVIDER) + " TEXT PRIMARY KEY, "
            + DatabaseProvider.resolveColBlockType(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColBlockStartHour(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColBlockStartMinute(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColBlockEndHour(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColBlockEndMinute(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColSoundMode(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColSoundResource(PROVIDER) + " TEXT, "
            + DatabaseProvider.resolveColVibrationPattern(PROVIDER) + " TEXT, "
            + DatabaseProvider.resolveColLedMode(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColLedColor(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColTotalBlocked(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColLastBlockedTimestamp(PROVIDER) + " INTEGER);";

    // Content Filters Table
    private static final String TABLE_CONTENT_FILTERS = "content_filters";
    /**
     * Integer primary key taken from ContentFilter.getId(), so inserting two filters with the same
     * id fails on the second insert.
     */
    private static final String COL_FILTER_ID = "filter_id";
    private static final String COL_CONTENT = "content";
    /**
     * Stores 1 for case-sensitive and 0 otherwise; readers treat only 1 as true.
     */
    private static final String COL_CASE_SENSITIVE = "case_sensitive";

    /**
     * Several content filters per app, each linked to an apps row through package_name with a
     * declared cascade on update and delete.
     */
    private static final String CREATE_CONTENT_FILTERS = "CREATE TABLE " + DatabaseProvider.resolveTableContentFilters(PROVIDER) + " ("
            + DatabaseProvider.resolveColFilterId(PROVIDER) + " INTEGER PRIMARY KEY, "
            + DatabaseProvider.resolveColPackageName(PROVIDER) + " TEXT, "
            + DatabaseProvider.resolveColContent(PROVIDER) + " TEXT, "
            + DatabaseProvider.resolveColCaseSensitive(PROVIDER) + " INTEGER, "
            + "FOREIGN KEY(" + DatabaseProvider.resolveColPackageName(PROVIDER) + ") REFERENCES " + DatabaseProvider.resolveTableApps(PROVIDER) + "(" + DatabaseProvider.resolveColPackageName(PROVIDER) + ") "
            + "ON UPDATE CASCADE ON DELETE CASCADE);";

    // Wi-Fi Table
    private static final String TABLE_WIFI_NETWORKS = "wifi_networks";
    /**
     * Primary key of the Wi-Fi table, so a given SSID can be linked to only one package at a time.
     */
    private static final String COL_SSID = "ssid";
    /**
     * Created both in onCreate and in upgrade step 3. Because ssid alone is the key, inserting an
     * SSID already stored for another package replaces that row and moves the network to the new
     * package.
     */
    private static final String CREATE_WIFI_NETWORKS = "CREATE TABLE "
            + DatabaseProvider.resolveTableWifiNetworks(PROVIDER) + " ("
            + DatabaseProvider.resolveColSsid(PROVIDER) + " TEXT PRIMARY KEY, "
            + DatabaseProvider.resolveColPackageName(PROVIDER) + " TEXT, "
            + "FOREIGN KEY(" + DatabaseProvider.resolveColPackageName(PROVIDER) + ") REFERENCES " + DatabaseProvider.resolveTableApps(PROVIDER) + "(" + DatabaseProvider.resolveColPackageName(PROVIDER) + ") "
            + "ON UPDATE CASCADE ON DELETE CASCADE);"  ;

    // Notification IDs Table
    private static final String TABLE_NOTIFICATION_IDS = "notification_ids";
    /**
     * Notification id as reported for the package; part of the composite UNIQUE key below.
     */
    private static final String COL_NOTIFICATION_ID = "notification_id";
    private static final String COL_TITLE = "title";
    /**
     * Per-notification rules: at most one row per (package_name, notification_id) pair because of
     * the UNIQUE constraint, which is what makes insertNotificationId's CONFLICT_REPLACE overwrite
     * an existing rule.
     */
    private static final String CREATE_NOTIFICATION_IDS = "CREATE TABLE " + DatabaseProvider.resolveTableNotificationIds(PROVIDER) + " ("
            + DatabaseProvider.resolveColPackageName(PROVIDER) + " TEXT, "
            + DatabaseProvider.resolveColNotificationId(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColTitle(PROVIDER) + " TEXT, "
            + DatabaseProvider.resolveColBlockType(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColBlockStartHour(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColBlockStartMinute(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColBlockEndHour(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColBlockEndMinute(PROVIDER) + " INTEGER, "
            + "FOREIGN KEY (" + DatabaseProvider.resolveColPackageName(PROVIDER) + ") REFERENCES " + DatabaseProvider.resolveTableApps(PROVIDER) + "(" + DatabaseProvider.resolveColPackageName(PROVIDER) + ") "
            + "ON UPDATE CASCADE ON DELETE CASCADE, "
            + "UNIQUE (" + DatabaseProvider.resolveColPackageName(PROVIDER) + ", " + DatabaseProvider.resolveColNotificationId(PROVIDER) + "));";

    // History Table
    private static final String TABLE_BLOCKED_NOTIFICATIONS = "blocked_notifications";
    /**
     * Epoch milliseconds of when the notification was blocked; used for ordering, for count-based
     * trimming and for age-based cleanup.
     */
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_TEXT = "text";
    /**
     * History of blocked notifications. The table declares no primary key or UNIQUE constraint, so
     * the same notification can be stored as several rows.
     */
    private static final String CREATE_BLOCKED_NOTIFICATIONS = "CREATE TABLE " + DatabaseProvider.resolveTableBlockedNotifications(PROVIDER) + " ("
            + DatabaseProvider.resolveColPackageName(PROVIDER) + " TEXT, "
            + DatabaseProvider.resolveColNotificationId(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColTimestamp(PROVIDER) + " INTEGER, "
            + DatabaseProvider.resolveColTitle(PROVIDER) + " TEXT, "
            + DatabaseProvider.resolveColText(PROVIDER) + " TEXT, "
            + "FOREIGN KEY (" + DatabaseProvider.resolveColPackageName(PROVIDER) + ") REFERENCES " + DatabaseProvider.resolveTableApps(PROVIDER) + "(" + DatabaseProvider.resolveColPackageName(PROVIDER) + ") "
            + "ON UPDATE CASCADE ON DELETE CASCADE);";

    /**
     * Lazily created singleton; volatile so the unsynchronised null check in getDatabase sees a
     * fully constructed instance written by another thread.
     */
    private static volatile DenotifyDatabase instance;

    /**
     * Private so instances come only from DatabaseProvider.getDatabase; the context is used by
     * SQLiteOpenHelper to locate the database file.
     */
    private DenotifyDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Blocking read of every app with all of its child data. The class lock serialises this
     * against getDatabase and onUpgrade; if opening the database triggers onUpgrade on this
     * thread, its own class lock is simply reentered.
     */
    public final List<BlockedApp> getAllApps() {
        synchronized (DenotifyDatabase.class) {
            // Uses the stored singleton rather than `this`, so getDatabase must have run first;
            // before that resolveInstance returns null.
            return queryAllApps(DatabaseProvider.resolveInstance(PROVIDER).getReadableDatabase());
        }
    }

    /**
     * Deferred version of getAllApps: the query runs only when subscribed, on the RxJava io
     * scheduler, and without the class lock that getAllApps takes.
     */
    public final Single<List<BlockedApp>> getAllAppsAsync() {
        Single<List<BlockedApp>> result = Single.fromCallable(new Callable<List<BlockedApp>>() {
            @Override
            public List<BlockedApp> call() {
                return queryAllApps(getReadableDatabase());
            }
        }).subscribeOn(Schedulers.io());

        return result;
    }

    /**
     * Builds full BlockedApp objects in two passes: the first reads the apps table into a list,
     * the second runs three child queries per app. The apps cursor is closed before the second
     * pass, so only one cursor is open at a time.
     */
    private final List<BlockedApp> queryAllApps(SQLiteDatabase db) {
        String query = "select * from " + DatabaseProvider.resolveTableApps(PROVIDER);

        List<BlockedApp> fullApps = new ArrayList<>();
        // A null selection-args array is correct here because the query has no placeholders.
        Cursor cursor = db.rawQuery(query, null);
        // Block, sound and LED modes are decoded by indexing the enums' values() arrays, so a
        // stored number outside the array's range throws ArrayIndexOutOfBoundsException and aborts
        // the whole read.
        while (cursor.moveToNext()) {
            // the second constructor argument takes its default value
            BlockedApp savedApp = new BlockedApp(
                    cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColPackageName(PROVIDER))),
                    null,
                    BlockMode.values()[cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockType(PROVIDER)))],
                    SoundMode.values()[cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColSoundMode(PROVIDER)))],
                    LedMode.values()[cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColLedMode(PROVIDER)))],
                    2,
                    null
            );

            // Rows whose package name is an empty string are dropped and never get child data
            // attached; getString returns null for a NULL column, which would throw here before
            // the check.
            if (!savedApp.getPackageName().isEmpty()) {
                savedApp.setStartTime(cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockStartHour(PROVIDER))), cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockStartMinute(PROVIDER))));
                savedApp.setEndTime(cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockEndHour(PROVIDER))), cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockEndMinute(PROVIDER))));
                savedApp.setSoundUri(cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColSoundResource(PROVIDER))));
                savedApp.setFallbackUri(cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColVibrationPattern(PROVIDER))));
                // The stored ordinal is turned back into a colour with fromIndex rather than by
                // indexing values(), as the block, sound and LED modes are.
                savedApp.setLedColor(NotificationColor.companion.fromIndex(cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColLedColor(PROVIDER)))));
                // cursor.getLong returns 0 for a NULL column, so rows from before the column
                // existed and never backfilled load with 0.
                savedApp.setNextId(cursor.getLong(cursor.getColumnIndex(DatabaseProvider.resolveColTotalBlocked(PROVIDER))));

                // The timestamp is optional; when NULL, lastSeen is left as the constructor set it
                // instead of becoming a Date at epoch 0.
                if (!cursor.isNull(cursor.getColumnIndex(DatabaseProvider.resolveColLastBlockedTimestamp(PROVIDER)))) {
                    long lastBlocked = cursor.getLong(cursor.getColumnIndex(DatabaseProvider.resolveColLastBlockedTimestamp(PROVIDER)));
                    savedApp.setLastSeen(new Date(lastBlocked));
                }

                fullApps.add(savedApp);
            }
        }
        cursor.close();

        // Each app costs three more queries here, one each for notification ids, content filters
        // and Wi-Fi networks; for N apps the read runs 1 + 3N queries.
        for (BlockedApp fullApp : fullApps) {
            fullApp.addNotifications(queryNotificationIds(db, fullApp.getPackageName()));
            fullApp.addContentFilters(queryContentFilters(db, fullApp.getPackageName()));
            // Wi-Fi SSIDs are added to the app's tag collection rather than through a dedicated
            // setter.
            fullApp.getTags().addAll(queryWifiNetworks(db, fullApp.getPackageName()));
        }

        return fullApps;
    }

    /**
     * Loads one app by package name with all child data, or returns null when no row matches.
     * Unlike getAllApps it takes no lock and does not skip empty package names.
     */
    public final BlockedApp findApp(String appPackage) {
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from " + DatabaseProvider.resolveTableApps(PROVIDER) + " where " + DatabaseProvider.resolveColPackageName(PROVIDER) + " = ? ";

        BlockedApp savedApp = null;
        // The package name is bound as an argument rather than concatenated, so any characters in
        // it are matched literally.
        Cursor cursor = db.rawQuery(query, new String[]{appPackage});
        // Package name is the primary key, so at most one row can match and a single moveToNext is
        // enough.
        if (cursor.moveToNext()) {
            // the second constructor argument takes its default value
            savedApp = new BlockedApp(
                    appPackage,
                    null,
                    BlockMode.values()[cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockType(PROVIDER)))],
                    SoundMode.values()[cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColSoundMode(PROVIDER)))],
                    LedMode.values()[cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColLedMode(PROVIDER)))],
                    2,
                    null
            );

            // Same column-to-setter mapping as queryAllApps; a change to one of the two readers
            // needs the same change in the other.
            savedApp.setStartTime(cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockStartHour(PROVIDER))), cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockStartMinute(PROVIDER))));

            savedApp.setEndTime(cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockEndHour(PROVIDER))), cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockEndMinute(PROVIDER))));
            savedApp.setSoundUri(cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColSoundResource(PROVIDER))));
            savedApp.setFallbackUri(cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColVibrationPattern(PROVIDER))));
            savedApp.setLedColor(NotificationColor.companion.fromIndex(cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColLedColor(PROVIDER)))));
            savedApp.setNextId(cursor.getLong(cursor.getColumnIndex(DatabaseProvider.resolveColTotalBlocked(PROVIDER))));

            if (!cursor.isNull(cursor.getColumnIndex(DatabaseProvider.resolveColLastBlockedTimestamp(PROVIDER)))) {
                savedApp.setLastSeen(new Date(cursor.getLong(cursor.getColumnIndex(DatabaseProvider.resolveColLastBlockedTimestamp(PROVIDER)))));
            }
        }

        cursor.close();

        // Child queries run only after the cursor is closed and only when a row was found, so a
        // miss costs one query.
        if(savedApp != null){
            savedApp.addNotifications(queryNotificationIds(db, savedApp.getPackageName()));
            savedApp.addContentFilters(queryContentFilters(db, savedApp.getPackageName()));
            savedApp.getTags().addAll(queryWifiNetworks(db, savedApp.getPackageName()));
        }
        return savedApp;
    }

    /**
     * Upsert of one app together with its content filters and Wi-Fi networks. The notification ids
     * table and the history table are left unchanged.
     */
    public final void saveApp(BlockedApp app) {
        // Goes through the stored singleton, so getDatabase must have been called before this.
        SQLiteDatabase db = DatabaseProvider.resolveInstance(PROVIDER).getWritableDatabase();
        final String selection = DatabaseProvider.resolveColPackageName(PROVIDER) + " = ?";
        final String[] selectionArgs = {app.getPackageName()};

        boolean isNewEntry;
        // Existence check on the primary key decides between insert and update below.
        Cursor cursor = db.query(DatabaseProvider.resolveTableApps(PROVIDER), new String[]{DatabaseProvider.resolveColPackageName(PROVIDER)}, selection, selectionArgs, null, null, null);
        if (!cursor.moveToFirst()) {
            isNewEntry = true;
        } else {
            isNewEntry = false;
        }

        cursor.close();

        // Every settings column is rewritten each save, including the counter from getNextId.
        ContentValues appValues = new ContentValues();
        appValues.put(DatabaseProvider.resolveColPackageName(PROVIDER), app.getPackageName());
        appValues.put(DatabaseProvider.resolveColBlockType(PROVIDER), app.getBlockMode().getId());
        appValues.put(DatabaseProvider.resolveColBlockStartHour(PROVIDER), app.getStartHour());
        appValues.put(DatabaseProvider.resolveColBlockStartMinute(PROVIDER), app.getStartMinute());
        appValues.put(DatabaseProvider.resolveColBlockEndHour(PROVIDER), app.getEndHour());
        appValues.put(DatabaseProvider.resolveColBlockEndMinute(PROVIDER), app.getEndMinute());
        appValues.put(DatabaseProvider.resolveColSoundMode(PROVIDER), app.getSoundMode().ordinal());
        appValues.put(DatabaseProvider.resolveColSoundResource(PROVIDER), app.getSoundUri());
        appValues.put(DatabaseProvider.resolveColVibrationPattern(PROVIDER), app.getFallbackUri());
        appValues.put(DatabaseProvider.resolveColLedMode(PROVIDER), app.getLedMode().ordinal());
        appValues.put(DatabaseProvider.resolveColLedColor(PROVIDER), app.getLedColor().ordinal());
        appValues.put(DatabaseProvider.resolveColTotalBlocked(PROVIDER), app.getNextId());
        // When lastSeen is null the column is left out: a new row gets NULL, while an update keeps
        // whatever timestamp the row already had.
        if (app.getLastSeen() != null) {
            appValues.put(DatabaseProvider.resolveColLastBlockedTimestamp(PROVIDER), app.getLastSeen().getTime());
        }

        // A new entry and an update both rewrite the app's content filters and Wi-Fi networks.
        if (isNewEntry) {
            // CONFLICT_REPLACE covers a row inserted by another writer between the existence check
            // and this insert, which would otherwise fail on the primary key.
            db.insertWithOnConflict(DatabaseProvider.resolveTableApps(PROVIDER), null, appValues, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // The update matches by the same package-name selection used for the existence check.
            db.update(DatabaseProvider.resolveTableApps(PROVIDER), appValues, selection, selectionArgs);
        }

        // Delete-then-insert makes the stored filters exactly match
        // app.getContentFilters().values(); an empty collection leaves the app with no filters.
        db.delete(DatabaseProvider.resolveTableContentFilters(PROVIDER), selection, selectionArgs);
        insertContentFilters(db, app.getPackageName(), app.getContentFilters().values());

        // Same replace-all pattern for Wi-Fi networks; an SSID stored for another package is moved
        // to this one by the replace in insertWifiNetwork.
        db.delete(DatabaseProvider.resolveTableWifiNetworks(PROVIDER), selection, selectionArgs);
        insertWifiNetworks(db, app.getPackageName(), app.getTags());
    }

    /**
     * Convenience overload that writes only the counter from getNextId and the lastSeen timestamp.
     */
    public final void updateAppStats(BlockedApp app) {
        updateAppStats(app.getPackageName(), app.getNextId(), app.getLastSeen());
    }

    /**
     * Deletes each app one by one with its dependent rows; an empty collection does nothing.
     */
    public final void deleteApps(Collection<BlockedApp> apps) {
        for (BlockedApp app : apps) {
            deleteAppData(app.getPackageName());
        }
    }

    /**
     * Writes only the counter and last-blocked columns of an existing row; an unknown package
     * updates no rows and creates nothing.
     */
    public final void updateAppStats(String packageName, long totalNotifications, Date lastBlocked) {
        // Locks on the String object passed in, so two calls are serialised only when they pass
        // the same String instance; equal but distinct strings take different locks.
        synchronized(packageName) {
            SQLiteDatabase db = getWritableDatabase();
            final String selection = DatabaseProvider.resolveColPackageName(PROVIDER) + " = ?";
            final String[] selectionArgs = {packageName};

            ContentValues statsValues = new ContentValues();
            statsValues.put(DatabaseProvider.resolveColTotalBlocked(PROVIDER), totalNotifications);
            // A null lastBlocked writes NULL and clears the stored timestamp, unlike saveApp,
            // which leaves the column untouched in that case.
            statsValues.put(DatabaseProvider.resolveColLastBlockedTimestamp(PROVIDER), lastBlocked != null ? lastBlocked.getTime() : null);
            db.update(DatabaseProvider.resolveTableApps(PROVIDER), statsValues, selection, selectionArgs);
        }
    }

    /**
     * Updates the block mode, and for TIME also the window, of an existing notification-id rule
     * matched by package and id. No row is created when none matches.
     */
    public final void updateNotificationId(NotificationId notificationId) {
        SQLiteDatabase db = getWritableDatabase();
        // Both parts of the composite key are required, so an id is matched only within its own
        // package.
        final String where = DatabaseProvider.resolveColPackageName(PROVIDER) + " = ? and " + DatabaseProvider.resolveColNotificationId(PROVIDER) + " = ?";

        ContentValues values = new ContentValues();
        values.put(DatabaseProvider.resolveColBlockType(PROVIDER), notificationId.getBlockType().getId());
        // For any mode other than TIME the four window columns keep their previous values.
        if (notificationId.getBlockType() == BlockMode.TIME) {
            values.put(DatabaseProvider.resolveColBlockStartHour(PROVIDER), notificationId.getStartTimeHour());
            values.put(DatabaseProvider.resolveColBlockStartMinute(PROVIDER), notificationId.getStartTimeMinute());
            values.put(DatabaseProvider.resolveColBlockEndHour(PROVIDER), notificationId.getEndTimeHour());
            values.put(DatabaseProvider.resolveColBlockEndMinute(PROVIDER), notificationId.getEndTimeMinute());
        }

        // The int id is passed as a string argument; SQLite converts it for comparison with the
        // INTEGER column.
        db.update(DatabaseProvider.resolveTableNotificationIds(PROVIDER), values, where, new String[]{notificationId.getPackageName(), String.valueOf(notificationId.getId())});
    }

    /**
     * Runs updateNotificationId on the io scheduler when subscribed; the callable returns
     * Unit.INSTANCE only because fromCallable needs a return value, and the value is discarded.
     */
    public final Completable updateNotificationIdAsync(final NotificationId notificationId) {
        Completable result = Completable.fromCallable(new Callable<Object>() {
            public void execute() {
                updateNotificationId(notificationId);
            }

            @Override
            public Object call() {
                execute();
                return Unit.INSTANCE;
            }
        }).subscribeOn(Schedulers.io());

        return result;
    }

    /**
     * Stores a rule keyed by package and id. On a duplicate key CONFLICT_REPLACE deletes the old
     * row and inserts this one, and since the window columns are not written, any earlier TIME
     * window becomes NULL.
     */
    public final void insertNotificationId(NotificationId notificationId) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DatabaseProvider.resolveColPackageName(PROVIDER), notificationId.getPackageName());
        values.put(DatabaseProvider.resolveColNotificationId(PROVIDER), notificationId.getId());
        values.put(DatabaseProvider.resolveColTitle(PROVIDER), notificationId.getTitle());
        values.put(DatabaseProvider.resolveColBlockType(PROVIDER), notificationId.getBlockType().getId());

        // Replacement relies on the UNIQUE (package_name, notification_id) constraint in
        // CREATE_NOTIFICATION_IDS.
        db.insertWithOnConflict(DatabaseProvider.resolveTableNotificationIds(PROVIDER), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * History for one package, newest first; each entry gets a NotificationId built with default
     * title and block mode, and its title and text come from the history row.
     */
    public final List<AppNotification> getNotificationsForApp(String appPackage) {
        SQLiteDatabase db = getReadableDatabase();
        // Sorting happens in SQL, so the returned list is already in descending timestamp order.
        String query = "select * from " + DatabaseProvider.resolveTableBlockedNotifications(PROVIDER) + " where " + DatabaseProvider.resolveColPackageName(PROVIDER) + " = ?  order by " + DatabaseProvider.resolveColTimestamp(PROVIDER) + " desc";

        List<AppNotification> notifications = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, new String[]{appPackage});
        while (cursor.moveToNext()) {
            // title and block mode take their default values
            NotificationId notification = new NotificationId(
                    appPackage,
                    cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColNotificationId(PROVIDER))),
                    null,
                    null,
                    12,
                    null
            );

            // NULL title and text become empty strings before building the AppNotification.
            String title = cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColTitle(PROVIDER)));

            String text = cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColText(PROVIDER)));

            notifications.add(new AppNotification(
                    notification,
                    title != null ? title : "",
                    text != null ? text : "",
                    new Date(cursor.getLong(cursor.getColumnIndex(DatabaseProvider.resolveColTimestamp(PROVIDER))))
            ));
        }
        cursor.close();

        return notifications;
    }

    /**
     * History across all packages, newest first, built the same way as getNotificationsForApp but
     * reading the package name from each row.
     */
    public final List<AppNotification> getAllNotifications() {
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from " + DatabaseProvider.resolveTableBlockedNotifications(PROVIDER) + " order by " + DatabaseProvider.resolveColTimestamp(PROVIDER) + " desc";

        List<AppNotification> notifications = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            String appPackage = cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColPackageName(PROVIDER)));
            String title = cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColTitle(PROVIDER)));
            String text = cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColText(PROVIDER)));

            // title and block mode take their default values
            NotificationId notification = new NotificationId(appPackage, cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColNotificationId(PROVIDER))), null, null, 12, null);
            notifications.add(new AppNotification(notification, title != null ? title : "", text != null ? text : "", new Date(cursor.getLong(cursor.getColumnIndex(DatabaseProvider.resolveColTimestamp(PROVIDER))))));
        }
        cursor.close();

        return notifications;
    }

    /**
     * Appends one history row from the notification's package, id, timestamp in milliseconds,
     * title and text.
     */
    public final void insertBlockedNotification(AppNotification notification) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DatabaseProvider.resolveColPackageName(PROVIDER), notification.getNotificationId().getPackageName());
        values.put(DatabaseProvider.resolveColNotificationId(PROVIDER), notification.getNotificationId().getId());
        values.put(DatabaseProvider.resolveColTimestamp(PROVIDER), notification.getTimestamp().getTime());
        values.put(DatabaseProvider.resolveColTitle(PROVIDER), notification.getTitle());
        values.put(DatabaseProvider.resolveColText(PROVIDER), notification.getText());

        // The history table has no unique key, so each call adds a new row even when an identical
        // one exists.
        db.insertWithOnConflict(DatabaseProvider.resolveTableBlockedNotifications(PROVIDER), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes history rows matching package, id and exact timestamp in milliseconds; identical
     * duplicate rows are all removed together.
     */
    public final void deleteNotification(AppNotification notification) {
        SQLiteDatabase db = getReadableDatabase();
        final String where = DatabaseProvider.resolveColPackageName(PROVIDER) + " = ?  "
                + "AND " + DatabaseProvider.resolveColNotificationId(PROVIDER) + " = ?  "
                + "AND " + DatabaseProvider.resolveColTimestamp(PROVIDER) + " = ?";
        // The id and timestamp are bound as strings; SQLite converts them to integers for
        // comparison with the INTEGER columns.
        db.delete(DatabaseProvider.resolveTableBlockedNotifications(PROVIDER), where, new String[]{notification.getNotificationId().getPackageName(), String.valueOf(notification.getNotificationId().getId()), String.valueOf(notification.getTimestamp().getTime())});
    }

    /**
     * Deletes each notification with its own delete statement; an empty collection does nothing.
     */
    public final void deleteNotifications(Collection<AppNotification> notifications) {
        for (AppNotification notification : notifications) {
            deleteNotification(notification);
        }
    }

    /**
     * Keeps the history table at or below option.getLimit() rows by deleting the oldest entries.
     * HistoryLimit.ALL skips trimming entirely.
     */
    public final void applyRetentionOption(HistoryLimit option) {
        if (option == HistoryLimit.ALL) {
            return;
        }

        SQLiteDatabase db = getReadableDatabase();
        // Counts rows across all packages, so the limit applies to the whole history rather than
        // per app.
        long totalNotifications = DatabaseUtils.queryNumEntries(db, DatabaseProvider.resolveTableBlockedNotifications(PROVIDER), null, null);
        // Example: 120 stored rows and a limit of 100 give diffCount 20, so the 20 oldest
        // timestamps are selected below; 80 rows give -20 and nothing is deleted.
        long diffCount = totalNotifications - option.getLimit();

        if (diffCount <= 0L) {
            return;
        }

        // diffCount is a long computed here, not user text, and becomes the LIMIT of an ascending
        // timestamp query that yields the oldest rows first.
        String query = "SELECT " + DatabaseProvider.resolveColTimestamp(PROVIDER) + " FROM " + DatabaseProvider.resolveTableBlockedNotifications(PROVIDER) + " order by " + DatabaseProvider.resolveColTimestamp(PROVIDER) + " asc  LIMIT " + diffCount;
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            long timestamp = cursor.getLong(cursor.getColumnIndex(DatabaseProvider.resolveColTimestamp(PROVIDER)));
            final String where = DatabaseProvider.resolveColTimestamp(PROVIDER) + " = ?";

            // The delete matches on timestamp alone, across every package, while the select cursor
            // is still open over the same table.
            db.delete(DatabaseProvider.resolveTableBlockedNotifications(PROVIDER), where, new String[] {String.valueOf(timestamp)});
        }
        cursor.close();
    }

    /**
     * Runs count-based trimming and then age-based cleanup on the io scheduler when subscribed;
     * trimming runs first, so the age cleanup works on the already reduced table.
     */
    public final Completable applyRetentionSettings(final HistoryLimit option, final RemovalAge cleanupPeriod) {
        Completable result = Completable.fromCallable(new Callable<Object>() {
            public void execute() {
                applyRetentionOption(option);
                applyCleanupPeriod(cleanupPeriod);
            }

            @Override
            public Object call() {
                execute();
                return Unit.INSTANCE;
            }
        }).subscribeOn(Schedulers.io());

        return result;
    }

    /**
     * Deletes history rows at or older than a cutoff derived from the chosen period. The
     * multipliers are counts of days: AFTER_1_WEEK is 7, AFTER_2_WEEKS 14, AFTER_1_MONTH 28,
     * AFTER_3_MONTH 84 and AFTER_6_MONTH 168.
     */
    public final void applyCleanupPeriod(RemovalAge period) {
        long multiplier;
        switch (period) {
            case AFTER_1_DAY: multiplier = 1L; break;
            case AFTER_3_DAYS: multiplier = 3L; break;
            case AFTER_5_DAYS: multiplier = 5L; break;
            case AFTER_1_WEEK: multiplier = 1L * 7; break;
            case AFTER_2_WEEKS: multiplier = 1L * 2 * 7; break;
            case AFTER_1_MONTH: multiplier = 1L * 2 * 2 * 7; break;
            case AFTER_3_MONTH: multiplier = 1L * 3 * 2 * 2 * 7; break;
            case AFTER_6_MONTH: multiplier = 1L * 2 * 3 * 2 * 2 * 7; break;
            // Any RemovalAge constant not listed above returns here without deleting anything.
            default: return;
        }

        Calendar calendar = Calendar.getInstance();
        // Example: AFTER_3_DAYS gives 3 days, which is 259,200,000 ms, so the cutoff is the
        // current time in milliseconds minus 259,200,000.
        long removeDateInMs = TimeUnit.DAYS.toMillis(multiplier);
        String timeThreshold = String.valueOf(calendar.getTime().getTime() - removeDateInMs);
        String where = DatabaseProvider.resolveColTimestamp(PROVIDER) + " <= ?";

        // The cutoff is bound as a string; because the timestamp column has INTEGER affinity,
        // SQLite compares it numerically, and rows exactly at the cutoff are removed too.
        getWritableDatabase().delete(DatabaseProvider.resolveTableBlockedNotifications(PROVIDER), where, new String[]{timeThreshold});
    }

    /**
     * Builds the full current schema, including the Wi-Fi table and the statistics columns, so a
     * fresh database starts at DB_VERSION and never runs upgradeStep.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DatabaseProvider.resolveCreateStoredApps(PROVIDER));
        sqLiteDatabase.execSQL(DatabaseProvider.resolveCreateNotificationIds(PROVIDER));
        sqLiteDatabase.execSQL(DatabaseProvider.resolveCreateBlockedNotifications(PROVIDER));
        sqLiteDatabase.execSQL(DatabaseProvider.resolveCreateContentFilters(PROVIDER));
        sqLiteDatabase.execSQL(DatabaseProvider.resolveCreateWifiNetworks(PROVIDER));
    }

    /**
     * Called by SQLiteOpenHelper while opening an older file. The class lock keeps it from
     * overlapping getAllApps and getDatabase, which lock the same object.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized(DenotifyDatabase.class) {
            // Applies each intermediate step in order; for example, upgrading from 1 to 3 runs
            // step 2 and then step 3.
            for(int i = oldVersion + 1; i <= newVersion; i++) {
                upgradeStep(db, i);
            }
        }
    }

    /**
     * One schema change per target version; version numbers with no case, such as 1, do nothing.
     */
    private final void upgradeStep(SQLiteDatabase db, int upgradeStep) {
        switch (upgradeStep) {
            case 2:
                // The two statistics columns are added first, because the backfill below writes
                // into them.
                db.execSQL("ALTER TABLE " + DatabaseProvider.resolveTableApps(PROVIDER) + " ADD COLUMN " + DatabaseProvider.resolveColTotalBlocked(PROVIDER) + " INTEGER;");
                db.execSQL("ALTER TABLE " + DatabaseProvider.resolveTableApps(PROVIDER) + " ADD COLUMN " + DatabaseProvider.resolveColLastBlockedTimestamp(PROVIDER) + " INTEGER;");
                // Backfill for existing apps: the total becomes the app's history row count and
                // the last-blocked time becomes its newest history timestamp.
                for (String appPackage : queryAppPackageNames(db)) {
                    String selection = DatabaseProvider.resolveColPackageName(PROVIDER) + " = ?";
                    String[] selectionArgs = new String[] {appPackage};
                    // queryNumEntries counts rows with a bound selection, so a package name is
                    // matched literally.
                    long totalNotifications = DatabaseUtils.queryNumEntries(db, DatabaseProvider.resolveTableBlockedNotifications(PROVIDER), selection, selectionArgs);
                    AppNotification lastNotification = queryLatestNotification(db, appPackage);

                    ContentValues cv = new ContentValues();
                    cv.put(DatabaseProvider.resolveColTotalBlocked(PROVIDER), totalNotifications);
                    // Apps without any history keep a NULL last-blocked timestamp, while their
                    // total is written as 0.
                    if (lastNotification != null) {
                        cv.put(DatabaseProvider.resolveColLastBlockedTimestamp(PROVIDER), lastNotification.getTimestamp().getTime());
                    }
                    db.update(DatabaseProvider.resolveTableApps(PROVIDER), cv, selection, selectionArgs);
                }
                break;

            case 3:
                // Reuses the same CREATE statement as onCreate, so fresh and upgraded databases
                // get the same Wi-Fi table.
                db.execSQL(DatabaseProvider.resolveCreateWifiNetworks(PROVIDER));
                break;
        }
    }

    /**
     * Returns the app's history row with the largest timestamp, or null when the app has none. If
     * several rows share that timestamp, the one the cursor returns first is used.
     */
    private final AppNotification queryLatestNotification(SQLiteDatabase db, String appPackage) {
        String query = "SELECT * FROM " + DatabaseProvider.resolveTableBlockedNotifications(PROVIDER) + " "
                + "WHERE " + DatabaseProvider.resolveColPackageName(PROVIDER) + " = ? "
                + "AND " + DatabaseProvider.resolveColTimestamp(PROVIDER) + " IN "
                + "(SELECT MAX(" + DatabaseProvider.resolveColTimestamp(PROVIDER) + ") FROM " + DatabaseProvider.resolveTableBlockedNotifications(PROVIDER) + " "
                + "WHERE " + DatabaseProvider.resolveColPackageName(PROVIDER) + " = ?)";

        AppNotification lastNotification = null;
        // The package name is bound twice, once for the outer query and once for the MAX subquery.
        Cursor cursor = db.rawQuery(query, new String[] {appPackage, appPackage});
        if (cursor.moveToNext()) {
            // title and block mode take their default values
            NotificationId notification = new NotificationId(
                    appPackage,
                    cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColNotificationId(PROVIDER))),
                    null,
                    null,
                    12,
                    null
            );

            String title = cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColTitle(PROVIDER)));
            String text = cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColText(PROVIDER)));
            lastNotification = new AppNotification(
                    notification,
                    title != null ? title : "",
                    text != null ? text : "",
                    new Date(cursor.getLong(cursor.getColumnIndex(DatabaseProvider.resolveColTimestamp(PROVIDER))))
            );
        }
        cursor.close();

        return lastNotification;
    }

    /**
     * Lists every stored package name; used by upgrade step 2 to drive the statistics backfill.
     */
    private final List<String> queryAppPackageNames(SQLiteDatabase db) {
        String query = DatabaseProvider.resolveTableApps(PROVIDER);
        // The variable named query holds the table name, passed as the first argument of
        // SQLiteDatabase.query with only the package column selected.
        Cursor cursor = db.query(query, new String[] {DatabaseProvider.resolveColPackageName(PROVIDER)}, null, null, null, null, null);

        List<String> packageNames = new ArrayList<>();
        while (cursor.moveToNext()) {
            String appPackage = cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColPackageName(PROVIDER)));
            packageNames.add(appPackage);
        }

        cursor.close();

        return packageNames;
    }

    /**
     * Loads one app's notification-id rules, decoding the block mode with
     * BlockMode.companion.fromId rather than by indexing values().
     */
    private final List<NotificationId> queryNotificationIds(SQLiteDatabase db, String appPackage) {
        String query = "SELECT * FROM " + DatabaseProvider.resolveTableNotificationIds(PROVIDER) + " WHERE " + DatabaseProvider.resolveColPackageName(PROVIDER) + " = ?";
        List<NotificationId> fullNotifications = new ArrayList<>();

        Cursor cursor = db.rawQuery(query, new String[]{appPackage});
        while (cursor.moveToNext()) {
            String title = cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColTitle(PROVIDER)));

            // A NULL title is replaced with an empty string before constructing the rule.
            NotificationId fullNotification = new NotificationId(
                    appPackage,
                    cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColNotificationId(PROVIDER))),
                    title != null ? title : "",
                    BlockMode.companion.fromId(cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockType(PROVIDER))))
            );

            // The window is read only for TIME rules; for other modes the columns can be NULL,
            // which getInt would read as 0.
            if (fullNotification.getBlockType() == BlockMode.TIME) {
                fullNotification.setStartTime(
                        cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockStartHour(PROVIDER))),
                        cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockStartMinute(PROVIDER)))
                );
                fullNotification.setEndTime(
                        cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockEndHour(PROVIDER))),
                        cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColBlockEndMinute(PROVIDER)))
                );
            }
            fullNotifications.add(fullNotification);
        }
        cursor.close();

        return fullNotifications;
    }

    /**
     * Loads one app's content filters with their stored ids, so saving them back through
     * insertContentFilter keeps the same primary keys.
     */
    private final List<ContentFilter> queryContentFilters(SQLiteDatabase db, String appPackage) {
        String query = "SELECT * FROM " + DatabaseProvider.resolveTableContentFilters(PROVIDER) + " WHERE " + DatabaseProvider.resolveColPackageName(PROVIDER) + " = ?";
        List<ContentFilter> fullFilters = new ArrayList<>();

        Cursor cursor = db.rawQuery(query, new String[]{appPackage});
        while (cursor.moveToNext()) {
            // case_sensitive equal to 1 maps to true; 0, NULL and any other value map to false.
            ContentFilter contentFilter = new ContentFilter(
                    appPackage,
                    cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColContent(PROVIDER))),
                    cursor.getInt(cursor.getColumnIndex(DatabaseProvider.resolveColCaseSensitive(PROVIDER))) == 1,
                    cursor.getLong(cursor.getColumnIndex(DatabaseProvider.resolveColFilterId(PROVIDER)))
            );
            fullFilters.add(contentFilter);
        }
        cursor.close();

        return fullFilters;
    }

    /**
     * Returns the SSIDs linked to one package; the list is empty when none are stored.
     */
    private final List<String> queryWifiNetworks(SQLiteDatabase db, String appPackage) {
        String query = "SELECT * FROM " + DatabaseProvider.resolveTableWifiNetworks(PROVIDER) + " WHERE " + DatabaseProvider.resolveColPackageName(PROVIDER) + " = ?";
        List<String> fullNetworks = new ArrayList<>();

        Cursor cursor = db.rawQuery(query, new String[]{appPackage});
        while (cursor.moveToNext()) {
            String wifiSsid = cursor.getString(cursor.getColumnIndex(DatabaseProvider.resolveColSsid(PROVIDER)));
            fullNetworks.add(wifiSsid);
        }
        cursor.close();

        return fullNetworks;
    }

    /**
     * Deletes the app's row, then its history, content filters, notification ids and Wi-Fi
     * networks, each matched by package name.
     */
    private final void deleteAppData(String packageName) {
        // SQLite enforces the declared ON DELETE CASCADE only when foreign keys are switched on
        // for the connection, and nothing in this class switches them on, so each child table is
        // cleared by its own delete.
        SQLiteDatabase db = getWritableDatabase();
        final String where = DatabaseProvider.resolveColPackageName(PROVIDER) + " = ? ";
        final String[] whereArgs = new String[]{packageName};

        db.delete(DatabaseProvider.resolveTableApps(PROVIDER), where, whereArgs);
        db.delete(DatabaseProvider.resolveTableBlockedNotifications(PROVIDER), where, whereArgs);
        db.delete(DatabaseProvider.resolveTableContentFilters(PROVIDER), where, whereArgs);
        db.delete(DatabaseProvider.resolveTableNotificationIds(PROVIDER), where, whereArgs);
        db.delete(DatabaseProvider.resolveTableWifiNetworks(PROVIDER), where, whereArgs);
    }

    /**
     * Inserts each SSID in turn; an empty collection inserts nothing.
     */
    private final void insertWifiNetworks(SQLiteDatabase db, String appPackage, Collection<String> networks) {
        for (String network : networks) {
            insertWifiNetwork(db, appPackage, network);
        }
    }

    /**
     * Links one SSID to a package in the Wi-Fi table.
     */
    private final void insertWifiNetwork(SQLiteDatabase db, String packageName, String ssid) {
        ContentValues values = new ContentValues();
        values.put(DatabaseProvider.resolveColSsid(PROVIDER), ssid);
        values.put(DatabaseProvider.resolveColPackageName(PROVIDER), packageName);
        // CONFLICT_REPLACE on the ssid primary key means a repeated SSID overwrites the existing
        // row instead of failing.
        db.insertWithOnConflict(DatabaseProvider.resolveTableWifiNetworks(PROVIDER), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Inserts each filter in turn; saveApp clears the app's previous filters before calling this.
     */
    private final void insertContentFilters(SQLiteDatabase db, String appPackage, Collection<ContentFilter> fullFilters) {
        for (ContentFilter fullFilter : fullFilters) {
            insertContentFilter(db, appPackage, fullFilter);
        }
    }

    /**
     * Writes one filter row, storing the case-sensitivity flag as 1 or 0.
     */
    private final void insertContentFilter(SQLiteDatabase db, String packageName, ContentFilter contentFilter) {
        ContentValues values = new ContentValues();
        values.put(DatabaseProvider.resolveColFilterId(PROVIDER), contentFilter.getId());
        values.put(DatabaseProvider.resolveColPackageName(PROVIDER), packageName);
        values.put(DatabaseProvider.resolveColContent(PROVIDER), contentFilter.getFilter());
        values.put(DatabaseProvider.resolveColCaseSensitive(PROVIDER), contentFilter.getCaseSensitive() ? 1 : 0);
        // Plain insert: on a duplicate filter id SQLiteDatabase.insert logs the error and returns
        // -1 instead of throwing, so that filter is not stored.
        db.insert(DatabaseProvider.resolveTableContentFilters(PROVIDER), null, values);
    }

    /**
     * Holder for the singleton and accessor for the schema constants. The private fetch methods
     * read the outer class's fields, and the public static resolve methods take a provider and
     * delegate to them.
     */
    public static final class DatabaseProvider {

        /**
         * @returns the DenotifyDatabase.instance.
         */
        private final DenotifyDatabase fetchInstance() {
            return DenotifyDatabase.instance;
        }

        /**
         * Assigns a new value to the DenotifyDatabase.instance.
         */
        private final void assignInstance(DenotifyDatabase instance) {
            DenotifyDatabase.instance = instance;
        }

        /**
         * @returns the DenotifyDatabase.DB_NAME.
         */
        private final String fetchDbName() {
            return DenotifyDatabase.DB_NAME;
        }

        /**
         * @returns the DenotifyDatabase.DB_VERSION.
         */
        private final int fetchDbVersion() {
            return DenotifyDatabase.DB_VERSION;
        }

        /**
         * @returns the DenotifyDatabase.TABLE_APPS.
         */
        private final String fetchTableApps() {
            return DenotifyDatabase.TABLE_APPS;
        }

        /**
         * @returns the DenotifyDatabase.COL_PACKAGE_NAME.
         */
        private final String fetchColPackageName() {
            return DenotifyDatabase.COL_PACKAGE_NAME;
        }

        /**
         * @returns the DenotifyDatabase.COL_BLOCK_TYPE.
         */
        private final String fetchColBlockType() {
            return DenotifyDatabase.COL_BLOCK_TYPE;
        }

        /**
         * @returns the DenotifyDatabase.COL_BLOCK_START_HOUR.
         */
        private final String fetchColBlockStartHour() {
            return DenotifyDatabase.COL_BLOCK_START_HOUR;
        }

        /**
         * @returns the DenotifyDatabase.COL_BLOCK_START_MINUTE.
         */
        private final String fetchColBlockStartMinute() {
            return DenotifyDatabase.COL_BLOCK_START_MINUTE;
        }

        /**
         * @returns the DenotifyDatabase.COL_BLOCK_END_HOUR.
         */
        private final String fetchColBlockEndHour() {
            return DenotifyDatabase.COL_BLOCK_END_HOUR;
        }

        /**
         * @returns the DenotifyDatabase.COL_BLOCK_END_MINUTE.
         */
        private final String fetchColBlockEndMinute() {
            return DenotifyDatabase.COL_BLOCK_END_MINUTE;
        }

        /**
         * @returns the DenotifyDatabase.COL_SOUND_MODE.
         */
        private final String fetchColSoundMode() {
            return DenotifyDatabase.COL_SOUND_MODE;
        }

        /**
         * @returns the DenotifyDatabase.COL_SOUND_RESOURCE.
         */
        private final String fetchColSoundResource() {
            return DenotifyDatabase.COL_SOUND_RESOURCE;
        }

        /**
         * @returns the DenotifyDatabase.COL_VIBRATION_PATTERN.
         */
        private final String fetchColVibrationPattern() {
            return DenotifyDatabase.COL_VIBRATION_PATTERN;
        }

        /**
         * @returns the DenotifyDatabase.COL_LED_MODE.
         */
        private final String fetchColLedMode() {
            return DenotifyDatabase.COL_LED_MODE;
        }

        /**
         * @returns the DenotifyDatabase.COL_LED_COLOR.
         */
        private final String fetchColLedColor() {
            return DenotifyDatabase.COL_LED_COLOR;
        }

        /**
         * @returns the DenotifyDatabase.COL_TOTAL_BLOCKED.
         */
        private final String fetchColTotalBlocked() {
            return DenotifyDatabase.COL_TOTAL_BLOCKED;
        }

        /**
         * @returns the DenotifyDatabase.COL_LAST_BLOCKED_TIMESTAMP.
         */
        private final String fetchColLastBlockedTimestamp() {
            return DenotifyDatabase.COL_LAST_BLOCKED_TIMESTAMP;
        }

        /**
         * @returns the DenotifyDatabase.CREATE_STORED_APPS.
         */
        private final String fetchCreateStoredApps() {
            return DenotifyDatabase.CREATE_STORED_APPS;
        }

        /**
         * @returns the DenotifyDatabase.TABLE_CONTENT_FILTERS.
         */
        private final String fetchTableContentFilters() {
            return DenotifyDatabase.TABLE_CONTENT_FILTERS;
        }

        /**
         * @returns the DenotifyDatabase.COL_FILTER_ID.
         */
        private final String fetchColFilterId() {
            return DenotifyDatabase.COL_FILTER_ID;
        }

        /**
         * @returns the DenotifyDatabase.COL_CONTENT.
         */
        private final String fetchColContent() {
            return DenotifyDatabase.COL_CONTENT;
        }

        /**
         * @returns the DenotifyDatabase.COL_CASE_SENSITIVE.
         */
        private final String fetchColCaseSensitive() {
            return DenotifyDatabase.COL_CASE_SENSITIVE;
        }

        /**
         * @returns the DenotifyDatabase.CREATE_CONTENT_FILTERS.
         */
        private final String fetchCreateContentFilters() {
            return DenotifyDatabase.CREATE_CONTENT_FILTERS;
        }

        /**
         * @returns the DenotifyDatabase.TABLE_WIFI_NETWORKS.
         */
        private final String fetchTableWifiNetworks() {
            return DenotifyDatabase.TABLE_WIFI_NETWORKS;
        }

        /**
         * @returns the DenotifyDatabase.COL_SSID.
         */
        private final String fetchColSsid() {
            return DenotifyDatabase.COL_SSID;
        }

        /**
         * @returns the DenotifyDatabase.CREATE_WIFI_NETWORKS.
         */
        private final String fetchCreateWifiNetworks() {
            return DenotifyDatabase.CREATE_WIFI_NETWORKS;
        }

        /**
         * @returns the DenotifyDatabase.TABLE_NOTIFICATION_IDS.
         */
        private final String fetchTableNotificationIds() {
            return DenotifyDatabase.TABLE_NOTIFICATION_IDS;
        }

        /**
         * @returns the DenotifyDatabase.COL_NOTIFICATION_ID.
         */
        private final String fetchColNotificationId() {
            return DenotifyDatabase.COL_NOTIFICATION_ID;
        }

        /**
         * @returns the DenotifyDatabase.COL_TITLE.
         */
        private final String fetchColTitle() {
            return DenotifyDatabase.COL_TITLE;
        }

        /**
         * @returns the DenotifyDatabase.CREATE_NOTIFICATION_IDS.
         */
        private final String fetchCreateNotificationIds() {
            return DenotifyDatabase.CREATE_NOTIFICATION_IDS;
        }

        /**
         * @returns the DenotifyDatabase.TABLE_BLOCKED_NOTIFICATIONS.
         */
        private final String fetchTableBlockedNotifications() {
            return DenotifyDatabase.TABLE_BLOCKED_NOTIFICATIONS;
        }

        /**
         * @returns the DenotifyDatabase.COL_TIMESTAMP.
         */
        private final String fetchColTimestamp() {
            return DenotifyDatabase.COL_TIMESTAMP;
        }

        /**
         * @returns the DenotifyDatabase.COL_TEXT.
         */
        private final String fetchColText() {
            return DenotifyDatabase.COL_TEXT;
        }

        /**
         * @returns the DenotifyDatabase.CREATE_BLOCKED_NOTIFICATIONS.
         */
        private final String fetchCreateBlockedNotifications() {
            return DenotifyDatabase.CREATE_BLOCKED_NOTIFICATIONS;
        }

        /**
         * Returns the shared database, creating it on first use with double-checked locking. Only
         * the first context passed is used; later calls return the existing instance whatever
         * context they pass.
         */
        public final DenotifyDatabase getDatabase(Context context) {
            // Fast path without the lock once the instance exists; the volatile field makes this
            // read see a fully built object.
            if (fetchInstance() == null) {
                synchronized(DenotifyDatabase.class) {
                    // Rechecked under the lock so two threads racing past the first check cannot
                    // both create an instance.
                    if (PROVIDER.fetchInstance() == null) {
                        PROVIDER.assignInstance(new DenotifyDatabase(context));
                    }
                }
            }

            // Constructing the helper does not open the database file; it is opened or upgraded on
            // the first getReadableDatabase or getWritableDatabase call.
            DenotifyDatabase database = fetchInstance();

            return database;
        }

        /**
         * Private so PROVIDER is the only instance.
         */
        private DatabaseProvider() {}

        /**
         * Each static resolve method simply forwards to the matching private fetch method on the
         * given provider, with no caching or validation.
         */
        public static final String resolveDbName(DatabaseProvider provider) {
            return provider.fetchDbName();
        }

        public static final int resolveDbVersion(DatabaseProvider provider) {
            return provider.fetchDbVersion();
        }

        public static final String resolveTableApps(DatabaseProvider provider) {
            return provider.fetchTableApps();
        }

        public static final String resolveColPackageName(DatabaseProvider provider) {
            return provider.fetchColPackageName();
        }

        public static final String resolveColBlockType(DatabaseProvider provider) {
            return provider.fetchColBlockType();
        }

        public static final String resolveColBlockStartHour(DatabaseProvider provider) {
            return provider.fetchColBlockStartHour();
        }

        public static final String resolveColBlockStartMinute(DatabaseProvider provider) {
            return provider.fetchColBlockStartMinute();
        }

        public static final String resolveColBlockEndHour(DatabaseProvider provider) {
            return provider.fetchColBlockEndHour();
        }

        public static final String resolveColBlockEndMinute(DatabaseProvider provider) {
            return provider.fetchColBlockEndMinute();
        }

        public static final String resolveColSoundMode(DatabaseProvider provider) {
            return provider.fetchColSoundMode();
        }

        public static final String resolveColSoundResource(DatabaseProvider provider) {
            return provider.fetchColSoundResource();
        }

        public static final String resolveColVibrationPattern(DatabaseProvider provider) {
            return provider.fetchColVibrationPattern();
        }

        public static final String resolveColLedMode(DatabaseProvider provider) {
            return provider.fetchColLedMode();
        }

        public static final String resolveColLedColor(DatabaseProvider provider) {
            return provider.fetchColLedColor();
        }

        public static final String resolveColTotalBlocked(DatabaseProvider provider) {
            return provider.fetchColTotalBlocked();
        }

        public static final String resolveColLastBlockedTimestamp(DatabaseProvider provider) {
            return provider.fetchColLastBlockedTimestamp();
        }

        public static final String resolveCreateStoredApps(DatabaseProvider provider) {
            return provider.fetchCreateStoredApps();
        }

        public static final String resolveTableContentFilters(DatabaseProvider provider) {
            return provider.fetchTableContentFilters();
        }

        public static final String resolveColFilterId(DatabaseProvider provider) {
            return provider.fetchColFilterId();
        }

        public static final String resolveColContent(DatabaseProvider provider) {
            return provider.fetchColContent();
        }

        public static final String resolveColCaseSensitive(DatabaseProvider provider) {
            return provider.fetchColCaseSensitive();
        }

        public static final String resolveCreateContentFilters(DatabaseProvider provider) {
            return provider.fetchCreateContentFilters();
        }

        public static final String resolveTableWifiNetworks(DatabaseProvider provider) {
            return provider.fetchTableWifiNetworks();
        }

        public static final String resolveColSsid(DatabaseProvider provider) {
            return provider.fetchColSsid();
        }

        public static final String resolveCreateWifiNetworks(DatabaseProvider provider) {
            return provider.fetchCreateWifiNetworks();
        }

        public static final String resolveTableNotificationIds(DatabaseProvider provider) {
            return provider.fetchTableNotificationIds();
        }

        public static final String resolveColNotificationId(DatabaseProvider provider) {
            return provider.fetchColNotificationId();
        }

        public static final String resolveColTitle(DatabaseProvider provider) {
            return provider.fetchColTitle();
        }

        public static final String resolveCreateNotificationIds(DatabaseProvider provider) {
            return provider.fetchCreateNotificationIds();
        }

        public static final String resolveTableBlockedNotifications(DatabaseProvider provider) {
            return provider.fetchTableBlockedNotifications();
        }

        public static final String resolveColTimestamp(DatabaseProvider provider) {
            return provider.fetchColTimestamp();
        }

        public static final String resolveColText(DatabaseProvider provider) {
            return provider.fetchColText();
        }

        public static final String resolveCreateBlockedNotifications(DatabaseProvider provider) {
            return provider.fetchCreateBlockedNotifications();
        }

        /**
         * Returns null until getDatabase has created the instance, so callers such as getAllApps
         * and saveApp depend on getDatabase having run first.
         */
        public static final DenotifyDatabase resolveInstance(DatabaseProvider provider) {
            return provider.fetchInstance();
        }

    }
}
