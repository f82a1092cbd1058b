/*
 * Robolectric tests of MainActivity's start and its menu. They check the first screen with no
 * saved device, and that each menu item opens its fragment, sets the subtitle and shows the
 * divider. After each test, Glide.tearDown resets Glide's singleton, which the status screen's
 * image loads create.
 */
package com.welteren.interfaces.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welteren.interfaces.epc.Fragments.configuracionFragment;
import com.welteren.interfaces.epc.Fragments.graficasFragment;
import com.welteren.interfaces.epc.Fragments.informacionFragment;
import com.welteren.interfaces.epc.Fragments.startFragment;
import com.welteren.interfaces.epc.Fragments.statusFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void startsOnStartScreenWithNoSavedDevice() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(current(activity) instanceof startFragment);
        // The start screen leaves the subtitle empty and the divider invisible rather than gone.
        assertEquals("", ((TextView) activity.findViewById(R.id.txtSubtitle)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.subtitleDivider).getVisibility());
        EPC_Data datos = (EPC_Data) activity.getApplication();
        // With nothing saved, onCreate stores the "NULL" default in both fields.
        assertEquals("NULL", datos.getMAC());
        assertEquals("NULL", datos.getBt_name());
    }

    @Test
    public void menuOpensEachScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        check(activity, R.id.mnu_info, informacionFragment.class, R.string.mnu_info);
        check(activity, R.id.mnu_graficas, graficasFragment.class, R.string.mnu_graficas);
        check(activity, R.id.mnu_config, configuracionFragment.class, R.string.mnu_config);
        // Status comes last, so no later screen hides the spinner before the check below.
        check(activity, R.id.mnu_status, statusFragment.class, R.string.mnu_status);
        // The status screen keeps the spinner until its images have loaded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressSpinner).getVisibility());
    }

    private void check(MainActivity activity, int menuId, Class<?> screen, int title) {
        assertTrue(shadowOf(activity).clickMenuItem(menuId));
        assertTrue(screen.isInstance(current(activity)));
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.txtSubtitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subtitleDivider).getVisibility());
        // Every other screen must have hidden the spinner that onOptionsItemSelected showed.
        if (screen != statusFragment.class) {
            assertEquals(View.GONE, activity.findViewById(R.id.progressSpinner).getVisibility());
        }
    }

    /**
     * Reads what is in the container, without relying on MainActivity's private fragmentActual.
     */
    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
