/*
 * Holds app-wide state for the whole process: Bluetooth and connection flags, a device MAC and
 * name that are also written to the "Configuracion" preferences, a table of 19 displayed readings,
 * and three rolling histories for graphs. Callers hand setValue a raw string and an index; it
 * turns the string into localized text with a unit and stores it in valores. For indices 4, 12 and
 * 13 it also pushes the parsed integer into a history array. getValue and getName read the same
 * index space, 0 to 18, and any other index throws ArrayIndexOutOfBoundsException.
 */
package com.welteren.interfaces.epc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class EPC_Data extends Application {

    /**
     * valores and val_desc are parallel: entry n of val_desc labels entry n of valores. Every slot
     * starts as "N/A" except 4 and 18, which start as "0".
     */
    private String[] valores = {"N/A","N/A","N/A","N/A","0","N/A","N/A","N/A","N/A","N/A","N/A","N/A","N/A","N/A","N/A","N/A","N/A","N/A","0"};
    private String[] val_desc = {"Estado VVVF","Echo Enable VVVF","Habilitacion del sistema","Estado del cargador","SOC Bateria","Código de aviso","Código de error","Valor de error","Estado Inversor AC","Estado cargador AC","Tensión bateria","Corriente batería","Potencia DC Link","Tensión DC Link","Corriente DC Link","Corriente cargador","Corriente inversor","Corriente solar","Timeout_error"};

    private String mac_address;
    private String bt_name;
    private boolean is_connected = false;
    private boolean bt_status = false;

    /**
     * This is the last index of each history array, not its length. The arrays are sized from it
     * when the fields are initialized, so each holds 100 entries.
     */
    public int num_val_grafica = 99;

    /**
     * Set by setValue for indices 6, 11 and 12 to the parsed integer, with the sign already
     * flipped for 11 and 12.
     */
    public int valor_int;

    /**
     * Scratch value for the scaled currents in setValue; it keeps the result of the most recent
     * conversion.
     */
    private float valor_tmp=0;

    /**
     * The histories start as all zeros until enough samples arrive to push real values into every
     * slot.
     */
    private int[] grafica_vbus = new int[num_val_grafica+1];
    private int[] grafica_pbus = new int[num_val_grafica+1];
    private int[] grafica_soc = new int[num_val_grafica+1];

    @Override
    public void onCreate() {

        super.onCreate();

    }

    /**
     * Returns the already formatted text, such as a value with its unit, and not the raw input.
     */
    public String getValue(int valor)
    {

        return valores[valor];

    }


    private void fill_debug(){


        // Sample readings are sent through setValue, so each one gets the same formatting and
        // history updates as live data.
        setValue(0,"1"); //Estado VVVF, On o Off
        setValue(12,"100"); //Potencia DC Link
        setValue(17,"150"); //Corriente solar
        setValue(8,"1"); //Estado Inversor AC
        setValue(16,"10"); //Corriente inversor
        setValue(11,"-10"); //Corriente bateria
        setValue(4,"45"); //SOC Bateria
        setValue(18,"0"); //Timeout error, keep it 0
        setValue(15,"10"); //Corriente cargador
        setValue(14,"15");

    }

    /**
     * The value is saved to preferences with commit, which writes synchronously. getMAC returns
     * only the in-memory copy, and nothing in this class reads the saved value back.
     */
    public void setMAC(String MAC){

        mac_address=MAC;

        SharedPreferences.Editor editor = (this.getSharedPreferences("Configuracion", Context.MODE_PRIVATE)).edit();

        editor.putString("mac_address", mac_address);

        editor.commit();

    }

    public String getMAC(){

        return mac_address;

    }

    /**
     * Same pattern as setMAC: kept in memory and written synchronously under the key "bt_name".
     */
    public void setBt_name(String btname){

        bt_name = btname;

        SharedPreferences.Editor editor = (this.getSharedPreferences("Configuracion", Context.MODE_PRIVATE)).edit();

        editor.putString("bt_name", bt_name);

        editor.commit();

    }

    public String getBt_name(){
        return bt_name;
    }

    public boolean isConnected(){

        return is_connected;

    }

    /**
     * The connection and Bluetooth flags live only in memory and go back to false when the process
     * starts again.
     */
    public void setConnected(boolean con)
    {

        is_connected=con;

    }

    public boolean isBTon(){

        return bt_status;

    }

    public void setBT(boolean on)
    {

        bt_status = on;

    }

    public String getName(int ctd){

        return val_desc[ctd];

    }

    /**
     * Each index matches at most one of the blocks below, so they behave like a single dispatch.
     * Indices 7 and 18 match none and are stored exactly as received. A parse failure throws
     * NumberFormatException before the final store, so the slot keeps its previous text.
     */
    public void setValue(int ctd, String valor){

        String value=valor;

        if(ctd==0) {
            // The check is for any '1' character, not for equality. "1" and "10" both give On,
            // while "0" gives Off.
            if (value.contains("1")) {
                value=getResources().getString(R.string.On);
            } else{

                value=getResources().getString(R.string.Off);

            }
        }

        if(ctd==1) {
            if (value.contains("1")) {
                value=getResources().getString(R.string.Cerrado);
            } else{

                value=getResources().getString(R.string.Abierto);

            }
        }

        if(ctd==3 || ctd==2 || ctd==9 || ctd==8) {
            if (value.contains("1")) {
                value=getResources().getString(R.string.Si);
            } else{

                value=getResources().getString(R.string.No);

            }
        }

        // The raw value is in tenths and the sign is flipped. For example, "25" becomes 2.5, then
        // -2.5, and is stored as "-2.5 " followed by the amperes string.
        if(ctd==14){
            valor_tmp = Float.parseFloat(value);
            valor_tmp=valor_tmp/10;
            valor_tmp=valor_tmp*-1;
            value = Float.toString(valor_tmp)+" "+getResources().getString(R.string.Amperios);
        }

        // The value is scaled by tenths without a sign change: "150" becomes "15.0 " followed by
        // the amperes string.
        if(ctd==15 || ctd==16 || ctd==17){
            valor_tmp = Float.parseFloat(value);
            valor_tmp=valor_tmp/10;
            value = Float.toString(valor_tmp)+" "+getResources().getString(R.string.Amperios);
        }

        // The input must be a plain integer. "480" pushes 480 into the voltage history and is
        // stored as "480 " followed by the volts string.
        if(ctd==13){

            int valor2 = Integer.parseInt(value);
            setGraficaVbus(valor2);

            value = value+" "+getResources().getString(R.string.Voltios);


        }

        if(ctd==4){

            int valor2 = Integer.parseInt(value);
            setGraficaSOC(valor2);

            value = value+" "+getResources().getString(R.string.Porcentaje);


        }

        // The sign is flipped before it is stored, kept in valor_int and pushed into the history.
        // For example, "100" becomes -100.
        if(ctd==12){

            int valor2 = Integer.parseInt(value);
            valor2=valor2*-1;
            valor_int=valor2;
            setGraficaPbus(valor2);

            value = Integer.toString(valor2)+" "+getResources().getString(R.string.Vatios);


        }

        // The string is not parsed, so any text is stored with the volts unit appended.
        if(ctd==10){

            value = value+" "+getResources().getString(R.string.Voltios);

        }

        if(ctd==11){

            int valor2 = Integer.parseInt(value);
            valor2=valor2*-1;
            valor_int=valor2;
            value = Integer.toString(valor2)+" "+getResources().getString(R.string.Amperios);


        }

        if(ctd==5){
            if (value.contains("1")) {
                value=getResources().getString(R.string.Aviso1);
            } else{

                value=getResources().getString(R.string.Aviso0);

            }
        }

        // valor_int is set before the lookup, so it holds the number even when the code has no
        // matching text. Codes 0 to 11 map to resource strings; any other number is stored as its
        // digits.
        if(ctd==6){

            int valor2 = Integer.parseInt(value);
            valor_int=valor2;

            switch (valor2){

                case 0:{
                    value=getResources().getString(R.string.Error0);
                }
                break;

                case 1:{
                    value=getResources().getString(R.string.Error1);
                }
                break;

                case 2:{
                    value=getResources().getString(R.string.Error2);
                }
                break;

                case 3:{
                    value=getResources().getString(R.string.Error3);
                }
                break;

                case 4:{
                    value=getResources().getString(R.string.Error4);
                }
                break;

                case 5:{
                    value=getResources().getString(R.string.Error5);
                }
                break;

                case 6:{
                    value=getResources().getString(R.string.Error6);
                }
                break;

                case 7:{
                    value=getResources().getString(R.string.Error7);
                }
                break;

                case 8:{
                    value=getResources().getString(R.string.Error8);
                }
                break;

                case 9:{
                    value=getResources().getString(R.string.Error9);
                }
                break;

                case 10:{
                    value=getResources().getString(R.string.Error10);
                }
                break;

                case 11:{
                    value=getResources().getString(R.string.Error11);
                }
                break;

                default:
                    break;


            }

        }

        // Every branch ends here, so the slot always holds the last successfully converted text.
        valores[ctd]=value;

    }

    /**
     * Works as a sliding window: entries shift one place toward index 0, the oldest value drops
     * off, and the new one goes into the last slot. After one call index 99 holds valor and index
     * 98 holds the previous newest value.
     */
    public void setGraficaVbus(int valor)
    {

        for(int i=0;i<num_val_grafica;i++)
        {

            grafica_vbus[i]=grafica_vbus[i+1];

        }

        grafica_vbus[num_val_grafica]=valor;

    }

    /**
     * The field array itself is returned, so callers see later shifts in place.
     */
    public int[] getGraficaVbus(){
        return grafica_vbus;
    }

    /**
     * Returns 99, the last index; the arrays hold one more entry than this.
     */
    public int getnumval(){
        return num_val_grafica;
    }

    /**
     * Same sliding window as setGraficaVbus, but for the already negated power values.
     */
    public void setGraficaPbus(int valor)
    {

        for(int i=0;i<num_val_grafica;i++)
        {

            grafica_pbus[i]=grafica_pbus[i+1];

        }

        grafica_pbus[num_val_grafica]=valor;

    }

    public int[] getGraficaPbus(){
        return grafica_pbus;
    }


    /**
     * Same sliding window, fed with the integer state-of-charge readings.
     */
    public void setGraficaSOC(int valor)
    {

        for(int i=0;i<num_val_grafica;i++)
        {

            grafica_soc[i]=grafica_soc[i+1];

        }

        grafica_soc[num_val_grafica]=valor;

    }

    public int[] getGraficaSOC(){
        return grafica_soc;
    }

}
