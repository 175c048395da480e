/*
 * Robolectric check of navigation. The activity opens on the Read screen showing the no-head text,
 * and the Share item swaps in ShareFragment with an empty list while no readings are saved. Read
 * then swaps back. The last assertion counts receivers for the USB permission action, which must
 * stay at one after the Read screen has been shown twice.
 */
package pl.com.ixnetia.msolen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnReadScreenAndNavigatesToShareAndBack() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView optoName = (TextView) activity.findViewById(R.id.optoName);
        assertEquals(activity.getString(R.string.noopto), optoName.getText().toString());

        BottomNavigationView navigation = (BottomNavigationView) activity.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_share);
        // loadFragment commits asynchronously, so pending transactions are run before the
        // container is inspected.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShareFragment);
        assertEquals("no Documents/mSOLEN yet: an empty list", 0,
                ((ListView) activity.findViewById(R.id.list_view_with_checkbox)).getCount());

        navigation.setSelectedItemId(R.id.navigation_read);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ReadFragment);
        assertEquals("one USB permission receiver however often the Read screen is shown", 1,
                shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.android.example.USB_PERMISSION")).size());
    }
}
