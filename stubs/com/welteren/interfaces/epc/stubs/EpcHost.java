/*
 * Starts the app under Robolectric with one paired device, whose name and MAC are also saved in
 * the "Configuracion" preferences. It then clicks three menu items in turn, lets the app run about
 * four seconds after each click, and prints the visible screen. Printing walks the container's
 * views depth first. It writes table rows as "label: value", plain text as is, images by their
 * resource names, and each graph series by its newest sample.
 */
package com.welteren.interfaces.epc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;
import com.welteren.interfaces.epc.MainActivity;
import com.welteren.interfaces.epc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;

/**
 * The README's start command, the host's part and no more: starts the app under Robolectric with
 * the stand-in EPC paired and saved as the app's device, has it send stubs/lecturas.txt, and shows
 * the status, values and graphs screens in turn while the readings arrive, printing what each
 * screen shows. Only run by name (mvn test -Dtest=EpcHost), never by mvn test alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEpcBluetoothDevice.class)
public class EpcHost {

    @Test
    public void run() throws Exception {
        EpcDevice epc = new EpcDevice("EPC", "00:12:6F:EC:00:01", Files.readAllLines(Paths.get("stubs/lecturas.txt")));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(epc.asBluetoothDevice()));

        RuntimeEnvironment.getApplication().getSharedPreferences("Configuracion", Context.MODE_PRIVATE).edit()
                .putString("bt_name", epc.name).putString("mac_address", epc.mac).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AppHost host = new AppHost();
        print(activity);
        for (int menu : new int[] {R.id.mnu_status, R.id.mnu_info, R.id.mnu_graficas}) {
            shadowOf(activity).clickMenuItem(menu);
            host.runUntil(() -> false, 4000);
            print(activity);
        }
    }

    private static void print(MainActivity activity) {
        StringBuilder out = new StringBuilder("=== ")
                .append(((TextView) activity.findViewById(R.id.txtSubtitle)).getText()).append(" ===\n");
        print(activity.findViewById(R.id.container), out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TableRow) {
            TableRow row = (TableRow) view;
            out.append(((TextView) row.getChildAt(0)).getText()).append(": ")
                    .append(((TextView) row.getChildAt(1)).getText()).append('\n');
        } else if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            out.append("[").append(view.getResources().getResourceEntryName(view.getId()));
            if (image > 0) out.append(": ").append(view.getResources().getResourceEntryName(image));
            out.append("]\n");
        } else if (view instanceof GraphView) {
            for (Series<?> series : ((GraphView) view).getSeries()) {
                Iterator<? extends DataPointInterface> points = series.getValues(series.getLowestValueX(), series.getHighestValueX());
                DataPointInterface newest = points.next();
                while (points.hasNext()) newest = points.next();
                out.append(series.getTitle()).append(", newest sample: ").append(newest.getY()).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
