/*
 * Lists live channels taken from the "baseUrl" argument, which holds a JSON object whose keys
 * become titles and whose values become stream URLs, and plays the tapped stream in an external
 * player. Backticks in the argument are turned into double quotes before parsing. A tap stores the
 * URL in m3u8Url. When the stored "adsCnt" is "1", the AdMob interstitial is shown first, and its
 * onAdClosed reloads the ad and calls checkMxplayerAndGo. That method either offers the store page
 * of the player or sends the URL as an HLS stream to the installed player package.
 */
package com.ixrifen.umjichuktv.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixrifen.umjichuktv.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class FragmentLive extends Fragment implements View.OnClickListener {

    private final String TAG = " FragmentLive - ";

    /**
     * Parallel lists: the title at index i is a JSON key and the URL at the same index is that
     * key's value.
     */
    private ArrayList<String> pageUrlArr, titleArr;
    private ListView listView;
    ArrayAdapter<String> adapter;

    private String baseUrl = "";
    ArrayList<String> keyArr;

    SharedPreferences pref;

    AdRequest adRequest;
    private InterstitialAd interstitialAd;

    private int adsCnt = 0;
    private String firstUrl = "";

    InputMethodManager inputManager;

    JSONObject jsonObj;

    String m3u8Url = "";
    /**
     * Store page opened from the dialog when neither player package is installed.
     */
    private String mxPlayerUrl = "market://details?id=com.mxtech.videoplayer.ad";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.fragment_live_tv, container, false);

        baseUrl = getArguments().getString("baseUrl");
        // The argument uses backticks for quotes, so {`A`:`u`} becomes {"A":"u"} before parsing.
        String json = baseUrl.replace("`","\"");
        pageUrlArr = new ArrayList<String>();
        titleArr = new ArrayList<String>();

        // A parse failure is swallowed; the lists keep whatever was added before it, and an empty
        // list shows a blank screen.
        try {
            jsonObj = new JSONObject(json);

            keyArr = new ArrayList<>();
            Iterator i = jsonObj.keys();
            while (i.hasNext())
                keyArr.add(i.next().toString());

            for(int j=0;j<keyArr.size(); j++)
            {
                titleArr.add(keyArr.get(j));
                // Each value goes through toString, so a value that is not a string still becomes
                // a URL string.
                pageUrlArr.add(jsonObj.get(keyArr.get(j)).toString());
            }

        } catch (Exception e) {

        }

        pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        adsCnt = Integer.parseInt(pref.getString("adsCnt",null));

        //광고 시작//////////////////////////////////////////////////////////////////////////////
        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d(TAG,"success to load AD");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.d(TAG,"failed to load AD");
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the interstitial ad is closed.
                Log.d(TAG,"closed AD");
                // Loads the next ad at once, then plays the stream stored in m3u8Url by the tap.
                interstitialAd.loadAd(new AdRequest.Builder().build());
                checkMxplayerAndGo();
            }
        });

        //광고 끝//////////////////////////////////////////////////////////////////////////////

        listView = view.findViewById(R.id.listview);

        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getActivity() != null) {
            // With no channels, an empty adapter is set and no click listener is attached.
            if (titleArr.size() == 0) {
                titleArr.clear();
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                listView.setAdapter(adapter);
            } else {
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                        adsCnt = Integer.parseInt(pref.getString("adsCnt",null));

                        // When the stored value is "1", it is set to "2" and the interstitial is
                        // shown if it has loaded. Playback then starts from onAdClosed. Otherwise,
                        // or with any other value, it plays immediately.
                        if(adsCnt==1) {
                            adsCnt=adsCnt+1;
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt", "2");
                            editor.commit();

                            // The tapped position indexes pageUrlArr, which has the same order as
                            // the titles shown.
                            m3u8Url = pageUrlArr.get(position);
                            if (interstitialAd.isLoaded())
                                interstitialAd.show();
                            else
                                checkMxplayerAndGo();
                        }
                        else
                        {
                            m3u8Url = pageUrlArr.get(position);
                            checkMxplayerAndGo();
                        }

                    }
                });

            }
        }

        return view;

    }

    //엠엑스플레이어 설치 여부 확인 후 영상재생
    public void checkMxplayerAndGo(){

        // getLaunchIntentForPackage returns null for a package that is not installed, so the two
        // lookups tell which player editions exist.
        PackageManager packageManager = getActivity().getPackageManager();
        String mxplayerPackage = "com.mxtech.videoplayer.ad";

        Intent openMxplayerIntent = packageManager.getLaunchIntentForPackage(mxplayerPackage);

        // Pro버전도 존재하는 경우
        Intent openMxplayerProIntent = packageManager.getLaunchIntentForPackage("com.mxtech.videoplayer.pro");

        // 엠엑스플레이어가 설치 되어있지 않다면 설치 링크가 있는 다이얼로그를 보여줌
        if (openMxplayerIntent == null && openMxplayerProIntent == null) {
            // The positive button opens the store page; the negative button only closes the
            // dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle("필요한 플레이어")
                    .setMessage("재생을 위해 MX 플레이어가 필요합니다.")
                    .setPositiveButton("앱다운", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentPlay = new Intent(Intent.ACTION_VIEW);
                            intentPlay.setData(Uri.parse(mxPlayerUrl));
                            startActivity(intentPlay);
                        }
                    })
                    .setNegativeButton("아니요", null)
                    .create()
                    .show();
        } else { // 설치 되어있을 경우 재생
            Log.d(TAG,"m3u8Url : "+m3u8Url);
            Intent playMxplayerIntent = new Intent(Intent.ACTION_VIEW);
            // Sends the URL with the HLS playlist MIME type so the player treats it as a live
            // stream.
            playMxplayerIntent.setDataAndType(Uri.parse(m3u8Url), "application/x-mpegURL");
            playMxplayerIntent.putExtra("decode_mode", (byte) 1);
            playMxplayerIntent.putExtra("video_zoom", 0);
            playMxplayerIntent.putExtra("fast_mode", true);
            // The pro package is chosen whenever it is installed, even when the free one is also
            // present.
            playMxplayerIntent.setPackage(openMxplayerProIntent != null ? "com.mxtech.videoplayer.pro" : mxplayerPackage);
            startActivity(playMxplayerIntent);

        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {


        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
