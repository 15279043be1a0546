/*
 * Shows a static screen from the activity_about layout, with no further behavior, input or state
 * of its own.
 */
package com.quanetix.free;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
