package com.ixrifen.umjichuktv;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The start: one button per section above a container. A tap shows that section's fragment with
 * the arguments of the settings (section_urls, section_search); the first section shows at start.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The sections and BujaEpsListActivity take the ad branch only while this is "1", then
        // store "2": one interstitial is tried per launch.
        getSharedPreferences("pref", MODE_PRIVATE).edit().putString("adsCnt", "1").commit();

        String[] labels = getResources().getStringArray(R.array.section_labels);
        GridLayout sectionButtons = findViewById(R.id.section_buttons);
        for (int i = 0; i < labels.length; i++) {
            final int section = i;
            Button button = new Button(this);
            button.setText(labels[i]);
            button.setTextSize(12);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSection(section);
                }
            });
            // Five equal columns across the screen.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            sectionButtons.addView(button, params);
        }

        if (savedInstanceState == null) {
            showSection(0);
        }
    }

    public void showSection(int section) {
        String className = getResources().getStringArray(R.array.section_fragments)[section];
        String search = getResources().getStringArray(R.array.section_search)[section];
        Bundle args = new Bundle();
        args.putString("baseUrl", getResources().getStringArray(R.array.section_urls)[section]);
        args.putString("searchUrl", search);
        args.putString("type", search);
        args.putInt("adsCnt", 1);

        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), className);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
