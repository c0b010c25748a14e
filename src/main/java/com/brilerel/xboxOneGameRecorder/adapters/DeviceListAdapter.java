/*
 * Binds a list of discovered devices to rows of the discover_device_row_item layout, showing each
 * device's friendly name and IP address. Rows are recycled: getView inflates a row only when the
 * list offers no reusable view. It caches the row's two text views in a ViewHolder kept in the
 * row's tag and sets both texts again on every call.
 */
package com.brilerel.xboxOneGameRecorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.model.DiscoveredDevice;

import java.util.ArrayList;

/**
 * ArrayAdapter serves getItem and getCount from the list given to the constructor, and this class
 * only turns each item into a row view.
 */
public class DeviceListAdapter extends ArrayAdapter<DiscoveredDevice> implements View.OnClickListener {

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        TextView txtIpAddress;
    }

    public DeviceListAdapter(ArrayList<DiscoveredDevice> data, Context context) {
        super(context, R.layout.discover_device_row_item, data);

    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        DiscoveredDevice dataModel = getItem(position);

    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        DiscoveredDevice discoveredDevice = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means no recycled row is available, so a new one is inflated with
        // attachToRoot false and the list view attaches it itself.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.discover_device_row_item, parent, false);

            viewHolder.txtName = convertView.findViewById(R.id.friendlyName);
            viewHolder.txtIpAddress = convertView.findViewById(R.id.ipAddress);

            // Storing the holder in the tag is what lets the else branch find the text views again
            // when this row is reused, without another findViewById.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both texts are set on every call because a recycled row still shows the device it was
        // last bound to.
        viewHolder.txtName.setText(discoveredDevice.getFriendlyName());
        viewHolder.txtIpAddress.setText(discoveredDevice.getIpAddress());

        return convertView;
    }
}
