/*
 * Searches a site for a typed keyword, shows the matches in a grid and opens a tapped match in
 * MaruEpsListActivity2, sometimes with a full-screen ad from one of two networks first.
 * onCreateView loads an AdMob interstitial whose onAdClosed loads a new one and then opens the
 * item held in the intent* fields. The search button runs GetGridView, which fetches baseUrl plus
 * the encoded keyword with Jsoup, fills listViewItemArr from the matched entries and binds it to
 * the grid. When the "adsCnt" preference is 1, a tap stores 2 and requests a Cauly ad; after
 * repeated Cauly failures the AdMob ad shows if it has loaded. Both the Cauly close and the
 * fallback end in the AdMob onAdClosed, which opens the item.
 */
package com.ixrifen.umjichuktv.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.activity.list.MaruEpsListActivity2;
import com.ixrifen.umjichuktv.adapter.GridDramaAdapter;
import com.ixrifen.umjichuktv.item.GridDramaItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/*
 * 메인 - MARU # 검색 리스트 fragment
 * */

public class FragmentMaruSearch2 extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {

    private final String TAG = " FragmentMaruSearch2 - ";

    /**
     * Loaded when the view is created and loaded again after each close; it is shown only as the
     * fallback when the Cauly requests keep failing.
     */
    private InterstitialAd interstitialAd;
    AdRequest adRequest;

    private ProgressDialog mProgressDialog;
    /**
     * Holds only the latest search task; onClick, onPause, onResume and onDestroy cancel or
     * replace it through this field.
     */
    private GetGridView getGridView = null;

    private GridView gridView;

    private Button searchBtn;
    private EditText editText;
    InputMethodManager inputManager;
    ArrayAdapter<String> adapter;
    /**
     * Replaced by each task's onPreExecute and filled from its background thread; the click
     * handler keeps its own reference to the list it was bound with.
     */
    private ArrayList<GridDramaItem> listViewItemArr;

    private String baseUrl = "";
    /**
     * Trimmed search term, kept so onResume can run it again, and cleared when a search finds
     * nothing.
     */
    private String keyword1 = "";
    private int adsCnt = 0;
    /**
     * Failure counter for Cauly requests, raised by 10 for each failure and set back to 0 when the
     * retries stop.
     */
    private int adn = 0;
    /**
     * The item chosen before an ad is requested; onAdClosed reads these later, so they must be set
     * before adFull is called.
     */
    private String intentListUrl = "";
    private String intentImgUrl = "";
    private String intentTitle = "";
    SharedPreferences pref;
    private long mLastClickTime;
    /**
     * A tap that comes this many milliseconds or fewer after the previous tap is ignored.
     */
    private static final long MIN_CLICK_INTERVAL = 800;

    private CaulyAdView adView;
    private static final String APP_CODE = "CAULY_APP_CODE";
    private CaulyAdInfo adInfo;
    private CaulyInterstitialAd interstial;
    /**
     * Set by adFull and cleared by a failed Cauly request; a received Cauly ad is shown only while
     * this is true.
     */
    private boolean showInterstitial = false;
    private CaulyCloseAd mCloseAd;

    public FragmentMaruSearch2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_maru_search, container, false);

        // Requires a "baseUrl" argument. The search keyword is appended to it encoded, so
        // baseUrl must end where the query term belongs.
        baseUrl = getArguments().getString("baseUrl");
        adsCnt = getArguments().getInt("adsCnt");

        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The stored preference replaces the argument value and must hold an integer string, since
        // Integer.parseInt throws on null or on other text.
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(getActivity());
        // Set the ad unit ID for the interstitial ad
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d(TAG, "success to load AD");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.d(TAG, "failed to load AD");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                Log.d(TAG, "closed AD");
                // Starts loading a new ad before opening the item, because each loaded AdMob
                // interstitial is shown once; this also runs when the Cauly paths call this
                // listener directly.
                interstitialAd.loadAd(new AdRequest.Builder().build());

                // Opens the item stored in the intent* fields, passing the counter as the string
                // "0".
                Intent intent = new Intent(getActivity(), MaruEpsListActivity2.class);
                intent.putExtra("listUrl", intentListUrl);
                intent.putExtra("title", intentTitle);
                intent.putExtra("imgUrl", intentImgUrl);
                intent.putExtra("adsCnt", "0");
                startActivity(intent);

            }
        });

        gridView = view.findViewById(R.id.gridview);
        editText = view.findViewById(R.id.fr20_edit);
        searchBtn = view.findViewById(R.id.fr20_searchbtn);
        searchBtn.setOnClickListener(this);
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr20_searchbtn:
                // Text that is not empty starts a new search after cancelling any running one, so
                // getGridView holds only the latest task.
                if (!editText.getText().toString().equals("")) {
                    keyword1 = editText.getText().toString().trim();
                    // Hides the keyboard using the window token of the view that has focus, so the
                    // results are not covered.
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    if (getGridView != null)
                        getGridView.cancel(true);
                    getGridView = new GetGridView();
                    getGridView.execute();
                } else {
                    Toast.makeText(getActivity(), "검색어를 입력하세요.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public class GetGridView extends AsyncTask<Void, Void, Void> {

        String tempLastPage = "";
        /**
         * Set when the fetch or the parse throws, so onPostExecute can show the failure toast.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new list for each search keeps earlier results out.
            listViewItemArr = new ArrayList<GridDramaItem>();
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d(TAG, "baseUrl : " + baseUrl + keyword1);
                Document doc = Jsoup.connect(baseUrl + Uri.encode(keyword1))
                        .timeout(10000).get();
                // Unlike the plain .entry_list selector, this needs the id load_video and the
                // class entry_list on the same element; nothing matching gives an empty list.
                Elements listElements = doc.select("#load_video.entry_list .each-video");

                for (Element element : listElements) {
                    // A cancelled search stops before it adds to the list of the search that
                    // replaced it.
                    if (isCancelled()) return null;
                    // Title and link come from the thumbnail anchor; a missing element yields
                    // empty strings, not an exception.
                    String title = element.select(".item-thumbnail a").attr("title");
                    String imgUrl = element.select(".item-thumbnail img").attr("src");
                    String listUrl = element.select(".item-thumbnail a").attr("href");
                    // The date is the joined text of every p element in the entry.
                    String date = element.select("p").text();

                    GridDramaItem dramaItem = new GridDramaItem(title, date, imgUrl, listUrl);
                    listViewItemArr.add(dramaItem);
                }
            } catch (Exception e) {
                // Any network or parse failure is noticed. Items added before it are still
                // shown, possibly none.
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // After cancel(true), AsyncTask skips this method, so only a finished search gets
            // here; the activity check covers a fragment detached meanwhile.
            if (getActivity() != null) {
                if (failed)
                    Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                // With no results, an empty adapter is bound so older results disappear, and the
                // keyword is cleared.
                if (listViewItemArr.size() == 0) {
                    keyword1 = "";

                    listViewItemArr.clear();
                    GridDramaAdapter adapter = new GridDramaAdapter(getActivity(), listViewItemArr, R.layout.item_grid_drama);
                    gridView.setAdapter(adapter);
                } else {
                    GridDramaAdapter adapter = new GridDramaAdapter(getActivity(), listViewItemArr, R.layout.item_grid_drama);
                    gridView.setAdapter(adapter);
                    // The listener keeps this list, so taps index the list the grid was bound
                    // with, even after a later search replaces the field.
                    final ArrayList<GridDramaItem> items = listViewItemArr;
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                            long currentClickTime = SystemClock.uptimeMillis();
                            // For taps at 1000 and 1700 ms the elapsed time is 700, within 800, so
                            // the second is dropped; the time is stored even for dropped taps, so
                            // taps 500 ms apart keep being dropped.
                            long elapsedTime = currentClickTime - mLastClickTime;
                            mLastClickTime = currentClickTime;
                            // 중복 클릭 방지
                            if (elapsedTime <= MIN_CLICK_INTERVAL) {
                                return;
                            }

                            adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
                            // At 1 the counter moves to 2 and a Cauly interstitial is requested
                            // before opening the list. The chosen item is kept in the intent*
                            // fields.
                            if (adsCnt == 1) {
                                adsCnt++;
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("adsCnt", "2");
                                editor.commit();

                                intentListUrl = items.get(position).getListUrl();
                                intentImgUrl = items.get(position).getImgUrl();
                                intentTitle = items.get(position).getTitle();
                                adFull();
                            } else {
                                // Any other counter value opens the item directly, without any ad,
                                // and leaves the stored counter as it is.
                                if (gridView != null) {
                                    intentListUrl = items.get(position).getListUrl();
                                    intentImgUrl = items.get(position).getImgUrl();
                                    intentTitle = items.get(position).getTitle();

                                    Intent intent = new Intent(getActivity(), MaruEpsListActivity2.class);
                                    intent.putExtra("listUrl", intentListUrl);
                                    intent.putExtra("title", intentTitle);
                                    intent.putExtra("imgUrl", intentImgUrl);
                                    intent.putExtra("adsCnt", "0");
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }

            }

            // The dialog is dismissed even when the activity is gone, so it does not outlive the
            // search.
            if (mProgressDialog != null)
                mProgressDialog.dismiss();

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The cancelled task stays marked as cancelled, so onResume runs the same keyword again;
        // the dialog is dismissed here since onPostExecute will not run for it.
        if (getGridView != null && getGridView.getStatus() != AsyncTask.Status.FINISHED) {
            getGridView.cancel(true);
        }
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A search that onPause cancelled before it finished starts again.
        if (getGridView != null && getGridView.isCancelled()) {
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a fetch that is still running from binding results after the fragment
        // is destroyed.
        if (getGridView != null) {
            getGridView.cancel(true);
        }
    }

    public void adFull() {
        // Each call builds a new Cauly request with this fragment as listener and the back key
        // disabled, then sets the flag so the received ad is shown.
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        interstial.disableBackKey();
        interstial.requestInterstitialAd(getActivity());

        showInterstitial = true;
    }

    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargeableAd) {
        if (!isChargeableAd) {
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }

        // A Cauly ad that arrives after a failure cleared the flag is cancelled rather than shown.
        if (showInterstitial) {
            caulyInterstitialAd.show();
        } else {
            caulyInterstitialAd.cancel();
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int i, String s) {
        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");

        // retry up to ten times before giving up
        adn += 10;
        // Failures one to nine leave adn at 10 to 90 and request again; the tenth failure makes it
        // 100, so adn goes back to 0 and the fallback runs.
        if (adn < 100) {
            adFull();
        } else {
            showInterstitial = false;
            adn = 0;
            // No Cauly ad came: the AdMob one shows if it has loaded, else the item opens now.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                // Calling the close handler directly opens the item with no ad shown.
                onClosedInterstitialAd(caulyInterstitialAd);
            }
        }

    }

    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // The tapped item opens as after the AdMob ad.
        interstitialAd.getAdListener().onAdClosed();
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

    }
}
