/*
 * Drives NotificationsControlService under Robolectric the way the system drives a notification
 * listener. Each test stores apps in the database, starts the service and delivers
 * StatusBarNotifications through onNotificationPosted. It then checks what was cancelled, written
 * to history, played, vibrated or logged. setUp sends AsyncTask background work into asyncTasks,
 * so sound playback and volume restore happen only when runAsyncTasks is called. Stored results
 * are polled with waitFor, which idles the main looper between checks. Cancellation is read from
 * the shadow's active notifications, and override events are counted from log lines tagged
 * FirebaseAnalytics.
 */
package org.zenrodex.denotify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.media.*;
import android.net.Uri;
import android.net.wifi.*;
import android.os.*;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.*;
import org.zenrodex.denotify.service.NotificationsControlService;
import org.zenrodex.denotify.settings.*;

/** NotificationsControlService driven as the system drives a notification listener. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private Application ctx;
    private DenotifyDatabase db;
    private AppSettings settings;
    private AudioManager audio;
    private NotificationsControlService service;
    /**
     * Starts an hour in the past and moves forward 1000 ms on each post. Post times are therefore
     * distinct and increasing, and history order and timestamps can be compared exactly.
     */
    private long clock = System.currentTimeMillis() - 3_600_000L;
    /**
     * Runnables captured from the overridden AsyncTask executor, in submission order, and run only
     * by runAsyncTasks.
     */
    private final List<Runnable> asyncTasks = new ArrayList<>();
    private Uri sound; // the sound of the notifications posted next

    @Before public void setUp() throws Exception {
        // Returns the application after resetting it to a fresh install, so apps, history and
        // settings from earlier tests are gone.
        ctx = FreshInstall.reset();
        db = DenotifyDatabase.PROVIDER.getDatabase(ctx);
        settings = AppSettings.Companion.getInstance(ctx);
        audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Notification volume starts at 5. Tests expect muting to bring it to 0 and the background
        // task to bring it back to 5.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every data source reports a 200 ms duration and no preparation delay, so any sound the
        // service measures or plays is 200 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(200, 0));
        // The service's AsyncTasks (mute, play) run their background part when the test says so.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks::add);
    }

    // ---- helpers ----

    /** Stores a new app with its settings, filters and networks in one save. */
    private void store(String pkg, BlockMode mode, Consumer<BlockedApp> edit) {
        // Both the label and the package are pkg, with default sound and LED. The edit runs before
        // the single saveApp call, so filters, tags and times are stored with the app.
        BlockedApp app = new BlockedApp(pkg, pkg, mode, SoundMode.DEFAULT, LedMode.DEFAULT);
        edit.accept(app);
        db.saveApp(app);
    }

    private void start() {
        service = Robolectric.buildService(NotificationsControlService.class).create().get();
        // Waits until the service's in-memory app map holds as many apps as the database, so the
        // first post finds every stored rule.
        waitFor(() -> NotificationsControlService.access$getAppMap(service).size() == db.getAllApps().size());
    }

    /** The app as the service has loaded it (to wait for a reload); null until it is loaded. */
    private BlockedApp loaded(String pkg) {
        return (BlockedApp) NotificationsControlService.access$getAppMap(service).get(pkg);
    }

    private StatusBarNotification post(String pkg, int id, String title, String text) {
        // Advances clock by one second and uses it as the post time, so a test can read clock
        // right after posting to learn that time.
        return post(pkg, id, title, text, clock += 1000);
    }

    private StatusBarNotification post(String pkg, int id, String title, String text, long postTime) {
        Notification.Builder b = new Notification.Builder(ctx, "any").setSmallIcon(android.R.drawable.ic_dialog_info);
        // With a null title, neither title nor text is set, which gives the bare notifications
        // that history stores with empty strings.
        if (title != null) b.setContentTitle(title).setContentText(text);
        b.setSound(sound);
        // The key comes from package, id, a null tag and the user. Reposting the same id therefore
        // gives the same key, and the same id from another package gives a different one.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 10001, 0, 0, b.build(),
                Process.myUserHandle(), postTime);
        // A key that is not active yet is added to the shadow's active list before delivery, so
        // the service has something to cancel. An active key is not added a second time.
        if (cancelled(sbn)) shadowOf(service).addActiveNotification(sbn); // same key: the system updates it
        service.onNotificationPosted(sbn);
        return sbn;
    }

    /**
     * Because post makes every new key active before delivery, a missing key after posting means
     * the service cancelled it.
     */
    private boolean cancelled(StatusBarNotification sbn) {
        for (StatusBarNotification active : service.getActiveNotifications()) {
            if (active.getKey().equals(sbn.getKey())) return false;
        }
        return true;
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to 250 rounds of idling the main looper, checking and sleeping 20 ms, which is at
        // least five seconds, before failing. Each round idles first so that main-thread callbacks
        // posted by background work run before the check.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("condition not reached");
    }

    private void runAsyncTasks() {
        while (!asyncTasks.isEmpty()) asyncTasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<AppNotification> history(String pkg) { return db.getNotificationsForApp(pkg); }

    private int events(String option) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Turning "}" into "," lets the option match when it is the last bundle entry. The
            // trailing comma keeps "Sound" from matching "Override option=Sound only,".
            String m = item.msg.replace("}", ",");
            if (m.startsWith("post_score") && m.contains("Override option=" + option + ",")) n++;
        }
        return n;
    }

    private ShadowMediaPlayer player() {
        // The service's own MediaPlayer, read through its field and seen through its shadow.
        return shadowOf(NotificationsControlService.access$getMediaPlayer$p(service));
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /**
     * The last pattern the vibrator shadow recorded; null when no pattern vibration happened.
     */
    private long[] pattern() { return vibrator().getPattern(); }

    private int volume() { return audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION); }

    private void sendInvalidate() {
        // Makes the service reload its apps from the database. Tests then wait on loaded() because
        // the reload finishes later.
        ctx.sendBroadcast(new Intent(NotificationsControlService.Companion.getInvalidateAction()));
    }

    /** Start and end hour/minute of a daily window from now+fromMin to now+toMin. */
    private static int[] window(int fromMin, int toMin) {
        // At 10:15, window(-60, 60) gives {9, 15, 11, 15} and window(60, 120) gives {11, 15, 12,
        // 15}. Calendar.add carries minutes over hour and day boundaries.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, fromMin);
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        // Adding toMin − fromMin on top of the start puts the end toMin minutes from now.
        c.add(Calendar.MINUTE, toMin - fromMin);
        return new int[]{h, m, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
    }

    // ---- 1. blocking ----

    @Test public void permanentAppNotificationsAreCancelledCountedAndLogged() {
        // com.other has no stored app, so its post is left alone and nothing is stored for it.
        store("com.block", BlockMode.PERMANENT, a -> {});
        store("com.allow", BlockMode.ALLOWED, a -> {});
        start();

        StatusBarNotification first = post("com.block", 1, "Sale", "50% off");
        long firstTime = clock;
        // The first history entry is awaited before the next post, so the bare entry is stored
        // second and history order is fixed.
        waitFor(() -> history("com.block").size() == 1);
        StatusBarNotification bare = post("com.block", 2, null, null);
        long bareTime = clock;
        StatusBarNotification allowed = post("com.allow", 7, "Hi", "there");
        StatusBarNotification foreign = post("com.other", 1, "Sale", "50% off");

        assertTrue(cancelled(first));
        assertTrue(cancelled(bare));
        assertFalse(cancelled(allowed));
        assertFalse(cancelled(foreign));
        // Two blocked posts take nextId to 2. The allowed app records the id it saw but keeps
        // nextId 0 and writes no history.
        waitFor(() -> history("com.block").size() == 2 && db.findApp("com.block").getNextId() == 2
                && db.findApp("com.block").getNotifications().size() == 2
                && db.findApp("com.allow").getNotifications().size() == 1);
        List<AppNotification> h = history("com.block");
        // History comes back newest first: the bare post sits at index 0, with empty title and
        // text.
        assertEquals(Arrays.asList("", "", bareTime), Arrays.asList(h.get(0).getTitle(), h.get(0).getText(), h.get(0).getTimestamp().getTime()));
        assertEquals(Arrays.asList("Sale", "50% off", firstTime), Arrays.asList(h.get(1).getTitle(), h.get(1).getText(), h.get(1).getTimestamp().getTime()));
        assertEquals(new Date(bareTime), db.findApp("com.block").getLastSeen());
        assertEquals(0, db.findApp("com.allow").getNextId());
        assertTrue(history("com.allow").isEmpty());
        NotificationId seen = db.findApp("com.allow").getNotifications().get(7);
        assertEquals(Arrays.asList("Hi", BlockMode.ALLOWED), Arrays.asList(seen.getTitle(), seen.getBlockType()));
        // Blocked ids are kept in the order they were first seen.
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(db.findApp("com.block").getNotifications().keySet()));
        assertNull(db.findApp("com.other"));
        assertTrue(history("com.other").isEmpty());
        // One Block event per cancelled post, and the first log line names the app that blocked
        // first.
        assertEquals(2, events("Block"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("Package Name=com.block"));
    }

    @Test public void timeContentAndWifiModesCancelOnlyWhenTheirRuleHolds() {
        // At 10:15 this gives 09:15 to 09:14, so only the minute from 09:14 to 09:15 is outside
        // the window.
        int[] night = window(-60, 23 * 60 - 1); // contains now, ends before it starts: wraps over midnight
        store("com.night", BlockMode.TIME, a -> { a.setStartTime(night[0], night[1]); a.setEndTime(night[2], night[3]); });
        // The window starts an hour from now and lasts an hour, so it cannot contain the current
        // time, even when it crosses midnight.
        int[] later = window(60, 120);
        store("com.later", BlockMode.TIME, a -> { a.setStartTime(later[0], later[1]); a.setEndTime(later[2], later[3]); });
        store("com.shop", BlockMode.CONTENT, a -> {
            a.addContentFilter(new ContentFilter("com.shop", "sale", false, 1L));
            a.addContentFilter(new ContentFilter("com.shop", "URGENT", true, 2L));
        });
        // The case-sensitive "spam" is found in the text "more spam" but not in the title "Spam".
        store("com.chat", BlockMode.CONTENT, a -> a.addContentFilter(new ContentFilter("com.chat", "spam", true, 3L)));
        // Tags hold SSIDs. The connected "Home" is in com.home's list but not in com.cafe's.
        store("com.home", BlockMode.WIFI, a -> a.getTags().addAll(Arrays.asList("Office", "Home")));
        store("com.cafe", BlockMode.WIFI, a -> a.getTags().add("Cafe"));
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        start();

        assertTrue(cancelled(post("com.night", 1, "a", "b")));
        // Time and Wi-Fi rules block even notifications without title or text, while content rules
        // (com.shop 4) need text to match.
        assertTrue(cancelled(post("com.night", 2, null, null)));
        assertFalse(cancelled(post("com.later", 1, "a", "b")));
        assertFalse(cancelled(post("com.later", 2, null, null)));
        assertTrue(cancelled(post("com.shop", 1, "Big SALE", "today")));
        assertTrue(cancelled(post("com.shop", 2, "News", "URGENT: read")));
        assertFalse(cancelled(post("com.shop", 3, "News", "urgent: read")));
        assertFalse(cancelled(post("com.shop", 4, null, null)));
        assertTrue(cancelled(post("com.chat", 1, "Re:", "more spam")));
        assertFalse(cancelled(post("com.chat", 2, "Spam", "hello")));
        assertTrue(cancelled(post("com.home", 1, "a", "b")));
        assertTrue(cancelled(post("com.home", 2, null, null)));
        assertFalse(cancelled(post("com.cafe", 1, "a", "b")));
        assertFalse(cancelled(post("com.cafe", 2, null, null)));
        // Each app's history size equals the number of its posts that were cancelled.
        waitFor(() -> history("com.night").size() == 2 && history("com.shop").size() == 2 && history("com.chat").size() == 1
                && history("com.home").size() == 2);
        assertTrue(history("com.later").isEmpty() && history("com.cafe").isEmpty());
        // The first analytics line comes from com.night, the first app to block, and carries its
        // block type.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("Block type=TIME"));
    }

    @Test public void customModeBlocksByEachIdsOwnRuleSetOnScreen() {
        store("com.custom", BlockMode.CUSTOM, a -> {});
        store("com.custom2", BlockMode.CUSTOM, a -> {});
        start();
        // Ids that a custom app has not seen yet are allowed and recorded, so the screen has
        // something to set rules on.
        for (int id = 1; id <= 3; id++) assertFalse(cancelled(post("com.custom", id, "title " + id, "x")));
        waitFor(() -> db.findApp("com.custom").getNotifications().size() == 3);

        // The notification list on the app's screen sets a rule per id and tells the service.
        BlockedApp onScreen = db.findApp("com.custom");
        NotificationId always = onScreen.getNotifications().get(1), now = onScreen.getNotifications().get(2),
                later = onScreen.getNotifications().get(3);
        always.setBlockType(BlockMode.PERMANENT);
        now.setBlockType(BlockMode.TIME);
        int[] w = window(-60, 60), w2 = window(60, 120);
        now.setStartTime(w[0], w[1]);
        now.setEndTime(w[2], w[3]);
        later.setBlockType(BlockMode.TIME);
        later.setStartTime(w2[0], w2[1]);
        later.setEndTime(w2[2], w2[3]);
        // Each id rule is saved on its own and then the service is told to reload. Until the
        // reload, the service keeps deciding with its old copy.
        for (NotificationId rule : onScreen.getNotifications().values()) db.updateNotificationId(rule);
        sendInvalidate();
        // Waiting on id 1 becoming PERMANENT confirms that the reloaded copy carries the new
        // rules.
        waitFor(() -> loaded("com.custom") != null && loaded("com.custom").getNotifications().get(1).getBlockType() == BlockMode.PERMANENT);

        assertTrue(cancelled(post("com.custom", 1, "title 1", "x")));
        assertTrue(cancelled(post("com.custom", 2, "title 2", "x")));
        assertFalse(cancelled(post("com.custom", 3, "title 3", "x")));
        // An id seen for the first time after the reload is allowed and then recorded as ALLOWED.
        assertFalse(cancelled(post("com.custom", 4, "new id", "x")));
        // Rules are per app, so id 1 of another custom app is unaffected.
        assertFalse(cancelled(post("com.custom2", 1, "same id, other app", "x")));
        // Only ids 1 and 2 were cancelled, and the map grows to 4 with the new id.
        waitFor(() -> history("com.custom").size() == 2 && db.findApp("com.custom").getNotifications().size() == 4);
        assertEquals(BlockMode.PERMANENT, db.findApp("com.custom").getNotifications().get(1).getBlockType());
        assertEquals(BlockMode.ALLOWED, db.findApp("com.custom").getNotifications().get(4).getBlockType());
    }

    // ---- 2. overrides for allowed apps ----

    @Test public void soundAndVibrationMutesThenPlaysAppOrDefaultSoundWithPattern() {
        store("com.ring", BlockMode.ALLOWED, a -> {
            a.setSoundMode(SoundMode.SOUND_AND_VIBRATION);
            a.setSoundUri("content://media/internal/audio/media/12");
            // setFallbackUri here takes the vibration pattern text that the service parses.
            a.setFallbackUri("300,100,300");
        });
        store("com.ding", BlockMode.ALLOWED, a -> {
            a.setSoundMode(SoundMode.SOUND_AND_VIBRATION);
            a.setFallbackUri("1,,2");
        });
        start();

        // Posting mutes the notification stream and vibrates at once. Playing the sound and
        // restoring the volume wait in asyncTasks.
        StatusBarNotification ring = post("com.ring", 1, "a", "b");
        assertEquals(0, volume()); // the notification's own sound is muted
        assertArrayEquals(new long[]{0, 300, 100, 300}, pattern());
        runAsyncTasks();
        // After the tasks run, the volume is back at 5 and the player has started the app's own
        // sound.
        assertEquals(Arrays.asList(5, ShadowMediaPlayer.State.STARTED, Uri.parse("content://media/internal/audio/media/12")),
                Arrays.asList(volume(), player().getState(), player().getSourceUri()));
        // Overrides never cancel the notification itself.
        assertFalse(cancelled(ring));

        // com.ding has no sound URI and a pattern with an empty middle entry, so both the pattern
        // and the sound fall back.
        post("com.ding", 1, "a", "b");
        assertArrayEquals(new long[]{0, 500, 500, 500}, pattern()); // unparsable pattern: the default one
        runAsyncTasks();
        // With no app sound and fresh settings, the player is given the system's default
        // notification URI.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), player().getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // One Sound&Vibration event per post.
        waitFor(() -> events("Sound&Vibration") == 2);
    }

    @Test public void soundOnlyTapsMutesAndPlaysTheDefaultSoundFromSettings() {
        // The app has no sound of its own, so the settings' sound URI is what gets played.
        settings.setSoundUri("content://media/internal/audio/media/30");
        store("com.sound", BlockMode.ALLOWED, a -> a.setSoundMode(SoundMode.SOUND));
        start();

        post("com.sound", 1, "a", "b");
        assertEquals(0, volume());
        // Sound-only mode gives a 1 ms vibration instead of a pattern.
        assertEquals(1, vibrator().getMilliseconds());
        runAsyncTasks();
        assertEquals(Arrays.asList(5, ShadowMediaPlayer.State.STARTED, Uri.parse("content://media/internal/audio/media/30")),
                Arrays.asList(volume(), player().getState(), player().getSourceUri()));
        waitFor(() -> events("Sound only") == 1);
    }

    @Test public void vibrationOnlyAndSilentMuteTheSoundAndVibrateByMode() {
        store("com.buzz", BlockMode.ALLOWED, a -> { a.setSoundMode(SoundMode.VIBRATION); a.setFallbackUri("200,50"); });
        store("com.buzz2", BlockMode.ALLOWED, a -> a.setSoundMode(SoundMode.VIBRATION));
        store("com.quiet", BlockMode.ALLOWED, a -> a.setSoundMode(SoundMode.SILENT));
        start();

        post("com.buzz", 1, "a", "b");
        assertEquals(0, volume());
        // The app's own pattern "200,50", with the leading 0 delay added.
        assertArrayEquals(new long[]{0, 200, 50}, pattern());
        runAsyncTasks();
        assertEquals(5, volume());
        List<ShadowMediaPlayer> lengthReaders = new ArrayList<>();
        // Records the shadow of every player created from here on. The first one is the player the
        // service uses to read the length of the notification's own sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lengthReaders.add(shadow));
        sound = Uri.parse("content://media/internal/audio/media/7");
        post("com.buzz2", 1, "a", "b"); // muted for the length of its own sound
        // com.buzz2 has no pattern of its own, so the default pattern is used.
        assertArrayEquals(new long[]{0, 500, 500, 500}, pattern());
        // The length-reading player is released once its 200 ms duration has been read.
        assertEquals(ShadowMediaPlayer.State.END, lengthReaders.get(0).getState());
        runAsyncTasks();
        // Later posts carry no sound again.
        sound = null;
        post("com.quiet", 1, "a", "b"); // silent: muted, with a 1 ms tap
        assertEquals(Arrays.asList(0, 1L), Arrays.asList(volume(), vibrator().getMilliseconds()));
        runAsyncTasks();
        // After the tasks the volume is restored, and the service's player was never started for
        // the silent app.
        assertEquals(Arrays.asList(5, ShadowMediaPlayer.State.IDLE), Arrays.asList(volume(), player().getState()));
        waitFor(() -> events("Vibration only") == 2 && events("Silent") == 1);
    }

    @Test public void doNotDisturbPlaysAndVibratesNothing() {
        store("com.ring", BlockMode.ALLOWED, a -> a.setSoundMode(SoundMode.SOUND_AND_VIBRATION));
        store("com.sound", BlockMode.ALLOWED, a -> a.setSoundMode(SoundMode.SOUND));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow accepts setInterruptionFilter only after policy access is granted.
        shadowOf(nm).setNotificationPolicyAccessGranted(true); // the user switches Do Not Disturb on
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        start();

        post("com.ring", 1, "a", "b");
        // Under INTERRUPTION_FILTER_NONE, neither a pattern nor a one-shot vibration happens.
        assertNull(pattern());
        assertEquals(0, vibrator().getMilliseconds());
        post("com.sound", 1, "a", "b");
        assertTrue(asyncTasks.isEmpty()); // nothing muted or played
        assertEquals(Arrays.asList(5, ShadowMediaPlayer.State.IDLE), Arrays.asList(volume(), player().getState()));
        // The test expects one Sound&Vibration event under Do Not Disturb and no Sound only event.
        waitFor(() -> events("Sound&Vibration") == 1);
        assertEquals(0, events("Sound only"));
    }

    // ---- 3. LED ----

    @Test public void screenOffPostsLedNotificationForLastLedAppAndScreenOnCancelsIt() throws Exception {
        // Only com.led asks for a blinking red LED.
        store("com.led", BlockMode.ALLOWED, a -> { a.setLedMode(LedMode.BLINK); a.setLedColor(NotificationColor.RED); });
        store("com.plain", BlockMode.ALLOWED, a -> {});
        start();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id under which the service posts its LED notification.
        int id = NotificationsControlService.getLedNotificationId();

        StatusBarNotification led = post("com.led", 1, "a", "b");
        post("com.plain", 1, "a", "b"); // an app without LED mode keeps the last LED app
        // Screen-off makes the service post the LED notification for the last LED app it saw.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> shadowOf(nm).getNotification(id) != null);
        Notification light = shadowOf(nm).getNotification(id);
        assertEquals(NotificationsControlService.getLedChannelId(), light.getChannelId());
        // The notification asks for lights, and its channel has lights enabled, because on
        // channel-based Android the channel setting also has to allow them.
        assertEquals(Notification.FLAG_SHOW_LIGHTS, light.flags & Notification.FLAG_SHOW_LIGHTS);
        assertTrue(nm.getNotificationChannel(light.getChannelId()).shouldShowLights());
        // The screen comes on (again, until the screen-off handling has finished).
        waitFor(() -> {
            ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(nm).getNotification(id) == null;
        });

        post("com.led", 1, "a", "b");
        // Removing the same key clears the pending LED app, so the next screen-off has nothing to
        // show.
        service.onNotificationRemoved(led); // the user dismisses it before the screen goes off
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Gives the screen-off handling time to run before checking that no notification was
        // posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
    }

    // ---- 4. reload and settings ----

    @Test public void invalidateBroadcastAppliesModeChangedOnScreenToNextPost() {
        store("com.a", BlockMode.ALLOWED, a -> {});
        start();
        assertFalse(cancelled(post("com.a", 1, "a", "b")));

        // The database copy is changed and saved, but the service keeps its own loaded copy until
        // the invalidate broadcast.
        BlockedApp onScreen = db.findApp("com.a");
        onScreen.setBlockMode(BlockMode.PERMANENT);
        db.saveApp(onScreen);
        sendInvalidate();
        waitFor(() -> loaded("com.a") != null && loaded("com.a").getBlockMode() == BlockMode.PERMANENT);

        // The same id that was allowed before is now cancelled and written to history.
        assertTrue(cancelled(post("com.a", 1, "a", "b")));
        waitFor(() -> history("com.a").size() == 1);
    }

    @Test public void changedSettingsApplyToTheNextPost() {
        store("com.buzz", BlockMode.ALLOWED, a -> a.setSoundMode(SoundMode.VIBRATION));
        store("com.sound", BlockMode.ALLOWED, a -> a.setSoundMode(SoundMode.SOUND));
        store("com.block", BlockMode.PERMANENT, a -> {});
        start();

        settings.setVibrationPattern("100,200");
        post("com.buzz", 1, "a", "b");
        // The settings pattern applies to an app with no pattern of its own, with a leading 0
        // added.
        assertArrayEquals(new long[]{0, 100, 200}, pattern());

        settings.setSoundUri("content://media/internal/audio/media/44");
        post("com.sound", 1, "a", "b");
        runAsyncTasks();
        // The new settings sound is used on the very next post, with no reload broadcast.
        assertEquals(Uri.parse("content://media/internal/audio/media/44"), player().getSourceUri());

        long old = System.currentTimeMillis() - 2 * 86_400_000L;
        // One blocked entry dated two days ago, on the same id as the later posts.
        post("com.block", 1, "old", "x", old);
        for (int i = 1; i <= 9; i++) {
            post("com.block", 1, "n" + i, "x");
            int size = i + 1;
            // Waiting after each post keeps history order fixed: after nine posts there are 10
            // entries, the old one last.
            waitFor(() -> history("com.block").size() == size);
        }
        // setRemovalAge takes the ordinal, while setHistoryLimit below takes the enum itself.
        settings.setRemovalAge(RemovalAge.AFTER_1_DAY.ordinal());
        post("com.block", 1, "n10", "x");
        waitFor(() -> history("com.block").size() == 10 && "n10".equals(history("com.block").get(0).getTitle()));
        // 10 entries plus n10 makes 11; dropping the entry older than a day leaves 10, with n10
        // first and n1 last.
        assertEquals("n1", history("com.block").get(9).getTitle()); // the 2-day-old entry is gone

        settings.setHistoryLimit(HistoryLimit.LAST_10);
        post("com.block", 1, "n11", "x");
        // With the limit set to 10, adding n11 makes 11 and trimming drops the oldest, n1, so n2
        // becomes the last entry.
        waitFor(() -> history("com.block").size() == 10 && "n2".equals(history("com.block").get(9).getTitle()));
        assertEquals("n11", history("com.block").get(0).getTitle());
    }
}
