/*
 * Lists the saved search-history entries from HistoryDatabase, each with a delete button, plus a
 * delete-all action behind a confirmation dialog. initAllViews queries the database into
 * mAllHistories, which the inner adapter reads directly. Each deletion re-queries the full array
 * and notifies the adapter. The action bar title is set when the view is created and reset to the
 * settings title on back.
 */
package org.welvirel.tnd.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.database.HistoryDatabase;
import org.welvirel.tnd.utils.AppUtils;

/**
 * Show all history data
 * 
 */
public class SettingHistoryScreen extends Screen
{

	public static final String TAG = SettingHistoryScreen.class.getName();

	private ListView mHistoryView;
	/**
	 * This array is replaced, not edited, after every deletion. The adapter treats null as an
	 * empty list.
	 */
	private HistoryDatabase.HistoryData[] mAllHistories;
	private LayoutInflater mInflater;
	private HistoryAdapter mAdapter;
	private AlertDialog mAlertDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		App.activity.setActionBarTitle(R.string.actionbar_history_keyword);
		// Kept for the adapter to inflate rows.
		mInflater = LayoutInflater.from(getActivity());
		return inflater.inflate(R.layout.fragment_history, container, false);
	}

	@Override
	public void initAllViews()
	{
		View rootView = getView();

		mHistoryView = (ListView) rootView.findViewById(R.id.listview_history_all_data);
		// Query data
		Activity activity = getActivity();
		HistoryDatabase dbs = HistoryDatabase.getInstance(activity);
		// History is loaded only here. updateAllViews does nothing, so the list refreshes only
		// after deletions made on this screen.
		mAllHistories = dbs.query();

		initButtonDelete(rootView);

		mAdapter = new HistoryAdapter();
		mHistoryView.setAdapter(mAdapter);
	}

	@Override
	public void updateAllViews()
	{
	}

	@Override
	public boolean onBackPressed()
	{
		App.activity.setActionBarTitle(R.string.actionbar_settings);
		getFragmentManager().popBackStack();

		return true;
	}

	/**
	 * delete all history data
	 * 
	 * @param rootView
	 */
	private void initButtonDelete(View rootView)
	{
		Button btnDeleteAll = (Button) rootView.findViewById(R.id.history_delete_all);
		btnDeleteAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is built on the first tap and reused on later taps.
				if (mAlertDialog == null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("History").setMessage(R.string.text_history_delete_all)
							.setPositiveButton(R.string.text_dlg_delete_poi_positive_button_title, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									HistoryDatabase dbs = HistoryDatabase.getInstance(getActivity());
									dbs.deleteAll();

									// After deleteAll the list is re-queried rather than cleared
									// locally, so it reflects whatever the database still holds.
									mAllHistories = dbs.query();
									mAdapter.notifyDataSetChanged();
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.text_dlg_delete_poi_negative_button_title, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
					mAlertDialog = builder.create();
				}

				mAlertDialog.show();
			}
		});
	}

	private class HistoryAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return mAllHistories == null ? 0 : mAllHistories.length;
		}

		@Override
		public Object getItem(int position)
		{
			return mAllHistories == null ? null : mAllHistories[position];
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				view = mInflater.inflate(R.layout.view_history_item, null);
			}
			// The holder is cached in the row's tag, so recycled rows skip the findViewById
			// lookups.
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (viewHolder == null)
			{
				viewHolder = new ViewHolder();
				viewHolder.keyword = (TextView) view.findViewById(android.R.id.text1);
				viewHolder.time = (TextView) view.findViewById(android.R.id.text2);
				viewHolder.remove = (TextView) view.findViewById(R.id.history_item_delete);

				view.setTag(viewHolder);
			}

			HistoryDatabase.HistoryData History = (HistoryDatabase.HistoryData) getItem(position);
			viewHolder.keyword.setText(History.keyword);
			viewHolder.time.setText(AppUtils.convertTimeToTime(History.time, "dd-MM-yyyy HH:mm:ss"));

			// The keyword is stored on the delete view itself. The listener reads it at click
			// time, so a recycled row deletes its current entry.
			viewHolder.remove.setTag(History.keyword);
			viewHolder.remove.setText("X");
			viewHolder.remove.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// delete the keyword and query data again
					HistoryDatabase dbs = HistoryDatabase.getInstance(getActivity());
					// Deletion is by keyword text, followed by a full re-query of the list.
					dbs.delete(v.getTag().toString());
					mAllHistories = dbs.query();
					mAdapter.notifyDataSetChanged();
				}
			});

			return view;
		}

		private class ViewHolder
		{
			TextView keyword;
			TextView time;
			TextView remove;
		}

	}
}
