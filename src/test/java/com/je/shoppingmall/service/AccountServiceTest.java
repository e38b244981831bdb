/*
 * Drives AccountService against the test base's database and checks each effect by reading
 * JE_PAY_ACCOUNT and JE_ACCOUNT_DETAIL straight through jdbc. Each test gets a fresh tenant and
 * account from newAccount. It builds orders with order and reads refusals as codes through
 * errorCode. A changed-in-between account is simulated by spying PCServiceTemplate, so the
 * account's version is bumped just before the service's own update runs. Payment callbacks go over
 * HTTP through TestRestTemplate, signed by sign, and the SMS and push messages are read back from
 * captured standard output.
 */
package com.je.shoppingmall.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.doAnswer;

import com.je.PlatformTestBase;
import com.je.core.exception.PlatformException;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.shoppingmall.exception.AccountException;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.DigestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Captures standard output so tests can take a CapturedOutput parameter and assert on the logged
 * SMS and push lines.
 */
@ExtendWith(OutputCaptureExtension.class)
class AccountServiceTest extends PlatformTestBase {
	@Autowired
	AccountService accountService;
	@Autowired
	TestRestTemplate rest;
	@Autowired
	ConfigurableEnvironment environment;
	/**
	 * A Mockito spy around the real bean: unstubbed calls run normally, and Spring Boot resets it
	 * after each test, so the doAnswer stub below stays in its own test.
	 */
	@SpyBean
	PCServiceTemplate pcServiceTemplate;

	/**
	 * The first getAccountInfo creates the account; the bean is read again at the end so it
	 * carries the state after addBalance, because a bean from before a change is refused (see
	 * anAccountChangedInBetweenIsRefused).
	 */
	private DynaBean newAccount(double balance) throws AccountException {
		signInNewTenant(true);
		accountService.getAccountInfo();
		if (balance > 0) {
			accountService.addBalance(balance);
		}
		return accountService.getAccountInfo();
	}

	/**
	 * Each call yields an order with a fresh id and number, so passing the same bean twice is how
	 * the tests hit the duplicate checks.
	 */
	private DynaBean order(DynaBean account) {
		DynaBean order = new DynaBean("JE_PAY_ORDER", true);
		order.set("JE_PAY_ORDER_ID", JEUUID.uuid());
		order.set("ORDER_NO", JEUUID.uuid());
		order.set("JE_PAY_ACCOUNT_ID", account.getPkValue());
		order.set("SY_CREATEUSERID", "buyer");
		return order;
	}

	/**
	 * Fails the test unless the call throws AccountException; otherwise returns that exception's
	 * code for comparison.
	 */
	private String errorCode(org.junit.jupiter.api.function.Executable call) {
		return assertThrows(AccountException.class, call).getErrorCode();
	}

	/**
	 * BigDecimal equality includes scale, which is why callers compare with values such as 30.00
	 * rather than 30.
	 */
	private BigDecimal column(String column, DynaBean account) {
		return jdbc.queryForObject("select " + column + " from JE_PAY_ACCOUNT where JE_PAY_ACCOUNT_ID = ?", BigDecimal.class, account.getPkValue());
	}

	@Test
	void accountIsCreatedOnceForTheTenantsSaasAdminOnly() {
		String tenantId = signInNewTenant(true);
		DynaBean account = accountService.getAccountInfo();
		// Repeated calls, with or without the tenant id, return the same row, so the account is
		// created only once.
		assertEquals(account.getPkValue(), accountService.getAccountInfo().getPkValue());
		assertEquals(account.getPkValue(), accountService.getAccountInfo(tenantId).getPkValue());
		assertEquals("13800000000", account.getStr("ACCOUNT_PHONE"));
		// signum ignores scale, so any form of zero passes.
		assertEquals(0, column("ACCOUNT_AMOUNT", account).signum());

		// A tenant signed in with false as the argument gets no account, and no row is written for
		// it.
		String otherTenant = signInNewTenant(false);
		assertNull(accountService.getAccountInfo());
		assertEquals(0, jdbc.queryForObject("select count(*) from JE_PAY_ACCOUNT where JE_SAAS_YH_ID = ?", Integer.class, otherTenant));
	}

	@Test
	void freezeUnfreezeAndTransferMoveTheOrdersAmount() throws Exception {
		DynaBean account = newAccount(100);
		DynaBean first = order(account);
		// Balance 100; freezing 30 for the first order puts 30.00 into ACCOUNT_AMOUNT.
		assertEquals("500", accountService.frozenAccount(30, first));
		assertEquals(new BigDecimal("30.00"), column("ACCOUNT_AMOUNT", account));
		assertEquals("602", errorCode(() -> accountService.frozenAccount(30, first)));
		// 30 is already frozen, so freezing another 80 would need 110 out of 100 and is refused
		// with 608.
		assertEquals("608", errorCode(() -> accountService.frozenAccount(80, order(account))));
		assertEquals("605", errorCode(() -> accountService.transferAccount(80, order(account))));

		assertEquals("500", accountService.unfreezeAccount(first));
		assertEquals(0, column("ACCOUNT_AMOUNT", account).signum());
		// After the unfreeze, transferring 80 for the first order takes the balance from 100 to
		// 20.00.
		assertEquals("500", accountService.transferAccount(80, first));
		assertEquals(new BigDecimal("20.00"), column("ACCOUNT_BALANCE", account));

		DynaBean second = order(account);
		DynaBean third = order(account);
		// Two freezes of 10 each bring ACCOUNT_AMOUNT to 20; one unfreeze leaves 10.
		accountService.frozenAccount(10, second);
		accountService.frozenAccount(10, third);
		assertEquals("500", accountService.unfreezeAccount(second));
		assertEquals("602", errorCode(() -> accountService.unfreezeAccount(second)));
		assertEquals(new BigDecimal("10.00"), column("ACCOUNT_AMOUNT", account));
		// With only 5 left frozen, unfreezing the third order's 10 would take the amount below
		// zero and is refused with 607.
		jdbc.update("update JE_PAY_ACCOUNT set ACCOUNT_AMOUNT = 5 where JE_PAY_ACCOUNT_ID = ?", account.getPkValue());
		assertEquals("607", errorCode(() -> accountService.unfreezeAccount(third)));
	}

	@Test
	void anAccountChangedInBetweenIsRefused() throws Exception {
		DynaBean account = newAccount(100);
		DynaBean stale = accountService.getAccountInfo();
		// The first add succeeds and changes the row, so the same outdated bean is refused on the
		// second add.
		assertEquals("500", accountService.addBalance(5, stale));
		assertEquals("606", errorCode(() -> accountService.addBalance(5, stale)));

		DynaBean frozen = order(account);
		accountService.frozenAccount(10, frozen);
		// Every account update the service sends first bumps ACCOUNT_VERSION through jdbc, which
		// bypasses the spy and so does not recurse. Only then does the real update run, so each
		// update meets a row that changed after it was read.
		doAnswer(call -> {
			jdbc.update("update JE_PAY_ACCOUNT set ACCOUNT_VERSION = ACCOUNT_VERSION + 1 where JE_PAY_ACCOUNT_ID = ?", account.getPkValue());
			return call.callRealMethod();
		}).when(pcServiceTemplate).executeSql(startsWith("update JE_PAY_ACCOUNT"));
		assertEquals("601", errorCode(() -> accountService.frozenAccount(10, order(account))));
		assertEquals("603", errorCode(() -> accountService.unfreezeAccount(frozen)));
		// The refused unfreeze leaves no detail row of operation type 2 for its order.
		assertEquals(0, jdbc.queryForObject("select count(*) from JE_ACCOUNT_DETAIL where JE_PAY_ORDER_ID = ? and OPERATION_TYPE_CODE = '2'",
				Integer.class, frozen.getStr("JE_PAY_ORDER_ID")));
		assertEquals("604", errorCode(() -> accountService.transferAccount(10, order(account))));
		assertEquals("606", errorCode(() -> accountService.addBalance(10)));
		// 100 plus the first add of 5 makes 105.00; none of the refused operations changed the
		// balance.
		assertEquals(new BigDecimal("105.00"), column("ACCOUNT_BALANCE", account));
	}

	/** The gateways' signature: MD5 of the parameters sorted by name, as name=value joined by &, then the key part. */
	private static String sign(Map<String, String> params, String keyPart) {
		// The key part is the joiner's suffix. For example {b=2, a=1} with key k gives a=1&b=2k;
		// the WeChat helper passes &key=k instead and upper-cases the hex.
		StringJoiner text = new StringJoiner("&", "", keyPart);
		// Map.of has no fixed iteration order, so the TreeMap supplies the name order that signing
		// needs.
		new TreeMap<>(params).forEach((name, value) -> text.add(name + "=" + value));
		return DigestUtils.md5DigestAsHex(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	private String aliCallback(String serialNo, String tradeNo, String totalFee, String key) {
		Map<String, String> params = Map.of("trade_status", "TRADE_SUCCESS", "out_trade_no", serialNo, "trade_no", tradeNo,
				"total_fee", totalFee, "seller_id", "test-seller");
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		// The order of the form fields does not matter because the signature is taken over sorted
		// names; sign and sign_type are added after signing and stay out of the signed text.
		params.forEach(form::add);
		form.add("sign", sign(params, key));
		form.add("sign_type", "MD5");
		return rest.postForObject("/je/shoppingmall/bill/rechargeCallbackByAli", form, String.class);
	}

	@Test
	void rechargeByAlipayIsAddedOnceByTheGatewaysCallback(CapturedOutput output) throws Exception {
		// Starting at zero makes the final balance equal to what the callbacks credited.
		DynaBean account = newAccount(0);
		Map<String, Object> result = accountService.unifiedOrderByAli(100.5, "10");
		DynaBean detail = (DynaBean) result.get("accountDetail");
		String serialNo = detail.getStr("SERIAL_NO");
		String form = (String) result.get("sHtmlText");
		assertTrue(form.contains("name=\"out_trade_no\" value=\"" + serialNo + "\""), form);
		// The form carries the amount as given, 100.5, not 100.50.
		assertTrue(form.contains("name=\"total_fee\" value=\"100.5\""), form);
		assertEquals("10", jdbc.queryForObject("select RECHARGE_STATUS from JE_ACCOUNT_DETAIL where SERIAL_NO = ?", String.class, serialNo));

		// A bad key and a wrong amount both fail. Only the first valid callback succeeds; a
		// repeat, even with a new trade number, fails, so the balance is credited once.
		assertEquals("fail", aliCallback(serialNo, "T-" + serialNo, "100.5", "forged-key"));
		assertEquals("fail", aliCallback(serialNo, "T-" + serialNo, "99.5", "test-key"));
		assertEquals("success", aliCallback(serialNo, "T-" + serialNo, "100.5", "test-key"));
		assertEquals("fail", aliCallback(serialNo, "T-" + serialNo, "100.5", "test-key"));
		assertEquals("fail", aliCallback(serialNo, "T2-" + serialNo, "100.5", "test-key"));
		assertEquals(new BigDecimal("100.50"), column("ACCOUNT_BALANCE", account));
		Map<String, Object> row = jdbc.queryForMap("select * from JE_ACCOUNT_DETAIL where SERIAL_NO = ?", serialNo);
		// The detail's status moves from 10 to 20, and the gateway's trade number is stored in
		// BIND_ID.
		assertEquals("20", row.get("RECHARGE_STATUS"));
		assertEquals("T-" + serialNo, row.get("BIND_ID"));
		assertTrue(output.getOut().contains("\"rechargeNo\":\"" + serialNo + "\""));
	}

	private String wechatCallback(String serialNo, int totalFee, String key) {
		return wechatCallback(serialNo, "W-" + serialNo, totalFee, key);
	}

	/**
	 * total_fee is in hundredths of the amount, so 12.34 is sent as 1234; the signature is the
	 * upper-cased MD5 with &key= and the key appended.
	 */
	private String wechatCallback(String serialNo, String transactionId, int totalFee, String key) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_XML);
		Map<String, String> params = Map.of("return_code", "SUCCESS", "result_code", "SUCCESS", "out_trade_no", serialNo,
				"transaction_id", transactionId, "total_fee", String.valueOf(totalFee));
		StringBuilder xml = new StringBuilder("<xml>");
		params.forEach((name, value) -> xml.append('<').append(name).append('>').append(value).append("</").append(name).append('>'));
		xml.append("<sign>").append(sign(params, "&key=" + key).toUpperCase()).append("</sign></xml>");
		return rest.postForObject("/je/shoppingmall/bill/rechargeCallbackByWechat", new HttpEntity<>(xml.toString(), headers), String.class);
	}

	@Test
	void rechargeByWechatWritesTheQrCodeAndIsAddedOnceByTheCallback() throws Exception {
		DynaBean account = newAccount(0);
		Map<String, Object> result = accountService.unifiedOrderByWechat(12.34, "20");
		String serialNo = ((DynaBean) result.get("accountDetail")).getStr("SERIAL_NO");
		String path = (String) result.get("qrCodePath");
		// The QR image is written under the web root and is reachable over HTTP at the returned
		// path as a PNG.
		assertEquals("/JE/data/upload/wxpay/" + serialNo + ".png", path);
		assertTrue(new File(JeFileUtil.webrootAbsPath + path).isFile());
		ResponseEntity<byte[]> image = rest.getForEntity(path, byte[].class);
		assertEquals(MediaType.IMAGE_PNG, image.getHeaders().getContentType());

		assertTrue(wechatCallback(serialNo, 1234, "forged-key").contains("FAIL"));
		assertTrue(wechatCallback(serialNo, 1234, "test-key").contains("SUCCESS"));
		assertTrue(wechatCallback(serialNo, 1234, "test-key").contains("FAIL"));
		assertTrue(wechatCallback(serialNo, "W2-" + serialNo, 1234, "test-key").contains("FAIL"));
		assertEquals(new BigDecimal("12.34"), column("ACCOUNT_BALANCE", account));

		// The key element and the empty c are dropped, and the rest come out sorted by name.
		SortedMap<Object, Object> params = accountService.convertWeChatRequest(DocumentHelper.parseText(
				"<xml><b>2</b><a>1</a><key>k</key><c></c></xml>"));
		assertEquals("{a=1, b=2}", params.toString());
	}

	@Test
	void aFailedUnifiedOrderEndsInAPlatformException() throws Exception {
		newAccount(0);
		// addFirst gives this empty app id priority over every other source; the finally block
		// removes it so later tests see the normal value.
		environment.getPropertySources().addFirst(new MapPropertySource("no-appid", Map.of("sysvar.WX_PAY_APPID", "")));
		try {
			PlatformException e = assertThrows(PlatformException.class, () -> accountService.unifiedOrderByWechat(1, "20"));
			assertTrue(e.getMessage().contains("missing appid"), e.getMessage());
		} finally {
			environment.getPropertySources().remove("no-appid");
		}
	}

	@Test
	void balancePaymentCodeIsSentAndValidated(CapturedOutput output) throws Exception {
		DynaBean account = newAccount(0);
		DynaBean order = order(account);
		// The code goes by SMS to the account's phone and is returned, so it can be checked
		// against the log.
		String code = accountService.sendValidateCode(account, order);
		assertTrue(output.getOut().contains("SMS to 13800000000: 验证码:" + code));
		assertEquals("300", accountService.validatePhoneCode(code, order));
		// A wrong code gives 402, and the right code with a different order gives 401, so a code
		// only counts for the order it was sent for.
		assertEquals("402", accountService.validatePhoneCode("zzzz", order));
		assertEquals("401", accountService.validatePhoneCode(code, order(account)));
	}
}
