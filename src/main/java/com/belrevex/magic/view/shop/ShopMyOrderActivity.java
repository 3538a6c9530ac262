/*
 * Shows the order held by the order mediator and lets the user pay for it. On create, a paid order
 * (status 2) also fetches logistics text in the background, and every resume re-renders status and
 * buttons. Paying is a chain: onClickPayment starts a QQ login, PayLoginListener.onComplete
 * extracts the tokens, startPayment fetches a tokenId in the background, and SaveGoods opens the
 * payment service. The service reports back through unipayCallBack, which sets the order status to
 * 2 or 3 and reports it with updateOrder. The payment service is bound in onStart and unbound in
 * onStop, so callbacks are received only while this screen is started.
 */
package com.belrevex.magic.view.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.OrderMediator;
import com.belrevex.magic.model.shop.LogisticsInfo;
import com.belrevex.magic.model.shop.Order;
import com.belrevex.magic.util.BitmapUtil;
import com.belrevex.magic.util.ShareUtil;
import com.belrevex.magic.view.home.HomepageActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBack;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 显示我的订单信息的activity
 * @File: ShopMyOrderActivity.java
 * @Package com.belrevex.magic.view.shop
 */


public class ShopMyOrderActivity extends BaseActivity {
	/**
	 * Taken from the mediator once in onCreate. initViews and refreshOrderStatus read it, and
	 * status 2 or 3 picks the layout.
	 */
	private Order order;
	private OrderMediator orderMediator;
	/**
	 * Outer-activity alias for anonymous classes, where this would mean the inner object.
	 */
	private Activity activity = this;
	
	private Tencent tencent;	// qq登录授权实例
	/**
	 * Created lazily in onStart and reused across later restarts of the activity.
	 */
	private UnipayPlugAPI unipayPlugAPI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_my_order);
		orderMediator = (OrderMediator) singletonLocator.getService("orderMediator");
		// The mediator must already hold an order; otherwise getStatus below throws
		// NullPointerException.
		order = orderMediator.getOrder();
		initViews();
		// Logistics are requested only here, once per creation of the activity.
		if(order.getStatus() == 2) {	// 已支付
			loadLogistics();
		}
	}
	
	@Override
	protected void onResume() {
		// Status is re-read on every resume so the screen reflects a result set by unipayCallBack
		// while the payment screen was in front.
		super.onResume();
		// 刷新订单支付状态
		refreshOrderStatus();
	}
	
	// 获取物流信息并显示
	private void loadLogistics() {
		// The view lookup and waiting text run on the main thread, the mediator call runs in the
		// background, and the result is rendered back on the main thread in onPostExecute.
		AsyncTask<Object, String, LogisticsInfo> asyncloadLogistics = new AsyncTask<Object, String, LogisticsInfo>() {
			// The field initializer runs when the task is constructed on the main thread, before
			// execute.
			TextView expressView = (TextView) findViewById(R.id.express_deail);
			
			@Override
			protected void onPreExecute() {
				expressView.setText(R.string.order_logistics_wait);
			}

			@Override
			protected LogisticsInfo doInBackground(Object... params) {
				LogisticsInfo logisticsInfo = null;
				try {
					logisticsInfo = orderMediator.getLogisticsInfo();
				} catch (MCException e) {
					e.printStackTrace();
					// On failure the return value stays null, so onPostExecute shows the not-found
					// text.
					publishProgress(new String[] { e.getMessage() });
				}
				return logisticsInfo;
			}
			@Override
			protected void onProgressUpdate(String... values) {
				onLogisticsProgress(values);
			};
			protected void onLogisticsProgress(String[] values) {
				
			};
			protected void onPostExecute(LogisticsInfo logisticsInfo) {
				showLogistics(logisticsInfo);
			};
			
			protected void showLogistics(LogisticsInfo logisticsInfo) {
				if(logisticsInfo!=null){
					List<String> datas = logisticsInfo.getData();
					// Lines are joined with no separator, e.g. ["a","b"] gives "ab". An empty list
					// or whitespace-only text falls back to not-found.
					StringBuffer sb = new StringBuffer("");
					for (int i = 0; i < datas.size(); i++) {
						sb.append(datas.get(i));
					}
					if(sb.toString().trim().length()>0){
						expressView.setText(sb);
					}else{
						expressView.setText(R.string.order_logistics_notfound);
					}
				}else{
					expressView.setText(R.string.order_logistics_notfound);
				}
			}
		};
		asyncloadLogistics.execute();
	}
	
	// 刷新订单支付状态
	private void refreshOrderStatus() {
		// Safe to call repeatedly from onResume. Each call re-finds the views and overwrites
		// status text, colour and visibility.
		TextView orderStatus = (TextView) findViewById(R.id.order_status);
		orderStatus.setText(order.getStatusText());
		
		// 设置立即购买/查看物流View
		Button btnPayment = (Button) findViewById(R.id.confirm_pay);
		LinearLayout expressLayout = (LinearLayout) findViewById(R.id.express_layout);
		// Paid: the pay button is hidden, the logistics area is shown, and the enter button
		// appears only when HomepageActivity reports no live homepage.
		if(order.getStatus() == 2){	// 已支付
			btnPayment.setVisibility(View.GONE);
			expressLayout.setVisibility(View.VISIBLE);
			orderStatus.setTextColor(getResources().getColor(R.color.shop_order_status_paid));
			// 判断当前是否已经进入首页，如果尚未进入首页，则显示进入按钮
			if(!HomepageActivity.isHomepageExist){
				((Button) findViewById(R.id.enter)).setVisibility(View.VISIBLE);
			}
		} else {
			// Any other status hides logistics and leaves the pay button as it is in the layout.
			expressLayout.setVisibility(View.GONE);
			orderStatus.setTextColor(getResources().getColor(R.color.shop_order_status_not_paid));
		}

		// Failed orders turn the pay button into a retry. The new listener replaces the button's
		// previous click handling, so retry goes back to the product page instead of paying again.
		if(order.getStatus() == 3){	// 支付失败
			btnPayment.setText(R.string.order_buy_retry);
			btnPayment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ShopBraceletDetailActivity.class);
					startActivity(intent);
					// The product page is started before the tracked activities are closed, and
					// this screen is finished explicitly in case it is not among them.
					MainApplication.getInstance().finishAllActivities();
					ShopMyOrderActivity.this.finish();
				}
			});
		}
	}

	/**
	 * Must run before refreshOrderStatus. The enter button's listener is set only here, and
	 * refreshOrderStatus merely makes the button visible.
	 */
	private void initViews() {
		// init title bar
		((ImageButton) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title)).setText(R.string.order_mine);
		((Button) findViewById(R.id.enter)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, HomepageActivity.class));
				ShopMyOrderActivity.this.finish();
			}
		});
		
		// 填充订单信息
		((TextView) findViewById(R.id.total_price)).setText(order.getTotalPrice() + "");
		((TextView) findViewById(R.id.bracelet_color_name)).setText(order.getProductText());
		((ImageView) findViewById(R.id.bracelet_color_icon)).setBackgroundResource(order.getProductColorDrawable());
		((ImageView) findViewById(R.id.bracelet_img)).setImageResource(order.getProductDrawable());
		((TextView) findViewById(R.id.product_count)).setText(getString(R.string.order_product_all) + order.getProductCount() + getString(R.string.order_product_unit));
		((TextView) findViewById(R.id.id_order)).setText(order.getId() + "");
		((TextView) findViewById(R.id.address)).setText(order.getAddress() + " " + order.getRealName() + " " + order.getMobile());
		((TextView) findViewById(R.id.remark)).setText(order.getRemark());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// 初始化unipayPlugAPI
		if (unipayPlugAPI == null) {
			// Created once; later starts reuse the same instance and only rebind it.
			unipayPlugAPI = new UnipayPlugAPI(this);
		}
		// The callback is attached before binding so results from the service reach
		// unipayCallBack.
		unipayPlugAPI.setCallBack(unipayCallBack);
		unipayPlugAPI.bindUnipayService();
	}

	@Override
	protected void onStop() {
		// Unbinding before super.onStop pairs with the bind in onStart; payment results that
		// arrive after this are not delivered here.
		unipayPlugAPI.unbindUnipayService();
		super.onStop();
	}

	// 点击支付：先进行QQ登录授权
	public void onClickPayment(View view) {
		// A new login instance is made on every click. onActivityResult and PayLoginListener both
		// use this field.
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		if (ShareUtil.isQQInstalled(activity)) { // 腾讯QQ已经安装
			// The login result comes back through onActivityResult, which forwards it to tencent
			// and in turn calls PayLoginListener.
			tencent.login(this, "all", new PayLoginListener());
		} else {
			ToastHelper.showToast(R.string.share_qq_uninstall, activity);
		}
	}
	
	/** 开始支付，第一步get_balance_m获取支付信息，第二步应用宝支付SaveGoods */
	public void startPayment(final String openId, final String accessToken, final String payToken, final String pf, final String pfKey) {
		Logger.info("ShopMyOrderActivity.payment", "openid = " + openId);
		// doInBackground returns the tokenId from requestPayParams, or null on MCException, whose
		// message is toasted through publishProgress.
		AsyncTask<Object, String, String> payment = new AsyncTask<Object, String, String>() {
			protected String doInBackground(Object... arg0) {
				String tokenId = null;
				try {
					tokenId = orderMediator.requestPayParams(openId, accessToken, payToken,pf, pfKey);
				} catch (MCException e) {
					e.printStackTrace();
					publishProgress(new String[] { e.getMessage() });
				}
				return tokenId;
			};
			
			@Override
			protected void onProgressUpdate(String... values) {
				onPaymentProgress(values);
			};
			
			protected void onPaymentProgress(String[] values) {
				ToastHelper.showToast(values[0], activity);
			};
			
			protected void onPostExecute(String tokenId) {
				onPaymentResult(tokenId);
			};
			
			protected void onPaymentResult(String tokenId) {
				// A null tokenId stops the chain here; the user has already seen the error toast
				// if the request threw.
				if (tokenId != null) {
					try {
						unipayPlugAPI.setEnv("release"); // 使用测试环境：test，使用正式环境：release
						unipayPlugAPI.setOfferId("YOUR_QQ_APP_ID");;// 支付的 qq appid
						unipayPlugAPI.setLogEnable(true);

						// The product icon is decoded and sent to the payment service as PNG
						// bytes. PNG is lossless, so the quality value 100 has no effect.
						Bitmap goodsIcon = BitmapUtil
								.readBitmap(activity, R.drawable.bracelet_black);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						goodsIcon.compress(Bitmap.CompressFormat.PNG, 100, baos);// 转换成png格式数据
						byte[] bytes = baos.toByteArray();
						String zoneId = "1";// 固定填1
						// Runs on the main thread in onPostExecute. RemoteException from the bound
						// service is only printed, leaving the order status unchanged.
						unipayPlugAPI.SaveGoods(openId, payToken, "openid", "kp_actoken", zoneId, pf, pfKey, tokenId, bytes, "");
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
		};
		payment.execute();
	}
	
	/**
	 * Called by the bound payment service, possibly off the main thread. It updates only the order
	 * data and touches no views; refreshOrderStatus shows the result on the next resume.
	 */
	IUnipayServiceCallBack.Stub unipayCallBack = new IUnipayServiceCallBack.Stub() {
		public void UnipayNeedLogin() {
			Log.i("UnipayPlugAPI", "UnipayNeedLogin");
		}

		public void UnipayCallBack(int resultCode, int payChannel,
								   int payState, int providerState, int saveNum,
								   String resultMsg, String extendInfo) {
			Logger.info("ShopMyOrderActivity", "UnipayCallBack \n\nresultCode = " + resultCode + "\npayChannel = " + payChannel + 
							"\npayState = " + payState + "\nproviderState = " + providerState + "\nsaveNum" + saveNum + 
							"\nresultMsg" + resultMsg + "\nextendInfo" + extendInfo);
			// Only result codes 0 and -1 change the order; any other code is logged and nothing
			// else happens.
			switch (resultCode) {
			case 0:					// 支付成功
				Logger.info("ShopMyOrderActivity", "\u652f\u4ed8\u6210\u529f");
				// The status is set before updateOrder, so the screen shows paid even when
				// reporting to the mediator throws; that error is only logged.
				orderMediator.getOrder().setStatus(2);
				try {
					orderMediator.updateOrder(resultCode, payChannel, resultMsg, extendInfo);
				} catch (MCException e) {
					e.printStackTrace();
					Logger.error("ShopMyOrderActivity", e.getMessage());
				}
				break;
			case -1:				// 支付失败
				Logger.info("ShopMyOrderActivity", "\u652f\u4ed8\u5931\u8d25");
				orderMediator.getOrder().setStatus(3);
				try {
					orderMediator.updateOrder(resultCode, payChannel, resultMsg, extendInfo);
				} catch (MCException e) {
					e.printStackTrace();
					Logger.error("ShopMyOrderActivity", e.getMessage());
				}
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Required for the login SDK to deliver its result to PayLoginListener after the login
		// screen returns.
		tencent.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only onComplete continues the payment; an error or a cancel is logged and leaves the order
	 * unchanged.
	 */
	private class PayLoginListener implements IUiListener {

		@Override
		public void onError(UiError e) {
			Logger.info("ShopMyOrderActivity", "onError:code:" + e.errorCode + "+msg:" + e.errorMessage + "+ detail:" +e.errorDetail);
		}

		@Override
		public void onCancel() {
			Logger.info("ShopMyOrderActivity", "onCancel");
		}

		@Override
		public void onComplete(Object response) {		// 调用onComplete方法说明调起QQ登录成功
			Logger.info("ShopMyOrderActivity", "onComplete");
			// Non-JSON responses are ignored. A missing key makes getString throw JSONException,
			// which is caught, so payment never starts.
			if (response instanceof JSONObject) {
				try {
					JSONObject jsonResponse = (JSONObject) response;
					final String accessToken = jsonResponse.getString("access_token");
					final String expires = jsonResponse.getString("expires_in");
					final String openId = jsonResponse.getString("openid");
					final String payToken = jsonResponse.getString("pay_token");
					final String pf = jsonResponse.getString("pf");
					final String pfKey = jsonResponse.getString("pfkey");
					
					Logger.info("ShopMyOrderActivity", "expires_in = " + expires);
					Logger.info("ShopMyOrderActivity", "openid = " + openId);
					Logger.info("ShopMyOrderActivity", "pf = " + pf);
					
					// 腾讯支付要用到的参数
					tencent.setAccessToken(accessToken, expires);
					tencent.setOpenId(openId);
					// 开始支付，第一步get_balance_m获取支付信息，第二步应用宝支付SaveGoods
					startPayment(openId, accessToken, payToken,pf, pfKey);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			} 
		}
	}
	
}
