package com.calvabex.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calvabex.fragments.WebkitFragment;

/**
 * In-app browser screen: hosts a WebkitFragment, which reads the intent extras (WebKitUrl, Title,
 * IsPianoLogin ...) as its arguments. A piano login page ends with RESULT_CODE_SUCCESS or
 * RESULT_CODE_FAILURE.
 */
public class Webkit extends MFFragmentActivity {

    public static final int RESULT_CODE_SUCCESS = WebkitFragment.RESULT_CODE_SUCCESS;
    public static final int RESULT_CODE_FAILURE = WebkitFragment.RESULT_CODE_FAILURE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            WebkitFragment fragment = new WebkitFragment();
            Bundle arguments = getIntent().getExtras();
            fragment.setArguments(arguments != null ? arguments : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    /** The fragment asks for permissions through this activity, so the answers are passed on. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
