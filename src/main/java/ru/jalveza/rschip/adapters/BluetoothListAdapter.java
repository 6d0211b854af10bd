package ru.jalveza.rschip.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.bluetooth.BluetoothConnection;

/**
 * Кастомный адаптер для списка найденных устройств, поддерживает выбор одного устройства,
 * раелизовано его выделение и показ элемента для неактивации кнопки "Подключить"
 */
public class BluetoothListAdapter extends ArrayAdapter<BluetoothDevice> {

    /**
     * The button of the row that shows selectedDevice; a row bound to that position takes it over,
     * as ListView reuses views across positions.
     */
    RadioButton checkedRadioButton; //выбранное устройство
    /**
     * Position of the last row whose button changed state; -1 when nothing is chosen.
     */
    private int selectedDevice = -1; // если -1, то устройство не выбрано
    private View connectInactiver; //ссылка на представление для неактивации кнопки подключения

    public BluetoothListAdapter(Context context, ArrayList<BluetoothDevice> elements){
        super(context, 0, elements); // разметка строится в getView
    }

    public void setConnectInactiver(View connectInactiver){
        this.connectInactiver = connectInactiver;
    }

    public int getSelectedDevice(){
        return selectedDevice;
    }

    /**
     * Clears the index and covers the Connect button again; checkedRadioButton stays set until
     * resetCheck, and a row bound afterwards shows no check.
     */
    public void resetSelectedDevice(){
        selectedDevice = -1;
        // выбор сброшен, закрываем кнопку подключения
        if(connectInactiver!=null)
        connectInactiver.setVisibility(View.VISIBLE);
    }

    @Override
    public View getView(final int position,  View convertView,  ViewGroup parent) {

        final BluetoothDevice device = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.bluetooth_devices_list_item, parent, false);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_bt_list_item);

        String name = device.getName();
        if(name!=null)
            tvTitle.setText("..."+name.substring(Math.max(0, name.length()-2), name.length())); // показываем только последние два символа имени
        else tvTitle.setText("");

        final RadioButton rb = (RadioButton) convertView.findViewById(R.id.rb_selected);
        // адрес сохраненного в хранилище устройства
        String mac = BluetoothConnection.getMacFromStorage();
        // With no saved address, every row takes the outer else and is selectable.
        if(!mac.isEmpty()) //есть прошлое устройство - ищем его
        if (device.getAddress().contains(mac)){
            rb.setVisibility(View.GONE); // не показываем кнопку если это уже сохраненное в хранилище устройство
            // Replaces any toggle listener a reused row still carries, so the saved device cannot
            // be picked.
            convertView.findViewById(R.id.ll_container).setOnClickListener(new View.OnClickListener() { // блокируем нажатие
                @Override
                public void onClick(View v) {

                }
            });
        }else{
            rb.setVisibility(View.VISIBLE);
            rb.setOnCheckedChangeListener(null);
            if (position == selectedDevice) {
                rb.setChecked(true);
                checkedRadioButton = rb;
            } else {
                rb.setChecked(false);
            }
            // The previous listener is removed and this one attached after the checked state is
            // restored, so restoring it runs no row's listener.
            rb.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(connectInactiver!=null)
                    connectInactiver.setVisibility(View.GONE); //включаем кнопку Подключить
                    // Unchecking the old button re-enters its listener, which briefly points both
                    // fields at the old row; the assignments below run afterwards, so the new row
                    // wins.
                    if (checkedRadioButton != buttonView && checkedRadioButton != null) checkedRadioButton.setChecked(false);
                    checkedRadioButton = (RadioButton) buttonView;
                    selectedDevice = position;
                }
            });
            convertView.findViewById(R.id.ll_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // RadioButton.toggle only checks, so tapping a chosen row never deselects it.
                    rb.toggle();
                }
            });
        }
        else{
        rb.setOnCheckedChangeListener(null);
        if (position == selectedDevice) {
            rb.setChecked(true);
            checkedRadioButton = rb;
        } else {
            rb.setChecked(false);
        }
        rb.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(connectInactiver!=null)
                connectInactiver.setVisibility(View.GONE); //включаем кнопку Подключить
                if (checkedRadioButton != buttonView && checkedRadioButton != null) checkedRadioButton.setChecked(false);
                checkedRadioButton = (RadioButton) buttonView;
                selectedDevice = position;
            }
        });
        convertView.findViewById(R.id.ll_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb.toggle();
            }
        });
        }

        return convertView;
    }

    public void resetCheck(){
        checkedRadioButton = null;
    }

}
