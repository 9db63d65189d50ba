/*
 * Lists the points of one saved map and opens the tapped point in the main screen's detail view.
 * The map is handed in through setMyMap before the screen is added; with no map, the list has no
 * rows. Each row view sends its clicks to the adapter, which finds the row's position through the
 * layout manager.
 */
package org.welvirel.tnd.screen;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.mymap.MyMap;
import org.welvirel.tnd.data.mymap.MyMapCoord;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.view.DividerItemDecoration;

public class MyFavoriteSubScreen extends Screen {

    private MyMap mMyMap;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private MyAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_favorites_point, container, false);
        return rootView;
    }

    @Override
    public void initAllViews() {
        View rootView = getView();
        initRecylcerView(rootView);
    }

    @Override
    public void updateAllViews() {

    }

    @Override
    public boolean onBackPressed() {
        getFragmentManager().popBackStack();

        return true;
    }

    /**
     * Must be called before the list is first drawn; the adapter reads this field for both the row
     * count and the row content.
     */
    public void setMyMap(MyMap mm){
        this.mMyMap = mm;
    }

    /**
     * Uses the same row layout as the bookmark list, showing each point with the favorite marker
     * icon.
     */
    private void initRecylcerView(View rootView){
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_favorites_point_recyclerview);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), 1, R.drawable.vbd_divider_one);
        mRecyclerView.addItemDecoration(divider);
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> implements View.OnClickListener{

        /**
         * A missing map gives 0 rows, so the list stays empty instead of failing when setMyMap was
         * never called.
         */
        @Override
        public int getItemCount() {
            return mMyMap == null ? 0 : mMyMap.coords.size();
        }

        @Override
        public void onBindViewHolder(MyViewHolder VH, int position) {
            MyMapCoord mmc = mMyMap.coords.get(position);
            VH.title.setText(mmc.title);
            VH.icon.setImageResource(R.drawable.marker_favorite);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_route_bookmark, parent,false);
            MyViewHolder VH = new MyViewHolder(v);
            return VH;
        }

        /**
         * The position is read before this screen is popped, so the click still maps to the right
         * point.
         */
        @Override
        public void onClick(View v) {
            final int position = mLayoutManager.getPosition(v);

            onBackPressed();

            // Posted so the activity's own back handling and the detail screen run after this
            // screen's pop; the point list is rebuilt on each click.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    App.activity.onBackPressed();

                    List<POI> tmpList = new ArrayList<>();
                    for (MyMapCoord mmc: mMyMap.coords) {
                        tmpList.add(mmc.toPOI());
                    }

                    MainScreen mainScreen = MainScreen.getInstance();

                    // Every point of the map goes to the detail screen, not just the tapped one,
                    // so the user can page through them; setCurrentPosition then moves it to the
                    // tapped point.
                    mainScreen.getPOIDetailScreen().setData(tmpList, 4);
                    mainScreen.showResultScreen(MainScreen.RESULT_SCREEN_FAVORITE);
                    mainScreen.getPOIDetailScreen().setCurrentPosition(position);
                }
            });
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView title;
            public View deleteIcon;

            public MyViewHolder(View v) {
                super(v);

                icon = (ImageView) v.findViewById(R.id.image_icon_bookmark);
                title = (TextView) v.findViewById(android.R.id.text1);
                deleteIcon = v.findViewById(R.id.view_delete_route_bookmark);

                // Each row gets its click listener once, when it is created; onClick finds the
                // clicked row at click time, so recycled rows need no new listener.
                v.setOnClickListener(MyAdapter.this);
            }

        }
    }
}
