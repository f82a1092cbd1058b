/*
 * Blank landing screen: it inflates fragment_start, clears the activity's subtitle and hides the
 * divider below it.
 */
package com.welteren.interfaces.epc.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welteren.interfaces.epc.R;

public class startFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_start, container, false);
        ((TextView)getActivity().findViewById(R.id.txtSubtitle)).setText("");
        View divider = getActivity().findViewById(R.id.subtitleDivider);
        // INVISIBLE rather than GONE keeps the divider's layout space while hiding it; the other
        // fragments set it to VISIBLE.
        divider.setVisibility(View.INVISIBLE);
        return rootView;
    }
}
