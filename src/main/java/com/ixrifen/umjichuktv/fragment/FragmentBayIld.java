/*
 * Shows a paged list of titles and links scraped from a site's HTML with Jsoup, lets the user
 * search it, and opens a tapped item in BayListActivity. onCreateView reads baseUrl and type from
 * the arguments, preloads an AdMob interstitial and starts a GetListView task. The page and search
 * buttons change pageNum or baseUrl, cancel the running task and start a fresh one. Each task
 * refills the shared titleArr and pageUrlArr fields, updates lastPage and the page labels, and
 * binds the list. On a tap while the "adsCnt" preference is "1", the item's URL is saved and a
 * Cauly interstitial is requested, with AdMob as the fallback, and the item opens after an ad
 * closes or when no ad can be shown.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.activity.list.BayListActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class FragmentBayIld extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {


    /**
     * Two taps on a list item within this many milliseconds count as one; the later tap is
     * dropped.
     */
    private static final long MIN_CLICK_INTERVAL=800;
    /**
     * Uptime of the last tap, updated even on a dropped tap, so a quick series of taps keeps being
     * dropped until a pause longer than the interval.
     */
    private long mLastClickTime;

    private final String TAG			= " FragmentBayIld - ";
    ArrayAdapter<String> adapter;
    private ListView listView;
    private GetListView getListView  		= null;
    private ProgressDialog	mProgressDialog;
    private EditText		editText;
    private ArrayList<String> pageUrlArr;
    private ArrayList<String> titleArr;
    private Button 		preBtn;
    private Button 		nextBtn;
    private Button 		searchBtn;
    private TextView 	tv_currentPage;
    private TextView	tv_lastPage;
    /**
     * Request prefix that GetListView appends the start index to; it comes from the arguments and
     * is replaced by a search URL when the user searches.
     */
    private String 		baseUrl 		= "";
    private String searchUrl = "/tv/search_more/q/1%7C";
    private String 		type				= "";
    private String 		keyword1 			= "";

    InputMethodManager	inputManager;
    /**
     * 1-based page shown in tv_currentPage; the task turns it into a start index.
     */
    private int 		pageNum				= 1;
    /**
     * Page count as text, written by the task and copied into tv_lastPage, which the next button
     * reads as its upper bound.
     */
    private String lastPage="1";
    SharedPreferences pref;
    private int adsCnt=0;
    /**
     * Scheme and host taken from the first baseUrl, reused to build search URLs and passed to
     * BayListActivity.
     */
    private String firstUrl="";

    /**
     * Counts failed Cauly requests in steps of 10; see onFailedToReceiveInterstitialAd.
     */
    private int adn=0;
    /**
     * Item chosen before an ad is shown, read later by onAdClosed to open it.
     */
    private String intentListUrl="";
    private String intentTitle="";
    // 전면광고에 사용되는 변수
    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";
    private CaulyInterstitialAd interstial;
    private CaulyCloseAd mCloseAd;
    /**
     * Whether a received Cauly ad should be shown; it is set by adFull and cleared on a failed
     * request.
     */
    private boolean showInterstitial = false;
    private InterstitialAd interstitialAd;// 전면광고에 사용되는 변수
    AdRequest adRequest;
    private CaulyAdView adView;// 하단 배너광고에 사용되는 변수
    private CaulyAdInfo adInfo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_bay_ild, container, false);
        baseUrl =getArguments().getString("baseUrl");
        type = getArguments().getString("type");

        pref= getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

        // The stored value is a number kept as text; "1" sends the next item tap through the ad
        // path.
        adsCnt=Integer.parseInt(pref.getString("adsCnt", null));


        adRequest = new AdRequest.Builder()
                .build();
        //  STEP 2. 전면광고 객체 생성
        interstitialAd = new InterstitialAd(getActivity());
        // This ad is loaded here and shown when no Cauly ad comes. When it is closed, onAdClosed
        // opens the saved list URL with "adsCnt" set to "0".
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));
        // Loaded ahead of time so it can show at once if Cauly fails; isLoaded() is checked before
        // showing it.
        interstitialAd.loadAd(adRequest);

// STEP 4. 리스너관련코드
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded(){
                Log.d(TAG, "success to load AD");
            }

            @Override
            public void onAdFailedToLoad(int errorCode){
                Log.d(TAG, "failed to load AD");

            }

            @Override
            public void onAdOpened(){
            }

            @Override
            public void onAdLeftApplication(){
            }

            @Override
            public void onAdClosed(){
                Log.d(TAG, "closed AD");
                // 광고가 닫혔을 때, 다음 광고 로드시키기
                interstitialAd.loadAd(new AdRequest.Builder().build());
                // 전면광고를 닫았을 때 BayListActivity로 넘어간다.
                Intent intent = new Intent(getActivity(), BayListActivity.class);
                intent.putExtra("listUrl", intentListUrl);
                intent.putExtra("firstUrl", firstUrl);
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }

        });

        listView 			= view.findViewById(R.id.listview);
        tv_currentPage 		= view.findViewById(R.id.fr01_currentpage);
        tv_lastPage 		= view.findViewById(R.id.fr01_lastpage);
        // Both labels start at "1" until the first load finishes and writes the real values.
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");


        preBtn 				= view.findViewById(R.id.fr01_prebtn);
        nextBtn 			= view.findViewById(R.id.fr01_nextbtn);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        editText 		= view.findViewById(R.id.fr20_edit);
        searchBtn 		= view.findViewById(R.id.fr20_searchbtn);
        searchBtn.setOnClickListener(this);

        inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        getListView = new GetListView();
        // The first load starts before firstUrl is worked out below; it uses baseUrl alone, so the
        // order does not affect it.
        getListView.execute();


        // 전달되어 온 url 변수를 firstUrl로 저장해서 또 사용하게끔
        firstUrl="";
        if(baseUrl!=null && !baseUrl.equals("")){
            String baseUrlArr[]=baseUrl.split("/");
            for(int i=0; i<3; i++){
                firstUrl=firstUrl+baseUrlArr[i];
                if(i!=2){
                    firstUrl=firstUrl+"/";
                }
            }
        }
        Log.d(TAG, "firstUrl : "+firstUrl);

        return view;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fr20_searchbtn:

                if (!editText.getText().toString().equals("")) {
                    // A new search restarts at page 1 and drops the old page count until the task
                    // reads a new one.
                    lastPage="1";
                    keyword1 = editText.getText().toString();
                    // The start index is added later by the task. "%7C" is the URL-encoded '|', so
                    // a keyword "abc" requests firstUrl + "/tv/search_more/q/1%7Cabc" + type +
                    // "1"; the keyword is encoded the same way.
                    baseUrl = firstUrl+searchUrl+Uri.encode(keyword1)+type;
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    pageNum=1;
                    // The old task is cancelled so that it stops adding to the lists the new task
                    // is about to create.
                    if (getListView != null )
                        getListView.cancel(true);

                    getListView = new GetListView();
                    getListView.execute();

                } else {
                    Toast.makeText(getActivity(), "검색어를 입력하세요.", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.fr01_prebtn:
                // Page 1 is the lower bound; a tap there does nothing.
                if(pageNum!=1){
                    pageNum=pageNum-1;
                    if (getListView != null )
                        getListView.cancel(true);
                    getListView = new GetListView();
                    getListView.execute();
                }
                break;

            case R.id.fr01_nextbtn:
                // The next button stops at the page count shown in tv_lastPage; with the initial
                // "1" it does nothing until a load finds more pages.
                if(tv_lastPage.getText()!=null && !tv_lastPage.getText().toString().equals("")){
                    if(pageNum!=Integer.parseInt(tv_lastPage.getText().toString())){
                        pageNum=pageNum+1;
                        if (getListView != null )
                            getListView.cancel(true);
                        getListView = new GetListView();
                        getListView.execute();
                    }
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A load cancelled here leaves the list at its previous contents until onResume starts it
        // again.
        if (getListView!=null && getListView.getStatus()!=AsyncTask.Status.FINISHED)
            getListView.cancel(true);
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a task cancelled by onPause is restarted; a finished or still running task is left
        // as it is, so the first onResume after onCreateView starts nothing.
        if (getListView!=null && getListView.isCancelled()) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getListView!=null)
            getListView.cancel(true);
    }



    /**
     * Tells whether Double.parseDouble accepts s; used to decide whether the last pagination link
     * ends in a number.
     */
    public boolean isStringDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }






    /**
     * Loads one page of the list off the main thread and binds it to listView; each run replaces
     * the fragment's title and URL lists.
     */
    public class GetListView extends AsyncTask<Void, Void, Void> {
        String tempLastPage="";
        boolean failed=false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fresh lists are created per run, so a cancelled earlier run that still holds the old
            // lists cannot mix entries into this one.
            pageUrlArr = new ArrayList<>();
            titleArr = new ArrayList<>();
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Page 1 starts at index 1, later pages at (pageNum-1)*15: page 2 requests index 15,
            // page 3 index 30.
            int startNum=1;
            if(pageNum==1){
                startNum=1;
            }else{
                startNum=(pageNum-1)*15;
            }

            try {
                Log.d(TAG, "baseUrl : "+baseUrl+startNum);


                // Any network or parse failure is caught below and noticed. Items added before it
                // stay in the list and lastPage keeps its old value.
                Document doc = Jsoup.connect(baseUrl+startNum).timeout(15000).get();
                // Each link inside a ".list-group" element becomes one row: its text is the title
                // and its href the item URL, kept at the same index in both lists.
                Elements el1 = doc.select(".list-group a");
                int i=0;
                while (i<el1.size()) {
                    // A cancelled load stops before it adds to the lists of the load that replaced it.
                    if (isCancelled()) return null;
                    String title = el1.get(i).text();
                    String pageUrl = el1.get(i).attr("href");
                    titleArr.add(title);
                    pageUrlArr.add(pageUrl);
                    i++;
                }

                // Without a pagination element lastPage keeps its previous value.
                Elements el2 = doc.select(".pagination");
                if(el2.size()!=0){
                    // The last pagination link's href is split on "/" and its final piece is taken
                    // as the start index of the last page.
                    String lastPageUrlArr[]=el2.select("li").last().select("a").attr("href").split("/");
                    String lastPageTemp=lastPageUrlArr[lastPageUrlArr.length-1];
                    if(isStringDouble(lastPageTemp)){
                        // The start index is turned into a page count with 15 items per page: an
                        // index of 45 gives 45 / 15 + 1 = 4 pages.
                        lastPage=(Integer.parseInt(lastPageTemp) / 15)+1+"";
                    }else{
                        lastPage="1";
                    }
                }



            } catch (Exception e) {
                failed=true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A null activity means the fragment is no longer attached, so the views and Toast are
            // skipped; the dialog is still dismissed below.
            if(getActivity() != null) {
                tv_currentPage.setText(pageNum+"");
                tv_lastPage.setText(lastPage);
                if (failed)
                    Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();

                // An empty result also clears keyword1 and binds an empty adapter, so no rows are
                // left to tap.
                if (titleArr.size() == 0) {
                    keyword1 = "";
                    titleArr.clear();
                    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                    listView.setAdapter(adapter);
                } else {
                    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                    listView.setAdapter(adapter);
                    // The listener keeps this run's lists, so a tap still finds the right URL
                    // after a later run has replaced the fields.
                    final ArrayList<String> titles = titleArr, pageUrls = pageUrlArr;

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // mLastClickTime는 첫번째 호출에서 반드시 통과한다. 반드시!
                            long currentClickTime= SystemClock.uptimeMillis();
                            // 이전 클릭 시간과의 차이를 구한다.
                            long elapsedTime=currentClickTime-mLastClickTime;

                            // 현재 클릭한 시간을 저장해두는 변수
                            mLastClickTime=currentClickTime;

                            // 최소 간격 이내에 재클릭 했는지 비교한다.
                            if(elapsedTime<=MIN_CLICK_INTERVAL){
                                return ;
                            }

                            // 리스트 눌렀을 때 AD 여부 판단하는 코드
                            // pref로 만들어 둔 변수값을 가져와서 Int형으로 변환해서 변수에 담기
                            adsCnt=Integer.parseInt(pref.getString("adsCnt", null));
                            // Only the value 1 triggers an ad; it is then stored as "2", so later
                            // taps go straight to BayListActivity until the preference is set to
                            // "1" again.
                            if(adsCnt==1){
                                adsCnt++;
                                // 메인광고를 한번 보여줬기 때문에 pref 변수값을 2로 바꾼다.
                                SharedPreferences.Editor edit = pref.edit();
                                edit.putString("adsCnt", "2");
                                edit.commit();

                                // Saved before the ad request because the item opens from the ad
                                // callbacks, not from here.
                                intentListUrl=pageUrls.get(position);
                                intentTitle =titles.get(position);

                                // 화면상에 광고 요청(전면)
                                adFull();
                            }else{
                                intentListUrl=pageUrls.get(position);
                                intentTitle =titles.get(position);


                                Intent intent = new Intent(getActivity(), BayListActivity.class);
                                intent.putExtra("listUrl", intentListUrl);
                                intent.putExtra("firstUrl", firstUrl);

                                // Every route into BayListActivity from this fragment passes "0"
                                // as its adsCnt extra.
                                intent.putExtra("adsCnt", "0");
                                startActivity(intent);
                            }

                        }
                    });
                }
            }
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }
    }

    /**
     * Starts an asynchronous Cauly interstitial request; the result arrives in
     * onReceiveInterstitialAd or onFailedToReceiveInterstitialAd.
     */
    public void adFull() {
        // 광고를 요청한다.

        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        // 전면 광고 리스너를 등록한다.
        interstial.setInterstialAdListener(this);
        // 백키를 사용하지 않도록 설정한다.
        interstial.disableBackKey();

        interstial.requestInterstitialAd(getActivity());
        // Set after the request so that a received ad is shown; a failure clears it and a retry
        // through this method sets it again.
        showInterstitial = true;
    }

    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargeableAd) {
        if (!isChargeableAd) {
            // 무과금광고 : 무과금 광고를 수신했을 때
            Log.d("dddd", "free interstitial AD received."+"free interstitial AD received.");
        } else {
            // 과금광고 : 과금 광고를 수신했을 때
            Log.d("dddd", "normal interstitial AD received.");
        }
        // An ad that arrives while showing is off is cancelled instead of shown.
        if (showInterstitial) {
            caulyInterstitialAd.show();
        } else {
            caulyInterstitialAd.cancel();
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int errorCode, String errorMsg) {
        // 전면광고 수신에 실패하면 정해진 횟수까지 다시 요청한다.
        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received."+"free interstitial AD received.");
        // Each failure adds 10, so failures one to nine retry and the tenth reaches 100 and falls
        // back: at most ten Cauly requests per tap.
        adn+=10;
        if(adn<100){
            adFull();
        }else{
            showInterstitial = false;
            // Reset so that the next ad-path tap gets the full number of retries again.
            adn=0;
            // No Cauly ad came: the AdMob one shows if it has loaded, else the item opens now.
            if(interstitialAd.isLoaded()){
                interstitialAd.show();
            }else{
                onClosedInterstitialAd(caulyInterstitialAd);
            }
        }

    }
    /**
     * Runs the AdMob listener's onAdClosed, which also starts loading a new AdMob ad before
     * opening the saved item.
     */
    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // 전면광고 닫힐 경우: the tapped item opens as after the AdMob ad.
        interstitialAd.getAdListener().onAdClosed();
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // [선택적] 전면광고를 실행 후 사용자가 앱을 벗어났을 경우
    }

}
