/*
 * Builds the help screen by inflating its layout, wiring a link to the contact screen and setting
 * up two tabs that switch between controller usage and connection instructions. The host activity
 * must implement XboxAPI, and onAttach casts it and keeps it so click handlers can reach its
 * NavController. Fragments attach before onCreateView runs, so the reference is set by the time
 * any listener fires. The tab handlers share no fields. Each captures the views looked up in
 * configTabs and repaints both tab labels, so after a click one looks selected and the other
 * plain.
 */
package com.brilerel.xboxOneGameRecorder.ui.fragments.help;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.XboxAPI;

import java.util.logging.Logger;

public class HelpFragment extends Fragment {
    private static final Logger Log = Logger.getLogger(HelpFragment.class.getName());
    /**
     * Host activity cast in onAttach and used only to navigate from the contact link's click
     * listener.
     */
    private XboxAPI xboxAPI;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.help_fragment, container, false);
        TextView contact_button_text_from_help = root.findViewById(R.id.contact_button_text_from_help);
        contact_button_text_from_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xboxAPI.getNavController().navigate(R.id.navigation_contact);
            }
        });
        // Tabs are configured on the freshly inflated root before it is returned, so the starting
        // panel state is in place when the view first shows.
        configTabs(root);
        return root;
    }

    private void configTabs(View root) {
        LinearLayout howToUseControllerButton = root.findViewById(R.id.how_to_use_controller_button);
        LinearLayout controllerDoesntConnectButton = root.findViewById(R.id.controller_doesnt_connect_button);
        TextView howToUseControllerButtonText = root.findViewById(R.id.how_to_use_controller_button_text);
        TextView controllerDoesntConnectButtonText = root.findViewById(R.id.controller_doesnt_connect_button_text);
        RelativeLayout connectionInstructionsLayout = root.findViewById(R.id.connection_instructions_layout);
        LinearLayout howToInstructionsLayout = root.findViewById(R.id.how_to_instructions_layout);
        // Only the connection panel is hidden at start. The how-to panel keeps whatever visibility
        // the layout gives it, so it acts as the default, though neither label is recoloured until
        // a tab is clicked.
        connectionInstructionsLayout.setVisibility(View.GONE);

        howToUseControllerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the how-to panel and hides the other, then gives this tab the pressed
                // colours and resets the other label to the plain dark background and light text.
                connectionInstructionsLayout.setVisibility(View.GONE);
                howToInstructionsLayout.setVisibility(View.VISIBLE);
                howToUseControllerButtonText.setBackgroundColor(getResources().getColor(R.color.icon_tint_color));
                howToUseControllerButtonText.setTextColor(getResources().getColor(R.color.tab_text_press_color));
                controllerDoesntConnectButtonText.setBackgroundColor(getResources().getColor(R.color.black_bg_color));
                controllerDoesntConnectButtonText.setTextColor(getResources().getColor(R.color.light_text));
            }
        });

        controllerDoesntConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the handler above with the roles swapped. Both handlers set all four
                // colours, so a label highlighted earlier is reset when the other tab is chosen.
                howToInstructionsLayout.setVisibility(View.GONE);
                connectionInstructionsLayout.setVisibility(View.VISIBLE);
                controllerDoesntConnectButtonText.setBackgroundColor(getResources().getColor(R.color.icon_tint_color));
                controllerDoesntConnectButtonText.setTextColor(getResources().getColor(R.color.tab_text_press_color));
                howToUseControllerButtonText.setBackgroundColor(getResources().getColor(R.color.black_bg_color));
                howToUseControllerButtonText.setTextColor(getResources().getColor(R.color.light_text));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement XboxAPI fails here at attach time with a message
            // naming the context, rather than later when a link is clicked.
            xboxAPI = (XboxAPI) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement XboxAPI");
        }
    }
}
