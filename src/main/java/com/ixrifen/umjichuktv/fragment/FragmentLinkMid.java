/*
 * Shows a paged, searchable list of links scraped from a web page and opens the tapped link in
 * LinkListActivity, sometimes after a full-screen ad. onCreateView reads baseUrl and type from the
 * arguments, prepares an AdMob interstitial, wires the buttons and starts a GetListView task. The
 * task fetches baseUrl plus a page offset with Jsoup, fills titleArr and pageUrlArr, and binds
 * them to the ListView in onPostExecute. Search and paging change baseUrl or pageNum, cancel the
 * running task and start a new one; onPause cancels an unfinished task and onResume restarts it. A
 * tap while the stored "adsCnt" is "1" goes through adFull and the Cauly callbacks, which all end
 * in the AdMob listener's onAdClosed, and that call starts LinkListActivity.
 */
package com.ixrifen.umjichuktv.fragment;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.activity.list.LinkListActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The fragment receives the callbacks of its own Cauly interstitials, because adFull registers
 * this as their listener.
 */
public class FragmentLinkMid extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {

    private final String TAG = " FragmentLinkMid - ";
    private Button preBtn, nextBtn;
    private TextView tv_currentPage, tv_lastPage;
    private EditText editText;
    private Button searchBtn;

    /**
     * Parallel lists: index i of both comes from the same anchor. Each task's onPreExecute
     * replaces them with new lists.
     */
    private ArrayList<String> pageUrlArr, titleArr;
    private ListView listView;
    /**
     * Holds only the most recent task; every reload cancels it and stores a new one here.
     */
    private GetListView getListView = null;
    ArrayAdapter<String> adapter;

    private ProgressDialog mProgressDialog;
    private String baseUrl = "";
    /**
     * The search path goes after firstUrl and is followed by the encoded keyword and type;
     * doInBackground appends the page offset last.
     */
    private String searchUrl = "/cast/search_more/q/1%7C";
    private String type = "";
    private String keyword1 = "";
    /**
     * Current page, starting at 1; the previous and next buttons keep it between 1 and the number
     * shown in tv_lastPage.
     */
    private int pageNum = 1;
    /**
     * Page count as text. It is computed from the pagination only while it equals "1", so a search
     * resets it to "1" to force a recount.
     */
    private String lastPage = "1";

    SharedPreferences pref;

    AdRequest adRequest;
    private InterstitialAd interstitialAd;

    private int adsCnt = 0;
    /**
     * Scheme and host of the first baseUrl, built in onCreateView; the search URL and the
     * LinkListActivity extra both use it.
     */
    private String firstUrl = "";

    InputMethodManager inputManager;

    /**
     * Uptime of the last list tap, compared with MIN_CLICK_INTERVAL to drop double taps.
     */
    private long mLastClickTime;
    private static final long MIN_CLICK_INTERVAL = 800L;
    /**
     * Set by a list tap before an ad is shown, then read by onAdClosed when it starts
     * LinkListActivity.
     */
    private String intentListUrl = "";
    private String intentImgUrl = "";
    private String intentTitle = "";

    private CaulyAdInfo adInfo;
    private CaulyInterstitialAd interstial;
    private static final String APP_CODE = "CAULY_APP_CODE";
    /**
     * Decides whether a received Cauly ad is shown or cancelled; adFull sets it and a failed
     * request clears it.
     */
    private boolean showInterstitial = false;
    private CaulyCloseAd mCloseAd;
    private CaulyAdView adView;
    /**
     * Cauly retry counter: each failed request adds 10, so the first request and 9 retries run
     * before the AdMob fallback at 100.
     */
    private int adn=0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.fragment_bay_ild, container, false);

        // Both arguments must be supplied by whoever creates the fragment; baseUrl becomes the
        // list URL before the page offset.
        baseUrl = getArguments().getString("baseUrl");
        type = getArguments().getString("type");

        pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // The counter is stored as a string, so it is parsed here and again on every list tap.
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
                // Requests the next ad at once so that a later tap can show a loaded one.
                interstitialAd.loadAd(new AdRequest.Builder().build());

                // Besides closing an AdMob ad, this is the shared step that opens the tapped item;
                // onClosedInterstitialAd calls it directly.
                Intent intent = new Intent(getActivity(), LinkListActivity .class);
                intent.putExtra("listUrl",intentListUrl);
                intent.putExtra("firstUrl", firstUrl);
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }
        });
        //광고 끝//////////////////////////////////////////////////////////////////////////////

        listView = view.findViewById(R.id.listview);
        tv_currentPage = view.findViewById(R.id.fr01_currentpage);
        tv_lastPage = view.findViewById(R.id.fr01_lastpage);

        // Both labels show 1 until the first fetch finishes and onPostExecute writes the real
        // values.
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");

        preBtn = view.findViewById(R.id.fr01_prebtn);
        nextBtn = view.findViewById(R.id.fr01_nextbtn);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        editText = view.findViewById(R.id.fr20_edit);
        searchBtn = view.findViewById(R.id.fr20_searchbtn);
        searchBtn.setOnClickListener(this);

        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        getListView = new GetListView();
        getListView.execute();

        firstUrl = "";
        if(baseUrl!=null&&!baseUrl.equals(""))
        {
            String [] tempSplit = baseUrl.split("/");
            for(int i=0;i<3;i++)
            {
                firstUrl +=tempSplit[i];
                if(i!=2){
                    firstUrl +="/";
                }
            }

        }
        Log.d(TAG,"firstUrl : "+firstUrl);

        return view;

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.fr20_searchbtn:
                // An empty search box only shows a toast and leaves the current list.
                if (!editText.getText().toString().equals("")) {
                    lastPage = "1";
                    keyword1 = editText.getText().toString();
                    // Builds the search list URL: host, search path, URL-encoded keyword, then
                    // type; the task adds the page offset.
                    baseUrl = firstUrl+searchUrl +Uri.encode(keyword1)+type;
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    pageNum = 1;
                    if(getListView!=null)
                    {
                        // Cancelling the old task stops it from adding to the lists the new task
                        // uses.
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                } else {
                    Toast.makeText(getActivity(), "검색어를 입력하세요.", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.fr01_prebtn:
                // Page 1 has no previous page, so the tap is ignored.
                if (pageNum != 1) {
                    pageNum -= 1;
                    if(getListView!=null)
                    {
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                }
                break;

            case R.id.fr01_nextbtn:
                if (tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("")) {
                    // Compares with the page count in the label, so the next button stops on the
                    // last page.
                    if (pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                        pageNum += 1;
                        if(getListView!=null)
                        {
                            getListView.cancel(true);
                        }
                        getListView = new GetListView();
                        getListView.execute();
                    }
                }
                break;

        }

    }

    /**
     * Loads one page. onPreExecute on the UI thread makes new lists and shows a progress dialog,
     * doInBackground downloads and parses the page, and onPostExecute updates the labels and the
     * list.
     */
    public class GetListView extends AsyncTask<Void, Void, Void> {

        String tempLastPage = "";
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // New lists rather than clearing the old ones, so the click listener of the previous
            // page keeps the lists it captured.
            pageUrlArr = new ArrayList<String>();
            titleArr = new ArrayList<String>();

            //로딩바
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The site takes an item offset, not a page number: page 1 sends 1, page 2 sends 15,
            // page 3 sends 30, that is 15 × (page − 1).
            int tempPage = 1;
            try{
                if(pageNum==1)
                {
                    tempPage=1;
                }
                else
                {
                    tempPage = 15*(pageNum-1);
                }
                Log.d(TAG,"baseUrl : "+baseUrl+(tempPage));
                // The request times out after 15 s. Any failure lands in the catch, which leaves
                // the lists empty or partly filled and notices it.
                Document doc = Jsoup.connect(baseUrl+(tempPage))
                        .timeout(15000)
                        .get();
                // Every anchor inside a ".list-group" element is one entry, with its text as the
                // title and its href as the link.
                Elements els = doc.select(".list-group a");
                for (int i = 0; i < els.size(); i++) {
                    // A cancelled fetch stops before it adds to the lists of the fetch that replaced it.
                    if (isCancelled()) return null;
                    String title = els.get(i).text();
                    String attr = els.get(i).attr("href");
                    titleArr.add(title);
                    pageUrlArr.add(attr);
                }

                // Only runs while lastPage is "1", that is on the first fetch after creation or a
                // new search.
                if (lastPage.equals("1")) {
                    Elements els2= doc.select(".pagination");
                    if(els2.size()!=0){
                        // The last pagination item's href ends in the offset of the last page;
                        // with an offset of 45 the count is 45 / 15 + 1 = 4.
                        String attr = els2.select("li").last().select("a").attr("href");
                        String[] lastPageArr = attr.split("/");
                        tempLastPage = lastPageArr[lastPageArr.length - 1];
                        if (isStringDouble(tempLastPage)) {
                            lastPage = (Integer.parseInt(tempLastPage) / 15 + 1) + "";
                        } else {
                            lastPage = "1";
                        }
                    }
                }

            }
            catch (Exception e)
            {
                // Marks the fetch so onPostExecute shows an error toast while still showing what
                // was parsed.
                failed = true;
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When the fragment is no longer attached, the views are left alone but the dialog
            // below is still dismissed.
            if (getActivity() != null) {

                tv_currentPage.setText(pageNum + "");
                tv_lastPage.setText(lastPage + "");
                if (failed) {
                    Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                }

                // With no results, an empty adapter gives a blank list and the keyword is cleared.
                if (titleArr.size() == 0) {
                    keyword1 = "";
                    titleArr.clear();
                    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                    listView.setAdapter(adapter);
                } else {
                    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                    listView.setAdapter(adapter);
                    // Captured so that a tap uses the lists of this fetch even after a later fetch
                    // replaces the fields.
                    final ArrayList<String> titles = titleArr, pageUrls = pageUrlArr;

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            // The time is updated on every tap, even an ignored one: taps at 1000
                            // ms and 1500 ms give 500 ms and the second is dropped.
                            long currentClickTime = SystemClock.uptimeMillis();
                            long elapsedTime = currentClickTime - mLastClickTime;
                            mLastClickTime = currentClickTime;

                            // 중복 클릭인 경우
                            if (elapsedTime <= MIN_CLICK_INTERVAL) {
                                return;
                            }

                            //광고

                            adsCnt = Integer.parseInt(pref.getString("adsCnt",null));
                            // The value "1" makes this tap show an ad and writes "2", so later
                            // taps open the item directly. The link is stored first because the ad
                            // callbacks open it.
                            if(adsCnt==1) {
                                adsCnt=adsCnt+1;
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("adsCnt", "2");
                                editor.commit();

                                intentListUrl =pageUrls.get(position);
                                intentTitle = titles.get(position);
                                adFull();
                            }
                            else
                            {
                                // Any other stored value opens the tapped link at once.
                                intentListUrl =pageUrls.get(position);
                                intentTitle = titles.get(position);
                                Intent intent = new Intent(getActivity(), LinkListActivity .class);
                                intent.putExtra("listUrl",intentListUrl);
                                intent.putExtra("firstUrl", firstUrl);
                                intent.putExtra("adsCnt", "0");
                                startActivity(intent);
                            }

                        }
                    });

                }

            }
            // Dismissed on every outcome, including a detached fragment.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an unfinished task is cancelled; onResume sees the cancelled state and fetches the
        // same page again.
        if (getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED) {
            getListView.cancel(true);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch that onPause cancelled before it finished starts again.
        if (getListView != null && getListView.isCancelled()) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the task so it no longer touches the fragment's lists once the fragment is
        // destroyed.
        if (getListView != null) {
            getListView.cancel(true);
        }
    }

    //숫자 검사
    public boolean isStringDouble(String s) {
        // Accepts anything Double.parseDouble parses, so "4" and "4.5" both return true and "abc"
        // returns false.
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    //caulycode//////////////////////////////////////////////////////////////////////////////

    public void  adFull(){
        // Each call builds a new Cauly request and sets showInterstitial, so the ad received next
        // is shown. onFailedToReceiveInterstitialAd also calls it to retry.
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
        // The chargeable flag only changes the log message; either kind of ad is then shown or
        // cancelled.
        if (!isChargeableAd) {
            Log.d("dddd","free interstitial AD received.free interstitial AD received.");
        }
        else{
            Log.d("dddd","normal interstitial AD received.");
        }

        // Display interstitial Ad
        if(showInterstitial)    caulyInterstitialAd.show();
        else caulyInterstitialAd.cancel();
    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int errorCode, String errorMsg) {
        showInterstitial = false;
        Log.d("ffff","free interstitial AD received.free interstitial AD received.");

        // Stops after ten failed requests: adn reaches 100, is reset to 0 for the next tap, and
        // the fallback below runs.
        adn = adn+10;
        if(adn<100) {
            adFull();
        }
        else
        {
            showInterstitial=false;
            adn=0;
            // No Cauly ad came: the AdMob one shows if it has loaded, else the item opens now.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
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
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) { }

    //caulycode//////////////////////////////////////////////////////////////////////////////

}
