/*
 * Adapts a list of Bluetooth devices to a list view, drawing each row with the platform two-line
 * item layout: the device name on the first line, its hardware address on the second. It keeps its
 * own reference to the list given to the constructor, and the count, item lookup and row building
 * all read from that reference.
 */
package com.welteren.interfaces.epc;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class BluetoothDeviceArrayAdapter extends ArrayAdapter {

    private List<BluetoothDevice> deviceList;
    private Context context;


    public BluetoothDeviceArrayAdapter (Context context, int textViewResourceId, List<BluetoothDevice> objects) {

        super(context, textViewResourceId, objects);
        this.deviceList = objects;
        this.context = context;

    }

    @Override
    public int getCount() {

        // With no list there is nothing to count, so the null case is handled here rather than
        // throwing.
        if (deviceList != null) {
            return deviceList.size();
        }
        else {
            return -1;

        }

    }

    @Override
    public Object getItem(int position) {

        if (deviceList == null) {
            return null;
        }
        else {
            return deviceList.get(position);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without a list or context no row can be built, so null is returned in place of a view.
        if (deviceList == null || context == null) {
            return null;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is never reused. Passing false
        // lets the list view attach the row itself.
        final View view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

        final TextView text_view_name = view.findViewById(android.R.id.text1);
        final TextView text_view_address = view.findViewById(android.R.id.text2);

        // The list is known to be non-null here, so getItem does its lookup; a null device can
        // come only from a null entry in the list.
        final BluetoothDevice device = (BluetoothDevice) getItem(position);

        if (device != null) {

            text_view_name.setText(device.getName());
            text_view_address.setText(device.getAddress());
        }
        else {

            // Only the first line is set; the second line keeps whatever the layout holds by
            // default.
            text_view_name.setText("ERROR");
        }

        return view;
    }
}
