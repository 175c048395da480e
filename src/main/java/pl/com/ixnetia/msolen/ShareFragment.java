/*
 * Lists the files in the mSOLEN folder under the shared Documents directory as a checkbox list and
 * lets the user share or delete the checked ones. reloadFiles rebuilds initItemList and a new
 * adapter from disk, which clears every check. The bottom navigation menu checks, unchecks,
 * inverts or deletes items, and each change to the checks ends in setFbaShare, which shows the
 * share button only while at least one item is checked. Sharing collects the checked files that
 * exist as file Uris and passes them to a chooser with ACTION_SEND_MULTIPLE. initItemList is first
 * built in onStart, and setFbaShare, the menu listener and the share button all read it.
 */
package pl.com.ixnetia.msolen;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends Fragment{
    /**
     * The container's context, captured in onCreateView and passed to each new adapter.
     */
    private Context ctx;

    private OnFragmentInteractionListener mListener;
    private FloatingActionButton fbaShare;
    /**
     * Replaced whole on each reload, so the adapter is rebuilt alongside it; the menu listener,
     * the item clicks and the share button all read this list.
     */
    private List<ListViewItemCB> initItemList;
    private ListViewItemCheckboxBaseAdapter listViewDataAdapter;
    private ListView listViewWithCheckbox;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Installed on the fragment's own navigation view in onResume.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // The count is taken once and reused inside the delete dialog's dismiss callback.
            int itemCount=initItemList.size();
            switch (item.getItemId()) {
                case R.id.share_checkall:
                    for(int i=0; i<itemCount; i++) {
                        ListViewItemCB itemModel = initItemList.get(i);
                        itemModel.setChecked(true);
                    }
                    listViewDataAdapter.notifyDataSetChanged();
                    setFbaShare();
                    return true;
                case R.id.share_uncheckall:
                    for(int i=0; i<itemCount; i++) {
                        ListViewItemCB itemModel = initItemList.get(i);
                        itemModel.setChecked(false);
                    }
                    listViewDataAdapter.notifyDataSetChanged();
                    setFbaShare();
                    return true;
                // Flips every item, so with items A checked and B unchecked the result is A
                // unchecked and B checked.
                case R.id.share_checkreverse:
                    for(int i=0; i<itemCount; i++) {
                        ListViewItemCB itemModel = initItemList.get(i);
                        if (itemModel.isChecked()){
                            itemModel.setChecked(false);
                        }else{
                            itemModel.setChecked(true);
                        }
                    }
                    listViewDataAdapter.notifyDataSetChanged();
                    setFbaShare();
                    return true;
                case R.id.share_delete:
                    // Delete acts only when the share button is visible, meaning at least one item
                    // is checked; otherwise the tap is consumed with nothing done.
                    if (fbaShare.getVisibility() == View.VISIBLE) {
                        ConfirmDlg delDialog = new ConfirmDlg(getActivity(), getResources().getString(R.string.titConfirmDelete), getResources().getString(R.string.msgConfirmDelete));
                        delDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface mDialog) {
                                // 1 = confirmed
                                if (delDialog.result.intValue() == 1) {
                                    for (int i = 0; i < itemCount; i++) {
                                        ListViewItemCB itemModel = initItemList.get(i);
                                        // Permission is checked per item; without it, checked
                                        // files are skipped, but the list is still reloaded.
                                        if (itemModel.isChecked() && isStoragePermissionGranted()) {
                                            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "mSOLEN//" + itemModel.getItemText());
                                            try {
                                                // Up to three attempts: the plain path, then the
                                                // canonical path, then Context.deleteFile by bare
                                                // name in the app's private files directory. Each
                                                // later step runs only if the file still exists.
                                                file.delete();
                                                if (file.exists()) {
                                                    file.getCanonicalFile().delete();
                                                    if (file.exists()) {
                                                        getActivity().getApplicationContext().deleteFile(file.getName());
                                                    }
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Reloading drops all checks, so setFbaShare then hides the
                                    // share button.
                                    reloadFiles();
                                    setFbaShare();
                                }
                            }
                        });
                        delDialog.show();
                    }
                    return true;
            }
            // Menu IDs other than the four handled ones return false.
            return false;
        }
    };

    public ShareFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ShareFragment.
     */
    public static ShareFragment newInstance(String param1, String param2) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ctx = container.getContext();
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        fbaShare = (FloatingActionButton) view.findViewById(R.id.shareFiles);
        // Collects checked items whose file exists and permission is granted; if none qualify, the
        // chooser still opens with an empty stream list.
        fbaShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int itemCount=initItemList.size();
                List<File> files = new ArrayList<>();
                for(int ii=0; ii<itemCount;ii++) {
                    ListViewItemCB itemModel = initItemList.get(ii);
                    if (itemModel.isChecked() && isStoragePermissionGranted()){
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),"mSOLEN//"+itemModel.getItemText());
                        try {
                            if (file.exists()) {
                                files.add(file);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                shareMultiple(files,getActivity());
            }

        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The navigation view is looked up in this fragment's layout, not the activity's.
        BottomNavigationView bottomNavigationView = (BottomNavigationView) getView().findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Every item is marked checked and then the default group is made non-checkable, so the
        // items act as commands rather than a persistent selection.
        for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
            bottomNavigationView.getMenu().getItem(i).setChecked(true);
        }
        bottomNavigationView.getMenu().setGroupCheckable(Menu.NONE, false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // reloadFiles must run before setFbaShare, which reads initItemList.
        reloadFiles();
        setFbaShare();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Each call creates a new list and adapter from disk, so earlier checks are lost.
     */
    public void reloadFiles(){
        listViewWithCheckbox = (ListView) getView().findViewById(R.id.list_view_with_checkbox);
        initItemList = getInitViewItemCBList();
        listViewDataAdapter =
                new ListViewItemCheckboxBaseAdapter(ctx, initItemList);

        listViewDataAdapter.notifyDataSetChanged();
        listViewWithCheckbox.setAdapter(listViewDataAdapter);
        listViewWithCheckbox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles both the row's CheckBox and the model so the two agree without redrawing
                // the list.
                ListViewItemCB itemModel =
                        (ListViewItemCB)parent.getAdapter().getItem(position);
                CheckBox cb = (CheckBox) view.findViewById(R.id.list_view_item_checkbox);
                if(itemModel.isChecked()) {
                    cb.setChecked(false);
                    itemModel.setChecked(false);
                }else {
                    cb.setChecked(true);
                    itemModel.setChecked(true);
                }
                setFbaShare();
            }
        });

    }
    /**
     * Scans every item; with three items and one checked the button becomes VISIBLE, and with none
     * checked it becomes INVISIBLE.
     */
    private void setFbaShare(){
        Boolean sel = false;
        int itemCount=initItemList.size();
        for(int i=0; i<itemCount;i++) {
            ListViewItemCB itemModel = initItemList.get(i);
            if (itemModel.isChecked()){
                sel = true;
            }
        }
        if (sel) {
            fbaShare.setVisibility(View.VISIBLE);
        }
        else{
            fbaShare.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Names every entry in the folder, subfolders included, in the order listFiles returns them,
     * each starting unchecked; a missing folder gives an empty list.
     */
    private List<ListViewItemCB> getInitViewItemCBList(){
        ArrayList<String> FilesInFolder = new ArrayList<String>();
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString()+"/mSOLEN";
        Log.d("Files", "Path: " + path);
        File f = new File(path);
        File file[] = f.listFiles();
        // listFiles() returns null when the folder does not exist yet
        if (file != null) {
            for (int i=0; i < file.length; i++)
            {
                FilesInFolder.add(file[i].getName());
            }
        }

        List<ListViewItemCB> ret = new ArrayList<ListViewItemCB>();
        int itemCount = FilesInFolder.size();
        for(int i=0; i<itemCount; i++) {
            String itemText = FilesInFolder.get(i);
            ListViewItemCB itemModel = new ListViewItemCB();
            itemModel.setChecked(false);
            itemModel.setItemText(itemText);
            ret.add(itemModel);
        }
        return ret;
    }
    /**
     * On API 23 and above this only checks WRITE_EXTERNAL_STORAGE and never requests it; below 23
     * it returns true.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Wraps each file in a file Uri and sends all of them as one text/plain multi-item share with
     * the readFilesTitle subject; ctx must be able to start an activity.
     */
    public static void shareMultiple(List<File> files,Context ctx){
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : files) {
            //convert from paths to Android friendly Parcelable Uri's
            Uri uri = Uri.fromFile(file);
            uris.add(uri);
        }
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.putExtra(Intent.EXTRA_SUBJECT, ctx.getResources().getString(R.string.readFilesTitle));
        i.setType("text/plain");
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        ctx.startActivity(Intent.createChooser(i, ctx.getResources().getString(R.string.shareReadFiles)));
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String msg);
    }
}
