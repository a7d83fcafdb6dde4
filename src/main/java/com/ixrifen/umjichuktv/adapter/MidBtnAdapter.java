package com.ixrifen.umjichuktv.adapter;

import java.util.ArrayList;

/**
 * The link buttons of the detail screens: the same rows as DramaBtnAdapter.
 */
public class MidBtnAdapter extends DramaBtnAdapter {

    public MidBtnAdapter(ArrayList<String> btnTextArr) {
        super(btnTextArr);
    }
}
