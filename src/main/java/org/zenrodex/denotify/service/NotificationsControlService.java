/*
 * Notification listener that decides, for each posted notification, whether to cancel it or let it
 * through with a per-app sound, vibration or silent override. It uses an in-memory map of
 * configured apps keyed by package. The map is filled from the database at creation and reloaded
 * whenever the invalidate broadcast arrives. Blocked posts are cancelled, counted on the app and
 * written to the database on the io scheduler, followed by a retention pass. Allowed posts from
 * apps with a non-default LED mode are remembered, so turning the screen off posts a lights-only
 * notification that is cancelled again at screen on.
 */
package org.zenrodex.denotify.service;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.BlockMode;
import org.zenrodex.denotify.model.BlockedApp;
import org.zenrodex.denotify.model.LedMode;
import org.zenrodex.denotify.model.NotificationId;
import org.zenrodex.denotify.model.SoundMode;
import org.zenrodex.denotify.settings.AppSettings;
import org.zenrodex.denotify.settings.HistoryLimit;
import org.zenrodex.denotify.settings.RemovalAge;
import org.zenrodex.denotify.ui2.ContextExtensionsKt;
import org.zenrodex.denotify.ui2.NotificationSoundKt;
import org.zenrodex.denotify.ui2.SettingsUtilsKt;
import org.zenrodex.denotify.ui2.VibratorKt;
import org.zenrodex.denotify.ui2.WifiNetworksKt;

public final class NotificationsControlService extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Tag for Log calls, read back through Companion.getTagName.
   */
  private static final String simpleClassName = NotificationsControlService.class.getSimpleName();
  /**
   * Channel id used both to create the LED channel on API 26+ and to build the LED notification,
   * so the two always match.
   */
  private static String ledChannelId = "led_channel";
  /**
   * Fixed id under which the LED notification is posted at screen off and cancelled at screen on;
   * posting again under it replaces the earlier one.
   */
  private static int ledNotificationId = 493;

  /**
   * Exposed so senders of the invalidate broadcast can use the same action string that
   * InvalidateReceiver filters on.
   */
  public static final String getInvalidateAction() {
    return invalidateAction;
  }

  /**
   * A broadcast with this action makes the service rerun loadApps and replace appMap.
   */
  private static String invalidateAction = "org.zenrodex.denotify.service.ACTION_INVALIDATE_BLOCK_LIST";

  /**
   * The single Companion instance through which the service reads its own constants.
   */
  public static final NotificationsControlService.Companion Companion = new NotificationsControlService.Companion((DefaultConstructorMarker) null);

  public static final String getTagName() {
    return simpleClassName;
  }

  public static final int getLedNotificationId() {
    return ledNotificationId;
  }

  public static final String getLedChannelId() {
    return ledChannelId;
  }
  /**
   * Notification-stream volume saved by muteStream(true) and written back by muteStream(false). It
   * is never restored while still -1, because volumeMuted is set only together with it.
   */
  private int savedVolume = -1;
  /**
   * True only while this service has set the notification stream to 0 itself, so unmuting never
   * overrides a volume the user had already set to 0.
   */
  private boolean volumeMuted;
  private AudioManager mAudioManager;
  /**
   * Vibration pattern from settings, used when an app uses the default pattern or its own pattern
   * fails to parse.
   */
  private long[] vibrationPatternDefault;
  /**
   * One player shared by every SoundTask. Each playback resets it first; onDestroy releases it.
   */
  private final MediaPlayer mediaPlayer = new MediaPlayer();
  /**
   * Default sound URI string from settings. When it equals the settings default constant, the
   * system notification ringtone is used instead of parsing it.
   */
  private String soundDefault;
  /**
   * Passed to applyRetentionSettings after each blocked log insert; SaveAndRefreshAction reads it
   * through the static accessor at run time.
   */
  private HistoryLimit savingOption;
  private RemovalAge cleanupPeriod;
  /**
   * Holds the loadApps subscriptions so onDestroy can dispose any that are still in flight.
   */
  private final CompositeDisposable mDisposables = new CompositeDisposable();

  private final NotificationsControlService.InvalidateReceiver invalidateReceiver = new NotificationsControlService.InvalidateReceiver();
  private NotificationsControlService.ScreenReceiver screenReceiver = new NotificationsControlService.ScreenReceiver();

  /**
   * Package name mapped to its configured app. A package with no entry passes through
   * onNotificationPosted with no action at all.
   */
  private HashMap<String, BlockedApp> appMap = new HashMap<>();
  private NotificationManager mNotificationManager;
  private WifiManager mWifiManager;
  /**
   * Last allowed app with a non-default LED mode. It is set on post, cleared when a notification
   * from that package is removed, and read at screen off.
   */
  private BlockedApp lastPostedApp;
  /**
   * Set in onCreate; every analytics event checks it for null and is skipped when it is absent.
   */
  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  public void onCreate() {
    super.onCreate();
    this.mFirebaseAnalytics = FirebaseAnalytics.getInstance((Context)this);
    Log.d(Companion.getTagName(), "Created");
    // Both receivers and the preference listener registered here are unregistered in onDestroy, so
    // additions here need a matching removal there.
    this.registerReceiver((BroadcastReceiver)this.invalidateReceiver, this.invalidateReceiver.getFilter());
    this.registerReceiver((BroadcastReceiver)this.screenReceiver, this.screenReceiver.getFilter());
    AppSettings.Companion.getInstance((Context)this).registerListener((SharedPreferences.OnSharedPreferenceChangeListener)this);
    // These managers must be set before any post arrives, since isSilentMode, muteStream and the
    // screen handlers use them without null checks.
    this.mAudioManager = ContextExtensionsKt.getAudioManager((Context)this);
    this.mNotificationManager = ContextExtensionsKt.getNotificationManager((Context)this);
    this.mWifiManager = ContextExtensionsKt.getWifiManager((Context)this);
    this.loadSettings();
    // On API 26+ the LED channel must exist before the screen-off handler posts on it.
    this.createLedChannel(this.mNotificationManager);
    // Until this load delivers its map on the main thread, appMap is empty and every post passes
    // through untouched.
    this.loadApps();
  }

  @Override
  public void onDestroy() {
    this.unregisterReceiver((BroadcastReceiver)this.invalidateReceiver);
    this.unregisterReceiver((BroadcastReceiver)this.screenReceiver);
    // Disposing cancels a loadApps still in flight, so its consumer cannot write appMap after
    // destruction.
    if (!this.mDisposables.isDisposed()) {
      this.mDisposables.dispose();
    }

    AppSettings settings = AppSettings.Companion.getInstance((Context)this);
    settings.unregisterListener((SharedPreferences.OnSharedPreferenceChangeListener)this);
    // Releases the player shared with SoundTask; it cannot be used again after this.
    this.mediaPlayer.release();
    super.onDestroy();
  }

  @Override
  public void onNotificationPosted(StatusBarNotification notification) {
    // Set by the mode switch below; true means the post is cancelled, counted and logged.
    boolean block = false;
    if (notification != null) {
      // Lookup by package: notifications from apps with no entry skip everything below.
      BlockedApp app = this.appMap.get(notification.getPackageName());
      if (app != null) {
        Notification postedNotification = notification.getNotification();
        int id = notification.getId();
        String title;
        // Extras are only read on KitKat and later; earlier releases get an empty title and text,
        // which CONTENT matching and the log then see.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          // Bundle.getString gives null for a missing or non-String value; that becomes an empty
          // string, so later matching and logging never see null.
          String value = postedNotification.extras.getString("android.title");
          title = value == null ? "" : value;
        } else {
          title = "";
        }

        String text;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          String value = postedNotification.extras.getString("android.text");
          text = value == null ? "" : value;
        } else {
          text = "";
        }

        // The post time rather than the current time, so both the log record and lastSeen reflect
        // when the notification was posted.
        Date now = new Date(notification.getPostTime());
        // getActiveBlockMode drives the decision, while the analytics bundle below records
        // getBlockMode.
        BlockMode blockMode = app.getActiveBlockMode();
        switch (blockMode) {
        // ALLOWED never cancels. It applies the app's sound override and may remember the app for
        // LED handling.
        case ALLOWED: {
          SoundMode soundMode = app.getSoundMode();
          switch (soundMode) {
          case SOUND_AND_VIBRATION:
            this.playSoundAndVibration(app, postedNotification);
            break;
          case SOUND:
            this.playSoundOnly(app, postedNotification);
            break;
          case VIBRATION:
            this.vibrateOnly(app, postedNotification);
            break;
          case SILENT:
            this.applySilent(app, postedNotification);
            break;
          default:
            break;
          }

          // Only apps with a non-default LED mode are remembered; an app with DEFAULT leaves any
          // earlier remembered app in place.
          if (app.getLedMode() != LedMode.DEFAULT) {
            this.lastPostedApp = app;
          }

          block = false;
          break;
        }
        case PERMANENT:
          block = true;
          break;
        // TIME blocks when the app's schedule covers the current moment, using a fresh Calendar on
        // each post.
        case TIME: {
          Calendar calendar = Calendar.getInstance();
          block = app.isInTimeRange(calendar);
          break;
        }
        case CONTENT:
          // CONTENT blocks when either the title or the text matches; empty strings from missing
          // extras are still tested.
          block = app.matchesContent(title) || app.matchesContent(text);
          break;
        case WIFI:
          // WIFI blocks only while the device is connected to one of the networks listed in the
          // app's tags.
          block = WifiNetworksKt.isConnectedTo(this.mWifiManager, (Collection)app.getTags());
          break;
        // CUSTOM looks up the per-notification entry by notification id. An unknown id, or any
        // block type other than PERMANENT or TIME, leaves block false.
        case CUSTOM: {
          NotificationId noti = (NotificationId)app.getNotifications().get(id);
          BlockMode customMode;
          if (noti != null) {
            customMode = noti.getBlockType();
          } else {
            customMode = null;
          }

          if (customMode != null) {
            switch (customMode) {
            case PERMANENT:
              block = true;
              break;
            case TIME: {
              Calendar calendar = Calendar.getInstance();
              // noti cannot be null here, because customMode is non-null only when noti was found.
              block = noti.isActive(calendar);
              break;
            }
            default:
              break;
            }
          }
          break;
        }
        default:
          block = false;
          break;
        }

        // Blocking order: a buzz through VibratorKt.vibrate, then the cancel, then the in-memory
        // counter updates, then the save on the io scheduler.
        if (block) {
          Vibrator vibrator = ContextExtensionsKt.getVibrator((Context)this);
          VibratorKt.vibrate(vibrator);
          // Cancelling by key needs Lollipop; older releases cancel by package, tag and id.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.cancelNotification(notification.getKey());
          } else {
            this.cancelNotification(notification.getPackageName(), notification.getTag(), notification.getId());
          }

          // takeNextId and setLastSeen change the shared app object before UpdateAppCallable runs,
          // so the background save sees both changes.
          app.takeNextId();
          app.setLastSeen(now);
          Completable.fromCallable((Callable)(new UpdateAppCallable(app, this, notification))).subscribeOn(Schedulers.io())
              .subscribe((Action)EmptyActionAfterUpdate.INSTANCE, (Consumer)SaveErrorHandler.INSTANCE);
        }

        // Every post from a configured app records its id, blocked or not. The first sighting adds
        // an ALLOWED entry and saves it in the background; later posts with that id find it in
        // memory and skip the insert.
        NotificationId noti = (NotificationId)app.getNotifications().get(id);
        if (noti == null) {
          noti = new NotificationId(app.getPackageName(), id, title, BlockMode.ALLOWED);
          app.addNotification(noti);
          Completable.fromCallable((Callable)(new InsertGroupCallable(noti, this, notification))).subscribeOn(Schedulers.io())
              .subscribe((Action)EmptyActionAfterGroup.INSTANCE, (Consumer)GroupErrorHandler.INSTANCE);
        }

        // For a blocked post, noti is non-null at this point because it was either found or just
        // created above, so the log record always carries an id.
        if (block) {
          DenotifyDatabase database = DenotifyDatabase.PROVIDER.getDatabase((Context)this);
          // The log insert runs first. doOnComplete applies retention only after the insert
          // succeeds, and failures go to LogErrorHandler.
          Completable.fromCallable((Callable)(new InsertLogCallable(database, noti, title, text, now, this, notification)))
              .subscribeOn(Schedulers.io())
              .doOnComplete((Action)(new SaveAndRefreshAction(database, noti, title, text, now, this, notification)))
              .subscribe((Action)EmptyActionAfterLog.INSTANCE, (Consumer)LogErrorHandler.INSTANCE);
          FirebaseAnalytics analytics = this.mFirebaseAnalytics;
          if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("Package Name", app.getPackageName());
            bundle.putString("Override option", "Block");
            // Block type records getBlockMode, which can differ from the active mode that decided
            // the block.
            bundle.putString("Block type", app.getBlockMode().name());
            analytics.logEvent("post_score", bundle);
          }
        }
      }
    }
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification notification) {
    BlockedApp tmpLastPostedApp = this.lastPostedApp;
    if (tmpLastPostedApp == null) {
      return;
    }
    // A null notification gives a null package, which matches only when the remembered app's
    // package is also null.
    String removedPackage = notification != null ? notification.getPackageName() : null;
    String lastPackage = tmpLastPostedApp.getPackageName();
    // A removal from the remembered app's package clears it, whichever of that package's
    // notifications was removed; other packages leave it alone, so screen off still lights the
    // LED.
    if (removedPackage == null ? lastPackage != null : !removedPackage.equals(lastPackage)) {
      return;
    }

    this.lastPostedApp = null;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
    // Only the four keys below are handled; other keys and a null preferences object change
    // nothing.
    if (pref != null) {
      if (AppSettings.Companion.getVibrationPatternKey().equals(key)) {
        this.vibrationPatternDefault = SettingsUtilsKt.parseVibrationPattern(pref.getString(key, AppSettings.Companion.getDefaultVibrationPattern()));
      } else if (AppSettings.Companion.getDefaultSoundKey().equals(key)) {
        this.soundDefault = pref.getString(key, AppSettings.Companion.getDefaultSoundUri());
      } else if (AppSettings.Companion.getSaveBlockedKey().equals(key)) {
        // The stored int is used as an index into values(), so it must be a valid ordinal; 0
        // selects the first declared HistoryLimit.
        this.savingOption = HistoryLimit.values()[pref.getInt(key, AppSettings.Companion.getDefaultLimitOrdinal())];
      } else if (AppSettings.Companion.getRemoveOldKey().equals(key)) {
        // Same ordinal scheme as above, applied to RemovalAge.
        this.cleanupPeriod = RemovalAge.values()[pref.getInt(key, AppSettings.Companion.getDefaultRemovalOrdinal())];
      }
    }
  }

  /**
   * These accessors let sibling classes and tests reach private state.
   */
  public static final HashMap access$getAppMap(NotificationsControlService $this) {
    return $this.appMap;
  }

  public static final MediaPlayer access$getMediaPlayer$p(NotificationsControlService $this) {
    return $this.mediaPlayer;
  }

  public static final HistoryLimit access$getSavingOption(NotificationsControlService $this) {
    return $this.savingOption;
  }

  public static final RemovalAge access$getCleanupPeriod(NotificationsControlService $this) {
    return $this.cleanupPeriod;
  }

  /**
   * Reads the same four values that onSharedPreferenceChanged keeps current, so a new cached
   * setting needs a branch in both places.
   */
  private final void loadSettings() {
    AppSettings settings = AppSettings.Companion.getInstance((Context)this);
    this.vibrationPatternDefault = SettingsUtilsKt.parseVibrationPattern(settings.getVibrationPattern());
    this.soundDefault = settings.getSoundUri();
    this.savingOption = settings.getHistoryLimit();
    this.cleanupPeriod = settings.getRemovalAge();
  }

  /**
   * Channels exist only from API 26; on older releases nothing is created. Creating a channel with
   * an existing id updates it, so repeated onCreate calls do not duplicate it.
   */
  private final void createLedChannel(NotificationManager notificationManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(Companion.getLedChannelId(), this.getString(R.string.led_control), NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(this.getString(R.string.led_channel_description));
      // enableLights lets notifications posted on this channel use the LED; badges are turned off
      // for it.
      channel.enableLights(true);
      channel.setShowBadge(false);
      notificationManager.createNotificationChannel(channel);
    }

  }

  /**
   * Reads all apps, maps them by package, then replaces appMap's contents with one clear and
   * putAll on the main thread, where posts read it. Called at creation and on each invalidate
   * broadcast. Load failures go to LoadErrorHandler.
   */
  private final void loadApps() {
    this.mDisposables.add(Single.fromCallable((Callable)(new Callable<List<BlockedApp>>() {
      @Override
      public final List<BlockedApp> call() {
        return DenotifyDatabase.PROVIDER.getDatabase(NotificationsControlService.this.getApplicationContext()).getAllApps();
      }
    })).subscribeOn(Schedulers.io()).map((Function)AppMapper.INSTANCE).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer)(new Consumer<Map<String, BlockedApp>>() {
      @Override
      public final void accept(Map<String, BlockedApp> map) {
        // Clearing and refilling keeps the same HashMap instance that access$getAppMap hands out,
        // so holders of that reference see the new contents.
        appMap.clear();
        appMap.putAll(map);
      }
    }), (Consumer)LoadErrorHandler.INSTANCE));
  }

  // Interruption filters NONE (3) and ALARMS (4) count as silent; before API 23 a muted notification stream does.
  private final boolean isSilentMode() {
    boolean silent = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      switch (this.mNotificationManager.getCurrentInterruptionFilter()) {
      case NotificationManager.INTERRUPTION_FILTER_NONE:
      case NotificationManager.INTERRUPTION_FILTER_ALARMS:
        break;
      // Any other filter clears the flag; for example, INTERRUPTION_FILTER_PRIORITY or
      // INTERRUPTION_FILTER_ALL counts as not silent.
      default:
        silent = false;
        break;
      }
    } else {
      if (this.mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
        silent = false;
      }
    }
    return silent;
  }

  /**
   * Vibration override: the notification stream is muted for the length of the notification's own
   * sound, and the app's vibration pattern plays instead.
   */
  private final void vibrateOnly(final BlockedApp app, Notification notification) {
    // MuteTask mutes in onPreExecute, sleeps in the background for the measured sound duration,
    // then unmutes in onPostExecute.
    final MuteTask mMuteTask = new MuteTask(notification);
    mMuteTask.execute();
    // Before API 23 vibration always runs; from 23 on it is skipped while the interruption filter
    // is NONE or ALARMS.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !this.isSilentMode()) {
      Vibrator vibrator = ContextExtensionsKt.getVibrator((Context)this);
      // The app's own pattern is parsed from getFallbackUri. A null result falls back to the
      // settings pattern, so an unparsable string vibrates with vibrationPatternDefault.
      long[] pattern = (long[]) (app.isDefaultFallback()?this.vibrationPatternDefault:SettingsUtilsKt.parseVibrationPatternOrNull(app.getFallbackUri()));
      if(pattern == null) {
        pattern = this.vibrationPatternDefault;
      }

      VibratorKt.vibratePattern(vibrator, pattern);
      // The analytics event runs on the io scheduler and is sent only when vibration happened.
      Completable.fromCallable((Callable)(new Callable<Object>() {
        @Override
        public final Unit call() {
          FirebaseAnalytics firebase = mFirebaseAnalytics;
          if(firebase != null) {
            Bundle bundle = new Bundle();
            bundle.putString("Package Name", app.getPackageName());
            bundle.putString("Override option", "Vibration only");
            firebase.logEvent("post_score", bundle);
            return Unit.INSTANCE;
          } else {
            return (Unit) null;
          }
        }
      })).subscribeOn(Schedulers.io()).subscribe();
    }

  }

  /**
   * Silent override: a short buzz through VibratorKt.vibrate, then the stream stays muted for the
   * notification's own sound duration. Unlike the other modes, no isSilentMode check applies.
   */
  private final void applySilent(final BlockedApp app, final Notification notification) {
    Vibrator mVibrator = ContextExtensionsKt.getVibrator((Context)this);
    VibratorKt.vibrate(mVibrator);
    MuteTask mMuteTask = new MuteTask(notification);
    mMuteTask.execute();
    Completable.fromCallable((Callable)(new Callable<Object>() {
      @Override
      public final Unit call() {
        FirebaseAnalytics firebase = mFirebaseAnalytics;
        if(firebase != null) {
          Bundle bundle = new Bundle();
          bundle.putString("Package Name", app.getPackageName());
          bundle.putString("Override option", "Silent");
          firebase.logEvent("post_score", bundle);
          return Unit.INSTANCE;
        } else {
          return (Unit) null;
        }
      }
    })).subscribeOn(Schedulers.io()).subscribe();
  }

  private final void playSoundAndVibration(final BlockedApp app, final Notification notification) {
    // The replacement sound plays only when isSilentMode is false. SoundTask mutes at
    // construction, waits out the notification's own sound, then unmutes and plays.
    if (!this.isSilentMode()) {
      Uri soundUri;
      // Sound choice: the app's own URI, otherwise the settings default, where the settings
      // default constant maps to the system notification ringtone.
      if (app.isDefaultSound()) {
        if (this.soundDefault.equals(AppSettings.Companion.getDefaultSoundUri())) {
          soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
          soundUri = Uri.parse(this.soundDefault);
        }
      } else {
        soundUri = Uri.parse(app.getSoundUri());
      }

      SoundTask soundTask = new SoundTask(notification, soundUri);
      soundTask.execute();
    }

    // Same vibration rule and pattern fallback as vibrateOnly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !this.isSilentMode()) {
      Vibrator vibrator = ContextExtensionsKt.getVibrator((Context)this);
      long[] pattern = (long[]) (app.isDefaultFallback()?this.vibrationPatternDefault:SettingsUtilsKt.parseVibrationPatternOrNull(app.getFallbackUri()));
      if(pattern == null) {
        pattern = this.vibrationPatternDefault;
      }

      VibratorKt.vibratePattern(vibrator, pattern);
    }

    // This event is logged even when neither sound nor vibration happened.
    Completable.fromCallable((Callable)(new Callable<Object>() {
      @Override
      public final Unit call() {
        FirebaseAnalytics firebase = mFirebaseAnalytics;
        if(firebase != null) {
          Bundle bundle = new Bundle();
          bundle.putString("Package Name", app.getPackageName());
          bundle.putString("Override option", "Sound&Vibration");
          firebase.logEvent("post_score", bundle);
          return Unit.INSTANCE;
        } else {
          return (Unit) null;
        }
      }
    })).subscribeOn(Schedulers.io()).subscribe();

  }

  // Stream 5 is the notification stream; its volume is saved before muting and restored afterwards.
  private final synchronized void muteStream(boolean enabled) {
    // Overlapping mutes share one saved volume. Example: the first mute at volume 5 stores 5 and
    // sets 0; a second mute reads 0 and changes nothing; the first unmute restores 5; the second
    // finds volumeMuted false and does nothing. The method is synchronized because SoundTask
    // unmutes from its background thread.
    if (this.volumeMuted && !enabled) {
      this.volumeMuted = false;
      AudioManager audioManager = this.mAudioManager;
      audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, this.savedVolume, 0);
    } else if (enabled) {
      AudioManager audioManager = this.mAudioManager;
      int userVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
      if (userVolume != 0) {
        volumeMuted = true;
        this.savedVolume = userVolume;
        audioManager = this.mAudioManager;
        // Flags 0 means no volume UI is shown while muting.
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0 , 0);
      }
    }

  }

  /**
   * Sound override: a short buzz always, then the replacement sound when isSilentMode is false;
   * the analytics event is sent only when the sound is played.
   */
  private final void playSoundOnly(final BlockedApp app, final Notification notification) {
    Vibrator mVibrator = ContextExtensionsKt.getVibrator((Context)this);
    VibratorKt.vibrate(mVibrator);
    if (!this.isSilentMode()) {
      Uri soundUri;
      if (app.isDefaultSound()) {
        if (this.soundDefault.equals(AppSettings.Companion.getDefaultSoundUri())) {
          soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
          soundUri = Uri.parse(this.soundDefault);
        }
      } else {
        soundUri = Uri.parse(app.getSoundUri());
      }

      SoundTask mSoundTask = new SoundTask(notification, soundUri);
      mSoundTask.execute();
      Completable.fromCallable((Callable)(new Callable<Object>() {
        @Override
        public final Unit call() {
          FirebaseAnalytics firebase = mFirebaseAnalytics;
          if(firebase != null) {
            Bundle bundle = new Bundle();
            bundle.putString("Package Name", app.getPackageName());
            bundle.putString("Override option", "Sound only");
            firebase.logEvent("post_score", bundle);
            return Unit.INSTANCE;
          } else {
            return (Unit) null;
          }
        }
      })).subscribeOn(Schedulers.io()).subscribe();
    }

  }

  /**
   * Reruns loadApps when the invalidate action is broadcast; registered in onCreate with its own
   * filter.
   */
  private final class InvalidateReceiver extends BroadcastReceiver {
    private final IntentFilter filter;

    public final IntentFilter getFilter() {
      return this.filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The action is checked again so that only the invalidate action triggers a reload.
      if (NotificationsControlService.Companion.getInvalidateAction().equals(action)) {
        loadApps();
      }
    }

    public InvalidateReceiver() {
      IntentFilter intentFilter = new IntentFilter();
      this.filter = intentFilter;
      intentFilter.addAction(NotificationsControlService.Companion.getInvalidateAction());
    }
  }

  /**
   * AsyncTask that keeps the notification stream muted for the duration of a notification's own
   * sound. onPreExecute runs on the thread that calls execute and mutes; doInBackground sleeps;
   * onPostExecute unmutes on the main thread.
   */
  private final class MuteTask extends AsyncTask<Void, Void, Void> {
    private long delayMillis;
    private final Notification notification;

    @Override
    protected void onPreExecute() {
      muteStream(true);
      // The sound duration is measured only when the storage permission is granted. Otherwise
      // delayMillis stays 0 and the stream is unmuted right after the background step.
      if (ContextExtensionsKt.hasPermission((Context)NotificationsControlService.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.delayMillis = NotificationSoundKt.getSoundDuration(this.notification, (Context)NotificationsControlService.this);
      }

    }

    @Override
    public Void doInBackground(Void... voids) {
      return this.delayInBackground(voids);
    }

    @Override
    public void onPostExecute(Void result) {
      this.restoreVolume(result);
    }

    protected void restoreVolume(Void voids) {
      muteStream(false);
    }

    protected Void delayInBackground(Void... voids) {
      // Zero means no sleep. An interrupt ends the wait early, and onPostExecute still restores
      // the volume.
      if (this.delayMillis != 0L) {
        try {
          Thread.sleep(this.delayMillis);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      return (Void)null;
    }

    public MuteTask(Notification notification) {
      super();
      this.notification = notification;
    }
  }

  /**
   * AsyncTask that plays a replacement sound on the shared MediaPlayer. The constructor mutes and
   * measures the notification's own sound; the background step waits that long, unmutes, then
   * plays.
   */
  private final class SoundTask extends AsyncTask<Void, Void, Void> {
    private final Uri soundUri;
    private long delayMillis;

    @Override
    public void onPostExecute(Void result) {
      this.restoreVolume(result);
    }

    protected void restoreVolume(Void voids) {
      muteStream(false);
    }

    @Override
    public Void doInBackground(Void... voids) {
      return this.playSoundInBackground(voids);
    }

    protected Void playSoundInBackground(Void... voids) {
      // Without the storage permission nothing is played, and the stream muted in the constructor
      // is unmuted only by onPostExecute.
      if (ContextExtensionsKt.hasPermission((Context)NotificationsControlService.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        if (this.delayMillis != 0L) {
          try {
            Thread.sleep(this.delayMillis);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        // Unmute before playing: the player uses the notification stream, which would be silent at
        // 0. The unmute in onPostExecute then finds nothing to restore unless another task muted
        // in between.
        muteStream(false);

        try {
          // reset comes first because the player is shared and may still hold the previous sound;
          // prepare is the blocking call and runs here on the background thread.
          mediaPlayer.reset();
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
          mediaPlayer.setDataSource(NotificationsControlService.this.getApplicationContext(), this.soundUri);
          mediaPlayer.prepare();
          mediaPlayer.start();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      return (Void)null;
    }

    public SoundTask(Notification notification, Uri soundUri) {
      super();
      this.soundUri = soundUri;
      // Muting happens in the constructor, so it runs on the constructing thread before execute is
      // called.
      muteStream(true);
      if (ContextExtensionsKt.hasPermission((Context)NotificationsControlService.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.delayMillis = NotificationSoundKt.getSoundDuration(notification, (Context)NotificationsControlService.this);
      }

    }
  }

  /**
   * Posts the LED notification when the screen turns off and cancels it when the screen turns on;
   * screenOff records that a screen-off event was handled.
   */
  private final class ScreenReceiver extends BroadcastReceiver {
    private boolean screenOff;
    private final IntentFilter filter = new IntentFilter();

    public final IntentFilter getFilter() {
      return this.filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action;
      if (intent != null) {
        action = intent.getAction();
      } else {
        action = null;
      }

      if (action != null) {
        // Switches on the action's hash and confirms each case with equals, so another string with
        // the same hash falls through to break.
        switch(action.hashCode()) {
        case -2128145023:
          if (action.equals("android.intent.action.SCREEN_OFF")) {
            // While the screen is off, post a lights-only notification for the last allowed app.
            Completable.fromCallable((Callable)(new Callable<Object>() {
              @Override
              public final Unit call() {
                LedMode ledMode = null;
                BlockedApp app = lastPostedApp;
                // With no remembered app nothing is posted, but the completion action below still
                // runs and sets screenOff.
                if (app != null) {
                  NotificationCompat.Builder ledNotificationBuilder = new NotificationCompat.Builder(NotificationsControlService.this, Companion.getLedChannelId()).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(NotificationsControlService.this.getString(R.string.led_control)).setContentText(NotificationsControlService.this.getString(R.string.led_control_notification)).setPriority(NotificationCompat.PRIORITY_DEFAULT);
                  BlockedApp currentApp = lastPostedApp;
                  if (currentApp != null) {
                    ledMode = currentApp.getLedMode();
                  }
                  if (ledMode != null) {
                    switch (ledMode) {
                      case OFF:
                        ledNotificationBuilder.setLights(0, 0, 0);
                        break;
                      case ON:
                        // ON keeps the LED lit with 1000 ms on and 0 ms off; BLINK alternates 1000
                        // ms on and 1000 ms off.
                        ledNotificationBuilder.setLights(app.getLedColor().getArgb(), 1000, 0);
                        break;
                      case BLINK:
                        ledNotificationBuilder.setLights(app.getLedColor().getArgb(), 1000, 1000);
                        break;
                      default:
                        break;
                    }
                  }
                  Notification ledNotification = ledNotificationBuilder.build();
                  ledNotification.flags |= Notification.FLAG_SHOW_LIGHTS;

                  // Posting under the fixed LED id replaces any earlier LED notification instead
                  // of adding another.
                  mNotificationManager.notify(Companion.getLedNotificationId(), ledNotification);
                  return Unit.INSTANCE;
                } else {
                  return (Unit) null;
                }
              }
            })).subscribeOn(Schedulers.computation()).subscribe((Action) (new Action() {
              @Override
              public final void run() {
                // Runs after the post on the computation scheduler; SCREEN_ON cancels only once
                // this flag is set.
                ScreenReceiver.setScreenOff(ScreenReceiver.this, true);
              }
            }));
          }
          break;
        case -1454123155:
          // A SCREEN_ON before any handled SCREEN_OFF cancels nothing; after one, the LED
          // notification is cancelled and the flag cleared.
          if (action.equals("android.intent.action.SCREEN_ON") && this.screenOff) {
            mNotificationManager.cancel(Companion.getLedNotificationId());
            this.screenOff = false;
          }
          break;
        default:
          break;
        }
      }

    }

    /**
     * Static setter that lets the inner Action write screenOff.
     */
    public static final void setScreenOff(ScreenReceiver receiver, boolean screenOff) {
      receiver.screenOff = screenOff;
    }

    /**
     * Only these two actions reach onReceive; the receiver is registered with this filter in
     * onCreate.
     */
    public ScreenReceiver() {
      this.filter.addAction("android.intent.action.SCREEN_OFF");
      this.filter.addAction("android.intent.action.SCREEN_ON");
    }
  }

  /**
   * Holds static accessors for the service's constants. The DefaultConstructorMarker constructor argument is
   * ignored.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Three of the four getters are private and serve only the service's own code;
     * getInvalidateAction is the public one.
     */
    private final String getTagName() {
      return NotificationsControlService.getTagName();
    }

    private final String getLedChannelId() {
      return NotificationsControlService.getLedChannelId();
    }

    private final int getLedNotificationId() {
      return NotificationsControlService.getLedNotificationId();
    }

    public final String getInvalidateAction() {
      return NotificationsControlService.getInvalidateAction();
    }
  }
}
