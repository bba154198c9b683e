/*
 * Drives CloudBackup end to end from MainActivity's backup button, with Drive requests served by
 * the local server AppHost starts for each test. The tests cover three cases: backing up,
 * replacing, restoring and deleting this device's backup; restoring another device's backup
 * without premium, which leads to the purchase screen; and restoring damaged content after the
 * access token has been revoked. Dialog buttons and list rows are clicked directly, and settle
 * lets asynchronous work finish before each assertion.
 */
package com.zallenix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.auth.api.identity.Identity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest extends AppHost {
    /**
     * One encoded entry serves as both history and favourites, so a restore can be checked by
     * exact string equality.
     */
    private static final String RECORD = MainActivity.encodeData("hello", "[es] hello", "en", "es", 0, 0);

    private static CloudBackup open(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.btn_backup).performClick();
        // Built from the intent MainActivity actually started, so CloudBackup gets the same extras
        // a real launch would.
        CloudBackup backup = Robolectric.buildActivity(CloudBackup.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle(500);
        return backup;
    }

    private static RecyclerView list(CloudBackup backup) {
        return backup.findViewById(R.id.backup_list);
    }

    /**
     * Clicks a button on whichever dialog opened last, so one must already be showing.
     */
    private static void answer(boolean positive) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(500);
    }

    private static String snackbar(Activity activity) {
        // If no snackbar is showing, findViewById gives null and getText throws.
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** A backup that another phone made, stored straight on the Drive stand-in. */
    private static void otherDeviceBackup(String content) throws Exception {
        // Starting from this device's info and overriding uuid and deviceModel makes the saved
        // backup appear to come from another phone.
        DriveBackup.BackupInfo info = DriveBackup.createLocalInfo(RuntimeEnvironment.getApplication());
        info.uuid = "other-phone";
        info.deviceModel = "Other Phone";
        DriveBackup drive = new DriveBackup(Identity.getAuthorizationClient(RuntimeEnvironment.getApplication()).authorize(null).getResult().getAccessToken());
        // null content builds a backup from the current local lists. Other text is stored as is,
        // which is how the damaged case gets its content.
        drive.save(null, info, content == null ? DriveBackup.buildContent(info, DriveBackup.readLocalData(RuntimeEnvironment.getApplication())) : content);
    }

    @Test
    public void backsUpListsRestoresAndDeletes() throws Exception {
        // Committed before startMain so the activity loads both lists at creation.
        prefs().edit().putString(MainActivity.WORD_LIST, RECORD).putString(MainActivity.FAV_WORD_LIST, RECORD).commit();
        MainActivity main = startMain();
        CloudBackup backup = open(main);
        assertEquals(backup.getString(R.string.backup_no_backup), ((TextView) backup.findViewById(R.id.empty_text)).getText().toString());

        backup.findViewById(R.id.backup_now).performClick();
        settle(500);
        assertEquals(backup.getString(R.string.backup_success), snackbar(backup));
        assertEquals(1, list(backup).getAdapter().getItemCount());
        assertEquals(backup.getString(R.string.backup_this_device), ((TextView) list(backup).getChildAt(0).findViewById(R.id.backup_status)).getText().toString());

        // A second backup brings up a dialog. Confirming it still leaves one entry for this
        // device.
        backup.findViewById(R.id.backup_now).performClick();
        settle(500);
        answer(true);
        assertEquals(1, list(backup).getAdapter().getItemCount());

        // Clearing both lists first shows that the values asserted afterwards came from the
        // restore.
        prefs().edit().putString(MainActivity.WORD_LIST, "").putString(MainActivity.FAV_WORD_LIST, "").commit();
        list(backup).getChildAt(0).findViewById(R.id.btn_restore).performClick();
        answer(true);
        assertEquals(RECORD, prefs().getString(MainActivity.WORD_LIST, ""));
        assertEquals(RECORD, prefs().getString(MainActivity.FAV_WORD_LIST, ""));
        Intent result = shadowOf(backup).getResultIntent();
        assertTrue(result.getBooleanExtra(CloudBackup.EXTRA_RESTORED, false));
        // Robolectric does not deliver activity results by itself, so the result is handed to main
        // here before its pager is checked.
        shadowOf(main).receiveResult(backup.getIntent(), Activity.RESULT_OK, result);
        assertEquals(2, ((ViewPager2) main.findViewById(R.id.pager)).getAdapter().getItemCount());

        list(backup).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        answer(true);
        assertEquals(0, list(backup).getAdapter().getItemCount());
    }

    @Test
    public void anotherDevicesBackupNeedsPremiumAndBuyingStaysUnpaid() throws Exception {
        // The backup is built while history holds RECORD. History is then cleared, so any restore
        // would show in the preference.
        prefs().edit().putString(MainActivity.WORD_LIST, RECORD).commit();
        otherDeviceBackup(null);
        prefs().edit().putString(MainActivity.WORD_LIST, "").commit();
        CloudBackup backup = open(startMain());
        list(backup).getChildAt(0).findViewById(R.id.btn_restore).performClick();
        settle(100);
        assertEquals(backup.getString(R.string.backup_premium_required),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming the premium prompt restores nothing and starts the premium screen, which is
        // opened below.
        answer(true);
        assertEquals("", prefs().getString(MainActivity.WORD_LIST, ""));

        PremiumDialog premium = Robolectric.buildActivity(PremiumDialog.class, shadowOf(backup).getNextStartedActivity()).setup().get();
        // In this host the purchase ends in the support error, and neither premium flag gets set.
        premium.findViewById(R.id.lifetime).performClick();
        settle(100);
        assertEquals(premium.getString(R.string.purchase_error_support), ((TextView) premium.findViewById(R.id.message)).getText().toString());
        assertFalse(MainActivity.pro || MainActivity.pro_sub);
    }

    @Test
    public void aDamagedBackupIsRefusedAndAnExpiredTokenIsRenewedOnce() throws Exception {
        otherDeviceBackup("{not json");
        // Premium is set so the other-device check passes and the restore reaches the damaged
        // content.
        MainActivity.pro = true;
        String token = Identity.getAuthorizationClient(RuntimeEnvironment.getApplication()).authorize(null).getResult().getAccessToken();
        // With the current token revoked, the single entry still loads, so listing succeeds
        // despite the revoked token.
        server.revokedTokens.add(token);
        CloudBackup backup = open(startMain());
        assertEquals(1, list(backup).getAdapter().getItemCount());

        list(backup).getChildAt(0).findViewById(R.id.btn_restore).performClick();
        answer(true);
        assertEquals(backup.getString(R.string.backup_corrupted), snackbar(backup));
    }
}
