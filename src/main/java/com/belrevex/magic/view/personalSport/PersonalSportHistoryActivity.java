/*
 * Shows the user's sport records month by month, newest first, and loads one more month each time
 * the list is scrolled to its end. loadData starts a background thread that fetches the current
 * year and month into the shared records field and then signals the handler. On the main thread,
 * the handler appends that month to the adapter, steps back one month and clears the loading flag.
 * The flag stops a second fetch from starting while one is still running.
 */
package com.belrevex.magic.view.personalSport;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.model.sports.PersonalSport;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Description: 历史运动记录
 */
public class PersonalSportHistoryActivity extends BaseActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private SportMediator mediator;
	private ArrayList<PersonalSport> records;
	SportHistoryAdapter adapter;

	private boolean loading;
	private int year, month; // 加载的月份
	private ProgressDialog progressDialog;

	/**
	 * Runs on the main thread. Here year and month still name the month just fetched, because they
	 * change only after the adapter has been fed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				adapter.addMonthSummary(records, year, month);
				previousMonth(); // previousMonth()方法使month-1

				if (null != progressDialog) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				loading = false;
			}
		}
	};

	public PersonalSportHistoryActivity() {
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, the range previousMonth works
		// in.
		month = calendar.get(Calendar.MONTH) + 1;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.ps_history);
		mediator = (SportMediator) singletonLocator
				.getService("personalSportMediator");
		initViews();
		loadData();
	}

	private void initViews() {
		((TextView) findViewById(R.id.title)).setText("运动历史");
		listView = (ListView) findViewById(R.id.listView);
		adapter = new SportHistoryAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last item is in view. The count check keeps an empty list from triggering
		// a load.
		if (totalItemCount > 0
				&& (firstVisibleItem + visibleItemCount >= totalItemCount)) {
			loadData();
		}
	}

	private void loadData() {
		if (!loading) {
			loading = true;
			progressDialog = ProgressDialog.show(this, null, "加载中...", true,
					false);

			new LoadHistoryThread().start();
		}
	}

	private void previousMonth() {
		// January wraps to December of the year before: month 1 of year Y becomes month 12 of year
		// Y-1.
		if (--month == 0) {
			month = 12;
			year--;
		}
	}

	class LoadHistoryThread extends Thread {
		@Override
		public void run() {
			// Runs on the worker thread. The handler reads records only after receiving the
			// message sent next.
			records = mediator
					.getPersonalSports(year, month);
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows with id 0 open nothing. Any other row is cast to HistoryRow, and its sport is
		// passed to the result screen.
		if (id != 0) {
			Intent intent = new Intent(this, PersonalSportResultActivity.class);
			intent.putExtra("personalSport", ((SportHistoryAdapter.HistoryRow) adapter.getItems()
					.get(position)).sport);
			startActivity(intent);
		}
	}

}
