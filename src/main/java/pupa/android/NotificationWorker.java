/*
 * Posts one notification for a product whose id and name come from the worker input data. doWork
 * builds a PendingIntent that opens MainActivity with the LaunchFragment extra, fills a
 * notification on the review channel and posts it under an id derived from the product id's hash.
 * When no product id is given nothing is posted, and the work reports success either way.
 */
package pupa.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Worker, responsible for showing push notification.
 */
public class NotificationWorker extends Worker {

    /**
     * The context passed in by WorkManager; used for resources, the intent and the notification
     * manager.
     */
    private final Context mContext;
    private static final String EXTRA_FRAGMENT = "LaunchFragment";

    /**
     * Input data keys that the code enqueuing this work must use.
     */
    private static final String KEY_PRODUCT_ID = "ProductIdKey";
    private static final String KEY_PRODUCT_NAME = "ProductNameKey";

    /**
     * @param context   application context
     * @param workerParams parameters to configure worker
     */
    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        String productName = getInputData().getString(KEY_PRODUCT_NAME);
        String productId = getInputData().getString(KEY_PRODUCT_ID);

        // Without a product id there is no notification id to post under, so the whole step is
        // skipped.
        if (productId != null) {

            Intent intent = new Intent(mContext, MainActivity.class);
            // CLEAR_TOP reuses an existing MainActivity in the task and removes any activities
            // above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_FRAGMENT, true);
            // Request code 0 means every notification shares one PendingIntent, so the extras come
            // from whichever intent created it. From API 31 the mutability flag is mandatory.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                    intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

            // The same formatted text fills the collapsed line and the expanded big-text style, so
            // long product names stay readable when expanded; auto-cancel removes the notification
            // once it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mContext.getString(R.string.notification_review_channel))
                    .setColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(mContext.getString(R.string.notification_title))
                    .setContentText(mContext.getString(R.string.notification_text, productName))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getString(R.string.notification_text, productName)))
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
            // The id is productId.hashCode(), so a second notification for the same product
            // replaces the first instead of stacking.
            notificationManagerCompat.notify(productId.hashCode(), builder.build());
        }

        // Success is returned even when nothing was posted, so WorkManager does not retry.
        return Result.success();
    }
}
