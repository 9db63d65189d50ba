/*
 * Lets the user search for an address and pick one as their work or home location. Submitting a
 * query starts a SearchTask on the thread pool; it installs an Authorization header and asks
 * VBDPOIProvider for matches, then the result replaces mPois and refreshes the adapter. Tapping a
 * row stores the chosen POI in the activity's user info, as workLocation or homeLocation depending
 * on the type given to setType. It also copies the POI's address into the TextView given to
 * setTextView and then leaves through onBackPressed.
 */
package org.welvirel.tnd.screen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.poi.VBDPOIProvider;
import org.welvirel.tnd.service.ServiceControl;

public class ProfileUserAddressSelectScreen extends Screen {

    /**
     * In onClick, WORK_PLACE selects workLocation; any other value, LIVING_PLACE included, selects
     * homeLocation.
     */
    public static final int WORK_PLACE = 0;
    public static final int LIVING_PLACE = 1;

    private SearchView mSearchView;
    private ProgressBar mLoadingView;
    private RecyclerView mRecyclerView;

    private RecyclerAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    private SearchTask mSearchTask;
    private List<POI> mPois;

    private TextView mTextView;

    /**
     * Stays -1 until setType is called, and a tap at that point is stored as the home location.
     */
    private int mType = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The action bar stays hidden while this screen is shown; onBackPressed brings it back.
        App.activity.hideActionBar();
        return inflater.inflate(R.layout.fragment_user_address, container, false);
    }

    @Override
    public void initAllViews() {

        View rootView = getView();
        initSearchView(rootView);
        initResultView(rootView);
    }

    private void initSearchView(View rootView) {

        mSearchView = (SearchView) rootView.findViewById(R.id.user_address_search_view);
        // Opens the search field at once, so the user can type without first tapping the icon.
        mSearchView.setIconified(false);

        View back = rootView.findViewById(R.id.user_address_button_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Cancel any running search before starting a new one
                if (mSearchTask != null) {
                    mSearchTask.cancel(true);
                }

                // A new task is made for each submit because an AsyncTask runs only once. The
                // thread-pool executor lets it run alongside other AsyncTasks instead of waiting
                // behind them, and a task cancelled above never reaches onPostExecute.
                mSearchTask = new SearchTask();
                mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);

                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    private void initResultView(View rootView) {

        mLoadingView = (ProgressBar) rootView.findViewById(R.id.user_address_loading);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.user_address_recycle_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new RecyclerAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    public void setType(int type) {
        mType = type;
    }

    public void setTextView(TextView v) {
        mTextView = v;
    }

    @Override
    public void updateAllViews() {

    }

    @Override
    public boolean onBackPressed() {

        App.activity.hideSoftKeyBoard();
        App.activity.showActionBar();
        // Returns to the previous screen and returns true to report the back press as handled.
        getFragmentManager().popBackStack();
        return true;
    }

    class SearchTask extends AsyncTask<Object, Void, List<POI>> {

        @Override
        protected void onPreExecute() {
            // While a search runs, the spinner replaces the result list; onPostExecute swaps them
            // back.
            mLoadingView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected List<POI> doInBackground(Object... params) {

            // The first parameter must be the query String passed in onQueryTextSubmit.
            String keyword = (String) params[0];

            VBDPOIProvider provider = VBDPOIProvider.getInstance();
            String token = Settings.tokenDefault;

            // Prefer the user's token over the default one
            if (!Settings.token.isEmpty()) {
                token = Settings.token;
            }

            // The chosen token is sent as the Authorization header value and is installed through
            // ServiceControl before searchPOI is called.
            List<Header> headers = new ArrayList<>();
            Header header = new BasicHeader("Authorization", token);
            headers.add(header);
            ServiceControl.setHeaders(headers);

            return provider.searchPOI(keyword, 0, false, 0, 10);
        }

        @Override
        protected void onPostExecute(List<POI> result) {

            App.activity.hideSoftKeyBoard();
            // A null result is allowed: getItemCount then reports zero rows.
            mPois = result;
            mLoadingView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
            // Clearing the field means the next submit has no finished task to cancel.
            mSearchTask = null;
        }
    }

    class RecyclerAdapter extends RecyclerView.Adapter <RecyclerAdapter.MyViewHolder> implements View.OnClickListener{

        @Override
        public int getItemCount() {
            return (mPois != null) ? mPois.size() : 0;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            POI p = mPois.get(position);
            holder.tvAddress.setText(p.getAddress());

            // The title row is hidden when the title is null or empty; the address is always
            // shown.
            if ((p.title != null) && !p.title.isEmpty()) {
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText(p.title);
            } else {
                holder.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_user_address,
                    parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onClick(View v) {

            // The tapped row's position comes from the layout manager and indexes straight into
            // mPois.
            int position = mLayoutManager.getPosition(v);
            POI p = mPois.get(position);

            if (mTextView != null) {
                mTextView.setText(p.getAddress());
            }

            if (mType == WORK_PLACE) {
                App.activity.getUserInfo().workLocation = p;
            } else {
                App.activity.getUserInfo().homeLocation = p;
            }

            // The screen closes right after a choice, which also brings back the action bar and
            // hides the keyboard.
            onBackPressed();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView tvTitle;
            public TextView tvAddress;

            public MyViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(RecyclerAdapter.this);
                tvTitle = (TextView) itemView.findViewById(R.id.item_user_address_title);
                tvAddress = (TextView) itemView.findViewById(R.id.item_user_address_addres);
            }
        }
    }

}
