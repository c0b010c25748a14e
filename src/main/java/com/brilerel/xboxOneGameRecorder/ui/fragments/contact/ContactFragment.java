/*
 * Builds the Contact screen, which shows Utils.APP_EMAIL and opens a mail composer addressed to it
 * when the text is tapped.
 */
package com.brilerel.xboxOneGameRecorder.ui.fragments.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.common.Utils;

/**
 * Shows the app's e-mail address; tapping it opens the user's mail app.
 */
public class ContactFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact, container, false);
        TextView emailText = root.findViewById(R.id.contact_email_text);
        emailText.setText(Utils.APP_EMAIL);
        // ACTION_SENDTO with a mailto: URI is handled only by mail apps; startActivity throws
        // ActivityNotFoundException when no such app is installed.
        emailText.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Utils.APP_EMAIL))));
        return root;
    }
}
