/*
 * Shows error rows from two parallel lists read at the same position: descriptions, which is also
 * the adapter's item list and so sets the row count, and codes, shown as "code - ".
 */
package ru.jalveza.rschip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.jalveza.rschip.R;

public class ErrorsListAdapter extends ArrayAdapter<String> {

    /**
     * Must hold at least as many entries as descriptions, or getView throws
     * IndexOutOfBoundsException on the later rows.
     */
    ArrayList<Integer> codes;
    ArrayList<String> descriptions;

    public ErrorsListAdapter(Context context, ArrayList<Integer> codes, ArrayList<String> descriptions) {
        super(context, 0, descriptions); // разметка строится в getView
        this.codes = codes;
        this.descriptions = descriptions;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is reused; both texts are overwritten below, so no stale values remain.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.errors_list_item, parent, false);
        TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_err_list_desc);
        TextView tvCode = (TextView) convertView.findViewById(R.id.tv_err_list_code);

        tvDescription.setText(descriptions.get(position));
        tvCode.setText(String.valueOf(codes.get(position))+" - ");

        return convertView;
    }


}
