package com.calvabex.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline settings sheet, placed over the section list: its window takes the list's height and
 * width and starts at the header's bottom edge. A change is reported to the activity when it
 * implements OnTimelineSettingsChangedListener. It lists the sections the timeline can mix, each
 * with a check box; Done stores the checked ones as the timeline's sections.
 */
public class TimelineSettingsFragment extends DialogFragment {

    private static final String ARG_HEIGHT = "HEIGHT";
    private static final String ARG_WIDTH = "WIDTH";
    private static final String ARG_TOP = "TOP";

    private int dialogHeight, dialogWidth, dialogTop;

    public interface OnTimelineSettingsChangedListener {
        void onTimelineSettingsChanged(boolean sectionsChanged);
    }

    /**
     * All three values are in pixels; top becomes the window's y offset.
     */
    public static TimelineSettingsFragment newInstance(int height, int width, int top) {
        Bundle args = new Bundle();
        args.putInt(ARG_HEIGHT, height);
        args.putInt(ARG_WIDTH, width);
        args.putInt(ARG_TOP, top);
        TimelineSettingsFragment fragment = new TimelineSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dialogHeight = getArguments().getInt(ARG_HEIGHT);
            dialogWidth = getArguments().getInt(ARG_WIDTH);
            dialogTop = getArguments().getInt(ARG_TOP);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.timeline_settings, container, false);
        LinearLayout list = root.findViewById(R.id.timelineSectionList);
        List<NewsSection> inTimeline = TimeLineHelper.getTimelineSections();
        List<CheckBox> checkBoxes = new ArrayList<>();
        for (NewsSection section : SectionHandler.getListSectionsWithFeed()) {
            CheckBox checkBox = new CheckBox(requireContext());
            checkBox.setText(section.mLabel);
            checkBox.setTag(section);
            checkBox.setChecked(inTimeline.contains(section));
            list.addView(checkBox);
            checkBoxes.add(checkBox);
        }
        root.findViewById(R.id.timelineSettingsDone).setOnClickListener(v -> {
            List<NewsSection> checked = new ArrayList<>();
            for (CheckBox checkBox : checkBoxes) {
                if (checkBox.isChecked()) {
                    checked.add((NewsSection) checkBox.getTag());
                }
            }
            if (!checked.equals(inTimeline)) {
                TimeLineHelper.setTimelineSections(checked);
                if (getActivity() instanceof OnTimelineSettingsChangedListener) {
                    ((OnTimelineSettingsChangedListener) getActivity()).onTimelineSettingsChanged(true);
                }
            }
            dismissAllowingStateLoss();
        });
        return root;
    }

    /**
     * The window exists from onStart on; sizes of 0 (a list not laid out yet) keep the default.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.y = dialogTop;
        if (dialogWidth > 0) {
            windowParams.width = dialogWidth;
        }
        if (dialogHeight > 0) {
            windowParams.height = dialogHeight;
        }
        window.setGravity(Gravity.TOP);
        window.setAttributes(windowParams);
    }
}
