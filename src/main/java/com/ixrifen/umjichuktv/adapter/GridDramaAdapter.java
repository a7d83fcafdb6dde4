/*
 * Binds GridDramaItem entries to cells inflated from the layout given at construction, which must
 * hold tv_title, tv_info and img_poster. Each cell shows the item's title and info and loads its
 * poster with Picasso, or shows a stand-by drawable when there is no image URL.
 */
package com.ixrifen.umjichuktv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.item.GridDramaItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid cells of the given layout: each shows the item's poster, title and info.
 */
public class GridDramaAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<GridDramaItem> listViewItemArr;
    /**
     * The cell layout, so the same adapter serves grids with different cell designs.
     */
    private int layoutId;

    public GridDramaAdapter(Context context, ArrayList<GridDramaItem> listViewItemArr, int layoutId) {
        this.context = context;
        this.listViewItemArr = listViewItemArr;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return listViewItemArr.size();
    }

    @Override
    public Object getItem(int position) {
        return listViewItemArr.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against the parent without attaching gives the cell the grid's layout
            // parameters; a recycled cell is reused as it is.
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        GridDramaItem item = listViewItemArr.get(position);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_info)).setText(item.getInfo());
        ImageView poster = convertView.findViewById(R.id.img_poster);
        // The else branch matters for recycled cells, which would otherwise keep the previous
        // item's poster.
        if (item.getImgUrl() != null && !item.getImgUrl().equals("")) {
            Picasso.with(context).load(item.getImgUrl()).into(poster);
        } else {
            poster.setImageResource(R.drawable.noimage);
        }
        return convertView;
    }
}
