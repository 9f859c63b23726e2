/*
 * Runs Deep model training as WorkManager background work. scheduleRecurring enqueues a periodic
 * request every 3 days tagged recurring_weka_training, oneTime enqueues a single untagged request
 * delayed by 10 minutes, and checkStatus prints the state of each tagged request. Both requests
 * require charging and storage that is not low, and on Android M and later also an idle device.
 * WorkManager then calls doWork, which turns a training exception into failure.
 */
package se.dw.rocketlauncher.ml;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class DeepWorker extends Worker {

    /**
     * Blocks the calling thread until WorkManager returns the work infos for the tag; both
     * exception types are only printed.
     */
    public static void checkStatus() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosByTag("recurring_weka_training").get();
            for(WorkInfo info : infos) {
                System.out.println("State " + info.getState());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each call enqueues a new periodic request without a unique name, so repeated calls add
     * further requests under the same tag.
     */
    public static void scheduleRecurring() {
        Constraints.Builder builder = null;
        Constraints constraints = null;
        // The device idle constraint is only set on API 23 and later; older versions get the same
        // constraints without it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new Constraints.Builder()
                            .setRequiresDeviceIdle(true)
                            .setRequiresCharging(true)
                            .setRequiresStorageNotLow(true);
            constraints = builder.build();
        } else {
            builder = new Constraints.Builder()
                            .setRequiresCharging(true)
                            .setRequiresStorageNotLow(true);
            constraints = builder.build();
        }
        // Three days is the repeat interval; within each period WorkManager runs the work only
        // once the constraints hold.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(DeepWorker.class, 3, TimeUnit.DAYS)
                .setConstraints(constraints)
                .addTag("recurring_weka_training")
                .build();
        WorkManager.getInstance().enqueue(request);
    }

    /**
     * Uses the same constraints as scheduleRecurring, but the request runs once, no earlier than
     * 10 minutes after enqueueing, and carries no tag, so checkStatus does not report it.
     */
    public void oneTime() {
        Constraints.Builder builder = null;
        Constraints constraints = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = new Constraints.Builder()
                    .setRequiresDeviceIdle(true)
                    .setRequiresCharging(true)
                    .setRequiresStorageNotLow(true);
            constraints = builder.build();
        } else {
            builder = new Constraints.Builder()
                    .setRequiresCharging(true)
                    .setRequiresStorageNotLow(true);
            constraints = builder.build();
        }
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DeepWorker.class)
                .setInitialDelay(10, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance().enqueue(request);
    }


    public DeepWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Any exception from training becomes a failure result, which WorkManager does not
            // retry; success is returned only after trainModel returns.
            Deep.trainModel();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
        return Result.success();
    }

}
