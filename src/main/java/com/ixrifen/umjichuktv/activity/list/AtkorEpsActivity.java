package com.ixrifen.umjichuktv.activity.list;

import android.os.Bundle;

/**
 * The episodes of one series of the Atkor section: KorEpsListActivity with that site's list
 * markup, leading to AtkorListActivity.
 */
public class AtkorEpsActivity extends KorEpsListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        itemSelector = ".list-body .list-box";
        linkSelector = ".list-desc a";
        titleSelector = ".list-desc a .en";
        linkScreen = AtkorListActivity.class;
        super.onCreate(savedInstanceState);
    }
}
