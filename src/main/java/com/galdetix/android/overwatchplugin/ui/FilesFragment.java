/*
 * Lists the stored video recordings and snapshot images in two tabbed lists and acts on the one
 * selected file: play or view, rename, delete or send. Callers must call initialize before the
 * view is built, because onCreateView reads the inflater, resources, map view and preferences set
 * there. The adapters report a selection through the ISelectedRecording and ISelectedSnapShot
 * callbacks, which store the file and enable the action buttons. Switching tabs, deleting or
 * renaming clears the selection and disables those buttons again, so actions run only while a file
 * is selected. Back, play and view each replace this screen with another fragment through a
 * fragment transaction.
 */
package com.galdetix.android.overwatchplugin.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import atak.core.mv;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.missionpackage.file.MissionPackageManifest;
import com.galdetix.android.overwatchplugin.adapters.ISelectedRecording;
import com.galdetix.android.overwatchplugin.adapters.ISelectedSnapShot;
import com.galdetix.android.overwatchplugin.adapters.RecordingsAdapter;
import com.galdetix.android.overwatchplugin.adapters.SnapShotsAdapter;
import com.galdetix.android.overwatchplugin.objects.SelectableFile;
import com.galdetix.android.overwatchplugin.plugin.R;
import com.galdetix.android.overwatchplugin.utils.OverWatchUtils;

import java.io.File;
import java.util.UUID;

public class FilesFragment extends Fragment implements View.OnClickListener, ISelectedRecording, ISelectedSnapShot{
    private static final String TAG = "FilesFragment";
    private Context context;
    /* Which tab (recordings or snapshots) is shown; passed on to the viewer fragments. */
    public enum TabState {
        RECORDINGS1,
        SNAPSHOTS1
    }
    private Resources resources;
    private MapView mapView;
    private LayoutInflater pluginInflater = null;
    private Button deleteBtn;
    private Button renameBtn;
    private Button sendBtn;
    private Button playBtn;
    private Button viewBtn;
    private Button recordingsBtn;
    private Button snapShotsBtn;
    private RecordingsAdapter videoAdapter;
    private SnapShotsAdapter snapShotsAdapter;
    private ListView videoRecordings;
    private ListView snapShots;
    /**
     * Set only by the two selection callbacks; the action buttons that read it stay disabled until
     * one of those callbacks runs.
     */
    private SelectableFile currentlySelectedFile;
    /**
     * Adapter position of the selection, passed with the full list to the viewer fragments so they
     * open on the chosen item.
     */
    private int currentlySelectedFileIndex;
    /**
     * Starts as initialTab and changes on each tab switch; delete and rename use it to pick the
     * recordings or the snapshot adapter, directory and extension.
     */
    private TabState currentTab;
    /**
     * Read only in onCreateView, to open on the snapshots tab when asked.
     */
    private TabState initialTab;
    private View view;
    private SharedPreferences sharedPreferences;

    public FilesFragment(){

    }

    /**
     * Stores the collaborators in fields rather than fragment arguments, so a new instance is
     * unusable until this runs; both tab fields start from initialTab.
     */
    public void initialize(Context context, MapView mapView, LayoutInflater pluginInflater, Resources resources, SharedPreferences sharedPreferences, TabState initialTab){
        this.context = context;
        this.resources = resources;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.sharedPreferences = sharedPreferences;
        this.initialTab = initialTab;
        this.currentTab = initialTab;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Clears whatever the host container already shows before this view takes its place.
        container.removeAllViews();
        // Inflates with the plugin's own inflater, not the one passed in, so the plugin's layout
        // and ids resolve.
        view = pluginInflater.inflate(R.layout.files_fragment_view, null);
        deleteBtn = view.findViewById(R.id.delete);
        renameBtn = view.findViewById(R.id.rename);
        sendBtn = view.findViewById(R.id.send);
        playBtn = view.findViewById(R.id.play);
        viewBtn = view.findViewById(R.id.view);
        recordingsBtn = view.findViewById(R.id.videoRecordingsBtn);
        snapShotsBtn = view.findViewById(R.id.snapShotBtn);
        Button back = view.findViewById(R.id.back);

        playBtn.setOnClickListener(this);
        viewBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        renameBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        recordingsBtn.setOnClickListener(this);
        snapShotsBtn.setOnClickListener(this);
        back.setOnClickListener(this);


        /* initialize the Video Recordings adapter */
        videoAdapter = new RecordingsAdapter(pluginInflater, mapView, resources, this);
        // The directory is read once here; files added later show only after the view is built
        // again.
        File videoDir = OverWatchUtils.getVideoRecordingsDir();
        /* Get all Video Recordings */
        File[] videoRecordingsList = videoDir.listFiles();
        /* Add Each Video Recording to the adapter list */
        for (File f : videoRecordingsList) {
            /* Only add files ending in mp4 */
            if (f.getName().endsWith(".mp4"))
                videoAdapter.addVideoRecording(new SelectableFile(f));
        }
        /* Initialize the ListView for Video Recordings */
        videoRecordings = view.findViewById(R.id.overWatchRecordings);
        videoRecordings.setAdapter(videoAdapter);

        /* initialize the snapShots Adapter */
        snapShotsAdapter = new SnapShotsAdapter(pluginInflater, mapView, resources, this);
        File snapShotRootDir = OverWatchUtils.getSnapShotDir();
        File[] snapShotsList = snapShotRootDir.listFiles();
        /* Add the files to the adapter. */
        for (File f : snapShotsList) {
            // Suffix checks are case-sensitive: "a.jpg" and "b.png" are listed, "c.JPG" or "d.gif"
            // are not.
            if ((f.getName().endsWith(".jpg")) || (f.getName().endsWith(".png")))
                snapShotsAdapter.addSnapShot(new SelectableFile(f));
        }
        snapShots = view.findViewById(R.id.overWatchSnapShots);
        snapShots.setAdapter(snapShotsAdapter);

        // Switching to snapshots also resets selection and button state; for the recordings tab
        // nothing is called here.
        if(initialTab == TabState.SNAPSHOTS1)
            showSnapShots();
        Log.d(TAG, "View Created");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onClick(View view) {
        // Routes each button click by view id; each case delegates to one private method.
        switch(view.getId()){
            case R.id.delete:{
                showDeleteDialog();
                break;
            }
            case R.id.rename:{
                showRenameDialog();
                break;
            }
            case R.id.send:{
                sendSelectedFile();
                break;
            }
            case R.id.play:{
                showPlaybackView();
                break;
            }
            case R.id.view:{
                showSnapShotView();
                break;
            }
            case R.id.videoRecordingsBtn:{
                showRecordings();
                break;
            }
            case R.id.snapShotBtn:{
                showSnapShots();
                break;
            }
            case R.id.back:{
                back();
                break;
            }
        }
    }

    /**
     * Swaps this screen for a fresh ParentFragment, handing on the same collaborators since that
     * fragment is also set up through initialize.
     */
    private void back(){
        ParentFragment parentFragment = new ParentFragment();
        parentFragment.initialize(context, mapView, pluginInflater, resources, sharedPreferences);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.filesFragmentContainer, parentFragment);
        transaction.commit();
    }

    /**
     * Picks the transfer path by the absolute path's suffix: a path ending in ".mp4" is put in an
     * intent with a contact-list action, the "disableBroadcast" flag and the path as "filename";
     * any other file, such as a snapshot, is added under a random UUID to a manifest whose name
     * ends in the current date-time.
     */
    private void sendSelectedFile(){
        Log.d(TAG, "SelectedFile to send: " + currentlySelectedFile.getFile().getAbsolutePath());
        if(currentlySelectedFile.getFile().getAbsolutePath().endsWith(".mp4")){
            Intent intent = new Intent("mil.arl.atak.CONTACT_LIST");
            intent.putExtra("disableBroadcast", true);
            intent.putExtra("filename", currentlySelectedFile.getFile().getAbsolutePath());
            AtakBroadcast.a().a(intent);
        }else {
            Log.d(TAG, "else");
            MissionPackageManifest mpm = mv.a("OverWatchFileTransfer " + OverWatchUtils.getDateTime(), true, false, "com.galdetix.android.overwatchplugin.PICTURE_TRANSFER");
            mpm.addFile(currentlySelectedFile.getFile(), UUID.randomUUID().toString());
            boolean currentSuccess = mv.a(mpm, null, false);
            Log.d(TAG, "was success? " + currentSuccess);
        }
    }

    /**
     * Shows the recordings list, swaps the View button for Play, and clears the adapter selection
     * with -1 so no row stays highlighted; all action buttons are disabled until a new selection
     * arrives.
     */
    private void showRecordings(){
        /* Turn on the videoList view, and disable the button since it is now being shown */
        videoRecordings.setVisibility(View.VISIBLE);
        recordingsBtn.setEnabled(false);
        /* Turn off the snapShot List View and enable the tab button */
        snapShots.setVisibility(View.GONE);
        snapShotsBtn.setEnabled(true);
        playBtn.setVisibility(View.VISIBLE);
        viewBtn.setVisibility(View.GONE);

        videoAdapter.setSelectedPosition(-1);
        deleteBtn.setEnabled(false);
        renameBtn.setEnabled(false);
        sendBtn.setEnabled(false);
        playBtn.setEnabled(false);
        currentTab = TabState.RECORDINGS1;
    }

    /**
     * Mirror of showRecordings for the snapshot list, swapping Play for View and leaving no
     * selected snapshot.
     */
    private void showSnapShots(){
        /* Turn off the videoList view and enable the tab button since it is hidden */
        videoRecordings.setVisibility(View.GONE);
        recordingsBtn.setEnabled(true);
        /* Turn on the snapShot ListView, and disable the tab button */
        snapShots.setVisibility(View.VISIBLE);
        snapShotsBtn.setEnabled(false);
        playBtn.setVisibility(View.GONE);
        viewBtn.setVisibility(View.VISIBLE);

        snapShotsAdapter.setSelectedPosition(-1);
        deleteBtn.setEnabled(false);
        renameBtn.setEnabled(false);
        sendBtn.setEnabled(false);
        viewBtn.setEnabled(false);
        currentTab = TabState.SNAPSHOTS1;
    }

    /**
     * Asks for confirmation before deleting the selected file; the dialog cannot be cancelled by
     * touching outside or pressing back, so one of the two buttons must be chosen.
     */
    private void showDeleteDialog(){
        final AlertDialog alertDialog = new AlertDialog.Builder(mapView.getContext()).create();
        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));
        alertDialog.setTitle("Delete");
        alertDialog.setMessage("Are you sure you want to delete: " + currentlySelectedFile.getFile().getName() + "?");
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Only the adapter of the visible tab deletes, because currentTab tracks which
                // list holds the selection.
                if(currentTab == TabState.RECORDINGS1){
                    videoAdapter.deleteSelectedFile();
                }else{
                    snapShotsAdapter.deleteSelectedFile();
                }
                // The selected entry no longer exists, so every action that would use it is
                // switched off.
                deleteBtn.setEnabled(false);
                sendBtn.setEnabled(false);
                renameBtn.setEnabled(false);
                playBtn.setEnabled(false);
                viewBtn.setEnabled(false);
            }
        });
        alertDialog.show();
    }

    /**
     * Builds a rename dialog whose extension label is fixed by the tab and the old name, so the
     * user types only the base name.
     */
    private void showRenameDialog(){
        final AlertDialog alertDialog = new AlertDialog.Builder(mapView.getContext()).create();
        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.overwatch_80_80));

        View dialog = pluginInflater.inflate(resources.getLayout(R.layout.rename_dialog), null);
        /* Fill In the xml view */
        final TextView message = dialog.findViewById(R.id.message);
        final TextView extension = dialog.findViewById(R.id.extension);
        final EditText renameET = dialog.findViewById(R.id.rename);
        message.setText("Rename " + currentlySelectedFile.getFile().getName());
        final File oldFile = currentlySelectedFile.getFile();

        // Recordings always get ".mp4"; snapshots keep whichever of ".jpg" or ".png" the old name
        // ends with.
        if(currentTab == TabState.RECORDINGS1){
            extension.setText(".mp4");
        }else{
            if(oldFile.getName().endsWith(".jpg"))
                extension.setText(".jpg");
            else if(oldFile.getName().endsWith(".png"))
                extension.setText(".png");
        }

        alertDialog.setTitle("Rename");
        alertDialog.setView(dialog);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // Placeholder listener; the real Confirm handler is set in onShow below.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // The button exists only once the dialog is shown; replacing its view click listener here
        // stops AlertDialog from dismissing itself, so the dialog stays open after an empty or
        // taken name.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setText("Confirm");
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds the full target name from the typed base and the old extension,
                        // for example "patrol2" on the recordings tab gives "patrol2.mp4".
                        String newName = renameET.getText().toString();
                        String newFileName;
                        if(currentTab == TabState.RECORDINGS1){
                            newFileName = newName + ".mp4";
                        }else{
                            if(oldFile.getName().endsWith(".jpg"))
                                newFileName = newName + ".jpg";
                            else if(oldFile.getName().endsWith(".png"))
                                newFileName = newName + ".png";
                            else
                                newFileName = "error";
                        }
                        Log.d(TAG, "new files name: " + newName);
                        // An empty base name skips all file work and only shows a toast, keeping
                        // the dialog open.
                        if(newName.length() > 0){
                            if(currentTab == TabState.RECORDINGS1){
                                File dir = OverWatchUtils.getVideoRecordingsDir();
                                File[] files = dir.listFiles();
                                // Exact, case-sensitive name match against the tab's directory; a
                                // hit shows a toast and returns with the dialog still open, so the
                                // user can type another name.
                                for(File f: files){
                                    if(f.getName().equals(newFileName)){
                                        // Posting queues the toast to run after this click handler
                                        // returns.
                                        mapView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "Recording already exists with this name", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        return;
                                    }
                                }
                            }else{
                                File dir = OverWatchUtils.getSnapShotDir();
                                File[] files = dir.listFiles();
                                for(File f: files){
                                    if(f.getName().equals(newFileName)){
                                        mapView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "Snapshot already exists with this name", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                            // Dismissed only after the name passed both checks; a failed rename
                            // below leaves the dialog closed and shows its own toast.
                            alertDialog.dismiss();

                            File newFile;
                            if(currentTab == TabState.RECORDINGS1){
                                // The new file stays in the old file's directory; only its name
                                // changes.
                                newFile = new File(oldFile.getParentFile().getAbsoluteFile(), newName + ".mp4");
                                // renameTo reports failure by returning false, in which case the
                                // list and buttons are left untouched.
                                if(!oldFile.renameTo(newFile)){
                                    showRenameFailed();
                                    return;
                                }
                                // The old entry is removed and one for the renamed file is added;
                                // the list refresh is posted to run after this handler.
                                videoAdapter.removeSelectedListItem();
                                videoAdapter.addVideoRecording(new SelectableFile(newFile));
                                mapView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        videoAdapter.notifyDataSetChanged();
                                    }
                                });
                            }else{
                                // Same as the recordings path but keeps the old image extension,
                                // for example "scene.png" renamed to "night" becomes "night.png".
                                String name = newName;
                                if(oldFile.getName().endsWith(".jpg"))
                                    name = newName + ".jpg";
                                else if(oldFile.getName().endsWith(".png"))
                                    name = newName + ".png";

                                newFile = new File(oldFile.getParentFile().getAbsoluteFile(), name);
                                if(!oldFile.renameTo(newFile)){
                                    showRenameFailed();
                                    return;
                                }
                                snapShotsAdapter.removeSelectedListItem();
                                snapShotsAdapter.addSnapShot(new SelectableFile(newFile));
                                mapView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        snapShotsAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            // The selected entry was replaced in the list, so the action buttons
                            // wait for a new selection.
                            deleteBtn.setEnabled(false);
                            sendBtn.setEnabled(false);
                            renameBtn.setEnabled(false);
                            playBtn.setEnabled(false);
                            viewBtn.setEnabled(false);
                        }else{
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Enter a new file name", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * A rename that failed (e.g. a name with a path separator): the file and its entry stay as
     * they were.
     */
    private void showRenameFailed(){
        // Posted to the map view so the toast runs after the current click handler.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Could not rename the file", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens playback in the parent container with the whole recordings list and the selected
     * index, plus the current tab.
     */
    private void showPlaybackView(){
        PlayBackFragment playBackFragment = new PlayBackFragment();
        playBackFragment.initialize(context, mapView, pluginInflater, resources, sharedPreferences, currentlySelectedFile.getFile(), videoAdapter.getVideos(), currentlySelectedFileIndex, currentTab);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.parentFragmentContainer, playBackFragment);
        transaction.commit();
    }

    /**
     * Same as showPlaybackView but for snapshots, taking the list from the snapshot adapter.
     */
    private void showSnapShotView(){
        ViewSnapShotFragment viewSnapShotFragment = new ViewSnapShotFragment();
        viewSnapShotFragment.initialize(context, mapView, pluginInflater, resources, sharedPreferences, currentlySelectedFile.getFile(), snapShotsAdapter.getSnapShots(), currentlySelectedFileIndex, currentTab);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.parentFragmentContainer, viewSnapShotFragment);
        transaction.commit();
    }

    /**
     * Called by the recordings adapter when a row is picked; enables the actions for a recording,
     * including Play, and records the file and its position.
     */
    @Override
    public void onVideoRecordingSelected(SelectableFile selectableFile, int position) {
        deleteBtn.setEnabled(true);
        renameBtn.setEnabled(true);
        sendBtn.setEnabled(true);
        playBtn.setEnabled(true);
        currentlySelectedFile = selectableFile;
        currentlySelectedFileIndex = position;
    }

    /**
     * Snapshot counterpart; enables View instead of Play.
     */
    @Override
    public void onSnapShotSelected(SelectableFile selectableFile, int position) {
        deleteBtn.setEnabled(true);
        renameBtn.setEnabled(true);
        sendBtn.setEnabled(true);
        viewBtn.setEnabled(true);
        currentlySelectedFile = selectableFile;
        currentlySelectedFileIndex = position;
    }
}
