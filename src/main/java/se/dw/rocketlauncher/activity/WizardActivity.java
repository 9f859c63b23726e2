package se.dw.rocketlauncher.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.FakeHome;

/**
 * Welcome screen shown by Main on the first launch and from the menu's "reset": explains the
 * dialpad, offers to make this the default home app and marks the first launch as done.
 */
public class WizardActivity extends AppCompatActivity {

    private View defaultHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        defaultHome = findViewById(R.id.wizard_defaulthome);
        defaultHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FakeHome.showChooser(WizardActivity.this);
            }
        });

        findViewById(R.id.wizard_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.get().getSharedPreferences().edit().putBoolean("firstlaunch", true).apply();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only offered while another app is the default home.
        defaultHome.setVisibility(FakeHome.isMyLauncherDefault(this) ? View.GONE : View.VISIBLE);
    }
}
