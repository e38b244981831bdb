/*
 * Receives payment notifications for account recharges on two POST endpoints. Alipay's form
 * parameters are passed as a map, and WeChat's XML body is parsed with dom4j. Each goes to
 * AccountService, and the text it returns is written back as the response body through toWrite.
 */
package com.je.shoppingmall.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.shoppingmall.service.AccountService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 账户充值的支付回调（支付宝、微信的 notify_url）
 */
@Controller
@RequestMapping(value = "/je/shoppingmall/bill")
public class BillController extends AbstractDynaController {
	@Autowired
	AccountService accountService;

	@RequestMapping(value = "/rechargeCallbackByAli", method = RequestMethod.POST)
	@ResponseBody
	public void rechargeCallbackByAli(MethodArgument param) {
		// The full parameter map is passed, and the service's string is written as text/html.
		toWrite(accountService.payByAliCallback(param.getRequest().getParameterMap()), param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = "/rechargeCallbackByWechat", method = RequestMethod.POST)
	@ResponseBody
	public void rechargeCallbackByWechat(MethodArgument param) throws IOException, DocumentException {
		// The whole body is read as UTF-8 before parsing; malformed XML throws DocumentException
		// out of the handler.
		String xml = new String(param.getRequest().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		toWrite(accountService.payByWechatCallback(DocumentHelper.parseText(xml)), param.getRequest(), param.getResponse());
	}
}
