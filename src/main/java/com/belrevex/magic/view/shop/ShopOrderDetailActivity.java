/*
 * Shows the product and price from the Order passed in the intent and collects shipping details.
 * Confirm validates the trimmed fields in order (address, name, postal code, phone) and stops at
 * the first failure with a toast. It then creates the order in the background behind a progress
 * dialog. On success it opens the order screen and closes every tracked activity, this one
 * included, since it registers itself in onCreate.
 */
package com.belrevex.magic.view.shop;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.OrderMediator;
import com.belrevex.magic.model.shop.Order;
import com.belrevex.magic.util.VerifyUtil;

/**
 * @Description: 显示订单详情的activity
 * @File: ShopOrderDetailActivity.java
 * @Package com.belrevex.magic.view.shop
 */
public class ShopOrderDetailActivity extends BaseActivity {
	private Order order;
	private OrderMediator orderMediator;
	/**
	 * Outer-activity alias for use inside the anonymous AsyncTask.
	 */
	private Context context = this;
	/**
	 * Assigned in loadOrderDetails and read only when Confirm is clicked.
	 */
	private EditText addressInput, postCodeInput, nameInput, phoneInput, remarkInput;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shop_order_detail);
		orderMediator = (OrderMediator) singletonLocator.getService("orderMediator");
		initTitleBar();
		loadOrderDetails();
		// Registration is what lets finishAllActivities close this form after a successful submit.
		MainApplication.getInstance().addActivity(this);
	}
	
	private void initTitleBar(){
		((ImageButton) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title)).setText(R.string.order_detail_title);
	}

	private void loadOrderDetails(){
		// The caller must put a Serializable Order under "order"; with no extras, getExtras
		// returns null and the next line throws.
		Bundle bundle = getIntent().getExtras();						// 获取Order对象
		order = (Order) bundle.getSerializable("order");
		
		((ImageView) findViewById(R.id.bracelet_img)).setImageResource(order.getProductDrawable());						// 显示商品图片
		((ImageView) findViewById(R.id.bracelet_color_icon)).setBackgroundResource(order.getProductColorDrawable());	// 商品图标
		((TextView) findViewById(R.id.bracelet_color_name)).setText(order.getProductText());							// 显示商品名称
		addressInput = (EditText) findViewById(R.id.address);
		postCodeInput = (EditText) findViewById(R.id.post_code);
		nameInput = (EditText) findViewById(R.id.name);
		phoneInput = (EditText) findViewById(R.id.cellphone);
		remarkInput = (EditText) findViewById(R.id.remark);
		((TextView) findViewById(R.id.total_price)).setText(order.getTotalPrice() + "");				// 显示价格
	}
	
	public void onClickConfirm(View view) {
		// Trimming makes whitespace-only input count as empty for the checks below.
		final String address = addressInput.getText().toString().trim();				// 地址
		final String postCode = postCodeInput.getText().toString().trim();			// 邮编
		final String realName = nameInput.getText().toString().trim();				// 姓名
		final String mobile = phoneInput.getText().toString().trim();					// 手机号码
		final String remark = remarkInput.getText().toString().trim();				// 备注
		
		// 检查地址
		if(VerifyUtil.isEmptyStr(address)){
			ToastHelper.showToast(getString(R.string.order_tip_address), context);
			return;
		}
		// The check order decides which toast appears. With an empty address and a bad phone, only
		// the address toast shows.
		if(VerifyUtil.isEmptyStr(realName)){
			ToastHelper.showToast(getString(R.string.order_tip_name), context);
			return;
		}
		// 检查邮编
		if (!VerifyUtil.checkPostalCode(postCode)) { // 邮政编码格式不正确
			ToastHelper.showToast(getString(R.string.order_tip_postcode), context);
			return;
		}

		// 检查手机号码
		if (!VerifyUtil.checkPhone(mobile)) {	// 电话号码不正确
			ToastHelper.showToast(getString(R.string.order_tip_tel), context);
			return;
		}
		
		// The trimmed values are final so the background task can capture them.
		new AsyncTask<Object, String, String>() { 	// 提交订单
			@Override
			protected void onPreExecute() {
				// The dialog stays up until onOrderSubmitted, which dismisses it on both success
				// and failure.
				ProgressHelper.show(context, null,  
						getString(R.string.order_submit_wait), true, false);
			}
			
			protected String doInBackground(Object... arg0) { 
				String id = null; 
				try {
					// Count and product id come from the Order received in the intent, not from
					// the form. The id stays null when MCException is thrown.
					id = orderMediator.createOrder(address, postCode, realName, mobile, remark, order.getProductCount(), order.getProductId());
				} catch (MCException e) {
					e.printStackTrace();
					publishProgress(new String[] { e.getMessage() });
				}
				return id;
			}; 
			
			@Override
			protected void onProgressUpdate(String... values) {
				showSubmitError(values);
			};
			
			protected void showSubmitError(String[] values) {
				ToastHelper.showToast(values[0], context);
			};
			
			protected void onPostExecute(String id) { 
				onOrderSubmitted(id);
			}; 
			
			protected void onOrderSubmitted(String id) {
				ProgressHelper.dismiss();
				// A null id leaves the user on the form with the error toast already shown, so
				// they can correct the details and confirm again.
				if (id != null) { 
					Intent intent = new Intent(context, ShopMyOrderActivity.class);
					startActivity(intent);	
					// Closes the tracked activities, including this form and the product page if
					// it registered itself, after the order screen has been requested.
					MainApplication.getInstance().finishAllActivities();	// 关闭所有页面
				}
			};
			
		}.execute();
	}
	
}
