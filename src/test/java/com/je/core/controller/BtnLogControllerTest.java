/*
 * Integration test of the button-log endpoints. It posts forms with X-User-* and X-Jtgs-* headers
 * and checks the JSON answer and the JE_CORE_BTNLOG rows that were stored.
 */
package com.je.core.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.je.PlatformTestBase;
import com.je.core.util.JEUUID;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class BtnLogControllerTest extends PlatformTestBase {
	@Autowired
	TestRestTemplate rest;

	/**
	 * Posts a URL-encoded form. The header values contain apostrophes to check that they are
	 * stored intact.
	 */
	private String post(String path, MultiValueMap<String, String> form) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		headers.add("X-User-Id", "u-btn");
		headers.add("X-User-Name", "O'Brien");
		headers.add("X-Jtgs-Id", "g-btn");
		headers.add("X-Jtgs-Mc", "Ann's Co");
		return rest.postForObject(path, new HttpEntity<>(form, headers), String.class);
	}

	@Test
	void clicksOfOneButtonAreCountedAndStoredAsTyped() {
		// A fresh button id keeps this run's rows apart from earlier data.
		String btnId = JEUUID.uuid();
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("btnId", btnId);
		form.add("btnName", "保存");
		// The apostrophe and backslash check that values are stored exactly as typed.
		form.add("funcName", "O'Brien's C:\\new func");
		form.add("funcId", "f-1");
		form.add("strData", "{\"a\":1}");

		// The strData JSON comes back as the obj of the success answer.
		assertEquals("{\"success\":true,\"obj\":{\"a\":1}}", post("/je/login/btnLog/insertBtnLog", form));
		// A second click on the same button should give the next click count.
		post("/je/login/btnLog/insertBtnLog", form);

		List<Map<String, Object>> rows = jdbc.queryForList(
				"select * from JE_CORE_BTNLOG where BTNLOG_ANID = ? order by BTNLOG_DJCS", btnId);
		// With rows ordered by click count, the two posts must give counts 1 and 2.
		assertEquals(2, rows.size());
		assertEquals(1, rows.get(0).get("BTNLOG_DJCS"));
		assertEquals(2, rows.get(1).get("BTNLOG_DJCS"));
		assertEquals("O'Brien's C:\\new func", rows.get(0).get("BTNLOG_GNMC"));
		// The button name is the function name followed by the button name in parentheses.
		assertEquals("O'Brien's C:\\new func(保存)", rows.get(0).get("BTNLOG_ANMC"));
		assertEquals("f-1", rows.get(0).get("BTNLOG_GNID"));
		// The creator and group company columns must equal the header values.
		assertEquals("u-btn", rows.get(0).get("SY_CREATEUSERID"));
		assertEquals("g-btn", rows.get(0).get("SY_JTGSID"));
		assertEquals("O'Brien", rows.get(0).get("SY_CREATEUSERNAME"));
		assertEquals("Ann's Co", rows.get(0).get("SY_JTGSMC"));
	}

	@Test
	void pushStatusAnswersSuccess() {
		// Even an empty form gets the fixed success answer.
		assertEquals("{\"success\":true,\"obj\":\"调用成功!\"}", post("/je/login/btnLog/pushStatus", new LinkedMultiValueMap<>()));
	}
}
