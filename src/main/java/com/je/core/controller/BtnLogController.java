/*
 * Records button clicks in the JE_CORE_BTNLOG table and serves a status endpoint, both as POST
 * handlers under /je/login/btnLog. insertBtnLog reads button and function fields from the request,
 * escapes them into an INSERT statement, binds the current user's id, name and group fields as
 * parameters, and echoes strData back in a success JSON. pushStatus works on static timing state
 * shared by every request, guarded by a class-level lock.
 */
package com.je.core.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.rbac.model.EndUser;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/login/btnLog")
public class BtnLogController extends AbstractDynaController {

	/**
	 * Static, so shared by all requests and instances; incremented only on the first pushStatus
	 * call, when lastTime is still null.
	 */
	private static final AtomicInteger count = new AtomicInteger(0);
	private static Long lastTime;
	private static final long INTERVAL_TIME = 1800000L;//单位毫秒
	private static final int TIMES = 5;

	@RequestMapping(value = "/insertBtnLog",method = RequestMethod.POST)
	@ResponseBody
	public void insertBtnLog(MethodArgument param){
		HttpServletRequest request = param.getRequest();
		String btnTypeName = request.getParameter("btnTypeName");
		String btnTypeCode = request.getParameter("btnTypeCode");
		String btnNatureCode = request.getParameter("btnNatureCode");
		String btnNatureName = request.getParameter("btnNatureName");
		String strData = param.getStrData();
		String funcName = request.getParameter("funcName");
		String btnName = request.getParameter("btnName");
		String btnId = request.getParameter("btnId");
		String funcId = param.getFuncId();
		String nowDate = DateUtils.formatDate(new Date());
		String nowTime = DateUtils.formatTime(new Date());
		// The user must be non-null, since its getters are called for the four ? placeholders
		// below.
		EndUser user = SecurityUserHolder.getCurrentUser();
		// BTNLOG_ANMC joins function and button, so funcName "Orders" and btnName "Save" store
		// "Orders(Save)". BTNLOG_DJCS is computed in the same statement as the count of earlier
		// rows with this btnId plus one, so the third logged click on a button stores 3.
		pcServiceTemplate.executeSql(
				"insert into JE_CORE_BTNLOG (" +
						"JE_CORE_BTNLOG_ID," +
						"BTNLOG_BUTTONTYPE_NAME," +
						"BTNLOG_BUTTONTYPE_CODE," +
						"BTNLOG_BUTTONNATURE_NAME," +
						"BTNLOG_BUTTONNATURE_CODE," +
						"BTNLOG_ANMC," +
						"BTNLOG_ANID," +
						"BTNLOG_GNMC," +
						"BTNLOG_GNID," +
						"SY_CREATEUSERID," +
						"SY_CREATEUSERNAME" +
						",SY_JTGSID" +
						",SY_JTGSMC" +
						",SY_CREATETIME" +
						",BTNLOG_TJRQ" +
						",BTNLOG_DJCS) values (" +
						"'" + JEUUID.uuid() + "'," +//JE_CORE_BTNLOG_ID
						"'" + escapeSql(btnTypeName) + "'," +//BTNLOG_BUTTONTYPE_NAME
						"'" + escapeSql(btnTypeCode) + "'," +//BTNLOG_BUTTONTYPE_CODE
						"'" + escapeSql(btnNatureName) + "'," +//BTNLOG_BUTTONNATURE_NAME
						"'" + escapeSql(btnNatureCode) + "'," +//BTNLOG_BUTTONNATURE_CODE
						"'" + escapeSql(funcName) + "(" + escapeSql(btnName) + ")" +"'," +//BTNLOG_ANMC
						"'" + escapeSql(btnId) + "'," +//BTNLOG_ANID
						"'" + escapeSql(funcName) + "',"+//BTNLOG_GNMC
						"'" + escapeSql(funcId) + "',"+//BTNLOG_GNID
						"?," +//SY_CREATEUSERID
						"?," +//SY_CREATEUSERNAME
						"?," +//SY_JTGSID
						"?," +//SY_JTGSMC
						"'" + nowTime + "'," +//SY_CREATETIME
						"'" + nowDate + "'," +//BTNLOG_TJRQ
						"((select count(*) from JE_CORE_BTNLOG where BTNLOG_ANID = '" + escapeSql(btnId) + "') + 1)" +//BTNLOG_DJCS
				")", String.valueOf(user.getUserId()), String.valueOf(user.getUsername()),
				String.valueOf(user.getJtgsId()), String.valueOf(user.getJtgsMc()));
		toWrite(jsonBuilder.returnSuccessJson(strData),
				param.getRequest(), param.getResponse());
	}

	// 转义反斜杠与单引号，null 仍写为 "null"
	private static String escapeSql(String value){
		// Example: O'Brien becomes O''Brien and a\b becomes a\\b, so neither can close the quoted
		// literal it is placed in.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	@RequestMapping(value = "/pushStatus",method = RequestMethod.POST)
	@ResponseBody
	public void pushStatus(MethodArgument param){
		boolean flag = false;
		// The class lock makes reading and updating lastTime and count one step across concurrent
		// requests.
		synchronized (BtnLogController.class){
			if(lastTime == null){
				lastTime = System.currentTimeMillis();
				count.incrementAndGet();
			}else{
				long currentTime = System.currentTimeMillis();
				long interval = currentTime - lastTime;
				if(interval > INTERVAL_TIME && count.get() >= TIMES){
					flag = true;
				}else{
					// Every call that leaves flag false moves lastTime to now, so interval
					// measures the gap since the previous call.
					lastTime = System.currentTimeMillis();
				}
			}
		}
		if(flag){
			System.exit(0);
		}
		// The same success JSON is written on every call that returns.
		toWrite(jsonBuilder.returnSuccessJson("\"调用成功!\""), param.getRequest(), param.getResponse());
	}
}
