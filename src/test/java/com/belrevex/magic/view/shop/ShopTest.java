package com.belrevex.magic.view.shop;

import static backend.AccountBackend.idleUntil;
import static backend.AccountBackend.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.component.slidingmenu.MenuResources;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.mediator.OrderMediator;
import com.belrevex.magic.model.shop.Order;
import com.belrevex.magic.view.guide.BuyingGuideActivity;
import com.belrevex.magic.view.home.HomeRig;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.settings.SettingsActivity;
import com.belrevex.magic.view.welcome.WelcomeActivityNew;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The shop: the buying guide, the bracelet page, an order, its payment and shipping, the order list. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	@Rule
	public HomeRig rig = new HomeRig();

	/** The left menu's guide: four pages, the official site over them, buy now opens the bracelet page. */
	@Test
	public void guidePagesLeadALoggedInUserToTheBraceletPage() throws Exception {
		rig.logIn("guide@example.com");
		BuyingGuideActivity guide = Robolectric.buildActivity(BuyingGuideActivity.class,
				fromMenu(HomeRig.openHome(), MenuResources.M_BRACELET_GUIDE)).setup().get();
		ViewPager pages = (ViewPager) guide.findViewById(R.id.buyingguide);
		assertEquals(4, pages.getAdapter().getCount());
		pages.setCurrentItem(2);
		ViewGroup dots = (ViewGroup) guide.findViewById(R.id.ll_buyingguide_indicator);
		for (int i = 0; i < 4; i++) {
			assertEquals(i == 2, dots.getChildAt(i).isEnabled());
		}
		assertEquals(View.GONE, guide.findViewById(R.id.enter).getVisibility());

		// the official site shows over the pages; back closes it first
		guide.findViewById(R.id.tv_official_website).performClick();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.rl_lepao_homepage).getVisibility());
		assertEquals("http://www.official-site.example",
				shadowOf((WebView) guide.findViewById(R.id.wv_lepao_homepage)).getLastLoadedUrl());
		guide.onBackPressed();
		assertEquals(View.GONE, guide.findViewById(R.id.rl_lepao_homepage).getVisibility());
		assertFalse(guide.isFinishing());

		guide.findViewById(R.id.btn_rightnow).performClick();
		Intent shopIntent = started();
		assertEquals(ShopBraceletDetailActivity.class.getName(), shopIntent.getComponent().getClassName());
		ShopBraceletDetailActivity shop = Robolectric.buildActivity(ShopBraceletDetailActivity.class, shopIntent).setup().get();
		assertEquals("http://item.taobao.com/item.htm?id=37370442077",
				shadowOf((WebView) shop.findViewById(R.id.shop_webView)).getLastLoadedUrl());
	}

	/** Someone not logged in learns about the bracelet from the first screen, without buy now. */
	@Test
	public void guideHasNoBuyNowForSomeoneNotLoggedIn() throws Exception {
		WelcomeActivityNew chooser = Robolectric.buildActivity(WelcomeActivityNew.class).setup().get();
		chooser.findViewById(R.id.learn).performClick();
		BuyingGuideActivity guide = Robolectric.buildActivity(BuyingGuideActivity.class, started()).setup().get();
		assertEquals(View.INVISIBLE, guide.findViewById(R.id.btn_rightnow).getVisibility());
	}

	/** Each field is checked with the app's message before the order is made on the server. */
	@Test
	public void orderFormRefusesEachMissingFieldThenCreatesTheOrder() throws Exception {
		rig.logIn("order@example.com");
		ShopOrderDetailActivity form = orderForm(1);
		String[][] steps = { { null, "order_tip_address" }, { "address|Road 1, Town", "order_tip_name" },
				{ "name|Ann Runner", "order_tip_postcode" }, { "post_code|10001", "order_tip_postcode" },
				{ "post_code|100010", "order_tip_tel" }, { "cellphone|2381234567", "order_tip_tel" } };
		for (String[] step : steps) {
			if (step[0] != null) {
				type(form, step[0]);
			}
			confirm(form);
			assertEquals(form.getString(ReflectionHelpers.getStaticField(R.string.class, step[1])),
					ShadowToast.getTextOfLatestToast());
		}
		type(form, "cellphone|13812345678");
		type(form, "remark|after six");
		confirm(form);
		assertEquals(ShopMyOrderActivity.class.getName(), started().getComponent().getClassName());

		JSONArray orders = serverOrders();
		assertEquals(1, orders.length());
		JSONObject order = orders.getJSONObject(0);
		assertEquals(orders().getOrder().getId(), order.getString("id"));
		assertEquals("Road 1, Town", order.getString("address"));
		assertEquals("100010", order.getString("postalCode"));
		assertEquals("Ann Runner", order.getString("realName"));
		assertEquals(2, order.getInt("productCount"));
		assertEquals(398.0, order.getDouble("totalPrice"), 0.001);
		assertEquals(1, order.getInt("status"));
	}

	/**
	 * Payment signs in with QQ first; the unipay stand-in answers unpaid and the order shows
	 * failed with "pay again". A payment a test lets through shows the order paid, and the order
	 * list then opens it with its shipping.
	 */
	@Test
	public void unpaidOrderShowsFailedAndAPaidOneItsShippingFromTheList() throws Exception {
		rig.logIn("pay@example.com");
		ActivityController<ShopMyOrderActivity> mine = placeOrder(1);
		ShopMyOrderActivity screen = mine.get();
		assertEquals("待付款", text(screen, R.id.order_status));
		assertEquals(View.GONE, screen.findViewById(R.id.express_layout).getVisibility());

		screen.findViewById(R.id.confirm_pay).performClick();
		assertEquals(screen.getString(R.string.share_qq_uninstall), ShadowToast.getTextOfLatestToast());

		HomeRig.installLauncherApp("com.tencent.mobileqq");
		screen.findViewById(R.id.confirm_pay).performClick();
		idleUntil(() -> serverOrders().getJSONObject(0).getInt("status") == 3);
		// back from the payment screen
		mine.pause().resume();
		assertEquals("付款失败", text(screen, R.id.order_status));
		assertEquals(screen.getString(R.string.order_buy_retry), text(screen, R.id.confirm_pay));
		screen.findViewById(R.id.confirm_pay).performClick();
		assertEquals(ShopBraceletDetailActivity.class.getName(), started().getComponent().getClassName());

		ActivityController<ShopMyOrderActivity> second = placeOrder(3);
		UnipayPlugAPI.payNextForTest();
		second.get().findViewById(R.id.confirm_pay).performClick();
		String paidId = orders().getOrder().getId();
		idleUntil(() -> serverOrders().getJSONObject(1).getInt("status") == 2);
		second.pause().resume();
		assertEquals("已付款", text(second.get(), R.id.order_status));
		assertEquals(View.GONE, second.get().findViewById(R.id.confirm_pay).getVisibility());
		assertEquals(View.VISIBLE, second.get().findViewById(R.id.express_layout).getVisibility());
		assertEquals(View.VISIBLE, second.get().findViewById(R.id.enter).getVisibility());

		// my orders, from the settings screen
		HomepageActivity home = HomeRig.openHome();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				fromMenu(home, MenuResources.M_SETTINGS)).setup().get();
		settings.findViewById(R.id.settings_orders).performClick();
		ShopOrderListActivity list = Robolectric.buildActivity(ShopOrderListActivity.class, started()).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.order_list);
		idleUntil(() -> rows.getAdapter() != null);
		assertEquals(2, rows.getAdapter().getCount());
		View paidRow = rows.getAdapter().getView(1, null, rows);
		assertEquals(paidId, text(paidRow, R.id.order_num_value));
		assertEquals("已付款", text(paidRow, R.id.order_status));
		assertEquals("付款失败", text(rows.getAdapter().getView(0, null, rows), R.id.order_status));

		rows.performItemClick(paidRow, 1, 1);
		ShopMyOrderActivity paid = Robolectric.buildActivity(ShopMyOrderActivity.class, started()).setup().get();
		assertEquals(paidId, text(paid, R.id.id_order));
		assertEquals("手环 蓝色", text(paid, R.id.bracelet_color_name)); // product 3
		idleUntil(() -> text(paid, R.id.express_deail).startsWith("订单已付款，等待发货\n"));
		assertEquals(View.GONE, paid.findViewById(R.id.enter).getVisibility());
	}

	// ---- helpers

	private static OrderMediator orders() {
		return (OrderMediator) MainApplication.getInstance().getServiceLocator().getService("orderMediator");
	}

	/** Opens a row of the homepage's left menu; the intent of the screen it starts. */
	private static Intent fromMenu(HomepageActivity home, int item) throws Exception {
		HomeRig.tapMenuRow(home, item);
		return started();
	}

	/** The order form with two bracelets of the product (1 black, 3 blue), as the screen is given its order. */
	private static ShopOrderDetailActivity orderForm(int productId) {
		Order order = new Order();
		order.setProductId(productId);
		order.setProductCount(2);
		Intent intent = new Intent(HomeRig.app(), ShopOrderDetailActivity.class).putExtra("order", order);
		return Robolectric.buildActivity(ShopOrderDetailActivity.class, intent).setup().get();
	}

	/** A filled-in order of two of the product submitted; the order screen it opens. */
	private static ActivityController<ShopMyOrderActivity> placeOrder(int productId) throws Exception {
		ShopOrderDetailActivity form = orderForm(productId);
		type(form, "address|Road 1, Town");
		type(form, "name|Ann Runner");
		type(form, "post_code|100010");
		type(form, "cellphone|13812345678");
		confirm(form);
		return Robolectric.buildActivity(ShopMyOrderActivity.class, started()).setup();
	}

	/** "field|text": types the text into the field of that id. */
	private static void type(ShopOrderDetailActivity form, String entry) {
		String[] parts = entry.split("\\|");
		int id = ReflectionHelpers.getStaticField(R.id.class, parts[0]);
		((EditText) form.findViewById(id)).setText(parts[1]);
	}

	/** The form's submit button (it has no id: the one with the submit text). */
	private static void confirm(ShopOrderDetailActivity form) {
		ShadowToast.reset();
		HomeRig.findButton(form.getWindow().getDecorView(), form.getString(R.string.order_confirm)).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static JSONArray serverOrders() throws Exception {
		return new JSONObject(HomeRig.serverCall("http://www.runner.example/h/v2/thirdOrder/getOrderList",
				new String[] { "type", "token" }, new Object[] { "2", PreferenceHelper.getString("token", "") }))
				.getJSONArray("orders");
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
