/*
 * Shows the chat room list in a pull-to-refresh RecyclerView and reloads it on demand.
 * onViewCreated wires the list, adapter and refresh listener, then calls refreshItems. On the
 * first load it copies rooms that SplashScreen stored in GlobalVariables; after that it runs a
 * GetJSON task. GetJSON's onPostExecute gets the room list from a primary URL, then a second URL,
 * then the Constants backup, and rebuilds the shared conversationList in place. checkConnection
 * updates isConnected before each load, and that flag decides between network and offline data and
 * whether images are downloaded.
 */
package com.jalterel.globalchat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentChatFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Starts true, so the first checkConnection shows a snackbar only when the device is offline;
     * while it is online nothing changes and only a "Still connected" line is printed.
     */
    private boolean isConnected = true;
    /**
     * Fetched by GetJSON.doInBackground, but that response is only printed in onPostExecute; the
     * rooms themselves come from the room-list URLs.
     */
    private String ROOM_URL = "https://api.myjson.com/bins/vryn1";
    private ConversationAdapter mAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The adapter holds this same list object, so every load edits it in place and then calls
     * notifyDataSetChanged instead of passing in a new list.
     */
    private List<Conversation> conversationList = new ArrayList<>();

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private RecentChatFragment.OnFragmentInteractionListener mListener;

    public RecentChatFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RecentChatFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static RecentChatFragment newInstance(String param1, String param2) {
        // The arguments Bundle is kept by the framework across fragment re-creation, and onCreate
        // reads the values back from it.
        RecentChatFragment fragment = new RecentChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recent_chat, container, false);
    }

    /**
     * Needs the fragment's view to exist, because Snackbar.make is given getView(). Example:
     * isConnected true, then the check returns false, so an indefinite snackbar appears; the next
     * false result only prints "Still failed".
     */
    public void checkConnection() {
        //To check if there is internet connection
        InternetCheck ic = new InternetCheck();
        // Holds the previous state so a snackbar is shown only when the connection state flips,
        // not on every refresh.
        Boolean prevConnect = isConnected;
        isConnected = ic.checkConnection(getContext());
        if (isConnected) {
            if (isConnected == prevConnect) {
                System.out.println("Still connected to the internet!");
            } else {
                System.out.println("We are connected to the internet!");
                Snackbar snackbar = Snackbar.make(getView(), "Connected to the internet", Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        } else {
            if (isConnected == prevConnect) {
                System.out.println("Still failed to connect to the internet!");
            } else {
                System.out.println("We failed to connect to the internet!");
                Snackbar snackbar = Snackbar.make(getView(), "Failed to connect to the internet", Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //To enable Permit All (allows network access on the main thread)
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Runs before the first refreshItems so that isConnected is current when the initial load
        // chooses between network and offline data.
        checkConnection();
        recyclerView = (RecyclerView) getView().findViewById(R.id.recent_chat_recycler_view);
        mAdapter = new ConversationAdapter(conversationList);

        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.recentChatRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(mAdapter);
        // Starts the first load with the spinner shown, the same path a swipe takes.
        refreshItems();
    }

    /**
     * This method is called when swipe refresh is pulled down to start the operation in Asynchronous
     */
    void refreshItems() {
        checkConnection();
        // Load items
        final GlobalVariables globalVariable = (GlobalVariables) getActivity().getApplicationContext();
        System.out.println("First Load: " + globalVariable.isFirstLoad());
        // The spinner is turned off only in onItemsLoadComplete, which is reached through
        // GetJSON.onPostExecute or the cached-list branch below.
        mSwipeRefreshLayout.setRefreshing(true);

        //Get rooms from server
        if (!globalVariable.isFirstLoad()) {
            // The worker thread only creates and starts the task; the list is changed later in the
            // task's onPostExecute.
            Thread r = new Thread(new Runnable() {
                @Override
                public void run() {
                    GetJSON getJ = new GetJSON(getContext(), ROOM_URL);
                    getJ.execute();
                }
            });
            r.start();
        }
        //Get rooms loaded into the global variables, on the UI thread that the list and adapter need
        else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared first, so every later refresh goes to the network branch even when
                    // the cached list is used here.
                    globalVariable.setFirstLoad(false);
                    // Stays null when the splash screen's prefetch never stored a list, so the
                    // fragment fetches the rooms itself.
                    if (globalVariable.getConversationList() == null) {
                        GetJSON getJ = new GetJSON(getContext(), ROOM_URL);
                        getJ.execute();
                    } else {
                        // Copies the splash screen's Conversation objects into the adapter's list
                        // rather than replacing the list reference.
                        for (Conversation c : globalVariable.getConversationList()) {
                            conversationList.add(c);
                        }
                        onItemsLoadComplete();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * This method is called when swipe refresh is complete in Asynchronous
     */
    void onItemsLoadComplete() {
        // Stop refresh animation
        mSwipeRefreshLayout.setRefreshing(false);
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }

    /**
     * This asynch task is to get rooms from server by calling API
     */
    public class GetJSON extends AsyncTask<Void, Void, String> {
        /**
         * Built fresh for each load, since an AsyncTask can be executed only once.
         */
        private String mUrl;
        private Context mContext;

        public GetJSON(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Fetches ROOM_URL off the UI thread; the string goes to onPostExecute, which only
            // prints it.
            return getJSON(mUrl);
        }

        @Override
        protected void onPostExecute(String strings) {
            super.onPostExecute(strings);
            try {
                JSONObject j;
                JSONArray rooms;
                JSONArray desc;
                JSONArray img;
                JSONArray serv;
                System.out.println(strings);
                // isConnected is the value from the latest checkConnection, so offline refreshes
                // skip both room-list requests.
                if (isConnected) {
                    try {
                        String json = getJSON("https://sea.roomlist.example/list.html");
                        // Cuts from the first "{" to the last "}" so that markup around the JSON
                        // is ignored; for "<p>{\"rooms\":[]}</p>" that is substring(3, 15). A null
                        // body throws NullPointerException and a body with no braces throws on
                        // substring(-1, 0), and both fall through to the next source.
                        j = new JSONObject(json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1));
                        System.out.println("Room list retrieved from SEA server");
                        rooms = j.getJSONArray("rooms");
                        desc = j.getJSONArray("desc");
                        img = j.getJSONArray("img");
                        serv = j.getJSONArray("server");
                    } catch (Exception f) {
                        f.printStackTrace();
                        try {
                            String json = getJSON("https://usa.roomlist.example/list.html");
                            j = new JSONObject(json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1));
                            System.out.println("Room list retrieved from USA server");
                            rooms = j.getJSONArray("rooms");
                            desc = j.getJSONArray("desc");
                            img = j.getJSONArray("img");
                            serv = j.getJSONArray("server");
                        } catch (Exception r) {
                            r.printStackTrace();
                            System.out.println("Room list retrieved from Local Backup");
                            rooms = new JSONArray(Constants.rooms);
                            desc = new JSONArray(Constants.desc);
                            img = new JSONArray(Constants.img);
                            serv = new JSONArray(Constants.serv);
                        }
                    }
                } else {
                    System.out.println("Room list retrieved from Offline Backup");
                    rooms = new JSONArray(Constants.rooms);
                    desc = new JSONArray(Constants.desc);
                    img = new JSONArray(Constants.img);
                    serv = new JSONArray(Constants.serv);
                }
                System.out.println(rooms);
                System.out.println(desc);
                System.out.println(img);
                System.out.println(serv);
                // Cleared just before it is rebuilt, so each refresh replaces the rooms instead of
                // adding to them; if parsing fails earlier, the old list stays.
                conversationList.clear();
                for (int i = 0; i < rooms.length(); i++) {
                    String rm = rooms.getString(i);
                    String ig = "";
                    String srv;
                    // The four arrays are matched by index. isNull is also true when an index is
                    // past the end, so a shorter desc, img or server array gives default values
                    // instead of an error.
                    if (serv.isNull(i))
                        srv = "https://sea.roomlist.example:2053";
                    else
                        srv = serv.getString(i);
                    String ds;
                    if (desc.isNull(i))
                        ds = "Have a fun time chatting!";
                    else
                        ds = desc.getString(i);
                    Bitmap bm;
                    // Offline, every room uses the bundled world drawable and ig stays "", with no
                    // download.
                    if (isConnected) {
                        if (img.isNull(i)) {
                            // The literal "null" is stored so that a missing image and an explicit
                            // "null" string give the same stored value and the same placeholder.
                            ig = "null";
                            bm = BitmapFactory
                                    .decodeResource(getResources(),
                                            R.drawable.world);
                        } else {
                            ig = img.getString(i);
                            if (ig.equals("null")) {
                                bm = BitmapFactory
                                        .decodeResource(getResources(),
                                                R.drawable.world);
                            } else {
                                // Runs for each room with an image URL, on the UI thread inside
                                // onPostExecute.
                                bm = BitmapLogic.getBitmapFromURL(ig);
                            }
                        }
                    } else
                        bm = BitmapFactory
                                .decodeResource(getResources(),
                                        R.drawable.world);
                    // The fifth argument is always "Active" for rooms loaded here, while the
                    // splash screen passes a fixed time string.
                    Conversation m = new Conversation(rm, ds, ig, srv, "Active", bm);
                    conversationList.add(m);
                }
                mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so the spinner stops even when parsing or building the list throws.
            onItemsLoadComplete();
        }

        // Returns the response body, null for other status codes, or the exception text on failure
        private String getJSON(String url) {
            HttpsURLConnection c = null;
            try {
                URL u = new URL(url);
                c = (HttpsURLConnection) u.openConnection();
                c.connect();
                int status = c.getResponseCode();

                // Only 200 and 201 read the body; any other code leaves the switch and the method
                // returns null after the finally block disconnects.
                switch (status) {
                    case HttpsURLConnection.HTTP_OK:
                    case HttpsURLConnection.HTTP_CREATED:
                        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            // readLine drops line breaks, so each line gets "\n" back and the body
                            // keeps its line structure.
                            sb.append(line + "\n");
                        }
                        br.close();
                        return sb.toString();
                }

            } catch (Exception ex) {
                return ex.toString();
            } finally {
                // c stays null when the URL or openConnection throws, so disconnect is called only
                // on a connection that was opened.
                if (c != null) {
                    try {
                        c.disconnect();
                    } catch (Exception ex) {
                    }
                }
            }
            return null;
        }
    }
}
