/*
 * Shows saved recordings as list rows with name, size, duration, creation date and a thumbnail,
 * and wires each row's buttons to share, play or delete the file. getView recycles rows through a
 * ViewHolder kept in the tag and on each call binds the text, thumbnail and click listeners again.
 * Share and play pass other apps a content URI from FileProvider. Delete first opens a
 * confirmation dialog that removes the file from storage and then the item from the adapter.
 */
package com.brilerel.xboxOneGameRecorder.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.brilerel.xboxOneGameRecorder.R;
import com.brilerel.xboxOneGameRecorder.common.Utils;
import com.brilerel.xboxOneGameRecorder.model.SavedVideoItem;

import java.io.File;
import java.util.ArrayList;

public class SavedVideoListAdapter extends ArrayAdapter<SavedVideoItem> implements View.OnClickListener {

    // View lookup cache
    private static class ViewHolder {
        TextView txtFileName;
        TextView txtFileSize;
        TextView txtFileDuration;
        TextView txtCreationTime;
        Button shareBtn;
        Button playBtn;
        Button deleteBtn;
        ImageView thumbnail;
    }

    /**
     * Context from the constructor, used for Glide, the FileProvider URI, inflating the delete
     * dialog and starting the share and play activities.
     */
    private Context context;

    public SavedVideoListAdapter(ArrayList<SavedVideoItem> data, Context context) {
        super(context, R.layout.saved_video_row_item, data);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        final SavedVideoItem savedVideoItem = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder;

        // Inflation and the findViewById lookups happen only for a new row; a reused row gets its
        // holder back from the tag in the else branch.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.saved_video_row_item, parent, false);

            viewHolder.txtFileName = convertView.findViewById(R.id.file_name);
            viewHolder.txtFileSize = convertView.findViewById(R.id.file_size);
            viewHolder.txtFileDuration = convertView.findViewById(R.id.file_duration);
            viewHolder.txtCreationTime = convertView.findViewById(R.id.creation_time);
            viewHolder.thumbnail = convertView.findViewById(R.id.file_thumbnail);
            viewHolder.shareBtn = convertView.findViewById(R.id.share_video_btn);
            viewHolder.playBtn = convertView.findViewById(R.id.play_video_btn);
            viewHolder.deleteBtn = convertView.findViewById(R.id.delete_video_btn);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Binding is skipped entirely when getItem returns null for this position.
        if (savedVideoItem != null) {

            // A new delete dialog is built on every bind and captures this item and position, so
            // the delete button of a reused row acts on the item it now shows.
            final AlertDialog deleteRecordingDialog = getDeleteRecordingDialog(savedVideoItem, position);

            viewHolder.txtFileName.setText(savedVideoItem.getFileName());
            viewHolder.txtFileSize.setText(savedVideoItem.getFileSize());
            viewHolder.txtFileDuration.setText(savedVideoItem.getFileDuration());
            viewHolder.txtCreationTime.setText(savedVideoItem.getCreationDate());

            // Glide decodes a still frame from the local video file for the thumbnail and shows
            // the animated spinner until it is ready.
            Glide.with(context)
                    .asBitmap()
                    .placeholder(Utils.getLoadingSpinner(context))
                    .load(Uri.fromFile(savedVideoItem.getFile()))
                    .into(viewHolder.thumbnail);

            // The authority string must match a FileProvider declared for the app; the content URI
            // it returns is what the share and play intents hand to other apps.
            final Uri uri = FileProvider.getUriForFile(context, "com.brilerel.xboxOneGameRecorder.provider", savedVideoItem.getFile());
            // Listeners are replaced on every bind so a reused row's buttons refer to the current
            // item's URI and not the one it showed before.
            viewHolder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openShareIntent(uri);
                }
            });
            // Tapping the thumbnail shares the video rather than playing it.
            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openShareIntent(uri);
                }
            });

            viewHolder.playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlayFileIntent(uri);
                }
            });

            viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRecordingDialog.show();
                }
            });
        }

        return convertView;
    }

    /**
     * Sends the video through a chooser, attaching the URI as EXTRA_STREAM and a share message as
     * text; the read-permission flag lets the receiving app open the content URI.
     */
    private void openShareIntent(Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_message) + "\n\n" + "https://play.google.com/store/apps/details?id=com.brilerel.xboxOneGameRecorder");

        shareIntent.setType("video/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "Send To"));
    }

    /**
     * Opens the video in an app that handles ACTION_VIEW for video types, granting it read access
     * to the content URI.
     */
    private void openPlayFileIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "video/*");
        context.startActivity(intent);
    }

    /**
     * Builds an unshown confirmation dialog that repeats the row's details and thumbnail, and
     * whose YES button deletes the recording.
     */
    private AlertDialog getDeleteRecordingDialog(final SavedVideoItem savedVideoItem, final int position) {
        // A null parent is passed because the view is handed to the dialog builder rather than
        // attached to a layout here.
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_delete_recording, null);

        TextView txtFileSize = dialogView.findViewById(R.id.row_file_size_value);
        TextView txtFileDuration = dialogView.findViewById(R.id.row_file_time_value);
        TextView txtFileName = dialogView.findViewById(R.id.row_file_name_value);
        TextView txtCreationTime = dialogView.findViewById(R.id.row_file_creation_value);
        ImageView imgView = dialogView.findViewById(R.id.file_thumbnail);

        txtFileSize.setText(savedVideoItem.getFileSize());
        txtFileDuration.setText(savedVideoItem.getFileDuration());
        txtFileName.setText(savedVideoItem.getFileName());
        txtCreationTime.setText(savedVideoItem.getCreationDate());

        Glide.with(context)
                .asBitmap()
                .placeholder(Utils.getLoadingSpinner(context))
                .load(Uri.fromFile(savedVideoItem.getFile()))
                .into(imgView);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The adapter changes only after the file is gone: a missing file or a
                        // failed delete leaves the list as it was and shows nothing.
                        File file = savedVideoItem.getFile();
                        if (file != null && file.exists()) {
                            if (file.delete()) {
                                // The item is looked up again by the position captured at bind
                                // time, removed from the adapter, and the list redrawn.
                                remove(getItem(position));
                                notifyDataSetChanged();
                            }
                        }
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling just closes the dialog and nothing is deleted.
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.setView(dialogView);
        return alertDialogBuilder.create();
    }

}
