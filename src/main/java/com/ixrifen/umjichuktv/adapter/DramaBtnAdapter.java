package com.ixrifen.umjichuktv.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

/**
 * One row per link label, shown as a button. The button takes no focus or click of its own, so a
 * tap reaches the ListView's OnItemClickListener.
 */
public class DramaBtnAdapter extends BaseAdapter {
    private ArrayList<String> btnTextArr;

    public DramaBtnAdapter(ArrayList<String> btnTextArr) {
        this.btnTextArr = btnTextArr;
    }

    @Override
    public int getCount() {
        return btnTextArr.size();
    }

    @Override
    public Object getItem(int position) {
        return btnTextArr.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Button button = convertView == null ? new Button(parent.getContext()) : (Button) convertView;
        button.setFocusable(false);
        button.setClickable(false);
        button.setText(btnTextArr.get(position));
        return button;
    }
}
