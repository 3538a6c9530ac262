/*
 * Shows a list of shop orders fetched through an OrderMediator taken from the service locator.
 * onCreate sets up the views, starts a background load and binds item clicks. The AsyncTask
 * fetches on a worker thread, shows failures as toasts and, on success, swaps in the new list with
 * a fresh adapter. Tapping an order gives it to the mediator, opens ShopMyOrderActivity and sets a
 * flag so onResume reloads the list on return.
 */
package com.belrevex.magic.view.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.OrderMediator;
import com.belrevex.magic.model.shop.Order;

import java.util.List;

public class ShopOrderListActivity extends BaseActivity {
	private ListView orderList;
	private OrderMediator mediator;
	private Activity activity = this;
	private OrderAdapter adapter;
	private List<Order> orders;
	// Set when an order is opened, so the list is refreshed on return
	private boolean reloadOnResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_order_list);
		// The mediator must be set before loadOrders, because the background fetch and the click
		// handler both call it.
		mediator = (OrderMediator) singletonLocator.getService("orderMediator");
		initViews();
		loadOrders();
		bindItemClick();
		MainApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reloadOnResume) {
			loadOrders();
			// The flag is cleared so that a later resume without opening an order does not fetch
			// again.
			reloadOnResume = false;
		}
	}

	private void bindItemClick() {
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Set before leaving, so returning from the detail screen triggers a reload in
				// onResume.
				reloadOnResume = true;
				Order o = (Order) ((Adapter) parent.getAdapter()).getItem(position);
				mediator.setOrder(o);
				Intent intent = new Intent(activity, ShopMyOrderActivity.class);
				startActivity(intent);
			}
		});
	}
	private void loadOrders() {
		new AsyncTask() {
			private List<Order> fetched;

			@Override
			protected void onPreExecute() {
				ProgressHelper.show(
						getString(R.string.order_extract_list_wait), activity,
						true);
			}

			@Override
			protected Object doInBackground(Object... arg0) {
				return fetchOrders(arg0);
			}

			@Override
			protected void onPostExecute(Object result) {
				onOrdersLoaded((Boolean) result);
			}

			@Override
			protected void onProgressUpdate(Object[] values) {
				showError((String[]) values);
			}

			protected Boolean fetchOrders(Object... arg0) {
				try {
					// Runs on the worker thread; the result is held here and handed to the
					// shared list on the UI thread once loading finishes.
					fetched = mediator.getOrderList();
					return true;
				} catch (MCException e) {
					e.printStackTrace();
					// publishProgress passes the message to onProgressUpdate on the UI thread,
					// where the toast can be shown. Returning false leaves the list already on
					// screen unchanged.
					publishProgress(new String[] { e.getMessage() });
				}
				return false;
			}

			protected void showError(String[] result) {
				ToastHelper.showToast(result[0], activity);
			}

			protected void onOrdersLoaded(Boolean result) {
				// The progress dialog is dismissed on both success and failure.
				ProgressHelper.dismiss();
				if (result) {
					// orders must be assigned before the adapter is attached, because the adapter
					// reads this field for its count and rows.
					orders = fetched;
					adapter = new OrderAdapter();
					orderList.setAdapter(adapter);
				}
			}

		}.execute();
	}

	class OrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself, matching the index into orders.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Order o = orders.get(position);
			View view = LayoutInflater.from(activity).inflate(
					R.layout.shop_order_list_item, null);
			TextView orderNum = (TextView) view
					.findViewById(R.id.order_num_value);
			TextView status = (TextView) view.findViewById(R.id.order_status);
			// Appending "" turns the id into text, so setText does not treat a number as a
			// resource id.
			orderNum.setText(o.getId() + "");
			status.setText(o.getStatusText());
			// Status 2 gets the paid colour; any other value gets the not-paid colour.
			if (o.getStatus() == 2) {
				status.setTextColor(getResources().getColor(
						R.color.shop_order_status_paid));
			} else {
				status.setTextColor(getResources().getColor(
						R.color.shop_order_status_not_paid));
			}
			return view;
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.title)).setText(R.string.order_detail_title);
		((ImageButton) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		orderList = (ListView) findViewById(R.id.order_list);
	}
}
