package com.calvabex.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import java.util.Calendar;

/**
 * Alarm settings page, added over the settings page with the tag "ALARM_SETTINGS_FRAGMENT": the
 * radio alarm on or off and its time of day. While it is on, the main screen opens every day at
 * that time with the extra "RadioAlarm", which starts the live radio.
 */
public class AlarmFragment extends Fragment {

    private static final int ALARM_REQUEST_CODE = 7001;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.alarm_fragment, container, false);
        SettingsSubPages.bindHeader(this, root, "Alarm");
        CheckBox enabled = root.findViewById(R.id.chkAlarmEnabled);
        TimePicker time = root.findViewById(R.id.alarmTime);
        enabled.setChecked(UserPrefs.isAlarmEnabled());
        time.setHour(UserPrefs.getAlarmMinutes() / 60);
        time.setMinute(UserPrefs.getAlarmMinutes() % 60);
        enabled.setOnCheckedChangeListener((button, checked) -> {
            UserPrefs.setAlarmEnabled(checked);
            scheduleAlarm(requireContext());
        });
        time.setOnTimeChangedListener((picker, hour, minute) -> {
            UserPrefs.setAlarmMinutes(hour * 60 + minute);
            scheduleAlarm(requireContext());
        });
        return root;
    }

    /** Sets the daily alarm at the stored time, or cancels it when the alarm is off. */
    private static void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, SectionFrontActivity.class)
                .putExtra("RadioAlarm", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The main screen reads the launch extras only with a section to open.
        SectionHandler.NewsSection home = SectionHandler.getDefaultSection(true);
        if (home != null) {
            intent.putExtra("SectionId", home.mSectionId);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        if (UserPrefs.isAlarmEnabled()) {
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, UserPrefs.getAlarmMinutes() / 60);
            next.set(Calendar.MINUTE, UserPrefs.getAlarmMinutes() % 60);
            next.set(Calendar.SECOND, 0);
            if (next.getTimeInMillis() <= System.currentTimeMillis()) {
                next.add(Calendar.DAY_OF_MONTH, 1);
            }
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }
}
