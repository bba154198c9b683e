/*
 * Lists, creates, restores and deletes this app's backups in Google Drive, and shows them with
 * this device's backups first. Each user action is wrapped in a DriveTask and passed to
 * runWithDrive, which checks the network, shows progress and asks the Identity API for the
 * DriveBackup scope. When consent is needed it launches authLauncher, and pendingTask carries the
 * task across that round trip. execute then runs the task on one background thread with a
 * DriveBackup built from the access token, and results come back to the main thread through onUi.
 * The loading flag blocks a second action while one is running, and an auth failure clears the
 * token and retries once.
 */
package com.zallenix.translator;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudBackup extends AppCompatActivity {

    /**
     * Contract for one Drive action. run executes on the executor thread, so on success it must
     * post its UI work through onUi and call hideProgress itself. onError runs on the main thread
     * after fail has already called hideProgress. usesLoadingDialog chooses a blocking
     * ProgressDialog (true) or the inline spinner (false).
     */
    private interface DriveTask {
        void run(DriveBackup drive) throws Exception;

        void onError(Exception error);

        default boolean usesLoadingDialog() {
            return false;
        }
    }

    /**
     * One thread, so Drive calls run strictly one after another; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ActivityResultLauncher<IntentSenderRequest> authLauncher;
    /**
     * pendingTask and pendingRetry hold the task and its retry flag while the consent screen is
     * open; the authLauncher callback reads them and clears pendingTask.
     */
    private DriveTask pendingTask;
    private boolean pendingRetry = false;

    private String localUUID;
    private String localModel;
    /**
     * True from showProgress until hideProgress; runWithDrive, the row click handlers and the
     * buttons all check it to prevent overlapping actions.
     */
    private boolean loading = false;

    /**
     * Backing list for the adapter, rebuilt by updateList with this device's entries ahead of the
     * others.
     */
    private final ArrayList<DriveBackup.BackupInfo> backups = new ArrayList<>();
    private BackupAdapter adapter;

    private ProgressDialog progressDialog;

    /**
     * Boolean extra set in the result Intent after a successful restore, so the caller can reload
     * its data.
     */
    public static final String EXTRA_RESTORED = "restored";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked unless the large layout inflates to a view or the activity is in
        // multi-window mode; if inflation throws, is_large stays false and portrait is locked.
        boolean is_large = false;
        try {
            LayoutInflater inflater = getLayoutInflater();
            is_large = inflater.inflate(R.layout.large, null) != null;
        } catch (Exception e) {}
        boolean win = isInMultiWindowMode();
        if (!is_large && !win)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.cloud_backup);
        MainActivity.applyEdgeToEdge(this, (View) findViewById(R.id.content_area).getParent(), findViewById(R.id.content_area), true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.cloud_backup);

        // Compared with each backup's uuid and deviceModel to mark "this device" rows, to group
        // the list and to decide whether a restore needs premium.
        localUUID = DriveBackup.getUUID(this);
        localModel = DriveBackup.getDeviceModel();
        adapter = new BackupAdapter();
        RecyclerView list = findViewById(R.id.backup_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // Must be registered in onCreate, before the activity starts, as the Activity Result API
        // requires. A null pendingTask means nothing is waiting, so the result is ignored. On
        // RESULT_OK the token is read from the returned Intent and the same task continues with
        // its original retry flag; on cancel, or if the token can't be read, progress is cleared.
        authLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        DriveTask task = pendingTask;
                        pendingTask = null;
                        if (task == null)
                            return;
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            try {
                                AuthorizationResult ar = Identity.getAuthorizationClient(CloudBackup.this)
                                        .getAuthorizationResultFromIntent(result.getData());
                                execute(ar.getAccessToken(), task, pendingRetry);
                            } catch (Exception e) {
                                hideProgress();
                                showEmptyState();
                                showMessage(R.string.backup_sign_in_failed);
                            }
                        } else {
                            hideProgress();
                            showEmptyState();
                        }
                    }
                });

        findViewById(R.id.backup_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {backupNow();}
        });
        findViewById(R.id.empty_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {loadBackups();}
        });

        // Lists backups as soon as the screen opens; this may show the consent screen straight
        // away.
        loadBackups();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // shutdownNow interrupts a running task; any UI work it still posts is dropped by the
        // finishing/destroyed check in onUi.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Uses the inline spinner (the default usesLoadingDialog). On failure the "tap to load" text
     * appears, but only if the list is still empty.
     */
    private void loadBackups() {
        runWithDrive(new DriveTask() {
            @Override
            public void run(DriveBackup drive) throws Exception {
                ArrayList<DriveBackup.BackupInfo> result = drive.list(getPackageName());
                onUi(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        updateList(result);
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                showEmptyState();
                showMessage(R.string.backup_load_failed);
            }
        });
    }

    private void backupNow() {
        backupNow(null);
    }

    /**
     * Two-pass backup. The first call passes null, so if Drive already holds a backup with this
     * device's uuid, the user is asked to confirm. Confirming calls this method again with that
     * fileId, and the check then passes, so the existing file is passed to save. Example: the list
     * holds fileId "a" for this uuid; the first pass shows the dialog, and the second pass with
     * "a" reaches save("a", ...).
     */
    private void backupNow(String confirmedFileId) {
        runWithDrive(new DriveTask() {
            @Override
            public void run(DriveBackup drive) throws Exception {
                DriveBackup.BackupInfo info = DriveBackup.createLocalInfo(CloudBackup.this);
                String content = DriveBackup.buildContent(info, DriveBackup.readLocalData(CloudBackup.this));
                ArrayList<DriveBackup.BackupInfo> list = drive.list(getPackageName());
                String existing = null;
                // Only the first matching entry is used, because existing is assigned only while
                // it is still null.
                for (DriveBackup.BackupInfo item : list) {
                    if (info.uuid.equals(item.uuid) && existing == null)
                        existing = item.fileId;
                }
                // The list is fetched again on the confirmed pass; if the first match is now a
                // different file, the user is asked again instead of writing.
                if (existing != null && !existing.equals(confirmedFileId)) {
                    final String fileId = existing;
                    onUi(() -> {
                        // Clears loading before the dialog opens; otherwise the confirmed
                        // backupNow would be dropped by the loading guard in runWithDrive.
                        hideProgress();
                        new AlertDialog.Builder(CloudBackup.this, R.style.AlertDialogTheme)
                                .setTitle(R.string.backup_replace_title)
                                .setMessage(R.string.backup_replace_confirm)
                                .setPositiveButton(R.string.confirm, (d, w) -> {
                                    backupNow(fileId);
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    });
                    return;
                }
                // At this point existing is either null (no backup from this device was found) or
                // equal to confirmedFileId.
                drive.save(existing, info, content);
                ArrayList<DriveBackup.BackupInfo> result = drive.list(getPackageName());
                onUi(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        updateList(result);
                        showMessage(R.string.backup_success);
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                showMessage(R.string.backup_failed);
            }

            @Override
            public boolean usesLoadingDialog() {return true;}
        });
    }

    /**
     * Order of checks: ignore taps while busy, refuse a schema newer than 1, then gate
     * cross-device restores behind premium, and only then ask for confirmation.
     */
    private void onRestoreClick(DriveBackup.BackupInfo info) {
        if (loading)
            return;
        if (info.schema > 1) {
            showMessage(R.string.backup_need_update); // 备份版本只能前向兼容
            return;
        }
        // Counts as the same device if either the install uuid or the model string matches. For
        // example, a backup from another install on an identical model needs no premium.
        boolean same = localUUID.equals(info.uuid) || localModel.equals(info.deviceModel);
        if (!same && !MainActivity.pro && !MainActivity.pro_sub) {
            new AlertDialog.Builder(CloudBackup.this, R.style.AlertDialogTheme)
                    .setTitle(R.string.premium_membership)
                    .setMessage(R.string.backup_premium_required)
                    .setPositiveButton(R.string.get_premium, (d, w) -> {
                        Intent intent = new Intent(CloudBackup.this, PremiumDialog.class);
                        // The PremiumDialog "target" extra is "ads".
                        intent.putExtra("target", "ads");
                        startActivity(intent);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        new AlertDialog.Builder(CloudBackup.this, R.style.AlertDialogTheme)
                .setMessage(R.string.backup_restore_confirm)
                .setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        d.dismiss();
                        restore(info);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Downloads and parses the chosen backup; a null parse result is reported as corrupted and
     * nothing is written locally. After writeLocalData succeeds, RESULT_OK is set with
     * EXTRA_RESTORED, but the activity stays open.
     */
    private void restore(DriveBackup.BackupInfo info) {
        runWithDrive(new DriveTask() {
            @Override
            public void run(DriveBackup drive) throws Exception {
                DriveBackup.BackupData data = DriveBackup.parseContent(drive.download(info.fileId), getPackageName());
                if (data == null) {
                    onUi(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            showMessage(R.string.backup_corrupted);
                        }
                    });
                    return;
                }
                DriveBackup.writeLocalData(CloudBackup.this, data);
                onUi(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        showMessage(R.string.backup_restore_success);
                        // 通知调用方数据已恢复
                        Intent result = new Intent();
                        result.putExtra(EXTRA_RESTORED, true);
                        setResult(Activity.RESULT_OK, result);
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                showMessage(R.string.backup_restore_failed);
            }

            @Override
            public boolean usesLoadingDialog() {return true;}
        });
    }

    /**
     * Asks for confirmation, then deletes the file and reloads the list in the same background
     * task. The inline spinner is shown, not the dialog.
     */
    private void onDeleteClick(DriveBackup.BackupInfo info) {
        if (loading)
            return;
        new AlertDialog.Builder(CloudBackup.this, R.style.AlertDialogTheme)
                .setMessage(R.string.backup_delete_confirm)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        d.dismiss();
                        runWithDrive(new DriveTask() {
                            @Override
                            public void run(DriveBackup drive) throws Exception {
                                drive.delete(info.fileId);
                                ArrayList<DriveBackup.BackupInfo> result = drive.list(getPackageName());
                                onUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        updateList(result);
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception error) {
                                showMessage(R.string.backup_delete_failed);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void runWithDrive(DriveTask task) {
        runWithDrive(task, false);
    }

    /**
     * The retry flag skips the loading check, because the retry after an auth error arrives while
     * loading is still true (hideProgress is not called on that path). When there is no
     * connection, progress is cleared and the "tap to load" text is shown.
     */
    private void runWithDrive(DriveTask task, boolean retry) {
        if (loading && !retry)
            return;
        if (!MainActivity.checkInternetConnection(this)) {
            hideProgress();
            showMessage(R.string.error_internet);
            showEmptyState();
            return;
        }

        // Progress starts before authorization, so both the consent screen and the network call
        // run under the busy state.
        showProgress(task.usesLoadingDialog());
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(DriveBackup.SCOPE_DRIVE_APPDATA)))
                .build();
        Identity.getAuthorizationClient(this).authorize(request)
                .addOnSuccessListener(new OnSuccessListener<AuthorizationResult>() {
                    @Override
                    public void onSuccess(AuthorizationResult result) {
                        // hasResolution means the user must grant access; the task is parked in
                        // pendingTask and resumed in the authLauncher callback.
                        if (result.hasResolution()) {
                            PendingIntent pending = result.getPendingIntent();
                            if (pending == null) {
                                hideProgress();
                                showMessage(R.string.backup_sign_in_failed);
                                return;
                            }
                            pendingTask = task;
                            pendingRetry = retry;
                            authLauncher.launch(new IntentSenderRequest.Builder(pending.getIntentSender()).build());
                        } else
                            execute(result.getAccessToken(), task, retry);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception error) {
                        hideProgress();
                        showEmptyState();
                        showMessage(R.string.backup_sign_in_failed);
                    }
                });
    }
    
    /**
     * A null token aborts with a sign-in message. On DriveBackup.AuthException the cached token is
     * cleared, and the first attempt re-enters runWithDrive on the main thread with retry=true to
     * get a fresh token. A second AuthException goes to fail, so at most one retry happens. The
     * outer catch clears progress if the executor refuses the job, for example after shutdownNow.
     */
    private void execute(String token, DriveTask task, boolean retry) {
        if (token == null) {
            hideProgress();
            showMessage(R.string.backup_sign_in_failed);
            return;
        }
        try {executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run(new DriveBackup(token));
                } catch (DriveBackup.AuthException error) {
                    try {
                        GoogleAuthUtil.clearToken(CloudBackup.this, token); // 清缓存，失效 token
                    } catch (Exception ignored) {}
                    if (!retry)
                        onUi(new Runnable() {
                            @Override
                            public void run() {runWithDrive(task, true);}
                        });
                    else
                        fail(task, error);
                } catch (Exception error) {
                    fail(task, error);
                }
            }
        });} catch (Exception e) {hideProgress();}
    }

    /**
     * Clears progress before onError so the task's error handling runs with loading already false.
     */
    private void fail(DriveTask task, Exception error) {
        onUi(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                task.onError(error);
            }
        });
    }

    /**
     * Every background-to-UI handoff goes through here, so results that arrive after the activity
     * is finishing or destroyed are dropped.
     */
    private void onUi(Runnable action) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed())
                    return;
                action.run();
            }
        });
    }

    private void showMessage(int resId) {
        Snackbar.make(findViewById(R.id.content_area), resId, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Two passes keep Drive's order within each group: this device's backups first, then the
     * others. The last-backup time is the largest createdAt among this device's entries; 0 means
     * none. Example: createdAt values 100 and 300 show 300, and no matching entries show the
     * "never" text.
     */
    private void updateList(ArrayList<DriveBackup.BackupInfo> infos) {
        backups.clear();
        for (DriveBackup.BackupInfo item : infos)
            if (localUUID.equals(item.uuid))
                backups.add(item); // 本机备份
        for (DriveBackup.BackupInfo item : infos)
            if (!localUUID.equals(item.uuid))
                backups.add(item); // 其他设备备份
        adapter.notifyDataSetChanged();

        // 本机上次备份的时间。
        long last = 0L;
        for (DriveBackup.BackupInfo item : infos)
            if (localUUID.equals(item.uuid))
                last = Math.max(last, item.createdAt);
        TextView text = findViewById(R.id.last_backup);
        text.setText(last > 0L ? getString(R.string.backup_last_time, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(last))) : getString(R.string.backup_last_never));
        text.setVisibility(View.VISIBLE);

        TextView empty = findViewById(R.id.empty_text);
        if (backups.isEmpty()) {
            empty.setText(R.string.backup_no_backup);
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when backups are listed, so a failure never hides a populated list; only the
     * empty state offers tap-to-reload.
     */
    private void showEmptyState() { // 仅在列表为空时支持点击重新加载
        if (!backups.isEmpty())
            return;
        TextView empty = findViewById(R.id.empty_text);
        empty.setText(R.string.backup_tap_to_load);
        empty.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog is created only if none is showing. setLoading runs after it, so with a dialog
     * present the inline spinner stays hidden.
     */
    private void showProgress(boolean withDialog) {
        if (withDialog && progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading_msg));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        
        setLoading(true);
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        
        setLoading(false);
    }

    /**
     * The inline spinner shows only while working without a dialog; then the list is hidden and
     * the empty text is made transparent. notifyDataSetChanged rebinds the rows so their restore
     * and delete buttons follow the loading flag.
     */
    private void setLoading(boolean working) {
        loading = working;
        boolean drawingLoader = working && progressDialog == null;
        findViewById(R.id.backup_progress).setVisibility(drawingLoader ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.backup_list).setVisibility(drawingLoader ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.empty_text).setAlpha(drawingLoader ? 0f : 1f);
        findViewById(R.id.backup_now).setEnabled(!working);
        findViewById(R.id.empty_text).setEnabled(!working);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Binds backups to rows. The click handlers capture each row's BackupInfo and route to
     * onRestoreClick and onDeleteClick, which check loading again.
     */
    private class BackupAdapter extends RecyclerView.Adapter<BackupAdapter.Holder> {

        private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        class Holder extends RecyclerView.ViewHolder {
            TextView deviceName;
            TextView deviceModel;
            TextView date;
            TextView status;
            View restore;
            View delete;

            Holder(View item) {
                super(item);
                deviceName = item.findViewById(R.id.device_name);
                deviceModel = item.findViewById(R.id.device_model);
                date = item.findViewById(R.id.backup_date);
                status = item.findViewById(R.id.backup_status);
                restore = item.findViewById(R.id.btn_restore);
                delete = item.findViewById(R.id.btn_delete);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_backup_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            DriveBackup.BackupInfo info = backups.get(position);
            holder.deviceName.setText(info.deviceName);
            holder.deviceModel.setText(info.deviceModel);
            // A createdAt of 0 or below leaves the date blank.
            holder.date.setText(info.createdAt > 0L ? dateFormat.format(new Date(info.createdAt)) : "");

            // The "needs update" status wins over "this device" when both apply; all other rows
            // hide the status view.
            if (info.schema > 1) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setTextColor(getResources().getColor(R.color.red));
                holder.status.setText(R.string.backup_need_update);
            } else if (localUUID.equals(info.uuid)) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setTextColor(getResources().getColor(R.color.colorAccent));
                holder.status.setText(R.string.backup_this_device);
            } else
                holder.status.setVisibility(View.GONE);

            // Restore is disabled while busy or when the schema is above 1, and a disabled button
            // is dimmed to 0.4 alpha.
            holder.restore.setEnabled(!loading && info.schema <= 1);
            holder.restore.setAlpha(holder.restore.isEnabled() ? 1f : 0.4f);
            holder.delete.setEnabled(!loading);
            holder.restore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {onRestoreClick(info);}
            });
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {onDeleteClick(info);}
            });
        }

        @Override
        public int getItemCount() {return backups.size();}
    }
}
