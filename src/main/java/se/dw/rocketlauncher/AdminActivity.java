package se.dw.rocketlauncher;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Device admin receiver (policy force-lock, res/xml/device_admin.xml) that lets the "lock screen"
 * gesture turn the screen off.
 */
public class AdminActivity extends DeviceAdminReceiver {

    /**
     * Locks the screen when the admin is active, otherwise asks for the admin rights first and
     * locks once they are granted. Has no UI of its own.
     */
    public static class Controller extends Activity {

        private static final int REQUEST_ADMIN = 1;

        private DevicePolicyManager dpm;
        private ComponentName admin;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            admin = new ComponentName(this, AdminActivity.class);

            if (dpm.isAdminActive(admin)) {
                dpm.lockNow();
                finish();
            } else if (savedInstanceState == null) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_description));
                startActivityForResult(intent, REQUEST_ADMIN);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_ADMIN && resultCode == RESULT_OK && dpm.isAdminActive(admin)) {
                dpm.lockNow();
            }
            finish();
        }
    }
}
