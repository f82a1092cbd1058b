/*
 * Shows a live status diagram of a power system (solar, inverter, VVVF, battery, state of charge
 * and charger) and keeps it in step with values held by the EPC_Data application object.
 * onCreateView inflates the layout, binds the views, sets the activity subtitle, starts epcService
 * and loads six images through Glide. Each load that succeeds calls actualiza_carga, and the sixth
 * success reveals the diagram and sets cargado. actualiza is public and does nothing until then;
 * after that each call reads the values by index, parses them and swaps an icon only when its
 * state changes.
 */
package com.welteren.interfaces.epc.Fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welteren.interfaces.epc.EPC_Data;
import com.welteren.interfaces.epc.GlideApp;
import com.welteren.interfaces.epc.R;
import com.welteren.interfaces.epc.epcService;

public class statusFragment extends Fragment {

    private ImageView mImgSistema, mImgSolar, mImgInverter, mImgVVVF, mImgBat, mImgBatStatus, mImgCharger;
    /**
     * Each field caches the state last drawn for one element, so an image is replaced only on a
     * change. 0 is the resting state, 1 and 2 are the active or opposite-direction states, and
     * statusBatt uses 0 to 4 for the charge bands. statusCharger has no initializer, so it also
     * starts at 0.
     */
    private int statusImgVVVF =0, statusImgBatt = 0, statusSolar = 0, statusInversor = 0, statusCharger, statusBatt = 0;
    private TextView txtERROR, txtViewSubtitle, txtBattSOC;
    /**
     * Stays false until all six initial images have loaded; actualiza returns at once while it is
     * false.
     */
    private boolean cargado = false;
    /**
     * Counts successful Glide loads from onCreateView; failed loads are not counted.
     */
    private int num_cargado = 0;
    /**
     * Last integer parsed from value 4, or 0 when parsing fails.
     */
    int valor_leido_num;


    public statusFragment() {
        // Required empty public constructor
    }


    /**
     * The subtitle view is looked up in the host activity, not in the inflated fragment view, so
     * this needs an attached activity.
     */
    private void declara_xml(View view){
        txtERROR = view.findViewById(R.id.txtERROR);
        txtBattSOC = view.findViewById(R.id.txtBattSOC);
        txtViewSubtitle = getActivity().findViewById(R.id.txtSubtitle);
        mImgSolar = view.findViewById(R.id.img_solar);
        mImgInverter = view.findViewById(R.id.img_inverter);
        mImgVVVF = view.findViewById(R.id.img_vvvf);
        mImgBat = view.findViewById(R.id.img_bat);
        mImgCharger = view.findViewById(R.id.img_charger_on);
        mImgBatStatus = view.findViewById(R.id.img_bat_status);
        mImgSistema = view.findViewById(R.id.imageView1);
    }

    public void actualiza() {

        if (!cargado)
            return;
        // The test uses contains rather than equality, so any value with a "1" in it counts as an
        // error. On error the text is shown and the method returns before any icon is updated, so
        // the icons keep their last state.
        if (((EPC_Data)getActivity().getApplication()).getValue(18).contains("1")){
            if (txtERROR.getVisibility() == View.INVISIBLE )
                txtERROR.setVisibility(View.VISIBLE);
            return;
        }
        else{
            if (txtERROR.getVisibility() == View.VISIBLE )txtERROR.setVisibility(View.INVISIBLE);
        }

        // Each reading has its last two characters cut off before parsing; for example "1.25xy"
        // becomes "1.25". Strings of two characters or fewer are parsed unchanged.
        String str2 = ((EPC_Data)getActivity().getApplication()).getValue(17);
        float corriente_solar_f = 0;
        if (str2.length() > 2)
            str2 = str2.substring(0,str2.length() - 2);
        // A value that does not parse leaves the reading at 0, which selects the resting image.
        try {
            corriente_solar_f = Float.parseFloat(str2);
        }catch (NumberFormatException num_error) {
        }
        // The comparison is strict, so a reading of exactly 1 still shows the resting image.
        if (corriente_solar_f > 1)
        {
            if (statusSolar != 1) {
                mImgSolar.setImageResource(R.drawable.solar_on);
                statusSolar = 1;
            }
        }else {
            if (statusSolar != 0) {
                // Resting images are loaded through Glide, the same way as the initial load.
                // Active images are set directly as resources.
                GlideApp.with(this).load(R.drawable.solar_reposo).into(mImgSolar);
                statusSolar = 0;
            }
        }

        str2 = ((EPC_Data)getActivity().getApplication()).getValue(16);
        float corriente_inversor_f = 0;
        if (str2.length() > 2)
            str2 = str2.substring(0,str2.length() - 2);
        try {
            corriente_inversor_f = Float.parseFloat(str2);
        }catch (NumberFormatException num_error) {
        }
        // The inverter counts as on only above 0.9.
        if (corriente_inversor_f > 0.9)
        {
            if (statusInversor != 1) {
                mImgInverter.setImageResource(R.drawable.inverter_on);
                statusInversor = 1;
            }
        }else {
            if (statusInversor != 0) {
                GlideApp.with(this).load(R.drawable.inverter_reposo).into(mImgInverter);
                statusInversor = 0;
            }
        }
        str2 = ((EPC_Data)getActivity().getApplication()).getValue(12);
        float potencia_vvvf_f = 0;
        if (str2.length() > 2)
            str2 = str2.substring(0,str2.length() - 2);
        try {
            potencia_vvvf_f = Float.parseFloat(str2);
        }catch (NumberFormatException num_error) {
        }
        // Three states: above 8 gives state 1, below -8 gives state 2, and anything from -8 to 8
        // inclusive stays at rest. For example, -8.5 shows the generating image.
        if (potencia_vvvf_f > 8)
        {
            if (statusImgVVVF != 1) {
                mImgVVVF.setImageResource(R.drawable.vvvf_carga);
                statusImgVVVF = 1;
            }
        }else if (potencia_vvvf_f < -8)
        {
            if (statusImgVVVF != 2) {
                mImgVVVF.setImageResource(R.drawable.vvvf_genera);
                statusImgVVVF = 2;
            }
        }else {
            if (statusImgVVVF != 0) {
                GlideApp.with(this).load(R.drawable.vvvf_reposo).into(mImgVVVF);
                statusImgVVVF = 0;
            }
        }

        str2 = ((EPC_Data)getActivity().getApplication()).getValue(11);
        float corriente_bat_f =0;
        if (str2.length() > 2)
            str2 = str2.substring(0,str2.length() - 2);
        try {
            corriente_bat_f = Float.parseFloat(str2);
        }catch (NumberFormatException num_error) {
        }
        // A positive current above 0.9 shows discharge and a negative one below -0.9 shows charge.
        // The band from -0.9 to 0.9 inclusive counts as rest.
        if (corriente_bat_f > 0.9)
        {
            if (statusImgBatt != 1) {
                mImgBat.setImageResource(R.drawable.bateria_descarga);
                statusImgBatt = 1;
            }
        }else if (corriente_bat_f < -0.9)
        {
            if (statusImgBatt != 2) {
                mImgBat.setImageResource(R.drawable.bateria_carga);
                statusImgBatt = 2;
            }
        }else {
            if (statusImgBatt != 0) {
                GlideApp.with(this).load(R.drawable.bateria_reposo).into(mImgBat);
                statusImgBatt = 0;
            }
        }

        String str = ((EPC_Data)getActivity().getApplication()).getValue(4);
        // The raw string, suffix included, is shown as text before it is trimmed and parsed for
        // the icon.
        txtBattSOC.setText(str);
        try {
            if (str.length() > 2)
                str = str.substring(0,str.length() - 2);
            // The trimmed value must be a whole number; for example "42xy" becomes 42. A decimal
            // such as "4.5xy" becomes "4.5", fails to parse and falls back to 0.
            valor_leido_num = Integer.parseInt(str);
        }catch (NumberFormatException num_error) {
            valor_leido_num = 0;
        }

        // Bands: 0 gives state 4, 1 to 24 gives 3, 25 to 49 gives 2, 50 to 74 gives 1, and 75 or
        // more gives 0. A negative reading falls into the under-25 band.
        if (valor_leido_num == 0){
            if (statusBatt != 4) {
                GlideApp.with(this).load(R.drawable.bat_status0).into(mImgBatStatus);
                statusBatt = 4;
            }
        } else if (valor_leido_num < 25){
            if (statusBatt != 3) {
                GlideApp.with(this).load(R.drawable.bat_status25).into(mImgBatStatus);
                statusBatt = 3;
            }
        } else if (valor_leido_num < 50){
            if (statusBatt != 2) {
                GlideApp.with(this).load(R.drawable.bat_status50).into(mImgBatStatus);
                statusBatt = 2;
            }
        } else if (valor_leido_num < 75){
            if (statusBatt != 1) {
                GlideApp.with(this).load(R.drawable.bat_status75).into(mImgBatStatus);
                statusBatt = 1;
            }
        } else{
            if (statusBatt != 0) {
                GlideApp.with(this).load(R.drawable.bat_status_100).into(mImgBatStatus);
                statusBatt = 0;
            }
        }


        str2 = ((EPC_Data)getActivity().getApplication()).getValue(15);
        float corriente_charger_f = 0;
        if (str2.length() > 2)
            str2 = str2.substring(0,str2.length() - 2);
        try {
            corriente_charger_f = Float.parseFloat(str2);
        }catch (NumberFormatException num_error) {
        }
        // Because statusCharger starts at 0, the charger icon is only hidden after it has been
        // shown once. Until then it keeps the visibility from the layout.
        if (corriente_charger_f >= 0.2)
        {
            if (statusCharger != 1) {
                // The charger is shown or hidden through visibility rather than by swapping its
                // image.
                mImgCharger.setVisibility(View.VISIBLE);

                statusCharger = 1;
            }
        }else {
            if (statusCharger != 0) {
                mImgCharger.setVisibility(View.INVISIBLE);
                statusCharger = 0;
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_status, container, false);
        // The views must be bound before the subtitle is set and before the Glide loads below,
        // because both use these fields.
        declara_xml(view);
        txtViewSubtitle.setText(R.string.mnu_status);
        getActivity().findViewById(R.id.subtitleDivider).setVisibility(View.VISIBLE);
        // Starts epcService with the extra "conectar" set to "true" every time the view is
        // created.
        Intent intent = new Intent(getActivity(), epcService.class);
        intent.putExtra("conectar","true");
        getActivity().startService(intent);

        // These are six identical loads, each into one image view. Returning false from both
        // callbacks lets Glide handle the result as usual. A failed load does not call
        // actualiza_carga, so if any of the six fails the counter never reaches 6 and actualiza
        // stays inactive.
        GlideApp.with(this).load(R.drawable.sistema_reposo).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                actualiza_carga();
                return false;}

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        })
                .into(mImgSistema);
        GlideApp.with(this).load(R.drawable.solar_reposo).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                actualiza_carga();
                return false;}

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        })
                .into(mImgSolar);
        GlideApp.with(this).load(R.drawable.bateria_reposo).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                actualiza_carga();
                return false;}

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        })
                .into(mImgBat);
        GlideApp.with(this).load(R.drawable.vvvf_reposo).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                actualiza_carga();
                return false;}

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        })
                .into(mImgVVVF);
        GlideApp.with(this).load(R.drawable.inverter_reposo).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                actualiza_carga();
                return false;}

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        })
                .into(mImgInverter);
        GlideApp.with(this).load(R.drawable.bat_status_100).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                actualiza_carga();
                return false;}

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        })
                .into(mImgBatStatus);

        return view;
    }

    // Shows the views once all six images have finished loading
    private void actualiza_carga () {

            // The counter is never reset and the test is >= rather than ==, so every callback
            // after the sixth runs the reveal block again. Because the counter is a field, it
            // keeps its count across later onCreateView calls on the same fragment instance.
            num_cargado++;
            if (num_cargado >= 6) {
                // mImgCharger is not revealed here; it keeps the layout's visibility until
                // actualiza changes it.
                mImgSistema.setVisibility(View.VISIBLE);
                mImgBat.setVisibility(View.VISIBLE);
                mImgBatStatus.setVisibility(View.VISIBLE);
                mImgVVVF.setVisibility(View.VISIBLE);
                mImgInverter.setVisibility(View.VISIBLE);
                mImgSolar.setVisibility(View.VISIBLE);
                cargado = true;
                // The progress spinner belongs to the host activity, so this also depends on the
                // fragment being attached when the last load finishes.
                getActivity().findViewById(R.id.progressSpinner).setVisibility(View.GONE);
                txtBattSOC.setVisibility(View.VISIBLE);


        }


    }

}
