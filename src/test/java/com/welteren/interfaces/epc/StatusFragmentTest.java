/*
 * Robolectric tests of the status screen. openStatus waits until its Glide image loads have made
 * img_solar visible. The tests then write raw readings into EPC_Data and tick the looper one
 * second, so refresco calls actualiza. drawableOf identifies the icon each view ends up with, and
 * tearDown resets Glide after each test.
 */
package com.welteren.interfaces.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welteren.interfaces.epc.stubs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest {

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** Opens the status screen and waits until Glide has loaded its six images. */
    private static MainActivity openStatus() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.mnu_status);
        View solar = activity.findViewById(R.id.img_solar);
        // img_solar becoming visible is the sign that the loads are done.
        new AppHost().runUntil(() -> solar.getVisibility() == View.VISIBLE, 10000);
        return activity;
    }

    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void imagesLoadThenFollowReadings() throws InterruptedException {
        MainActivity activity = openStatus();
        for (int id : new int[] {R.id.imageView1, R.id.img_solar, R.id.img_inverter, R.id.img_vvvf, R.id.img_bat, R.id.img_bat_status}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            assertTrue(((ImageView) activity.findViewById(id)).getDrawable() != null);
        }
        // Once the images have loaded, the spinner that MainActivity showed must be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progressSpinner).getVisibility());

        EPC_Data datos = (EPC_Data) activity.getApplication();
        datos.setValue(17, "150");
        datos.setValue(16, "10");
        // These signs, -100 at index 12 and 10 at index 11, go with the vvvf_carga and
        // bateria_carga icons checked below.
        datos.setValue(12, "-100");
        datos.setValue(11, "10");
        datos.setValue(15, "10");
        datos.setValue(4, "45");
        tick();

        assertEquals(R.drawable.solar_on, drawableOf(activity, R.id.img_solar));
        assertEquals(R.drawable.inverter_on, drawableOf(activity, R.id.img_inverter));
        assertEquals(R.drawable.vvvf_carga, drawableOf(activity, R.id.img_vvvf));
        assertEquals(R.drawable.bateria_carga, drawableOf(activity, R.id.img_bat));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_charger_on).getVisibility());
        assertEquals("45 %", ((TextView) activity.findViewById(R.id.txtBattSOC)).getText().toString());

        // Flipping the signs of indices 12 and 11 must switch the icons to vvvf_genera and
        // bateria_descarga.
        datos.setValue(12, "100");
        datos.setValue(11, "-10");
        tick();
        assertEquals(R.drawable.vvvf_genera, drawableOf(activity, R.id.img_vvvf));
        assertEquals(R.drawable.bateria_descarga, drawableOf(activity, R.id.img_bat));
    }

    @Test
    public void timeoutShowsOnlyTheErrorText() throws InterruptedException {
        MainActivity activity = openStatus();
        EPC_Data datos = (EPC_Data) activity.getApplication();
        // A 1 at index 18 must show txtERROR and keep solar_on from being set, even though index
        // 17 is 150.
        datos.setValue(18, "1");
        datos.setValue(17, "150");
        tick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtERROR).getVisibility());
        assertNotEquals(R.drawable.solar_on, drawableOf(activity, R.id.img_solar));

        // Back at 0, the error text becomes invisible and the icons follow the readings again.
        datos.setValue(18, "0");
        tick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtERROR).getVisibility());
        assertEquals(R.drawable.solar_on, drawableOf(activity, R.id.img_solar));
    }

    /** The resource id that setImageResource gave the view; Glide's loaded images have none. */
    private static int drawableOf(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
