/*
 * Builds the radar's map layers screen from the extras it was started with, and returns the user's
 * choice on Apply. Overlays become radio buttons, one of which is checked; severe products become
 * check boxes that are ticked and enabled from the passed id arrays. Apply turns the checked
 * widgets back into table ids, stores them in the result and finishes.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.sybemex.forecastsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar's map layers screen, started with MapboxController.buildBundleForMapLayersActivity:
 * one overlay (primary product) and the severe layers, those the user cannot switch shown but
 * disabled. Apply answers the extras it was started with, with the chosen selectedOverlay and
 * selectedSevereArray; back changes nothing.
 */
public class MapLayersActivity extends AppCompatActivity {
    /**
     * Extras keys read in onCreate; the result carries the same extras back.
     */
    private static final String OVERLAYS = "overlays";
    private static final String SEVERE = "severe";
    private static final String NOT_SWITCHABLE = "notSwitchableSevereArray";

    /**
     * Filled in onCreate in the order of the severe array, so ids rise along the list and the
     * chosen ids come out in ascending order.
     */
    private final List<CheckBox> severeBoxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_layers);
        // The screen needs its start extras: without them extras is null and onCreate throws.
        Bundle extras = getIntent().getExtras();
        Parcelable[] overlays = extras.getParcelableArray(OVERLAYS);
        Parcelable[] severe = extras.getParcelableArray(SEVERE);
        // The selected and not switchable arrays may be absent (null), which
        // ProductEntryTable.contains treats as empty.
        int[] selectedSevere = extras.getIntArray(MapboxController.SELECTED_SEVERE_ARRAY_PREF_KEY);
        int[] notSwitchable = extras.getIntArray(NOT_SWITCHABLE);

        RadioGroup overlayGroup = findViewById(R.id.mapLayersOverlays);
        for (int id = 0; id < overlays.length; id++) {
            RadioButton button = new RadioButton(this);
            // Each button id is its overlay index plus one, and Apply subtracts one again. For
            // example, saved overlay 2 checks button 3, and button 3 is returned as 2.
            button.setId(id + 1);
            button.setText(((MapProductEntry) overlays[id]).displayName);
            overlayGroup.addView(button);
        }
        overlayGroup.check(extras.getInt(MapboxController.SELECTED_OVERLAY_PREF_KEY, -1) + 1);

        LinearLayout severeList = findViewById(R.id.mapLayersSevere);
        for (int i = 0; i < severe.length; i++) {
            // Severe ids follow the overlays in ProductEntryTable's id space: with 4 overlays,
            // severe index 1 has id 5.
            int id = overlays.length + i;
            CheckBox box = new CheckBox(this);
            box.setText(((MapProductEntry) severe[i]).displayName);
            box.setChecked(ProductEntryTable.contains(selectedSevere, id));
            // A box that cannot be switched keeps its ticked state, so it is still returned if it
            // was selected.
            box.setEnabled(!ProductEntryTable.contains(notSwitchable, id));
            box.setTag(id);
            severeList.addView(box);
            severeBoxes.add(box);
        }

        findViewById(R.id.mapLayersApply).setOnClickListener(v -> {
            List<Integer> checked = new ArrayList<>();
            for (CheckBox box : severeBoxes) {
                if (box.isChecked())
                    checked.add((Integer) box.getTag());
            }
            int[] chosenSevere = new int[checked.size()];
            for (int i = 0; i < chosenSevere.length; i++)
                chosenSevere[i] = checked.get(i);
            // Copies every start extra, then overwrites the two selection keys.
            setResult(RESULT_OK, new Intent().putExtras(extras)
                    .putExtra(MapboxController.SELECTED_OVERLAY_PREF_KEY, overlayGroup.getCheckedRadioButtonId() - 1)
                    .putExtra(MapboxController.SELECTED_SEVERE_ARRAY_PREF_KEY, chosenSevere));
            finish();
        });
    }
}
