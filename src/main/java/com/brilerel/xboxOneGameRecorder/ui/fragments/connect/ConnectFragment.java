/*
 * Builds the Connect screen: a list filled by a background discovery of consoles, a field for a
 * typed address, and a one-time auto-connect to the saved console. Discovery runs
 * XboxController.discover on its own thread and hands the answers to the UI thread for the
 * adapter. A tapped row, a typed address and the auto-connect all go through connect, which starts
 * XboxController.connect and waits on isConnected(callback). On success it saves the address and
 * name and opens Remote; on failure it disconnects. onAttach must run before the view code,
 * because it sets the XboxAPI host and the context that code reads.
 */
package com.brilerel.xboxOneGameRecorder.ui.fragments.connect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.XboxAPI;
import com.brilerel.xboxOneGameRecorder.adapters.DeviceListAdapter;
import com.brilerel.xboxOneGameRecorder.common.Utils;
import com.brilerel.xboxOneGameRecorder.model.DiscoveredDevice;
import com.brilerel.xboxOneGameRecorder.remote.XboxController;

import java.util.ArrayList;

/**
 * Lists the consoles that answer discovery and connects to a tapped one or to a typed address. On
 * entry it connects once to the saved console, which is how RemoteFragment auto-connects.
 */
public class ConnectFragment extends Fragment {
    /**
     * The hosting activity, cast in onAttach; it gives access to the shared XboxController, the
     * navigation controller and the auto-connect flag.
     */
    private XboxAPI xboxAPI;
    private Context context;
    /**
     * The xboxAppSettings preferences, which hold the discovery address, the saved console and the
     * setting for saving it.
     */
    private SharedPreferences sharedpref;
    /**
     * Created empty with each view and filled only by discoverDevices.
     */
    private DeviceListAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_connect, container, false);
        // context is set in onAttach, which the fragment lifecycle runs before onCreateView.
        sharedpref = context.getSharedPreferences("xboxAppSettings", Context.MODE_PRIVATE);

        adapter = new DeviceListAdapter(new ArrayList<>(), context);
        ListView devicesList = root.findViewById(R.id.devices_list);
        devicesList.setAdapter(adapter);
        devicesList.setOnItemClickListener((parent, view, position, id) -> {
            DiscoveredDevice device = adapter.getItem(position);
            // The row's friendly name is saved with its address if the connection succeeds.
            connect(device.getIpAddress(), device.getFriendlyName());
        });

        EditText ipAddressInput = root.findViewById(R.id.ip_address_input);
        root.findViewById(R.id.connect_ip_btn).setOnClickListener(v -> {
            // Trimmed so that surrounding spaces do not fail validation.
            String ip = ipAddressInput.getText().toString().trim();
            if (Utils.isValidIPAddress(ip)) {
                // A typed address has no known name, so the address itself is saved as the
                // friendly name on success.
                connect(ip, ip);
            } else {
                Snackbar.make(v, "Please enter a valid IP address", Snackbar.LENGTH_LONG).setAction("No action", null).show();
            }
        });

        // Runs each time the view is created, so coming back to this screen asks the network again
        // and fills the new, empty adapter.
        discoverDevices();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String lastConnectedIP = Utils.getLastConnectedIP(sharedpref);
        // Auto-connect needs all four: saving enabled, Wi-Fi up, no earlier attempt recorded by
        // the host, and a saved address, where an empty string means none was saved.
        if (Utils.isEnableSaveLastConnectedIP(sharedpref) && Utils.isWifiConnected(context) && !xboxAPI.isTriedAutoConnect() && !"".equals(lastConnectedIP)) {
            // Set before connecting, so neither a failed attempt nor a later disconnect makes a
            // later visit retry.
            xboxAPI.setTriedAutoConnect(true);
            // Falls back to the address as the name when no name was saved.
            connect(lastConnectedIP, sharedpref.getString(Utils.DEVICE_FRIENDLY_NAME, lastConnectedIP));
        }
    }

    private void discoverDevices() {
        // Defaults to the broadcast address; a different address in the settings makes discovery
        // ask only that host.
        String address = sharedpref.getString(XboxController.DISCOVERY_ADDRESS_KEY, XboxController.BROADCAST_ADDRESS);
        Activity activity = getActivity();
        // Captured in locals, so the thread delivers its answers to this view's adapter even if
        // the fields change before discovery ends.
        DeviceListAdapter devicesAdapter = adapter;
        new Thread(() -> {
            // Blocks until no answer arrives for DISCOVERY_TIMEOUT_MS, so the list fills at least
            // 1500 ms after the request.
            ArrayList<DiscoveredDevice> devices = XboxController.discover(address);
            // The adapter may only be changed on the UI thread.
            activity.runOnUiThread(() -> devicesAdapter.addAll(devices));
        }, "console-discovery").start();
    }

    /**
     * RemoteFragment counts the connection when it opens connected, so it is not counted here.
     */
    private void connect(String ip, String friendlyName) {
        Activity activity = getActivity();
        // The content view outlives this screen, so the result can still be shown after leaving it.
        View view = activity.findViewById(android.R.id.content);
        XboxController xboxController = xboxAPI.getXboxController();
        // Drops any earlier stream first and returns at once; the outcome arrives through the
        // callback below.
        xboxController.connect(ip);
        // The callback runs on whichever thread completes the attempt, so all UI work is posted to
        // the UI thread.
        xboxController.isConnected(isConnected -> activity.runOnUiThread(() -> {
            if (isConnected) {
                // Saved only on success, so a failing address never replaces the saved console.
                Utils.updateIpAddressOnSharedPref(sharedpref, ip, friendlyName);
                Snackbar.make(view, "Controller is now connected", Snackbar.LENGTH_LONG).setAction("No action", null).show();
                xboxAPI.getNavController().navigate(R.id.navigation_remote);
            } else {
                Snackbar.make(view, "Couldn't connect to controller. Please try again", Snackbar.LENGTH_LONG).setAction("No action", null).show();
                xboxController.disconnect();
            }
        }));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement XboxAPI fails here with a message that names the
            // missing interface.
            xboxAPI = (XboxAPI) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement XboxAPI");
        }
    }
}
