/*
 * Runs the app's single activity. onCreate loads the saved Bluetooth device into the shared
 * EPC_Data application object and shows startFragment. Menu picks go through mostrar, which swaps
 * the screen and records it in fragmentActual. Between onResume and onPause, refresco reads that
 * field each second and calls actualiza on the three screens that have it. conectarbt and
 * desconectarbt only send start commands to epcService, which owns the link.
 */
package com.welteren.interfaces.epc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.welteren.interfaces.epc.Fragments.configuracionFragment;
import com.welteren.interfaces.epc.Fragments.graficasFragment;
import com.welteren.interfaces.epc.Fragments.informacionFragment;
import com.welteren.interfaces.epc.Fragments.startFragment;
import com.welteren.interfaces.epc.Fragments.statusFragment;

/**
 * Hosts one screen at a time in the container, chosen from the action bar's menu, and refreshes the
 * screen on show once a second.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set only by mostrar. It can also hold startFragment or configuracionFragment, which refresco
     * skips.
     */
    private Fragment fragmentActual;
    private final Handler handler = new Handler();

    // Runs on the UI thread, so statusFragment.actualiza can touch its views directly.
    private final Runnable refresco = new Runnable() {
        @Override
        public void run() {
            if (fragmentActual instanceof statusFragment) {
                ((statusFragment) fragmentActual).actualiza();
            } else if (fragmentActual instanceof informacionFragment) {
                ((informacionFragment) fragmentActual).actualiza();
            } else if (fragmentActual instanceof graficasFragment) {
                ((graficasFragment) fragmentActual).actualiza();
            }
            // Rescheduling from inside run keeps the loop going until onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The saved device comes back into EPC_Data; "NULL" stands for none saved.
        SharedPreferences preferencias = getSharedPreferences("Configuracion", MODE_PRIVATE);
        EPC_Data datos = (EPC_Data) getApplication();
        // epcService skips connecting when this MAC is "NULL".
        datos.setMAC(preferencias.getString("mac_address", "NULL"));
        datos.setBt_name(preferencias.getString("bt_name", "NULL"));

        // refresco has no branch for startFragment, so nothing on the first screen is refreshed.
        mostrar(new startFragment());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting here and removing in onPause limits the refresh loop to the time the activity is
        // in the foreground.
        handler.postDelayed(refresco, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresco);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.mnu_status:
                fragment = new statusFragment();
                break;
            case R.id.mnu_info:
                fragment = new informacionFragment();
                break;
            case R.id.mnu_graficas:
                fragment = new graficasFragment();
                break;
            case R.id.mnu_config:
                fragment = new configuracionFragment();
                break;
            default:
                // Items not listed here go to the superclass, which reports whether it handled
                // them.
                return super.onOptionsItemSelected(item);
        }
        // Each screen hides the spinner once it is ready.
        findViewById(R.id.progressSpinner).setVisibility(View.VISIBLE);
        mostrar(fragment);
        return true;
    }

    private void mostrar(Fragment fragment) {
        fragmentActual = fragment;
        // fragmentActual is set before the commit. commitNow applies the replacement at once, so
        // the new screen's views can be found as soon as this returns; the tests rely on that
        // after clickMenuItem.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }

    /**
     * epcService ignores this request while it already holds a link. If mac is null, the service
     * falls back to the saved MAC.
     */
    public void conectarbt(String mac) {
        Intent intent = new Intent(this, epcService.class);
        intent.putExtra("conectar", "true");
        intent.putExtra("mac", mac);
        startService(intent);
    }

    /**
     * Only conectar=false is sent, which makes epcService close its current link, if any.
     */
    public void desconectarbt() {
        Intent intent = new Intent(this, epcService.class);
        intent.putExtra("conectar", "false");
        startService(intent);
    }
}
