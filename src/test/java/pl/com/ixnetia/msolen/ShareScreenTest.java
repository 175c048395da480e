/*
 * Robolectric tests of the Share screen over three empty reading files, created before the
 * activity starts so the list shows exactly those rows. Each test drives the screen's own bottom
 * bar and share button, then reads row text and checkbox state back from the ListView's laid-out
 * children. The helpers idle the main looper first, so changes to the list and dialogs have taken
 * effect before anything is inspected or tapped. Results are compared as TreeSets, so the order of
 * rows and shared streams is never part of an assertion.
 */
package pl.com.ixnetia.msolen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The Share screen's jobs: list, select, share and delete the saved readings. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
    /**
     * Names only need to differ; the files are created empty, because the screen lists names and
     * shares or deletes whole files.
     */
    private static final String A = "MT880_11_20260101080000.org", B = "MT880_22_20260102080000.org",
            C = "MT880_33_20260103080000.org";

    private File folder;
    private MainActivity activity;
    private ListView list;
    private BottomNavigationView bar;
    private View share;

    @Before
    public void setUp() throws Exception {
        // Granted before the activity starts, so MainActivity's onCreate finds the permission and
        // requests nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "mSOLEN");
        // The folder and files must exist before setupActivity, because the Share screen builds
        // its list from the folder when it is shown.
        folder.mkdirs();
        for (String name : new String[]{A, B, C})
            new File(folder, name).createNewFile();

        activity = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_share);
        // Selecting Share only commits a transaction; idling runs it so the fragment's view can be
        // looked up below.
        shadowOf(getMainLooper()).idle();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        list = (ListView) screen.findViewById(R.id.list_view_with_checkbox);
        // Searched inside the Share screen's view, so this is the screen's own bar of check and
        // delete actions, not the activity's bar with the same id.
        bar = (BottomNavigationView) screen.findViewById(R.id.navigation);
        share = screen.findViewById(R.id.shareFiles);
    }

    @Test
    public void sharesCheckedFiles() {
        tap(A);
        tap(C);
        // With A and C checked, the chooser must carry exactly those two files.
        share.performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.shareReadFiles), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(activity.getString(R.string.readFilesTitle), send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Uri is Comparable, so both sides become sorted sets and the order of streams does not
        // matter.
        assertEquals(new TreeSet<>(Arrays.asList(Uri.fromFile(new File(folder, A)), Uri.fromFile(new File(folder, C)))),
                new TreeSet<>(streams));
    }

    @Test
    public void deletesCheckedFilesOnlyWhenConfirmed() {
        // With nothing checked, the delete action must not open a confirmation dialog at all.
        bar.setSelectedItemId(R.id.share_delete);
        assertNull("nothing checked: nothing to confirm", ShadowDialog.getLatestDialog());

        tap(B);
        // No leaves all three files; Yes then removes only the checked B.
        answerDelete(R.id.btn_No);
        assertEquals(3, folder.list().length);

        answerDelete(R.id.btn_Yes);
        assertEquals(new TreeSet<>(Arrays.asList(A, C)), new TreeSet<>(Arrays.asList(folder.list())));
        // The list is refreshed after deletion, and the share button hides because no remaining
        // row is checked.
        assertEquals(new TreeSet<>(Arrays.asList(A, C)), rows(false));
        assertEquals(View.INVISIBLE, share.getVisibility());
    }

    @Test
    public void selectionRulesAndShareButton() {
        // The share button is hidden while no row is checked.
        assertEquals(View.INVISIBLE, share.getVisibility());

        bar.setSelectedItemId(R.id.share_checkall);
        assertEquals(new TreeSet<>(Arrays.asList(A, B, C)), rows(true));
        assertEquals(View.VISIBLE, share.getVisibility());

        bar.setSelectedItemId(R.id.share_uncheckall);
        assertEquals(new TreeSet<>(), rows(true));
        assertEquals(View.INVISIBLE, share.getVisibility());

        tap(A);
        assertEquals(View.VISIBLE, share.getVisibility());
        // Reversing a selection of only A checks B and C and unchecks A.
        bar.setSelectedItemId(R.id.share_checkreverse);
        assertEquals(new TreeSet<>(Arrays.asList(B, C)), rows(true));

        // Tapping a checked row unchecks it; once the last one is cleared, the share button hides
        // again.
        tap(B);
        tap(C);
        assertEquals(new TreeSet<>(), rows(true));
        assertEquals(View.INVISIBLE, share.getVisibility());
    }

    // a tap on the row of the file, as a person makes it
    private void tap(String name) {
        // Idling lets the ListView lay out its rows; only laid-out children are searched, and
        // child index i is used as the position, which holds while the list starts at its first
        // row.
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.list_view_item_text)).getText().toString().equals(name)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // A missing name fails the test, rather than silently tapping nothing.
        throw new AssertionError("no row for " + name);
    }

    // the names in the rows shown, all or only those whose box is checked
    private TreeSet<String> rows(boolean checkedOnly) {
        shadowOf(getMainLooper()).idle();
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // With checkedOnly false, every shown row's name is collected, whatever its box state.
            if (!checkedOnly || ((CheckBox) row.findViewById(R.id.list_view_item_checkbox)).isChecked())
                names.add(((TextView) row.findViewById(R.id.list_view_item_text)).getText().toString());
        }
        return names;
    }

    private void answerDelete(int button) {
        bar.setSelectedItemId(R.id.share_delete);
        // The delete action must have opened a ConfirmDlg; the cast fails the test if the latest
        // dialog is of another type.
        ConfirmDlg dialog = (ConfirmDlg) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msgConfirmDelete),
                ((TextView) dialog.findViewById(R.id.cfrmMessage)).getText().toString());
        dialog.findViewById(button).performClick();
        // Idling lets the Share screen act on the answer, deleting and refreshing the list, before
        // the caller checks.
        shadowOf(getMainLooper()).idle();
    }
}
