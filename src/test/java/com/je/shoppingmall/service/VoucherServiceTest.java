/*
 * Exercises VoucherService, with AccountService supplying the account a redemption pays from, on
 * the test base's database. Products, price strategies and main vouchers are seeded directly with
 * jdbc, and results are read back by SQL. The helpers are meant to be combined: product and
 * strategy insert product and strategy rows, subVoucher makes a main voucher with one phone-bound
 * sub-voucher, and bind links a product to a voucher through the service. The tests follow a
 * sub-voucher from creation and lookup through its code checks, SMS verification and redemption
 * into a paid order and set-up tenant products.
 */
package com.je.shoppingmall.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.je.PlatformTestBase;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Captures standard output so the logged SMS text, with its code, can be asserted.
 */
@ExtendWith(OutputCaptureExtension.class)
class VoucherServiceTest extends PlatformTestBase {
	@Autowired
	VoucherService voucherService;
	@Autowired
	AccountService accountService;

	/**
	 * Inserts a purchasable product with the given type code and unit price, and returns its new
	 * id.
	 */
	private String product(String type, double unitPrice) {
		String productId = JEUUID.uuid();
		jdbc.update("insert into JE_SAAS_CP (JE_SAAS_CP_ID, CP_MC, CP_MONEY, CP_CPTYPE_CODE, CP_SFLX_CODE) values (?, ?, ?, ?, 'BUY')",
				productId, type + " product", unitPrice, type);
		return productId;
	}

	/**
	 * The insert names no columns, so the values must follow the table's column order: id,
	 * product, time length, unit name, coefficient, minimum and maximum people. A null product
	 * with a people range is the per-head kind used for MENUP.
	 */
	private String strategy(String productId, int timeLength, String unitName, double coefficient, Integer peopleMin, Integer peopleMax) {
		String strategyId = JEUUID.uuid();
		jdbc.update("insert into JE_PRICE_STRAGEGY values (?, ?, ?, ?, ?, ?, ?)",
				strategyId, productId, timeLength, unitName, coefficient, peopleMin, peopleMax);
		return strategyId;
	}

	/** A main voucher with one sub-voucher bound to the phone given (or none); returns the sub-voucher's number. */
	private String subVoucher(String voucherId, String phone) {
		jdbc.update("insert ignore into JE_SAAS_VOUCHER (JE_SAAS_VOUCHER_ID, VOUCHER_STATUS) values (?, '1')", voucherId);
		voucherService.createSubVoucher(voucherId, 1);
		// Sub-vouchers already bound to a phone drop out through the null filter, and the highest
		// ITEM_NO among the rest is taken. Binding a null phone leaves the new one unbound.
		String subVoucherNo = jdbc.queryForObject("select ITEM_NO from JE_SAAS_VOUCHER_ITEM where JE_SAAS_VOUCHER_ID = ?"
				+ " and ITEM_PHONE_NO is null order by ITEM_NO desc limit 1", String.class, voucherId);
		jdbc.update("update JE_SAAS_VOUCHER_ITEM set ITEM_PHONE_NO = ? where ITEM_NO = ?", phone, subVoucherNo);
		return subVoucherNo;
	}

	private void bind(String voucherId, String productId, String strategyId, int timeLength, String unitCode, String unitName,
			int amount, double price, double discountPrice) {
		// Coefficient and unit label are fixed here; the service stores the binding.
		DynaBean binding = new DynaBean("JE_VOUCHER_PRODUCT", true);
		binding.set("JE_SAAS_VOUCHER_ID", voucherId);
		binding.set("JE_SAAS_CP_ID", productId);
		binding.set("JE_PRICE_STRAGEGY_ID", strategyId);
		binding.set("PRODUCT_TIMELENGTH", timeLength);
		binding.set("PRODUCT_SCDW", unitCode);
		binding.set("PRODUCT_SCDWMC", unitName);
		binding.set("PRODUCT_AMOUNT", amount);
		binding.set("PRODUCT_PRICE", price);
		binding.set("PRODUCT_DISCOUNT_PRICE", discountPrice);
		binding.set("PRODUCT_COEFFICIENT", 0.8);
		binding.set("PRODUCT_CPJJDW", "套");
		voucherService.createVoucherProduct(binding);
	}

	@Test
	void productConfigListsTheStrategiesOfTheProductsType() {
		signInNewTenant(true);
		// Clears existing per-head strategies so that only the two inserted below can match a
		// MENUP product.
		jdbc.update("delete from JE_PRICE_STRAGEGY where PEOPLE_MIN is not null");
		String crm = product("CRM", 10);
		String threeMonths = strategy(crm, 3, "月", 0.9, null, null);
		strategy(crm, 1, "年", 0.8, null, null);
		String perHead = strategy(null, 6, "月", 0.95, 1, 10);
		strategy(null, 6, "月", 0.85, 11, 50);

		// A CRM product lists its own two strategies, with 1年 ahead of 3月. configValue is the time
		// length, and schemeId is the strategy id.
		JSONArray crmConfig = voucherService.getProductConfig(crm).getJSONArray("configParameters");
		assertEquals(2, crmConfig.size());
		JSONObject first = crmConfig.getJSONObject(0);
		assertEquals("1年", first.getString("configText"));
		JSONObject second = crmConfig.getJSONObject(1);
		assertEquals("3月", second.getString("configText"));
		assertEquals("3", second.getString("configValue"));
		assertEquals(0.9, second.getDouble("coefficient"));
		assertEquals(threeMonths, second.getString("schemeId"));

		// Five people fall in the 1–10 range, so only that strategy is listed, not the one for
		// 11–50; a type with no strategies gets an empty list.
		JSONArray menupConfig = voucherService.getProductConfig(product("MENUP", 10), 5).getJSONArray("configParameters");
		assertEquals(1, menupConfig.size());
		assertEquals(perHead, menupConfig.getJSONObject(0).getString("schemeId"));
		assertTrue(voucherService.getProductConfig(product("OTHER", 10)).getJSONArray("configParameters").isEmpty());
	}

	@Test
	void subVouchersAndBindingsAreCreatedAndFound() {
		String voucherId = JEUUID.uuid();
		jdbc.update("insert into JE_SAAS_VOUCHER (JE_SAAS_VOUCHER_ID, VOUCHER_STATUS) values (?, '1')", voucherId);
		// Two sub-vouchers are created, with distinct numbers and key codes; each starts with
		// ITEM_JHZT 0, ITEM_IS_ENABLE 1 and ITEM_SFDJH 0.
		voucherService.createSubVoucher(voucherId, 2);
		List<Map<String, Object>> items = jdbc.queryForList("select * from JE_SAAS_VOUCHER_ITEM where JE_SAAS_VOUCHER_ID = ?", voucherId);
		assertEquals(2, items.size());
		assertNotEquals(items.get(0).get("ITEM_NO"), items.get(1).get("ITEM_NO"));
		assertNotEquals(items.get(0).get("ITEM_KEYCODE"), items.get(1).get("ITEM_KEYCODE"));
		Map<String, Object> item = items.get(0);
		assertEquals(List.of("0", "1", "0"), List.of(item.get("ITEM_JHZT"), item.get("ITEM_IS_ENABLE"), item.get("ITEM_SFDJH")));

		String productId = product("CRM", 10);
		// The check passes before the product is bound and fails after, so a product can be bound
		// to a voucher only once.
		assertTrue(voucherService.checkBeforeCreateVoucherProduct(productId, voucherId));
		bind(voucherId, productId, null, 3, "2", "月", 1, 30, 24);
		assertFalse(voucherService.checkBeforeCreateVoucherProduct(productId, voucherId));

		String itemNo = (String) item.get("ITEM_NO");
		jdbc.update("update JE_SAAS_VOUCHER_ITEM set ITEM_PHONE_NO = '13900000001' where ITEM_NO = ?", itemNo);
		// Lookups by main id, sub-voucher id and sub-voucher number all reach the same main
		// voucher.
		assertEquals(voucherId, voucherService.getVoucherById(voucherId).getPkValue());
		assertEquals(voucherId, voucherService.getMainVoucherById(voucherId).getPkValue());
		assertEquals(voucherId, voucherService.getMainVoucherBySubId((String) item.get("JE_SAAS_VOUCHER_ITEM_ID")).getPkValue());
		assertEquals(voucherId, voucherService.getMainVoucherBySubVoucherNo(itemNo).getPkValue());
		assertEquals(item.get("JE_SAAS_VOUCHER_ITEM_ID"), voucherService.getSubVoucherByNo(itemNo).getPkValue());
		assertEquals("13900000001", voucherService.getBindingPhoneNo(itemNo));
	}

	@Test
	void redemptionCodeCheckGivesTheFirstFault() {
		String voucherId = JEUUID.uuid();
		// A sub-voucher with no phone bound yet.
		String subVoucherNo = subVoucher(voucherId, null);
		assertEquals("701", voucherService.checkSubVoucherNo("no-such-code").get("resultCode"));
		// An unknown number gives 701 and an unbound sub-voucher gives 705; once a phone is bound,
		// the check passes with 700.
		assertEquals("705", voucherService.checkSubVoucherNo(subVoucherNo).get("resultCode"));
		jdbc.update("update JE_SAAS_VOUCHER_ITEM set ITEM_PHONE_NO = '13900000002' where ITEM_NO = ?", subVoucherNo);
		assertEquals("700", voucherService.checkSubVoucherNo(subVoucherNo).get("resultCode"));
		String keyCode = voucherService.getSubVoucherByNo(subVoucherNo).getStr("ITEM_KEYCODE");
		assertTrue(voucherService.checkKeyCode(keyCode, subVoucherNo));
		// Only the exact key code matches; a quoted string that differs from it gives false.
		assertFalse(voucherService.checkKeyCode("x' or '1'='1", subVoucherNo));
		assertTrue(voucherService.checkPhoneNo("13900000002", subVoucherNo));
		assertFalse(voucherService.checkPhoneNo("13900000003", subVoucherNo));

		// The faults pile up, and each newly added one is the code returned, so ITEM_JHZT is
		// checked before ITEM_IS_ENABLE, which is checked before VOUCHER_STATUS.
		jdbc.update("update JE_SAAS_VOUCHER set VOUCHER_STATUS = '0' where JE_SAAS_VOUCHER_ID = ?", voucherId);
		assertEquals("704", voucherService.checkSubVoucherNo(subVoucherNo).get("resultCode"));
		jdbc.update("update JE_SAAS_VOUCHER_ITEM set ITEM_IS_ENABLE = '0' where ITEM_NO = ?", subVoucherNo);
		assertEquals("703", voucherService.checkSubVoucherNo(subVoucherNo).get("resultCode"));
		jdbc.update("update JE_SAAS_VOUCHER_ITEM set ITEM_JHZT = '1' where ITEM_NO = ?", subVoucherNo);
		assertEquals("702", voucherService.checkSubVoucherNo(subVoucherNo).get("resultCode"));
	}

	@Test
	void voucherCodeIsSentToTheBoundPhoneAndVerified(CapturedOutput output) {
		signInNewTenant(true);
		String voucherId = JEUUID.uuid();
		String subVoucherNo = subVoucher(voucherId, "13900000004");
		// Returns the bound phone; the code is stored in JE_CORE_RANDOMNUM under the sub-voucher
		// number, which is how the test reads it back.
		assertEquals("13900000004", voucherService.sendValidateCode(subVoucherNo));
		String code = jdbc.queryForObject("select RANDOMNUM_YZM from JE_CORE_RANDOMNUM where RANDOMNUM_BUNO = ?", String.class, subVoucherNo);
		assertTrue(output.getOut().contains("SMS to 13900000004: ") && output.getOut().contains("验证码为:" + code));
		// The right code gives 800 and a wrong one 402; the same code for a second sub-voucher,
		// which had no code sent, gives 802.
		assertEquals("800", voucherService.verifyTheValidateCode(code, subVoucherNo));
		assertEquals("402", voucherService.verifyTheValidateCode("zzzz", subVoucherNo));
		assertEquals("802", voucherService.verifyTheValidateCode(code, subVoucher(voucherId, "13900000005")));
	}

	@Test
	void timeLengthAndUnitAreSplit() {
		// The leading number may have several digits, as in 10日. The unit maps 年 to 1, 月 to 2 and
		// 日 to 5, and text with no number gives 0 and empty strings.
		assertEquals(Map.of("timeLength", 3, "timeLengthCode", "2", "timeLengthName", "月"), voucherService.disassemblyTimeLengthAndUnit("3月"));
		assertEquals(Map.of("timeLength", 1, "timeLengthCode", "1", "timeLengthName", "年"), voucherService.disassemblyTimeLengthAndUnit("1年"));
		assertEquals(Map.of("timeLength", 10, "timeLengthCode", "5", "timeLengthName", "日"), voucherService.disassemblyTimeLengthAndUnit("10日"));
		assertEquals(Map.of("timeLength", 0, "timeLengthCode", "", "timeLengthName", ""), voucherService.disassemblyTimeLengthAndUnit("abc"));
	}

	@Test
	void redeemingAVoucherPaysAnOrderAndSetsUpItsProducts() {
		String tenantId = signInNewTenant(true);
		// Creates the tenant's account before the redemption pays from it.
		accountService.getAccountInfo();
		String voucherId = JEUUID.uuid();
		String subVoucherNo = subVoucher(voucherId, "13900000006");
		String crm = product("CRM", 40);
		String menup = product("MENUP", 5);
		// CRM is bound at price 100 and discount price 80 for 1 unit; MENUP at 50 and 40 for 5
		// units.
		bind(voucherId, crm, strategy(crm, 3, "月", 0.8, null, null), 3, "2", "月", 1, 100, 80);
		bind(voucherId, menup, strategy(menup, 1, "年", 0.8, null, null), 1, "1", "年", 5, 50, 40);

		JSONArray bound = voucherService.queryBindingProduct(subVoucherNo);
		assertEquals(2, bound.size());
		// The array's order is not fixed, so the CRM entry is found by its product id.
		JSONObject crmItem = bound.getJSONObject(bound.getJSONObject(0).getString("productId").equals(crm) ? 0 : 1);
		assertEquals("有效时长    3月", crmItem.getString("productDesp"));
		// The unit price comes from the product row (40), not from the binding's price.
		assertEquals(40.0, crmItem.getDouble("productUnitPrice"));

		voucherService.useSubVoucher(subVoucherNo);
		// The sub-voucher is used first and activated after; the checks below read the state left
		// by both.
		voucherService.activeSubVoucher(subVoucherNo);

		Map<String, Object> item = jdbc.queryForMap("select * from JE_SAAS_VOUCHER_ITEM where ITEM_NO = ?", subVoucherNo);
		assertEquals(List.of("1", "1", tenantId, "测试公司"),
				List.of(item.get("ITEM_JHZT"), item.get("ITEM_SFDJH"), item.get("JE_SAAS_YH_ID"), item.get("ITEM_GSMC")));
		String orderId = (String) item.get("JE_PAY_ORDER_ID");
		Map<String, Object> order = jdbc.queryForMap("select * from JE_PAY_ORDER where JE_PAY_ORDER_ID = ?", orderId);
		// Totals are summed per binding without multiplying by the count: 100 + 50 = 150.00 total
		// and 80 + 40 = 120.00 paid, and the payment row carries the same 120.00.
		assertEquals(new BigDecimal("150.00"), order.get("ORDER_TOTALFEE"));
		assertEquals(new BigDecimal("120.00"), order.get("ORDER_PAYMENT"));
		assertEquals(item.get("ITEM_ORDER_NO"), order.get("ORDER_NO"));
		assertEquals(2, jdbc.queryForObject("select count(*) from JE_PAY_ORDERITEM where JE_PAY_ORDER_ID = ?", Integer.class, orderId));
		Map<String, Object> payment = jdbc.queryForMap("select * from JE_PAY_PAYMENT where JE_PAY_ORDER_ID = ?", orderId);
		assertEquals(new BigDecimal("120.00"), payment.get("PAYMENT_AMOUNT"));
		assertTrue(((String) payment.get("PAYMENT_NO")).length() > 8);
		assertEquals(2, jdbc.queryForObject("select count(*) from JE_SAAS_PURCHASE where JE_PAY_ORDER_ID = ?", Integer.class, orderId));
		assertEquals(2, jdbc.queryForObject("select count(*) from JE_SAAS_INSTALL where JE_PAY_ORDER_ID = ?", Integer.class, orderId));

		LocalDate today = LocalDate.now();
		Map<String, Object> crmSetup = jdbc.queryForMap("select * from JE_SAAS_YHCP where JE_SAAS_YH_ID = ? and JE_SAAS_CP_ID = ?", tenantId, crm);
		// 3月 gives today plus 90 days and 1年 today plus 365, whatever the calendar month lengths;
		// MENUP's limit of 5 comes from the binding's count.
		assertEquals(Date.valueOf(today.plusDays(90)), crmSetup.get("YHCP_ENDDATE"));
		Map<String, Object> menupSetup = jdbc.queryForMap("select * from JE_SAAS_YHCP where JE_SAAS_YH_ID = ? and JE_SAAS_CP_ID = ?", tenantId, menup);
		assertEquals(Date.valueOf(today.plusDays(365)), menupSetup.get("YHCP_ENDDATE"));
		assertEquals(5, menupSetup.get("YHCP_LIMIT_NUMBERS"));
		assertEquals(1, jdbc.queryForObject("select CP_GMCS from JE_SAAS_CP where JE_SAAS_CP_ID = ?", Integer.class, crm));
		// The redeemed sub-voucher now fails the check with 702, the same code as an ITEM_JHZT of
		// 1.
		assertEquals("702", voucherService.checkSubVoucherNo(subVoucherNo).get("resultCode"));
	}
}
