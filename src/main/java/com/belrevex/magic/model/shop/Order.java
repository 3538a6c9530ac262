package com.belrevex.magic.model.shop;

import com.belrevex.magic.R;

import java.io.Serializable;

/**
 * A shop order (gson from getOrderList, or built by createOrder). status: 1 awaiting payment,
 * 2 paid, 3 payment failed. The products are the bracelets by colour: 1 black, 2 white, 3 blue.
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String[] PRODUCT_TEXTS = { "手环 黑色", "手环 白色", "手环 蓝色" };
	private static final int[] PRODUCT_DRAWABLES = { R.drawable.bracelet_black, R.drawable.bracelet_white,
			R.drawable.bracelet_blue };
	private static final int[] PRODUCT_COLOR_DRAWABLES = { R.drawable.shop_color_black, R.drawable.shop_color_white,
			R.drawable.shop_color_blue };

	/** the order number */
	private String id;
	private int status;
	private String totalPrice;
	private int productId;
	private int productCount;
	private String address;
	private String postalCode;
	private String realName;
	private String mobile;
	private String remark;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getStatusText() {
		switch (status) {
		case 1:
			return "待付款";
		case 2:
			return "已付款";
		case 3:
			return "付款失败";
		default:
			return "";
		}
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	public int getProductId() {
		return productId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public String getProductText() {
		return PRODUCT_TEXTS[productIndex()];
	}
	public int getProductDrawable() {
		return PRODUCT_DRAWABLES[productIndex()];
	}
	public int getProductColorDrawable() {
		return PRODUCT_COLOR_DRAWABLES[productIndex()];
	}
	/** products 1 to 3 (goods of the shop), any other as the first */
	private int productIndex() {
		return productId >= 1 && productId <= PRODUCT_TEXTS.length ? productId - 1 : 0;
	}
	public int getProductCount() {
		return productCount;
	}
	public void setProductCount(int productCount) {
		this.productCount = productCount;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
