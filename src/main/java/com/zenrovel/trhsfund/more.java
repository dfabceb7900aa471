/*
 * Fragment that only inflates the activity_more layout and adds no behaviour of its own.
 */
package com.zenrovel.trhsfund;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 更多
 */
public class more extends Fragment {

    public more() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, the root view comes back unattached, and the fragment framework
        // places it in the container.
        return inflater.inflate(R.layout.activity_more, null);
    }
}
