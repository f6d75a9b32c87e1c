/*
 * Hosts one fragment container, R.id.fragment_main. onCreate fills it with the blocking apps list,
 * and the AppSelectionListener callbacks swap in the history or edit fragments on the back stack,
 * which onBackPressed pops. On first run, a notification access dialog is shown, and its callback
 * marks first run done and then checks the storage permission. Later runs check that permission in
 * onStart instead. The rationaleDialog field is shared by checkStoragePermission, which sets it,
 * and onStop, which dismisses and clears it. onResume starts old notification cleanup on the io
 * scheduler, with errors sent to ErrorReporter.
 */
package org.zenrodex.denotify;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.List;
import java.util.concurrent.Callable;

import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.BlockedApp;
import org.zenrodex.denotify.service.NotificationsControlService;
import org.zenrodex.denotify.settings.AppSettings;
import org.zenrodex.denotify.ui.DialogFactory;
import org.zenrodex.denotify.ui.adapter.AppRegistry;
import org.zenrodex.denotify.ui.fragment.AppEditFragment;
import org.zenrodex.denotify.ui.fragment.AppSelectionListener;
import org.zenrodex.denotify.ui.fragment.BlockingAppsFragment;
import org.zenrodex.denotify.ui.fragment.NotificationsHistoryFragment;
import org.zenrodex.denotify.ui2.ContextExtensionsKt;

/**
 * Main Activity, displays the main fragments.
 */
public final class DenotifyActivity extends AppCompatActivity implements AppSelectionListener {

  /**
   * Read through Companion.getPermissionRequestCode; both permission request paths use it, and
   * onRequestPermissionsResult compares against it.
   */
  private static int storagePermissionRequestCode = 2;
  public static final Companion companion = new Companion(null);
  /**
   * Non-null only while a rationale dialog shown by checkStoragePermission has not yet been
   * cleared in onStop.
   */
  private MaterialDialog rationaleDialog;

  /**
   * Below API 23 (M), permissions are granted at install, so there is nothing to request at
   * runtime; an already granted permission also ends the check.
   */
  private final void checkStoragePermission() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
      if (ContextExtensionsKt.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
          return;

        // When the system asks for a rationale, the request is deferred to the dialog's positive
        // button through StoragePermissionCallback; otherwise it is requested directly.
        if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE"))
          rationaleDialog = new MaterialDialog.Builder(this).title(R.string.storage_permission).content(Html.fromHtml(getString(R.string.storage_permission_description))).positiveText(R.string.ok).onPositive(new StoragePermissionCallback()).show();
      else {
          this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, companion.getPermissionRequestCode());
        }
  }

  @Override
  public  void removeApps(List<BlockedApp> apps) {
      // The edit screen's "remove": takes the apps out of the list and the database, as the main screen's remove does.
      AppRegistry.INSTANCE.removeApps(apps);
      // The in-memory registry is updated at once on the calling thread, while the database delete
      // runs on the io scheduler. Only after it completes is the service's invalidate action
      // broadcast, and a failed delete goes to ErrorReporter with no broadcast.
      Completable.fromAction(() -> DenotifyDatabase.PROVIDER.getDatabase(this).deleteApps(apps)).subscribeOn(Schedulers.io()).subscribe(() -> sendBroadcast(new Intent(NotificationsControlService.Companion.getInvalidateAction())), ErrorReporter.instance);
  }

  @Override
  public  void showHistory(BlockedApp app) {
      // Opens the notification history. A null app passes no package
      // name argument; otherwise the package name is passed.
      if(app==null){
          // addToBackStack lets onBackPressed pop back to the fragment being replaced.
          this.getFragmentManager().beginTransaction().replace(R.id.fragment_main, (Fragment)(new NotificationsHistoryFragment()), NotificationsHistoryFragment.Companion.getTag()).addToBackStack((String)null).commit();
      }else{
          Bundle args = new Bundle();
          NotificationsHistoryFragment fragment = new NotificationsHistoryFragment();

          // Read by NotificationsHistoryFragment under its EXTRA_APP_PACKAGE key.
          args.putString(NotificationsHistoryFragment.Companion.getEXTRA_APP_PACKAGE(), app.getPackageName());
          fragment.setArguments(args);

          this.getFragmentManager().beginTransaction().replace(R.id.fragment_main, (Fragment)(fragment), NotificationsHistoryFragment.Companion.getTag()).addToBackStack((String)null).commit();
      }
  }

  @Override
  public  void editApp(BlockedApp appPackage) {
      // The container is made visible before the edit fragment replaces its content.
      View view = this.findViewById(R.id.fragment_main);
      AppEditFragment fragment = new AppEditFragment();
      fragment.setAppPackage(appPackage);
      view.setVisibility(View.VISIBLE);
      this.getFragmentManager().beginTransaction().replace(R.id.fragment_main, (Fragment)fragment, AppEditFragment.Companion.getFragmentTagKey()).addToBackStack((String)null).commit();
    }

  @Override
  public  void onBackPressed() {
      // Pops a shown history or edit fragment first, and uses the default back handling only once
      // the stack is empty.
      if(this.getFragmentManager().getBackStackEntryCount() > 0) {
          this.getFragmentManager().popBackStack();
      } else {
          super.onBackPressed();
      }

  }

  @Override
  protected  void onCreate( Bundle savedInstanceState) {
      // Reports the launcher activity's onCreate time to the Firebase Performance app start trace,
      // before super.onCreate runs.
      AppStartTrace.setLauncherActivityOnCreateTime("org.zenrodex.denotify.DenotifyActivity");
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_denotify);
      // A null bundle means a fresh start. On recreation, the fragment manager restores the shown
      // fragments itself, and replacing them here would discard that state.
      if(savedInstanceState == null) {
          this.getFragmentManager().beginTransaction().replace(R.id.fragment_main, (Fragment)(new BlockingAppsFragment()), BlockingAppsFragment.Companion.getTag()).commit();
      }

    // The storage permission check waits until this dialog is answered, because
    // NotificationAccessCallback calls it after marking first run done.
    if(AppSettings.Companion.getInstance(this).isFirstRun()) {
        DialogFactory.INSTANCE.createNotificationsAccessDialog(this).onAny(new NotificationAccessCallback()).show();
    }
  }

  @Override
  public  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Results for the storage request are accepted without action, whether granted or denied;
      // only other request codes reach super.
      if(requestCode != companion.getPermissionRequestCode()) {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

  }

  @Override
  protected  void onResume() {
      AppStartTrace.setLauncherActivityOnResumeTime("org.zenrodex.denotify.DenotifyActivity");
      super.onResume();
      // Removes old notifications in the background.
      Completable.fromCallable((Callable) new Callable<Object>() {
          // Runs on each resume, on the io scheduler, with the removal age read from settings at
          // that time. The callable returns Unit only to fit fromCallable, completion goes to the
          // no-op EmptyAction, and failures go to ErrorReporter.
          public final void cleanupOldNotifications() {
              DenotifyDatabase.PROVIDER.getDatabase(DenotifyActivity.this).applyCleanupPeriod(AppSettings.Companion.getInstance(DenotifyActivity.this).getRemovalAge());
          }

          @Override
          public Object call() {
              this.cleanupOldNotifications();
              return Unit.INSTANCE;
          }
      }).subscribeOn(Schedulers.io()).subscribe((Action)EmptyAction.instance, (Consumer)ErrorReporter.instance);
    }

  @Override
  protected  void onStart() {
      AppStartTrace.setLauncherActivityOnStartTime("org.zenrodex.denotify.DenotifyActivity");
      super.onStart();
      // Skipped on first run, so that the permission prompt does not overlap the notification
      // access dialog shown from onCreate.
      if(!AppSettings.Companion.getInstance(this).isFirstRun()) {
          this.checkStoragePermission();
      }

  }

  @Override
  protected  void onStop() {
      // Dismissed and cleared on stop, so no rationale dialog outlives the visible activity; the
      // next onStart may show a new one.
      MaterialDialog dialog = this.rationaleDialog;
      if(dialog != null) {
          dialog.dismiss();
      }

      this.rationaleDialog = null;
      super.onStop();
    }

  public static final class Companion {

    public final int getPermissionRequestCode() {
      return DenotifyActivity.storagePermissionRequestCode;
    }

    private  Companion() {
    }

    /**
     * Only delegates to the private constructor; the marker argument is ignored.
     */
    public  Companion( DefaultConstructorMarker constructorMarker) {
      this();
    }
  }

  /**
   * Attached with onAny, so it runs for every button.
   */
  final class NotificationAccessCallback implements MaterialDialog.SingleButtonCallback {
    @Override
    public final void onClick(MaterialDialog dialog,  DialogAction which) {
        // Only the positive button opens the notification listener settings screen.
        switch(which) {
            case POSITIVE:
                dialog.getContext().startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                break;
            default:
                break;
        }
        // Every button, including a negative one, ends the first run, so the dialog is not shown
        // again and onStart will check storage permission from then on.
        Context context = dialog.getContext();
        AppSettings.Companion.getInstance(context).markFirstRunDone();
        checkStoragePermission();
    }
  }

  /**
   * Attached to the rationale dialog's positive button only, so dismissing the dialog another way
   * requests nothing.
   */
  final class StoragePermissionCallback implements MaterialDialog.SingleButtonCallback {
    @Override
    public final void onClick( MaterialDialog dialog,  DialogAction which) {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        int requestCode = companion.getPermissionRequestCode();
        DenotifyActivity.this.requestPermissions(permissions, requestCode);
    }
  }
}
