/*
 * Keeps a tenant's prepaid account. It reads the JE_PAY_ACCOUNT row or creates it on first use,
 * freezes, unfreezes and debits funds for orders, and credits recharges paid through Alipay or
 * WeChat Pay. Each balance change first inserts a JE_ACCOUNT_DETAIL row and then runs an UPDATE
 * whose WHERE clause repeats the amounts and ACCOUNT_VERSION read earlier, so a concurrent change
 * matches zero rows and the method throws AccountException with a result code. A recharge takes
 * two steps: unifiedOrderByAli or unifiedOrderByWechat calls payBefore to insert a detail row with
 * RECHARGE_STATUS '10' and a SERIAL_NO, and the matching callback later finds that pending row by
 * SERIAL_NO, checks it, and hands it to paySuccessCallback, which credits the balance, marks the
 * row '20' and pushes a message. SMS codes for balance payment are written by sendValidateCode
 * with an expiry and read back by validatePhoneCode.
 */
package com.je.shoppingmall.service;

import com.alipay.config.AlipayConfig;
import com.alipay.util.AlipayNotify;
import com.alipay.util.AlipaySubmit;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.FileOperate;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.MathExtend;
import com.je.core.util.QRCodeEntity;
import com.je.core.util.QRCodeUtil;
import com.je.core.util.RandomUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.message.service.DwrManager;
import com.je.message.service.NoteManager;
import com.je.pay.vo.Pay;
import com.je.rbac.model.EndUser;
import com.je.shoppingmall.RechargeTypeEnum;
import com.je.shoppingmall.exception.AccountException;
import com.je.shoppingmall.exception.PayException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountService {
	protected final Logger log = LoggerFactory.getLogger(AccountService.class);
	/**
	 * Used for raw SQL strings; executeSql returns the affected-row count that every versioned
	 * UPDATE here checks to detect a lost race.
	 */
	@Autowired
	protected PCServiceTemplate pcServiceTemplate;
	/**
	 * Used for DynaBean-based reads, inserts, counts and code generation on the tables this
	 * service touches.
	 */
	@Autowired
	protected PCDynaServiceTemplate serviceTemplate;
	@Autowired
    NoteManager noteManager;
	@Autowired
	BillService billService;
	/**
	 * Pushes the payment-success message to the recharging user from paySuccessCallback.
	 */
	@Autowired
	DwrManager dwrManager;
	
	/**
	 * Resolves the account from the current user's tenant id (zhId). A SaaS admin whose tenant has
	 * no account yet gets one created from the JE_SAAS_YH row. Any other user without an account
	 * gets whatever selectOne yields for no match, which the null check on the next lines treats
	 * as null.
	 */
	public DynaBean getAccountInfo(){
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		String zhId=currentUser.getZhId();
		boolean isAdmin=currentUser.getSaasAdmin();
		DynaBean accountInfo = serviceTemplate.selectOne("JE_PAY_ACCOUNT", " AND JE_SAAS_YH_ID = '" + zhId + "'");
		if(accountInfo==null && StringUtil.isNotEmpty(zhId) && isAdmin) {
			DynaBean tenantModel=serviceTemplate.selectOneByPk("JE_SAAS_YH", zhId);
			accountInfo=initAccount(tenantModel);
		}
		return accountInfo;
	}
	
	/**
	 * Looks the account up by the given tenant id only, and unlike the no-argument overload it
	 * never creates a missing account.
	 */
	public DynaBean getAccountInfo(String tenantId){
		DynaBean accountInfo = serviceTemplate.selectOne("JE_PAY_ACCOUNT", " AND JE_SAAS_YH_ID = '" + tenantId + "'");
		return accountInfo;
	}
	
	/**
	 * 冻结账户余额
	 * @param amount
	 * @param orderInfo
	 * @return
	 */
	public String frozenAccount(double amount, DynaBean orderInfo) throws AccountException {
		// The account is reloaded by primary key, so the amounts and version below are the
		// database values at call time, not values cached in orderInfo.
		String accountId = orderInfo.getStr("JE_PAY_ACCOUNT_ID");
		DynaBean accountInfo = serviceTemplate.selectOneByPk("JE_PAY_ACCOUNT", accountId);
		String resultCode = "";
		String userId = orderInfo.getStr("SY_CREATEUSERID");
		int accountVersion = accountInfo.getInt("ACCOUNT_VERSION");
		// ACCOUNT_AMOUNT holds the total currently frozen, not the balance; ACCOUNT_BALANCE is the
		// full balance.
		double currentFrozenAmount = accountInfo.getDouble("ACCOUNT_AMOUNT");
		double currentBalance = accountInfo.getDouble("ACCOUNT_BALANCE");
		// For example, a balance of 100 with 30 already frozen leaves 70 that can still be frozen
		// or transferred.
		double availableAmount = currentBalance - currentFrozenAmount;
		String orderId = orderInfo.getStr("JE_PAY_ORDER_ID");
		// Counts earlier freeze rows (OPERATION_TYPE_CODE '1') for this order; any hit ends in
		// code 602 before anything is written.
		long countResult = serviceTemplate.selectCount("JE_ACCOUNT_DETAIL", 
				new StringBuilder().append(" AND JE_PAY_ORDER_ID = '")
				.append(orderId).append("'")
				.append(" AND OPERATION_TYPE_CODE = '1'").toString());
		//同一个订单只允许存一笔冻结记录
		if(countResult > 0){
			resultCode = "602";
			throw new AccountException("冻结操作失败,每个订单只能有一条冻结记录。", resultCode);
			
		}
		//冻结金额必须小于或等于可用余额才能成功
		if(availableAmount >= amount){
			DynaBean accountDetailVo = new DynaBean("JE_ACCOUNT_DETAIL", true);
			Map<String, Object> accountDetailProperties = new HashMap<String, Object>();
			accountDetailProperties.put("OPERATION_TYPE_NAME", "冻结");
			accountDetailProperties.put("OPERATION_TYPE_CODE", "1");
			accountDetailProperties.put("ACCOUNT_AMOUNT", amount);
			accountDetailProperties.put("JE_PAY_ACCOUNT_ID", accountId);
			accountDetailProperties.put("JE_PAY_ORDER_ID", orderId);
			accountDetailProperties.put("DETAIL_CZRYID", userId);
			accountDetailVo.setBeanValues(accountDetailProperties);
			accountDetailVo.set("$TABLE_CODE$", "JE_ACCOUNT_DETAIL");
			// Fills the standard creation fields on the bean before it is inserted, as the other
			// inserts in this class also do.
			serviceTemplate.buildModelCreateInfo(accountDetailVo);
			serviceTemplate.insert(accountDetailVo);
			//执行记录账户金额变动SQL
			String updateSql = 
				new StringBuilder().append("update JE_PAY_ACCOUNT account set account.ACCOUNT_AMOUNT = ")
				.append(currentFrozenAmount + amount)
				.append(" ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1)")
				.append(" where account.ACCOUNT_AMOUNT = ").append(currentFrozenAmount)
				.append(" and account.ACCOUNT_VERSION = ").append(accountVersion)
				.append(" and account.ACCOUNT_BALANCE = ").append(currentBalance)
				.append(" and account.JE_PAY_ACCOUNT_ID = '")
				.append(accountId)
				.append("'").toString();
			// The UPDATE matches only while frozen amount, balance and version still equal the
			// values read above. Example: frozen 30 and amount 50 set ACCOUNT_AMOUNT to 80 where
			// ACCOUNT_AMOUNT = 30 and ACCOUNT_VERSION = v. If another change bumped the version
			// first, zero rows match and code 601 is thrown.
			long effectCount = pcServiceTemplate.executeSql(updateSql);
			if(effectCount > 0){
				resultCode = "500";
			}else{
				resultCode = "601";
				throw new AccountException("冻结操作失败,账户当前冻结金额已变动。", resultCode);
			}
		}else{
			resultCode = "608";
			throw new AccountException("冻结操作失败,本次申请冻结金额大于当前账户可使用的余额。", resultCode);
		}
		
		return resultCode;
	}
	
	/**
	 * 解冻余额
	 * @param orderInfo
	 * @return
	 * @throws AccountException
	 */
	@Transactional(rollbackFor = AccountException.class)
	public String unfreezeAccount(DynaBean orderInfo) throws AccountException {
		String accountId = orderInfo.getStr("JE_PAY_ACCOUNT_ID");
		DynaBean accountInfo = serviceTemplate.selectOneByPk("JE_PAY_ACCOUNT", accountId);
		String resultCode = "";
		String userId = orderInfo.getStr("SY_CREATEUSERID");
		int accountVersion = accountInfo.getInt("ACCOUNT_VERSION");
		double currentFrozenAmount = accountInfo.getDouble("ACCOUNT_AMOUNT");
		String orderId = orderInfo.getStr("JE_PAY_ORDER_ID");
		// Finds this order's freeze row; the amount released is the one recorded at freeze time,
		// not one supplied by the caller.
		DynaBean frozenRecord = serviceTemplate.selectOne(
				"JE_ACCOUNT_DETAIL", new StringBuilder()
				.append(" AND JE_PAY_ORDER_ID = '")
				.append(orderInfo.getStr("JE_PAY_ORDER_ID")).append("'")
				.append(" AND OPERATION_TYPE_CODE = '1' ").toString());
		double frozenAmount = frozenRecord.getDouble("ACCOUNT_AMOUNT");
		//同一个订单只允许存一笔解冻记录
		if(serviceTemplate.selectCount("JE_ACCOUNT_DETAIL", " AND JE_PAY_ORDER_ID = ? AND OPERATION_TYPE_CODE = '2'", orderId) > 0){
			resultCode = "602";
			throw new AccountException("解冻操作失败,每个订单只能有一条解冻记录。", resultCode);
		}
		//申请解冻的金额必须小于或等于账户冻结金额才能成功
		if(currentFrozenAmount >= frozenAmount){
			DynaBean accountDetailVo = new DynaBean("JE_ACCOUNT_DETAIL", true);
			Map<String, Object> accountDetailProperties = new HashMap<String, Object>();
			accountDetailProperties.put("OPERATION_TYPE_NAME", "解冻");
			accountDetailProperties.put("OPERATION_TYPE_CODE", "2");
			accountDetailProperties.put("ACCOUNT_AMOUNT", frozenAmount);
			accountDetailProperties.put("JE_PAY_ACCOUNT_ID", accountId);
			accountDetailProperties.put("JE_PAY_ORDER_ID", orderId);
			accountDetailProperties.put("DETAIL_CZRYID", userId);
			accountDetailVo.setBeanValues(accountDetailProperties);
			accountDetailVo.set("$TABLE_CODE$", "JE_ACCOUNT_DETAIL");
			serviceTemplate.buildModelCreateInfo(accountDetailVo);
			serviceTemplate.insert(accountDetailVo);
			//执行记录解冻金额变动SQL
			String updateSql = 
				new StringBuilder().append("update JE_PAY_ACCOUNT account set account.ACCOUNT_AMOUNT = ")
				.append(currentFrozenAmount - frozenAmount)
				.append(" ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1)")
				.append(" where account.ACCOUNT_AMOUNT = ").append(currentFrozenAmount)
				.append(" and account.ACCOUNT_VERSION = ").append(accountVersion)
				.append(" and account.JE_PAY_ACCOUNT_ID = '")
				.append(accountId)
				.append("'").toString();
			// This guard checks the frozen amount, version and id but not the balance, so only a
			// change to those three makes it match zero rows and throw 603.
			long effectCount = pcServiceTemplate.executeSql(updateSql);
			if(effectCount > 0){
				resultCode = "500";
			}else{
				resultCode = "603";
				throw new AccountException("解冻操作失败,账户结金额已变动。", resultCode);
			}
		}else{
			resultCode = "607";
			throw new AccountException("解冻操作失败，解冻金额大于账户当前冻结金额", resultCode);
		}
		return resultCode;
	}
	
	/**
	 * 执行账户划帐
	 * @param amount
	 * @param orderInfo
	 * @return
	 */
	public String transferAccount(double amount, DynaBean orderInfo) throws AccountException{
		String accountId = orderInfo.getStr("JE_PAY_ACCOUNT_ID");
		DynaBean accountInfo = serviceTemplate.selectOneByPk("JE_PAY_ACCOUNT", accountId);
		String resultCode = "";
		String userId = orderInfo.getStr("SY_CREATEUSERID");
		int accountVersion = accountInfo.getInt("ACCOUNT_VERSION");
		double currentBalance = accountInfo.getDouble("ACCOUNT_BALANCE");
		double frozenAmount = accountInfo.getDouble("ACCOUNT_AMOUNT");
		// Available funds are the balance minus everything frozen on the account, the same rule
		// frozenAccount uses.
		double availableAmount = currentBalance - frozenAmount;
		String orderId = orderInfo.getStr("JE_PAY_ORDER_ID");
		//划帐时可用金额大于等于金额才能执行
		if(availableAmount >= amount){
			DynaBean accountDetailVo = new DynaBean("JE_ACCOUNT_DETAIL", true);
			Map<String, Object> accountDetailProperties = new HashMap<String, Object>();
			accountDetailProperties.put("OPERATION_TYPE_NAME", "划账");
			accountDetailProperties.put("OPERATION_TYPE_CODE", "3");
			accountDetailProperties.put("ACCOUNT_AMOUNT", amount);
			accountDetailProperties.put("JE_PAY_ACCOUNT_ID", accountId);
			accountDetailProperties.put("JE_PAY_ORDER_ID", orderId);
			accountDetailProperties.put("DETAIL_CZRYID", userId);
			accountDetailVo.setBeanValues(accountDetailProperties);
			accountDetailVo.set("$TABLE_CODE$", "JE_ACCOUNT_DETAIL");
			serviceTemplate.buildModelCreateInfo(accountDetailVo);
			serviceTemplate.insert(accountDetailVo);
			//执行记录账户金额变动SQL
			String updateSql = 
				new StringBuilder().append("update JE_PAY_ACCOUNT account set account.ACCOUNT_BALANCE = ")
				.append(currentBalance - amount)
				.append(" ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1)")
				.append(" where account.ACCOUNT_BALANCE = ").append(currentBalance)
				.append(" and account.ACCOUNT_AMOUNT = ").append(frozenAmount)
				.append(" and account.ACCOUNT_VERSION = ").append(accountVersion)
				.append(" and account.JE_PAY_ACCOUNT_ID = '")
				.append(accountId)
				.append("'").toString();
			// The UPDATE repeats balance, frozen amount and version in its WHERE clause; zero
			// matched rows give code 604.
			long effectCount = pcServiceTemplate.executeSql(updateSql);
			if(effectCount > 0){
				resultCode = "500";
			}else{
				resultCode = "604";
				throw new AccountException("划账操作失败,账户余额已变动。", resultCode);
			}
		}else{
			resultCode = "605";
			throw new AccountException("划账失败，账户可用余额已不足以支付本次订单的金额。", resultCode);
		}
		return resultCode;
	}
	
	/**
	 * 阿里支付调用
	 * @param amount
	 * @param rechargeTypeCode
	 * @return
	 */
	public Map<String, Object> unifiedOrderByAli(double amount, String rechargeTypeCode) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// The pending recharge row is inserted before the gateway request, so its SERIAL_NO can be
		// sent as out_trade_no and matched again in payByAliCallback.
		DynaBean accountDetail = payBefore(amount, rechargeTypeCode);
		// Alipay calls notifyUrl server to server, and returnUrl is where the payer's browser is
		// sent. Both use the host from the WX_PAY_PC_SYS_URL system variable, which the WeChat
		// flow also uses.
		String notifyUrl = "http://"+ WebUtils.getSysVar("WX_PAY_PC_SYS_URL")+"/je/shoppingmall/bill/rechargeCallbackByAli";
		String returnUrl = "http://"+WebUtils.getSysVar("WX_PAY_PC_SYS_URL")+"/JE/resource/wx/paySuccess.jsp";
		String orderItemNames = "蒜瓣商城-蒜瓣余额充值";
		// AlipayConfig holds static settings that are loaded on first use; the callback repeats
		// this check because it may be the first code to run.
		if(!AlipayConfig.init) {
			AlipayConfig.init();
		}
		//设定超时时间，可根据实际情,可设定30分钟，5分钟此类等
		String timeOut = "30m";
		
        //把请求参数打包
        Map<String, String> sParaTemp = new HashMap<String, String>();
        sParaTemp.put("service", AlipayConfig.service);
        sParaTemp.put("partner", AlipayConfig.partner);
        sParaTemp.put("seller_id", AlipayConfig.seller_id);
        sParaTemp.put("_input_charset", AlipayConfig.input_charset);
		sParaTemp.put("payment_type", AlipayConfig.payment_type);
		sParaTemp.put("notify_url", notifyUrl);
		sParaTemp.put("return_url", returnUrl);
		sParaTemp.put("anti_phishing_key", AlipayConfig.anti_phishing_key);
		sParaTemp.put("exter_invoke_ip", AlipayConfig.exter_invoke_ip);
		sParaTemp.put("out_trade_no", accountDetail.getStr("SERIAL_NO"));
		sParaTemp.put("subject", orderItemNames);
		// total_fee is sent in yuan as the stored double, with 0.0 used when the amount is
		// missing. payByAliCallback later compares against this same value.
		sParaTemp.put("total_fee", accountDetail.getDouble("ACCOUNT_AMOUNT",0.0)+"");
		sParaTemp.put("it_b_pay", timeOut);
		sParaTemp.put("body", orderItemNames);
        //建立请求
        String sHtmlText = AlipaySubmit.buildRequest(sParaTemp,"get","确认");
        resultMap.put("sHtmlText", sHtmlText);
		resultMap.put("accountDetail", accountDetail);
		return resultMap;
	}
	
	/**
	 * 阿里支付回调
	 * @param requestParams
	 * @return
	 */
	public String payByAliCallback(Map requestParams){
		String successResult = "success";
		String failResult = "fail";
        // Each request parameter may carry several values, and these are joined with commas, so
        // ["a","b"] becomes "a,b" before verification.
        Map<String,String> params = new HashMap<String,String>();
        Iterator iter = requestParams.keySet().iterator();  
        
        while (iter.hasNext()) {  
           String name = (String) iter.next();  
           String[] values = (String[]) requestParams.get(name);  
           String valueStr = "";  
           for (int i = 0; i < values.length; i++) {  
               valueStr = (i == values.length - 1) ? valueStr + values[i] : valueStr + values[i] + ",";  
           }  
           log.info("购买产品，支付宝回调输出key:"+name+",value:"+valueStr);
           params.put(name, valueStr);  
        }  
       if(!AlipayConfig.init) {
    	   AlipayConfig.init();
       }
       //校验通知的签名与收款方，伪造的通知不处理
       if(!AlipayNotify.verify(params) || !AlipayConfig.seller_id.equals(params.get("seller_id"))){
    	   payFail("支付宝支付回调验签失败", null, null, null);
    	   return failResult;
       }
       // Only TRADE_FINISHED and TRADE_SUCCESS credit the account; any other status only logs
       // through payFail and returns "fail".
       String trade_status = params.get("trade_status");
       if(trade_status.equals("TRADE_FINISHED") || trade_status.equals("TRADE_SUCCESS")){
    	   // Both values are escaped because they are concatenated straight into the WHERE clauses
    	   // below.
    	   String serialNo =  escapeSql(params.get("out_trade_no"));
    	   String trade_no = escapeSql(params.get("trade_no"));
    	   // A detail row that already has this SERIAL_NO and trade number means the notice was
    	   // handled before, so the repeat is answered with "fail" and nothing changes.
    	   long finishedCount=serviceTemplate.selectCount("JE_ACCOUNT_DETAIL", " and SERIAL_NO = '"+serialNo+"' and bind_id = '"+trade_no+"'");
           //如果记录中存在 则不处理 
           if(finishedCount>0){
               return failResult;            	   
           }
    	   // Only the newest row still pending (status '10') is used; a row already marked '20' or
    	   // '30' yields null here.
    	   DynaBean accountDetail = serviceTemplate.selectOne("JE_ACCOUNT_DETAIL", new StringBuilder()
    			   .append(" AND SERIAL_NO = '").append(serialNo).append("'")
    			   .append(" AND RECHARGE_STATUS ='10'")
    			   .append(" order by SY_CREATETIME desc").toString());
    	   //没有待支付的充值记录（已处理或不存在）则不处理
    	   if(accountDetail == null){
    		   return failResult;
    	   }
    	   //校验充值金额是否一致
    	   double totalFee = Double.parseDouble(params.get("total_fee"));
    	   double accountTotalFee = accountDetail.getDouble("ACCOUNT_AMOUNT");
    	   if(accountTotalFee != totalFee){
    		   return failResult;
    	   }
    	   // An AccountException comes from the versioned balance update. payFail is then given
    	   // the trade number, so the row is marked '30' with that BIND_ID and later repeats are
    	   // caught by the check above.
    	   try{
    		   paySuccessCallback(accountDetail, trade_no);
    	   }catch(AccountException e){
    		   payFail(e.toString(), trade_no, serialNo, e);
    		   return failResult;
    	   }
    	   return successResult;
       }else{
    	   payFail("支付宝支付回调失败，具体原因："+params.get("error_code"), null, null,null);
       }
		return failResult;
	}
	
	/**
	 * 转换微信返回值
	 * @param doc
	 * @return
	 */
	public SortedMap<Object,Object> convertWeChatRequest(Document doc){
		// TreeMap keeps the entries sorted by element name, which is the order in which Pay.sign
		// receives the fields.
		SortedMap<Object,Object> packageParams = new TreeMap<Object,Object>();
		Element root = doc.getRootElement();
		List<Element> childElements = root.elements();
		for (Element child : childElements) {
			String k = child.getName();
		    String v = child.getText();
		    // Empty elements and any element named "key" are left out of the map used to recompute
		    // the signature.
		    if (null != v && !"".equals(v) && !"key".equals(k)) {
		    	packageParams.put(k, v);
		    }
		}
		return packageParams;
	}
	
	/**
	 * 支付失败回调
	 * @param failMessae
	 * @param bindId
	 * @param serialNo
	 * @param e
	 */
	public void payFail(String failMessae,String bindId,String serialNo,Exception e){
		// Every failure is logged. The detail row is updated only when a gateway trade number is
		// supplied, so calls with null leave the row pending at '10'.
		if(e!=null){
			e.printStackTrace();
	   		log.error(failMessae + "|" + e.toString(),e);
		}else{
			log.error(failMessae);
		}
		  if(bindId!=null){
			  // Sets BIND_ID, status '30' and the end time on every detail row with this
			  // SERIAL_NO.
			  pcServiceTemplate.executeSql(new StringBuilder()
					  .append("update JE_ACCOUNT_DETAIL set BIND_ID = '").append(bindId).append("',")
					  .append("RECHARGE_STATUS = '30'")
					  .append(", DETAIL_END_TIME = '").append(DateUtils.formatDateTime(new Date())).append("'")
					  .append(" where SERIAL_NO = '").append(serialNo).append("'")
					  .toString());
		  }
	}
	
	/**
	 * 预支付逻辑：记录必要信息
	 * @param amount
	 * @param rechargeTypeCode
	 * @return
	 */
	private DynaBean payBefore(double amount, String rechargeTypeCode){
		// getAccountInfo may create the tenant's account here when the current user is a SaaS
		// admin.
		DynaBean accountInfo = getAccountInfo();
	    DynaBean accountDetail = addAccountRechargeDetail(amount, accountInfo, rechargeTypeCode);
	    return accountDetail;
	}
	
	/**
	 * 支付成功后回调
	 * @param accountDetail
	 * @param bindId 第三方支付返回的交易单号
	 * @throws AccountException 
	 */
	private void paySuccessCallback(DynaBean accountDetail, String bindId) throws AccountException{
		// The account is reloaded so addBalance compares against the current balance and version,
		// not values saved when the recharge started.
		DynaBean accountInfo = serviceTemplate.selectOneByPk("JE_PAY_ACCOUNT", accountDetail.getStr("JE_PAY_ACCOUNT_ID"));
		// If this credit throws code 606, the status update below is skipped and the exception
		// reaches the callback, which hands it to payFail.
		addBalance(accountDetail.getDouble("ACCOUNT_AMOUNT"), accountInfo);
		// Marks the recharge '20' and records the gateway trade number, which the duplicate checks
		// in both callbacks look for.
		pcServiceTemplate.executeSql(new StringBuilder()
    			.append("update JE_ACCOUNT_DETAIL set BIND_ID = '").append(bindId).append("',")
    			.append("RECHARGE_STATUS = '20'")
    			.append(",DETAIL_END_TIME = '").append(DateUtils.formatDateTime(new Date())).append("'")
    			.append(" where SERIAL_NO = '").append(accountDetail.getStr("SERIAL_NO")).append("'")
    			.toString());
		String userId = accountDetail.getStr("DETAIL_CZRYID");
		String serialNo = accountDetail.getStr("SERIAL_NO");
		// JSON payload with the serial number, sent to the user who created the recharge row and
		// handled on the client by window.PAY_SUCCESS_RES_PAGE.
		String context = "{\"rechargeNo\":\""+serialNo+"\",\"payResult\":\"success\"}";
		dwrManager.sendMsg(userId, "支付消息通知", context, "window.PAY_SUCCESS_RES_PAGE", "", false);
	}
	
	/**
	 * 支付回调
	 */
	public String payByWechatCallback(Document doc) {
		String successResult = "<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>";
		String failResult = "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[ERROR]]></return_msg></xml>";
		Element root = doc.getRootElement();
		// return_code reports whether the call itself worked and result_code whether the payment
		// did; both must be SUCCESS before the account is touched.
		String returnCode = root.element("return_code").getText();
		String resultCode = root.elementText("result_code");
		if(returnCode.equals("SUCCESS") && resultCode.equals("SUCCESS")){
			//校验是否欧已经处理过该订单，防止多次回调
			String serialNo = escapeSql(root.elementText("out_trade_no"));
			String transaction_id = escapeSql(root.elementText("transaction_id"));
			// Same repeat-notice check as the Alipay callback, keyed on SERIAL_NO and WeChat's
			// transaction_id.
			List<DynaBean> resultList = serviceTemplate.selectList("JE_ACCOUNT_DETAIL", " and SERIAL_NO = '"+serialNo+"' and BIND_ID = '"+transaction_id+"'");
			if(resultList.size() > 0){
				return failResult;
			}
			DynaBean accountDetail = serviceTemplate.selectOne("JE_ACCOUNT_DETAIL", new StringBuilder()
					   .append(" AND SERIAL_NO = '").append(serialNo).append("'")
					   .append(" AND RECHARGE_STATUS ='10'")
					   .append(" order by SY_CREATETIME desc").toString());
			//没有待支付的充值记录（已处理或不存在）则不处理
			if(accountDetail == null){
				return failResult;
			}
			// The signature is recomputed from every non-empty child element except "key" and
			// compared with the sign element; a mismatch only logs and leaves the row pending.
			boolean checkSignResult = Pay.sign(convertWeChatRequest(doc)).equals(root.elementText("sign"));
			if(checkSignResult){
				try {
					//校验充值金额是否一致
					double totalFee = Double.parseDouble(root.elementText("total_fee"));
		    	   	double accountTotalFee = accountDetail.getDouble("ACCOUNT_AMOUNT");
		    	   	// The stored amount is in yuan and WeChat's total_fee is in fen. For example,
		    	   	// 12.34 × 100 = 1234.0 is formatted with pattern "0" to "1234" and parsed back
		    	   	// to 1234.0 for an exact comparison.
		    	   	double accountTotalFeeByFen = Double.parseDouble(new DecimalFormat("0").format(MathExtend.multiply(accountTotalFee, 100.0)));
		    	   	if(accountTotalFeeByFen != totalFee){
		    	   		return failResult;
		    	   	}
					paySuccessCallback(accountDetail,transaction_id);
					return successResult;
				} catch (AccountException e) {
					e.printStackTrace();
			   		log.error(e.toString());
			   		payFail(e.toString(), transaction_id, serialNo,e);
					return failResult;
				}
			}else{
				log.error("微信支付回调验签失败，");
				payFail("微信支付回调验签失败", null, null,null);
			}
		}else{
			payFail("微信支付回调失败，具体原因："+resultCode, null, null,null);
		}
		return failResult;
	}
	
	/**
	 * 账户余额充值，微信支付统一下单接口调用
	 * @param amount
	 * @param rechargeTypeCode
	 * @return
	 */
	public Map<String, Object> unifiedOrderByWechat(double amount, String rechargeTypeCode) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		DynaBean accountDetail = payBefore(amount, rechargeTypeCode);
		//设置二维码超时时间
		Calendar now = Calendar.getInstance();	
		now.add(Calendar.MINUTE, 30);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeout = sdf.format(now.getTime());
		// Yuan is converted to whole fen: 50.5 becomes 5050.0, is formatted as "5050", and is
		// parsed to the int 5050 that Pay expects.
		double payment = MathExtend.multiply(accountDetail.getDouble("ACCOUNT_AMOUNT"), 100.0);
		int paymentAmout = Integer.parseInt(new DecimalFormat("0").format(payment));
		String orderItemNames = "蒜瓣商城-蒜瓣余额充值";
		String rechargeSerialNo = accountDetail.getStr("SERIAL_NO");
		// Makes sure the folder exists before the QR image is written into it.
		FileOperate.createFolder(JeFileUtil.webrootAbsPath + "/JE/data/upload/wxpay/");
		// The image is named after the SERIAL_NO, so each recharge gets its own file. The path is
		// relative to the web root and is what gets returned to the caller.
		String imgPath = "/JE/data/upload/wxpay/" + rechargeSerialNo + ".png";
		String notifyUrl = "http://"+ WebUtils.getSysVar("WX_PAY_PC_SYS_URL")+"/je/shoppingmall/bill/rechargeCallbackByWechat";
		Pay pay = new Pay(rechargeSerialNo, accountDetail.getStr("JE_ACCOUNT_DETAIL_ID"), orderItemNames, paymentAmout, timeout, notifyUrl, "PC");
		// Sends the order as XML to the URL in the WX_PAY_UNIFIEDORDER_URL system variable, and
		// the XML reply is parsed next.
		String resData = JavaAjaxUtil.sendPost4Xml(WebUtils.getSysVar("WX_PAY_UNIFIEDORDER_URL"), pay.toString());
		Document doc = null;
		try {
			// A reply that is not XML is rethrown as a PlatformException with code 2002; the
			// pending detail row inserted by payBefore remains.
			doc = DocumentHelper.parseText(resData);
		} catch (DocumentException e) {
			log.error(e.getMessage());
			e.printStackTrace();
			throw new PlatformException("出错原因：" +e.getMessage()
					+"|,出错编码：2002",PlatformExceptionEnum.JE_SAAS_PAY_ERROR,e);
		}
		Element root = doc.getRootElement();
		String returnCode = root.element("return_code").getText();
		String returnMsg = root.element("return_msg").getText();
		String resultCode = root.elementText("result_code");
		// return_msg must also be exactly "OK", in addition to both SUCCESS codes.
		if (returnCode.equals("SUCCESS") && returnMsg.equals("OK") && resultCode.equals("SUCCESS")) {
			// code_url is the payment link; it is encoded as a 200×200 PNG QR image at
			// error-correction level Q.
			String payUrl = root.element("code_url").getText();
			QRCodeEntity qrcode = new QRCodeEntity();
			qrcode.setQrcodePath(JeFileUtil.webrootAbsPath + imgPath); // 设置二维码生成路径
			qrcode.setContent(payUrl);// 二维码内容
			qrcode.setWidth(200); // 二维码轮廓宽度
			qrcode.setHeight(200); // 二维码轮廓高度
			qrcode.setVersion(12); // 二维码版本号
			qrcode.setQrcodeErrorCorrect('Q');// 二维码校验级别
			qrcode.setFormat("png");
			QRCodeUtil.createQRCode(qrcode);
			resultMap.put("accountDetail",accountDetail);
			resultMap.put("qrCodePath",imgPath);
			return resultMap;
		}else{
			String message = "账户余额充值时，微信支付出错,出错步骤为统一下单";
			// The PayException carries the account id, amount and raw reply and is wrapped in a
			// PlatformException with code 2000; nothing is rolled back here.
			PayException e = new PayException(message + "|" +returnMsg, "2000");
			e.setAccountId(accountDetail.getStr("JE_PAY_ACCOUNT_ID"));
			e.setAmount(accountDetail.getDouble("ACCOUNT_AMOUNT"));
			e.setPayload(resData);
			throw new PlatformException("出错原因：" +e.getMessage()
				+"|,出错编码：" +e.getErrorCode(),PlatformExceptionEnum.JE_SAAS_PAY_ERROR,e);
		}
	}

	/**
	 * 记录账户详情，表数据JE_ACCOUNT_DETAIL
	 * @param amount
	 * @param accountInfo
	 * @param rechargeTypeCode
	 * @return
	 */
	public DynaBean addAccountRechargeDetail(double amount, DynaBean accountInfo,
			String rechargeTypeCode) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		String userId = currentUser.getUserId();
		String userName = currentUser.getUsername();
		String accountId = accountInfo.getStr("JE_PAY_ACCOUNT_ID");
		String rechargeTypeName = RechargeTypeEnum.getRechargeTypeName(rechargeTypeCode);
		DynaBean serialNoModel = new DynaBean("JE_ACCOUNT_DETAIL", true);
	    // Generates the SERIAL_NO that both gateways receive as out_trade_no and that every
	    // callback query and status update keys on.
	    String serialNo = serviceTemplate.buildCode("SERIAL_NO", "JE_ACCOUNT_DETAIL", serialNoModel);
		DynaBean accountDetailVo = new DynaBean("JE_ACCOUNT_DETAIL", true);
		Map<String, Object> accountDetailProperties = new HashMap<String, Object>();
		accountDetailProperties.put("OPERATION_TYPE_NAME", "充值");
		accountDetailProperties.put("OPERATION_TYPE_CODE", "4");
		accountDetailProperties.put("ACCOUNT_AMOUNT", amount);
		accountDetailProperties.put("JE_PAY_ACCOUNT_ID", accountId);
		accountDetailProperties.put("DETAIL_CZRYID", userId);
		accountDetailProperties.put("DETAIL_CZRMC", userName);
		accountDetailProperties.put("RECHARGE_TYPE_NAME", rechargeTypeName);
		accountDetailProperties.put("RECHARGE_TYPE_CODE", rechargeTypeCode);
		// '10' marks the recharge as pending; the callbacks select only rows in this state, then
		// move them to '20' on success or '30' on failure.
		accountDetailProperties.put("RECHARGE_STATUS", "10");
		accountDetailProperties.put("ACCOUNT_VERSION", 1);
		accountDetailProperties.put("SERIAL_NO", serialNo);
		accountDetailVo.setBeanValues(accountDetailProperties);
		accountDetailVo.set("$TABLE_CODE$", "JE_ACCOUNT_DETAIL");
		serviceTemplate.buildModelCreateInfo(accountDetailVo);
		// The inserted bean is returned because callers read SERIAL_NO, JE_ACCOUNT_DETAIL_ID and
		// ACCOUNT_AMOUNT from it.
		DynaBean accountDetail = serviceTemplate.insert(accountDetailVo);
		return accountDetail;
	}
	/**
	 * 支付成功后将金额添加到账户中,表数据为JE_PAY_ACCOUNT
	 * @param amount
	 * @param accountInfo
	 * @return
	 * @throws AccountException 
	 */
	public String addBalance(double amount, DynaBean accountInfo) throws AccountException{
		String resultCode = "";
		String accountId = accountInfo.getStr("JE_PAY_ACCOUNT_ID");
		double balance = accountInfo.getDouble("ACCOUNT_BALANCE");
		int accountVersion = accountInfo.getInt("ACCOUNT_VERSION");
		// Example: balance 20 plus amount 50 sets 70 where ACCOUNT_BALANCE = 20 and
		// ACCOUNT_VERSION = v. The frozen amount is neither read nor checked.
		String updateSql = 
				new StringBuilder()
				.append("update JE_PAY_ACCOUNT account set account.ACCOUNT_BALANCE = ")
				.append(balance + amount)
				.append(" ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1)")
				.append(" where account.ACCOUNT_BALANCE = ").append(balance)
				.append(" and account.ACCOUNT_VERSION = ").append(accountVersion)
				.append(" and account.JE_PAY_ACCOUNT_ID = '")
				.append(accountId)
				.append("'")
				.toString();
		// Zero matched rows mean the balance or version changed after accountInfo was read, which
		// gives code 606.
		long effectCount = pcServiceTemplate.executeSql(updateSql);
		if(effectCount > 0){
			resultCode = "500";
		}else{
			resultCode = "606";
			throw new AccountException("充值失败，账户余额已变动", resultCode);
		}
		return resultCode;
	}
	/**
	 * 充值金额添加到账户金额,表数据将更新为JE_PAY_ACCOUNT
	 * @param amount
	 * @return
	 * @throws AccountException 
	 */
	public String addBalance(double amount) throws AccountException{
		// Same versioned credit as the other overload, but applied to the current user's tenant
		// account found through getAccountInfo.
		DynaBean accountInfo = getAccountInfo();
		String resultCode = "";
		String accountId = accountInfo.getStr("JE_PAY_ACCOUNT_ID");
		double balance = accountInfo.getDouble("ACCOUNT_BALANCE");
		int accountVersion = accountInfo.getInt("ACCOUNT_VERSION");
		String updateSql = 
				new StringBuilder()
				.append("update JE_PAY_ACCOUNT account set account.ACCOUNT_BALANCE = ")
				.append(balance + amount)
				.append(" ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1)")
				.append(" where account.ACCOUNT_BALANCE = ").append(balance)
				.append(" and account.ACCOUNT_VERSION = ").append(accountVersion)
				.append(" and account.JE_PAY_ACCOUNT_ID = '")
				.append(accountId)
				.append("'")
				.toString();
		long effectCount = pcServiceTemplate.executeSql(updateSql);
		if(effectCount > 0){
			resultCode = "500";
		}else{
			resultCode = "606";
			throw new AccountException("充值失败，账户余额已变动", resultCode);
		}
		return resultCode;
	}
	
	/**
	 * 验证余额支付用户发送的验证码
	 * @param verificationCodeInput
	 * @param orderInfo
	 * @return
	 */
	public String validatePhoneCode(String verificationCodeInput, DynaBean orderInfo){
		// Result codes: 300 when the input matches a stored code, 401 when this user has no
		// unexpired code for the order, and 402 when codes exist but none match.
		String resultCode = "402";
		String userId = SecurityUserHolder.getCurrentUser().getUserId();
		// The query keeps only PHONE codes for this user and the order's ORDER_NO whose stored
		// expiry string, parsed with MySQL's str_to_date, is later than the current time.
		String sql = new StringBuilder()
		.append("SELECT")
		.append("\n\tRANDOMNUM_YZM")
		.append("\nFROM")
		.append("\n\tJE_CORE_RANDOMNUM")
		.append("\nWHERE")
		.append("\n\tRANDOMNUM_ZH = '")
		.append(userId)
		.append("'")
		.append("\n")
		.append("AND str_to_date(")
		.append("\n")
		.append("\tRANDOMNUM_SXSJ,")
		.append("\n")
		.append("\t'%Y-%m-%d %H:%i:%s'")
		.append("\n")
		.append(") > STR_TO_DATE('")
		.append(DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"))
		.append("','%Y-%m-%d %H:%i:%s')")
		.append("\n")
		.append("AND RANDOMNUM_BUNO = '")
		.append(orderInfo.getStr("ORDER_NO"))
		.append("'")
		.append("\n")
		.append("AND RANDOMNUM_TYPE = 'PHONE'")
		.append("\n")
		.append("ORDER BY SY_CREATETIME DESC").toString();
		List<Map> rows = pcServiceTemplate.queryMapBySql(sql);
		if(rows.size() > 0){
			// The input is checked against every unexpired row, so an earlier code still within
			// its three minutes is also accepted.
			for(int i = 0; i < rows.size(); i++){
				String verificationCode = (String)rows.get(i).get("RANDOMNUM_YZM");
				if(verificationCodeInput.equals(verificationCode)){
					resultCode = "300";
					return resultCode;
				}
			}
		}else{
			resultCode = "401";
		}
		return resultCode;
	}
	
	/**
	 * 发送手机验证码到当前信息中的绑定的手机.
	 * @param accountInfo
	 * @param orderInfo
	 */
	public String sendValidateCode(DynaBean accountInfo, DynaBean orderInfo){
		String userPhoneNumber = accountInfo.getStr("ACCOUNT_PHONE");
		// The code is four characters taken from the given alphabet of digits and letters.
		String validateCode = RandomUtil.produceResultByCustom("0123456789abcdefghi", 4);
		String content = "验证码:" + validateCode + "，您正在进行订单号为：" + orderInfo.getStr("ORDER_NO") + 
					"的账户余额支付，感谢您的支持!";
		// The SMS goes to the phone stored on the account row, which initAccount copied from the
		// tenant's YH_LXDH.
		noteManager.send(userPhoneNumber, content);
		saveValidateCode(validateCode, userPhoneNumber, orderInfo);
		// The code is also returned to the caller, in addition to being stored and sent by SMS.
		return validateCode;
	}
	
	/**
	 * 保存验证码
	 * @param validateCode
	 * @param userPhoneNumber
	 * @param orderInfo
	 * @return
	 */
	private String saveValidateCode(String validateCode, String userPhoneNumber, DynaBean orderInfo){
		String validateCodeType = "PHONE";
		//默认三分钟有效
		String userId = SecurityUserHolder.getCurrentUser().getUserId();
		Calendar now = Calendar.getInstance();	
		now.add(Calendar.MINUTE, 3);
		Date expirationTime = now.getTime();
		DynaBean randomNumberModel = new DynaBean("JE_CORE_RANDOMNUM", true);
		Map<String, Object> rowProperties = new HashMap<String, Object>();
		rowProperties.put("RANDOMNUM_YZM", validateCode);
		rowProperties.put("RANDOMNUM_ZH", userId);
		// Stored as a formatted date-time string, which the query in validatePhoneCode parses back
		// for its expiry comparison.
		rowProperties.put("RANDOMNUM_SXSJ", DateUtils.formatDateTime(expirationTime));
		rowProperties.put("RANDOMNUM_TYPE", validateCodeType);
		rowProperties.put("RANDOMNUM_CZ", "PayOrderByBalance");
		rowProperties.put("SY_STATUS", true);
		// Ties the code to the order number, which validatePhoneCode filters on.
		rowProperties.put("RANDOMNUM_BUNO", orderInfo.getStr("ORDER_NO"));
		randomNumberModel.setBeanValues(rowProperties);
		randomNumberModel.set("$TABLE_CODE$", "JE_CORE_RANDOMNUM");
		serviceTemplate.buildModelCreateInfo(randomNumberModel);
		serviceTemplate.insert(randomNumberModel);
		return randomNumberModel.getPkValue();
	}
	
	/**
	 * Creates an enabled company-type account with balance 0.0 and ACCOUNT_VERSION 1 for the
	 * tenant, taking name and phone from the tenant row.
	 */
	public DynaBean initAccount(DynaBean tenantModel) {
		HashMap<String, Object> propertiesMap = new HashMap<String, Object>();
		propertiesMap.put("ACCOUNT_TYPE_NAME", "企业");
		propertiesMap.put("ACCOUNT_TYPE_CODE", "20");
		propertiesMap.put("ACCOUNT_ADDTIME", DateUtils.formatDateTime(new Date()));
		propertiesMap.put("ACCOUNT_STATUS_NAME", "启用");
		propertiesMap.put("ACCOUNT_STATUS_CODE", "20");
		propertiesMap.put("ACCOUNT_PHONE", tenantModel.getStr("YH_LXDH"));
		propertiesMap.put("ACCOUNT_NAME", tenantModel.getStr("YH_LXR"));
		propertiesMap.put("ACCOUNT_BALANCE", 0.0);
		propertiesMap.put("JE_SAAS_YH_ID", tenantModel.getStr("JE_SAAS_YH_ID"));
		propertiesMap.put("ACCOUNT_VERSION", 1);
		DynaBean accountModel = new DynaBean("JE_PAY_ACCOUNT", true);
		accountModel.setBeanValues(propertiesMap);
		accountModel.set("$TABLE_CODE$", "JE_PAY_ACCOUNT");
		return serviceTemplate.insert(accountModel);
	}
	
	/**
	 * 转义回调参数中的引号和反斜杠，防止拼接SQL时被注入
	 * @param value
	 * @return
	 */
	private static String escapeSql(String value){
		// Null is returned unchanged. Otherwise each backslash and each single quote is doubled,
		// so O'Neil becomes O''Neil and a\b becomes a\\b.
		if(value == null){
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
