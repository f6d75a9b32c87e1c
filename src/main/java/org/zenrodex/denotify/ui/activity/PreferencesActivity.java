/*
 * Hosts the app's preference screen: the activity inflates its layout, makes the toolbar's
 * navigation icon act as Back, and places an AppPrefsFragment in the main container. Each of
 * onCreate, onStart and onResume first reports its time to the Firebase Performance app-start
 * trace under this class's name, and then calls the superclass.
 */
package org.zenrodex.denotify.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.google.firebase.perf.metrics.AppStartTrace;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.ui.fragment.AppPrefsFragment;

public final class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate, so the timestamp comes before the framework's own
        // creation work.
        AppStartTrace.setLauncherActivityOnCreateTime(PreferencesActivity.this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar);
        // findById can return null when the layout has no toolbar view, so the Back listener is
        // set only when one exists.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    PreferencesActivity.this.onBackPressed();
                }
            });
        }
        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment it already holds and a second replace would rebuild it needlessly.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_main, new AppPrefsFragment(), AppPrefsFragment.companion.getFragmentTag()).commit();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(PreferencesActivity.this.getClass().getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(PreferencesActivity.this.getClass().getName());
        super.onStart();
    }

}
