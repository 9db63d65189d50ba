/*
 * Test activity that shows a single POI-detail layout with the action bar hidden, on top of
 * VBDActivity.
 */
package org.welvirel.tnd.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

public class TestActivity extends VBDActivity{
    public static final String TAG = TestActivity.class.getName();

    LayoutInflater mInflater;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_fragment_poi_detail2);
        Log.d(TAG, "onCreate");

        // Assumes the theme provides an action bar.
        getActionBar().hide();



        mInflater = LayoutInflater.from(this);

    }

}
