package pupa.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.work.Configuration;

import pupa.android.database.DataRepository;
import pupa.android.database.PupaDatabase;

/**
 * Application class: builds the database and the repository shared by the view models, creates
 * the notification channel of the review reminder and configures WorkManager, which is started on
 * demand by its first {@code WorkManager.getInstance} call.
 */
public class PupaApp extends Application implements Configuration.Provider {

    private DataRepository mRepository;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per process. Room opens the file only on first access, not here.
        PupaDatabase database = Room.databaseBuilder(this, PupaDatabase.class, PupaDatabase.DATABASE_NAME)
                .build();
        mRepository = new DataRepository(database);
        createNotificationChannel();
    }

    /**
     * Set in onCreate, so it is available to any component created after the application.
     */
    public DataRepository getRepository() {
        return mRepository;
    }

    /**
     * Creates the channel that {@link NotificationWorker} posts to; channels exist from API 26.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps its user settings, so running this on
            // every start is harmless.
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_review_channel),
                    getString(R.string.notification_review_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * WorkManager only schedules work in the process it takes for the app's default one, so that
     * process is named as Android reports the one running this app.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        Configuration.Builder builder = new Configuration.Builder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Application.getProcessName exists from API 28. Below that, WorkManager's default
            // applies.
            builder.setDefaultProcessName(Application.getProcessName());
        }
        return builder.build();
    }
}
