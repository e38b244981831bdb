/*
 * Billing records for orders and payments. It draws order and payment numbers from
 * PCDynaServiceTemplate counters, lists order items, inserts purchase and install records with
 * audit fields, converts time units, and bumps product purchase counts.
 */
package com.je.shoppingmall.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.bean.DynaBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 订单、收支、购买与安装记录
 */
@Service
public class BillService {
	@Autowired
	protected PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public String generateOrderSerialNo() {
		// Uses the counter "JE_PAY_ORDER.ORDER_NO" and returns the date followed by a six-digit
		// serial.
		return serviceTemplate.buildCode("ORDER_NO", "JE_PAY_ORDER", new DynaBean("JE_PAY_ORDER", true));
	}

	public String generatePaymentNo() {
		return serviceTemplate.buildCode("PAYMENT_NO", "JE_PAY_PAYMENT", new DynaBean("JE_PAY_PAYMENT", true));
	}

	public List<DynaBean> queryOrderItems(String orderId) {
		// No order by is given, so the database decides the row order.
		return serviceTemplate.selectList("JE_PAY_ORDERITEM", " AND JE_PAY_ORDER_ID = ?", orderId);
	}

	/**
	 * 按订单明细新增购买记录
	 */
	public void insertPurchaseRecord(DynaBean orderItem) {
		// The codes are set so that insert generates JE_SAAS_PURCHASE_ID.
		DynaBean purchase = new DynaBean("JE_SAAS_PURCHASE", true);
		purchase.set("JE_SAAS_CP_ID", orderItem.getStr("JE_SAAS_CP_ID"));
		purchase.set("JE_PAY_ORDER_ID", orderItem.getStr("JE_PAY_ORDER_ID"));
		purchase.set("JE_PAY_ORDERITEM_ID", orderItem.getStr("JE_PAY_ORDERITEM_ID"));
		purchase.set("PURCHASE_CPNAME", orderItem.getStr("ORDERITEM_CPNAME"));
		// A null or empty payment or time length is stored as 0.
		purchase.set("PURCHASE_PAYMENT", orderItem.getDouble("ORDERITEM_PAYMENT"));
		purchase.set("PURCHASE_TIMELENGTH", orderItem.getInt("ORDERITEM_TIMELENGTH"));
		purchase.set("PURCHASE_SCDW", orderItem.getStr("ORDERITEM_SCDW"));
		// The audit fields are set before the insert so that they are written with it.
		serviceTemplate.buildModelCreateInfo(purchase);
		serviceTemplate.insert(purchase);
	}

	public boolean checkExistInstallRecord(String productId, String orderId, String orderItemId) {
		// True when at least one install row matches all three ids.
		return serviceTemplate.selectCount("JE_SAAS_INSTALL", " AND JE_SAAS_CP_ID = ? AND JE_PAY_ORDER_ID = ? AND JE_PAY_ORDERITEM_ID = ?",
				productId, orderId, orderItemId) > 0;
	}

	public void saveInstallRecord(String productId, String orderId, String orderItemId) {
		DynaBean install = new DynaBean("JE_SAAS_INSTALL", true);
		install.set("JE_SAAS_CP_ID", productId);
		install.set("JE_PAY_ORDER_ID", orderId);
		install.set("JE_PAY_ORDERITEM_ID", orderItemId);
		// The audit fields are stamped from the current thread's user before inserting.
		serviceTemplate.buildModelCreateInfo(install);
		serviceTemplate.insert(install);
	}

	/**
	 * 时长单位换算：1 个 fromUnit 折合多少个 toUnit。单位编码 1 年（365 日）、2 月（30 日）、5 日。
	 */
	public double convertUnits(String toUnit, String fromUnit) {
		// The cast avoids integer division. convertUnits("2", "1") is 365/30 ≈ 12.17 months per
		// year, and convertUnits("1", "2") is 30/365 ≈ 0.082 and not 0.
		return (double) daysOf(fromUnit) / daysOf(toUnit);
	}

	private static int daysOf(String unitCode) {
		// A null code makes the switch throw NullPointerException.
		switch (unitCode) {
			case "1": return 365;
			case "2": return 30;
			case "5": return 1;
			default: throw new IllegalArgumentException("未知的时长单位编码：" + unitCode);
		}
	}

	/**
	 * 订单中的每个产品购买次数加一
	 */
	public void updatePurchaseNum(DynaBean order) {
		// IN updates each product row once, so an order with two items of the same product still
		// adds only 1. The order bean must have its codes set for getPkValue.
		jdbcTemplate.update("update JE_SAAS_CP set CP_GMCS = CP_GMCS + 1 where JE_SAAS_CP_ID in"
				+ " (select JE_SAAS_CP_ID from JE_PAY_ORDERITEM where JE_PAY_ORDER_ID = ?)", order.getPkValue());
	}
}
