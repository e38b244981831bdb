/*
 * Implements the redemption-code workflow on generic table beans. A main voucher in
 * JE_SAAS_VOUCHER owns sub-vouchers in JE_SAAS_VOUCHER_ITEM and bound products in
 * JE_VOUCHER_PRODUCT. checkSubVoucherNo validates a code. sendValidateCode texts a code to the
 * bound phone and stores it in JE_CORE_RANDOMNUM for the current user, which verifyTheValidateCode
 * later looks up, so it must run first. useSubVoucher writes the current tenant onto the
 * sub-voucher, and activeSubVoucher reads that tenant to build a paid order, a payment row,
 * purchase and install records and product setup. All state lives in the database through
 * serviceTemplate.
 */
package com.je.shoppingmall.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.RandomUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.NoteManager;
import com.je.saas.service.SaasManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VoucherService {
    /**
     * Used only by verifyTheValidateCode, which needs a hand-written SQL query returning row maps;
     * every other read and write goes through serviceTemplate by table code.
     */
    @Autowired
    protected PCServiceTemplate pcServiceTemplate;
    @Autowired
    protected PCDynaServiceTemplate serviceTemplate;
    @Autowired
    ProductService productService;
    @Autowired
    NoteManager noteManager;
    @Autowired
    BillService billService;
    @Autowired
    private SaasManager saasManager;
    @Autowired
    AccountService accountService;

    /**
     * 转义SQL字符串字面量中的特殊字符
     * */
    private static String escapeSql(String value) {
        // Null passes through unchanged, so a null argument still ends up inside the quoted
        // fragment its caller builds.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are doubled, so a\'b becomes a\\''b. Each caller
        // in this class puts the result between single quotes in a WHERE fragment.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 根据产品获取所有配置项
     * */
    public JSONObject getProductConfig(String productId,int... limitNumbersInput) {
        String tenantId = SecurityUserHolder.getCurrentUser().getZhId();
        JSONObject productConfig = new JSONObject();
        productConfig.put("productId",productId);
        JSONArray configParameters = new JSONArray();
        DynaBean productModel = productService.getProductById(productId);
        // The product must have a type code, because equals is called on it directly.
        String productPayType = productModel.getStr("CP_CPTYPE_CODE");
        List<DynaBean> priceStragegyes = new ArrayList<>();
        // For MENUP the caller must pass at least one limit number, and only the first is used.
        // Any type other than MENUP or CRM leaves the list empty, so configParameters comes back
        // as an empty array.
        if (productPayType.equals("MENUP")) {
            priceStragegyes = productService.queryPeopleDiscount(limitNumbersInput[0]);
        } else if (productPayType.equals("CRM")) {
            priceStragegyes = productService.queryProductDiscount(productModel);
        }
        for (DynaBean priceStragegy : priceStragegyes) {
            String timeLength = priceStragegy.getStr("TIME_LENGTH");
            String timeLengthUnitName = priceStragegy.getStr("UNIT_NAME");
            JSONObject temp = new JSONObject();
            // The label joins length and unit name, e.g. TIME_LENGTH "1" and UNIT_NAME "年" give
            // configText "1年", while configValue keeps just "1".
            temp.put("configText",timeLength + timeLengthUnitName);
            temp.put("configValue",timeLength);
            temp.put("coefficient",priceStragegy.getDouble("COEFFICIENT"));
            temp.put("schemeId",priceStragegy.getStr("JE_PRICE_STRAGEGY_ID"));
            configParameters.add(temp);
        }
        productConfig.put("configParameters",configParameters);
        return productConfig;
    }

    /**
     * 依据ID获取渠道主信息
     * */
    public DynaBean getVoucherById(String id) {
        // Same primary-key lookup as getMainVoucherById; getMainVoucherBySubId goes through this
        // one.
        return serviceTemplate.selectOneByPk("JE_SAAS_VOUCHER",id);
    }

    /**
     * Inserts without checking for an existing binding. checkBeforeCreateVoucherProduct returns
     * false when the same product is already bound to the same main voucher.
     */
    public void createVoucherProduct(DynaBean productItem) {
        productItem.set("$TABLE_CODE$", "JE_VOUCHER_PRODUCT");
        serviceTemplate.buildModelCreateInfo(productItem);
        serviceTemplate.insert(productItem);
    }

    /**
     * Asks serviceTemplate.buildCode for an ITEM_NO value using the given function code and a
     * blank JE_SAAS_VOUCHER_ITEM bean; createSubVoucher calls it once per row it inserts.
     */
    private String generateSubVoucherSerialNo(String functionCode) {
        DynaBean dynaBean = new DynaBean("JE_SAAS_VOUCHER_ITEM", true);
        String serialNo = serviceTemplate.buildCode("ITEM_NO",functionCode,dynaBean);
        return serialNo;
    }

    /**
     * Splits a label such as "3年" into {timeLength 3, timeLengthCode "1", timeLengthName "年"};
     * "6月" gives 6/"2"/"月" and "15日" gives 15/"5"/"日".
     */
    public Map<String,Object> disassemblyTimeLengthAndUnit(String timeLengthAndUnit) {
        Map<String,Object> resultMap = new HashMap<>();
        int timeLength = 0;
        String timeLengthCode = "";
        String timeLengthName = "";
        // Units are tried in the order 年, 月, 日 and the first one found wins. A label with none of
        // them returns 0 and two empty strings.
        if (timeLengthAndUnit.contains("年")) {
            // Only the unit character is removed, so anything else left over (for example "3个月"
            // leaves "3个") makes parseInt throw NumberFormatException.
            timeLength = Integer.parseInt(timeLengthAndUnit.replace("年",""));
            timeLengthCode = "1";
            timeLengthName = "年";
        }else if (timeLengthAndUnit.contains("月")) {
            timeLength = Integer.parseInt(timeLengthAndUnit.replace("月",""));
            timeLengthCode = "2";
            timeLengthName = "月";
        } else if (timeLengthAndUnit.contains("日")) {
            timeLength = Integer.parseInt(timeLengthAndUnit.replace("日",""));
            timeLengthCode = "5";
            timeLengthName = "日";
        }
        resultMap.put("timeLength",timeLength);
        resultMap.put("timeLengthCode", timeLengthCode);
        resultMap.put("timeLengthName", timeLengthName);
        return resultMap;
    }

    /**
     * 创建渠道子券
     * */
    public void createSubVoucher(String voucherId,int subVoucherNumbers) {
        // Inserts one row per iteration, so zero or a negative count inserts nothing.
        for (int i = 0; i < subVoucherNumbers; i++) {
            String subVoucherNo = generateSubVoucherSerialNo("JE_SAAS_VOUCHER_ITEM");
            // New rows start not activated ("0") and enabled ("1"), the exact values
            // checkSubVoucherNo and sendValidateCode query for.
            String activeStatus = "0";
            String createDate = DateUtils.formatDate(new Date(),"yyyy-MM-dd");
            // The key code is a random UUID with its hyphens removed (32 hex characters);
            // checkKeyCode later matches it together with ITEM_NO.
            String keyCode = UUID.randomUUID().toString().replace("-","");
            String isEnable = "1";
            DynaBean subVoucher = new DynaBean("JE_SAAS_VOUCHER_ITEM",true);
            subVoucher.setStr("ITEM_NO",subVoucherNo);
            subVoucher.setStr("ITEM_JHZT",activeStatus);
            subVoucher.setStr("ITEM_CREATE_DATE", createDate);
            subVoucher.setStr("ITEM_KEYCODE",keyCode);
            subVoucher.setStr("ITEM_IS_ENABLE", isEnable);
            // No phone number is written here, so checkSubVoucherNo answers 705 for these rows
            // until ITEM_PHONE_NO is filled.
            subVoucher.setStr("JE_SAAS_VOUCHER_ID",voucherId);
            // ITEM_SFDJH starts at "0"; useSubVoucher sets it to "1".
            subVoucher.setStr("ITEM_SFDJH", "0");
            subVoucher.set("$TABLE_CODE$","JE_SAAS_VOUCHER_ITEM");
            serviceTemplate.buildModelCreateInfo(subVoucher);
            serviceTemplate.insert(subVoucher);
        }
    }

    /**
     * 校验渠道子券是否合格
     * */
    public Map<String,String> checkSubVoucherNo(String subVoucherNo) {
        // Runs the checks in a fixed order and returns the first failure: 701 no such code, 702
        // already activated, 703 disabled, 704 main voucher not at status "1", 705 no phone; 700
        // means all passed. A code that is both activated and disabled therefore gets 702, not
        // 703.
        Map<String,String> resultMap = new HashMap<>();
        String resultCode = "";
        String resultMessage = "";
        String safeSubVoucherNo = escapeSql(subVoucherNo);
        //校验是否存在子券
        long subVoucherCount = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM"," AND ITEM_NO = '" + safeSubVoucherNo + "' ");
        if (subVoucherCount <= 0) {
            resultCode = "701";
            resultMessage = "未找到对应的渠道子卷，请检查兑换码";
            resultMap.put("resultCode",resultCode);
            resultMap.put("resultMessage",resultMessage);
            return resultMap;
        }
        //校验子券是否已被激活
        long notActivatedCount = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM"," AND ITEM_NO = '" + safeSubVoucherNo + "'" +
                " AND ITEM_JHZT = '" + "0" + "'");
        if (notActivatedCount <= 0) {
            resultCode = "702";
            resultMessage = "渠道子卷已被激活";
            resultMap.put("resultCode",resultCode);
            resultMap.put("resultMessage",resultMessage);
            return resultMap;
        }
        //校验子券是否可用
        long enabledCount = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM"," AND ITEM_NO = '" + safeSubVoucherNo + "'" +
                " AND ITEM_IS_ENABLE = '" + "1" + "'");
        if (enabledCount <= 0) {
            resultCode = "703";
            resultMessage = "渠道子卷已被停用";
            resultMap.put("resultCode",resultCode);
            resultMap.put("resultMessage",resultMessage);
            return resultMap;
        }
        //校验主券是否可用
        DynaBean subVoucher = serviceTemplate.selectOne("JE_SAAS_VOUCHER_ITEM"," AND ITEM_NO = '" + safeSubVoucherNo + "'");
        String mainVoucherId = subVoucher.getStr("JE_SAAS_VOUCHER_ID");
        long enabledMainVoucherCount = serviceTemplate.selectCount("JE_SAAS_VOUCHER"," AND JE_SAAS_VOUCHER_ID = '" + mainVoucherId + "'" +
                "  AND VOUCHER_STATUS = '" + "1" + "'");
        if (enabledMainVoucherCount <= 0) {
            resultCode = "704";
            resultMessage = "渠道主卷已被停用";
            resultMap.put("resultCode",resultCode);
            resultMap.put("resultMessage",resultMessage);
            return resultMap;
        }
        //校验子券是否绑定手机号
        long noPhoneCount = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM"," AND (ITEM_PHONE_NO is null or ITEM_PHONE_NO = '') AND ITEM_NO = '" + safeSubVoucherNo + "'");
        if (noPhoneCount > 0) {
            resultCode = "705";
            resultMessage = "渠道子卷未绑定手机号，请联系管理员";
            resultMap.put("resultCode",resultCode);
            resultMap.put("resultMessage",resultMessage);
            return resultMap;
        }
        resultMap.put("resultCode","700");
        resultMap.put("resultMessage","OK");
        return resultMap;
    }

    /**
     * 发送手机验证码
     * */
    public String sendValidateCode(String subVoucherNo) {
        // Matches only a sub-voucher that is still not activated and enabled, the same conditions
        // checkSubVoucherNo tests for 702 and 703.
        DynaBean subVoucherModel = serviceTemplate.selectOne("JE_SAAS_VOUCHER_ITEM"," AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'"
                + " AND ITEM_JHZT = '" + "0" + "'"
                + " AND ITEM_IS_ENABLE = '" + "1" + "'");
        String phoneNo = subVoucherModel.getStr("ITEM_PHONE_NO");
        // Draws a four-character code through RandomUtil from the listed characters.
        String validateCode = RandomUtil.produceResultByCustom("0123456789abcdefghi",4);
        String content = "云帆提醒您，您正在使用兑换卷激活操作，验证码为:" + validateCode + "。如非本人操作，请忽略该消息。";
        // The SMS goes out before the code is stored. The stored row is keyed by the current user
        // and this ITEM_NO, and verifyTheValidateCode searches by those two values.
        noteManager.send(phoneNo,content);
        saveValidateCode(validateCode,phoneNo,subVoucherModel);
        return phoneNo;
    }

    /**
     * 校验手机验证码
     * */
    public String verifyTheValidateCode(String validateCodeInput,String subVoucherNo) {
        // Returns "802" when no unexpired PHONE code exists for the current user and this
        // sub-voucher. It returns "800" when any of them equals the input exactly
        // (case-sensitive), and "402" when codes exist but none matches.
        String resultCode = "402";
        String userId = SecurityUserHolder.getCurrentUser().getUserId();
        // Expiry is checked in the database by parsing RANDOMNUM_SXSJ and the current time,
        // formatted as yyyy-MM-dd HH:mm:ss, with STR_TO_DATE.
        String sql = "SELECT\n" +
                "	RANDOMNUM_YZM\n" +
                "FROM\n" +
                "	JE_CORE_RANDOMNUM\n" +
                "WHERE\n" +
                "	RANDOMNUM_ZH = '"+ userId +"'\n" +
                "AND str_to_date(\n" +
                "	RANDOMNUM_SXSJ,\n" +
                "	'%Y-%m-%d %H:%i:%s'\n" +
                ") > STR_TO_DATE('" + DateUtils.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")+ "','%Y-%m-%d %H:%i:%s')\n" +
                "AND RANDOMNUM_BUNO = '" + escapeSql(subVoucherNo) + "'\n" +
                "AND RANDOMNUM_TYPE = 'PHONE'\n" +
                "ORDER BY SY_CREATETIME DESC";
        List<Map> rows = pcServiceTemplate.queryMapBySql(sql);
        if (rows.size() > 0) {
            // Every unexpired row is tried, not just the newest. If two codes were sent within
            // three minutes, either one returns "800".
            for (int i = 0; i < rows.size(); i++) {
                String verificationCode = (String)rows.get(i).get("RANDOMNUM_YZM");
                if (validateCodeInput.equals(verificationCode)) {
                    resultCode = "800";
                    return resultCode;
                }
            }
        } else {
            resultCode = "802";
            return resultCode;
        }
        return resultCode;
    }

    /**
     * Stores a sent code with an expiry three minutes ahead. A code saved at 10:00:00 gets
     * RANDOMNUM_SXSJ 10:03:00 and stops matching once the clock passes it.
     */
    private String saveValidateCode(String validateCode,String phoneNo,DynaBean subVoucherModel) {
        String validateCodeType = "PHONE";
        String userId = SecurityUserHolder.getCurrentUser().getUserId();
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE,3);
        Date expirationTime = now.getTime();
        DynaBean randomNumberModel = new DynaBean("JE_CORE_RANDOMNUM",true);
        HashMap<String, Object> rowProperties = new HashMap<>();
        rowProperties.put("RANDOMNUM_YZM",validateCode);
        rowProperties.put("RANDOMNUM_ZH",userId);
        rowProperties.put("RANDOMNUM_SXSJ", DateUtils.formatDateTime(expirationTime));
        rowProperties.put("RANDOMNUM_TYPE",validateCodeType);
        rowProperties.put("RANDOMNUM_CZ","ACTIVE_VOUCHER");
        rowProperties.put("SY_STATUS",true);
        // RANDOMNUM_BUNO holds the sub-voucher code; verifyTheValidateCode filters on it so a code
        // sent for one voucher cannot verify another.
        rowProperties.put("RANDOMNUM_BUNO",subVoucherModel.getStr("ITEM_NO"));
        randomNumberModel.setBeanValues(rowProperties);
        randomNumberModel.set("$TABLE_CODE$","JE_CORE_RANDOMNUM");
        serviceTemplate.buildModelCreateInfo(randomNumberModel);
        serviceTemplate.insert(randomNumberModel);
        return randomNumberModel.getPkValue();
    }

    /**
     * 校验keycode
     * */
    public boolean checkKeyCode(String keyCode, String subVoucherNo) {
        // True only when a single row has both this ITEM_NO and this key code.
        long countResult = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM"," AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'" +
                "  AND ITEM_KEYCODE = '" + escapeSql(keyCode) + "'");
        if (countResult <= 0) {
            return false;
        }
        return true;
    }

    /**
     * 校验手机号
     * */
    public boolean checkPhoneNo(String phoneNo,String subVoucherNo) {
        // True only when a single row has both this phone and this ITEM_NO.
        long countResult = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM"," AND ITEM_PHONE_NO = '" + escapeSql(phoneNo) + "'" +
                " AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'");
        if (countResult <= 0) {
            return false;
        }
        return true;
    }

    /**
     * 依据子券编号绑定的套餐清单
     * */
    public JSONArray queryBindingProduct(String subVoucherNo) {
        // Resolves the main voucher from the code, lists its JE_VOUCHER_PRODUCT rows and merges
        // each one with its product. The JSON keys built here are the ones createOrder reads back.
        JSONArray result = new JSONArray();
        DynaBean mainVoucherModel = getMainVoucherBySubVoucherNo(subVoucherNo);
        List<DynaBean> bindingProducts = serviceTemplate.selectList("JE_VOUCHER_PRODUCT",
                " AND JE_SAAS_VOUCHER_ID = '" + mainVoucherModel.getPkValue() + "'");
        for (DynaBean bindingProduct : bindingProducts) {
            String productId = bindingProduct.getStr("JE_SAAS_CP_ID");
            DynaBean productModel = productService.getProductById(productId);
            String imageCover = productModel.getStr("CP_TB");
            String productName = productModel.getStr("CP_MC");
            String productDescription = "";
            // The unit price comes from the product's CP_MONEY, while productPrice and
            // discountPrice come from the binding row.
            double productUnitPrice = productModel.getDouble("CP_MONEY");
            int timeLength = bindingProduct.getInt("PRODUCT_TIMELENGTH");
            String timeLengthUnitName = bindingProduct.getStr("PRODUCT_SCDWMC");
            String timeLengthUnitCode = bindingProduct.getStr("PRODUCT_SCDW");
            int amount = bindingProduct.getInt("PRODUCT_AMOUNT");
            String productPayType = productModel.getStr("CP_CPTYPE_CODE");
            String chargeType = productModel.getStr("CP_SFLX_CODE");
            double productPrice = bindingProduct.getDouble("PRODUCT_PRICE");
            double discountPrice = bindingProduct.getDouble("PRODUCT_DISCOUNT_PRICE");
            String schemeId = bindingProduct.getStr("JE_PRICE_STRAGEGY_ID");
            // CRM items describe their duration, e.g. 3 and 年 give "有效时长    3年"; MENUP items
            // describe head count, e.g. "使用人数    20人"; other types get an empty description.
            if (productPayType.equals("CRM")) {
                productDescription = "有效时长" + "    " + timeLength + timeLengthUnitName;
            } else if (productPayType.equals("MENUP")) {
                productDescription = "使用人数" + "    " + amount + "人";
            }
            double coefficient = bindingProduct.getDouble("PRODUCT_COEFFICIENT");
            String productUnit = bindingProduct.getStr("PRODUCT_CPJJDW");
            JSONObject object = new JSONObject();
            object.put("imageCover",imageCover);
            object.put("productName",productName);
            object.put("productDesp",productDescription);
            object.put("timeLength",timeLength);
            object.put("timeLengthUnitCode",timeLengthUnitCode);
            object.put("productId",productId);
            object.put("productPayType",productPayType);
            object.put("chargeType",chargeType);
            object.put("productPrice",productPrice);
            object.put("discountPrice",discountPrice);
            object.put("productUnitPrice",productUnitPrice);
            object.put("amount",amount);
            object.put("coefficient",coefficient);
            object.put("schemeId",schemeId);
            object.put("productUnit",productUnit);
            object.put("timeLengthUnitName",timeLengthUnitName);
            result.add(object);
        }
        return result;
    }

    /**
     * 该方法依据子券ID获取主券信息
     * */
    public DynaBean getMainVoucherBySubId(String subVoucherId) {
        // Looks up by primary key; getMainVoucherBySubVoucherNo does the same starting from the
        // code.
        DynaBean subVoucher = serviceTemplate.selectOneByPk("JE_SAAS_VOUCHER_ITEM",subVoucherId);
        String mainVoucherId = subVoucher.getStr("JE_SAAS_VOUCHER_ID");
        return getVoucherById(mainVoucherId);
    }

    public DynaBean getSubVoucherByNo(String subVoucherNo) {
        // Matches by code regardless of activation or enable state.
        return serviceTemplate.selectOne("JE_SAAS_VOUCHER_ITEM"," AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'");
    }

    /**
     * 依据子券兑换码获取主券信息
     * */
    public DynaBean getMainVoucherBySubVoucherNo(String subVoucherNo) {
        DynaBean subVoucher = getSubVoucherByNo(subVoucherNo);
        String mainVoucherId = subVoucher.getStr("JE_SAAS_VOUCHER_ID");
        DynaBean mainVoucher = getMainVoucherById(mainVoucherId);
        return mainVoucher;
    }

    public DynaBean getMainVoucherById(String mainVoucherId) {
        return serviceTemplate.selectOneByPk("JE_SAAS_VOUCHER",mainVoucherId);
    }

    /**
     * Activates a code in this order: build the order, mark the sub-voucher, record the payment,
     * then per order item write a purchase record and install the product, and finally update
     * purchase counts. createOrder reads the tenant from the sub-voucher's JE_SAAS_YH_ID, so
     * useSubVoucher must have run first.
     */
    public void activeSubVoucher(String subVoucherNo) {
        DynaBean subVoucherModel = getSubVoucherByNo(subVoucherNo);
        JSONArray bindingProducts = queryBindingProduct(subVoucherNo);
        //渠道下单
        DynaBean orderModel = createOrder(bindingProducts,subVoucherModel);
        String orderId = orderModel.getStr("JE_PAY_ORDER_ID");
        subVoucherModel.setStr("JE_PAY_ORDER_ID",orderModel.getStr("JE_PAY_ORDER_ID"));
        subVoucherModel.setStr("ITEM_ORDER_NO",orderModel.getStr("ORDER_NO"));
        // Setting ITEM_JHZT to "1" makes checkSubVoucherNo answer 702 for this code and stops
        // sendValidateCode from matching it.
        subVoucherModel.setStr("ITEM_JHZT","1");
        subVoucherModel.setStr("ITEM_ACTIVE_DATE", DateUtils.formatDate(new Date(),"yyyy-MM-dd"));
        subVoucherModel.set("$TABLE_CODE$","JE_SAAS_VOUCHER_ITEM");
        subVoucherModel.set("$PK_CODE$", "JE_SAAS_VOUCHER_ITEM_ID");
        serviceTemplate.buildModelModifyInfo(subVoucherModel);
        serviceTemplate.update(subVoucherModel);
        //生成收支记录
        double payAmount = orderModel.getDouble("ORDER_PAYMENT");
        insertTradeRecord(orderModel,new Date(),payAmount);
        //新增购买记录
        List<DynaBean> orderItems = billService.queryOrderItems(orderId);
        for (DynaBean orderItem : orderItems) {
            // The purchase record is written before the install check, so it is added even for
            // items that are then skipped.
            billService.insertPurchaseRecord(orderItem);
            //安装
            String productId = orderItem.getStr("JE_SAAS_CP_ID");
            // setupProduct receives the current user's tenant, while the order used the
            // sub-voucher's JE_SAAS_YH_ID. useSubVoucher sets the latter from the current user, so
            // the two agree within one session.
            String tenantId = SecurityUserHolder.getCurrentUser().getZhId();
            String orderItemId = orderItem.getStr("JE_PAY_ORDERITEM_ID");
            boolean isExistInstallRecord = billService.checkExistInstallRecord(productId, orderId,orderItemId);
            // An existing install record for the same product, order and item skips setup, so
            // reprocessing an item does not install it twice.
            if (isExistInstallRecord) continue;
            billService.saveInstallRecord(productId, orderId,orderItemId);
            // The limit defaults to 0 when the item has none.
            int limitNumbersInput = orderItem.getInt("ORDERITEM_LIMIT_NUMBERS", 0);
            int timeLength = orderItem.getInt("ORDERITEM_TIMELENGTH");
            String timeLengthUnit = orderItem.getStr("ORDERITEM_SCDW");
            // "5" is the code disassemblyTimeLengthAndUnit assigns to 日. The factor from
            // convertUnits is multiplied by the length and rounded, e.g. 2 × 1.26 = 2.52 gives 3
            // days.
            int days = (int) Math.round(billService.convertUnits("5",timeLengthUnit) * timeLength);
            productService.setupProduct(productId, tenantId, days,limitNumbersInput);
        }
        //更新购买次数
        billService.updatePurchaseNum(orderModel);
    }

    /**
     * 生成收支记录
     * */
    public void insertTradeRecord(DynaBean orderModel,Date paymentAddTime,double amount) {
        // Writes one successful income row ("20"/"收益", status "10"/"成功", source "4"), linked to
        // the order by both ORDER_NO and primary key. The amount is taken from the caller rather
        // than from the order.
        HashMap<String, Object> paymentProperties = new HashMap<>();
        paymentProperties.put("PAYMENT_ADDTIME",DateUtils.formatDateTime(paymentAddTime));
        paymentProperties.put("PAYMENT_PAYTYPE_NAME","收益");
        paymentProperties.put("PAYMENT_PAYTYPE_CODE", "20");
        paymentProperties.put("PAYMENT_AMOUNT",amount);
        paymentProperties.put("PAYMENT_PAYSTATUS_NAME","成功");
        paymentProperties.put("PAYMENT_PAYSTATUS_CODE", "10");
        paymentProperties.put("PAYMENT_ORDERNO",orderModel.getStr("ORDER_NO"));
        paymentProperties.put("JE_PAY_ORDER_ID",orderModel.getPkValue());
        paymentProperties.put("PAYMENT_NO",billService.generatePaymentNo());
        paymentProperties.put("PAYMENT_FROM", "4");
        DynaBean payment = new DynaBean("JE_PAY_PAYMENT",true);
        payment.setBeanValues(paymentProperties);
        payment.set("$TABLE_CODE$","JE_PAY_PAYMENT");
        serviceTemplate.buildModelCreateInfo(payment);
        serviceTemplate.insert(payment);
    }

    /**
     * Creates a paid offline order of the 兑换码 class plus one item per bound product, and returns
     * the inserted order.
     */
    private DynaBean createOrder(JSONArray bindingProducts,DynaBean subVoucher) {
        String orderSerialNo = billService.generateOrderSerialNo();
        // The tenant comes from the sub-voucher, not the current user, and an account must exist
        // for it because getPkValue is called on the lookup directly.
        String tenantId = subVoucher.getStr("JE_SAAS_YH_ID");
        String subVoucherNo = subVoucher.getStr("ITEM_NO");
        String accountId = accountService.getAccountInfo(tenantId).getPkValue();
        String billType = "10";
        String billTypeName = "企业购买";
        String payTypeName = "线下支付";
        String payTypeCode = "40";
        String billStatus = "30";
        String billStatusName = "已支付";
        String orderClassifyCode = "30";
        String orderClassifyName = "兑换码";
        double totalFee = 0.00;
        double totalPayment = 0.00;
        // Totals are plain sums: items of 100/80 and 50/50 (price/discount) give ORDER_TOTALFEE
        // 150 and ORDER_PAYMENT 130. An empty list yields zero totals, ORDER_ITEMNUM 0 and no
        // items.
        for (int i = 0; i < bindingProducts.size(); i++) {
            JSONObject bindingProduct = bindingProducts.getJSONObject(i);
            double productPrice = bindingProduct.getDouble("productPrice");
            double discountPrice = bindingProduct.getDouble("discountPrice");
            totalFee += productPrice;
            totalPayment += discountPrice;
        }
        HashMap<String, Object> orderProperties = new HashMap<>();
        orderProperties.put("ORDER_NO",orderSerialNo);
        orderProperties.put("JE_PAY_ACCOUNT_ID",accountId);
        orderProperties.put("JE_SAAS_YH_ID",tenantId);
        orderProperties.put("ORDER_TYPE_NAME",billTypeName);
        orderProperties.put("ORDER_TYPE_CODE",billType);
        orderProperties.put("ORDER_PAYTYPE_NAME",payTypeName);
        orderProperties.put("ORDER_PAYTYPE_CODE",payTypeCode);
        orderProperties.put("ORDER_STATUS_NAME",billStatusName);
        orderProperties.put("ORDER_STATUS_CODE",billStatus);
        orderProperties.put("ORDER_VERSION","1");
        orderProperties.put("ORDER_CLASSIFY_CODE",orderClassifyCode);
        orderProperties.put("ORDER_CLASSIFY_NAME",orderClassifyName);
        orderProperties.put("ORDER_TOTALFEE",totalFee);
        orderProperties.put("ORDER_PAYMENT",totalPayment);
        // Creation, payment and end times are all set to the current moment, since the order
        // counts as paid on creation.
        orderProperties.put("ORDER_CREATETIME",DateUtils.formatDateTime(new Date()));
        orderProperties.put("ORDER_PAYTIME",DateUtils.formatDateTime(new Date()));
        orderProperties.put("ORDER_ENDTIME",DateUtils.formatDateTime(new Date()));
        orderProperties.put("ORDER_ITEMNUM",bindingProducts.size());
        orderProperties.put("ORDER_SUBVOUCHER_NO",subVoucherNo);
        DynaBean orderVo = new DynaBean("JE_PAY_ORDER",true);
        orderVo.setBeanValues(orderProperties);
        orderVo.set("$TABLE_CODE$","JE_PAY_ORDER");
        serviceTemplate.buildModelCreateInfo(orderVo);
        DynaBean insertedOrder = serviceTemplate.insert(orderVo);
        for (int i = 0; i < bindingProducts.size(); i++) {
            JSONObject bindingProduct = bindingProducts.getJSONObject(i);
            String productId = bindingProduct.getString("productId");
            String productName = bindingProduct.getString("productName");
            double productPrice = bindingProduct.getDouble("productPrice");
            double discountPrice = bindingProduct.getDouble("discountPrice");
            double productUnitPrice = bindingProduct.getDouble("productUnitPrice");
            int timeLength = bindingProduct.getInt("timeLength");
            int amount = bindingProduct.getInt("amount");
            double discount = bindingProduct.getDouble("coefficient");
            String stragegyId = bindingProduct.getString("schemeId");
            String productUnit = bindingProduct.getString("productUnit");
            String timeLengthUnit = bindingProduct.getString("timeLengthUnitCode");
            String timeLengthUnitName = bindingProduct.getString("timeLengthUnitName");
            String productPaymentTypeCode = bindingProduct.getString("productPayType");
            HashMap<String, Object> orderItemProperties = new HashMap<>();
            orderItemProperties.put("ORDERITEM_ORDERNO",orderSerialNo);
            orderItemProperties.put("JE_SAAS_CP_ID",productId);
            orderItemProperties.put("ORDERITEM_CPNAME",productName);
            orderItemProperties.put("ORDERITEM_SALEPRICE",productPrice);
            orderItemProperties.put("ORDERITEM_PAYMENT",discountPrice);
            // The invoice amount equals the discounted price and the refund starts at zero.
            orderItemProperties.put("ORDERITEM_INVOICE",discountPrice);
            orderItemProperties.put("ORDERITEM_REFOUND",0.00);
            orderItemProperties.put("ORDERITEM_UNIT_PRICE",productUnitPrice);
            orderItemProperties.put("ORDERITEM_TIMELENGTH",timeLength);
            orderItemProperties.put("ORDERITEM_DISCOUNT",discount);
            orderItemProperties.put("ORDERITEM_LIMIT_NUMBERS",amount);
            orderItemProperties.put("JE_PRICE_STRAGEGY_ID",stragegyId);
            orderItemProperties.put("ORDERITEM_CPJJDW",productUnit);
            orderItemProperties.put("ORDERITEM_SCDW",timeLengthUnit);
            orderItemProperties.put("ORDERITEM_SCDWMC",timeLengthUnitName);
            orderItemProperties.put("ORDERITEM_CPTYPE_CODE",productPaymentTypeCode);
            // The order id is read from orderVo after its insert, so the items depend on that
            // insert having filled JE_PAY_ORDER_ID on the bean.
            orderItemProperties.put("JE_PAY_ORDER_ID",orderVo.getStr("JE_PAY_ORDER_ID"));
            DynaBean orderItemVo = new DynaBean("JE_PAY_ORDERITEM",true);
            orderItemVo.setBeanValues(orderItemProperties);
            orderItemVo.set("$TABLE_CODE$","JE_PAY_ORDERITEM");
            serviceTemplate.buildModelCreateInfo(orderItemVo);
            serviceTemplate.insert(orderItemVo);
        }
        return insertedOrder;
    }

    public void useSubVoucher(String subVoucherNo) {
        // Claims the code for the current tenant by setting ITEM_SFDJH to "1" and copying the
        // tenant id and company name. Activation state is left unchanged; activeSubVoucher later
        // reads JE_SAAS_YH_ID from here.
        String tenantId = SecurityUserHolder.getCurrentUser().getZhId();
        DynaBean tenantModel = serviceTemplate.selectOneByPk("JE_SAAS_YH",tenantId);
        DynaBean subVoucher = getSubVoucherByNo(subVoucherNo);
        subVoucher.setStr("ITEM_SFDJH","1");
        subVoucher.setStr("JE_SAAS_YH_ID",tenantId);
        subVoucher.setStr("ITEM_GSMC",tenantModel.getStr("YH_GSMC"));
        subVoucher.set("$PK_CODE$","JE_SAAS_VOUCHER_ITEM_ID");
        subVoucher.set("$TABLE_CODE$","JE_SAAS_VOUCHER_ITEM");
        serviceTemplate.buildModelModifyInfo(subVoucher);
        serviceTemplate.update(subVoucher);
    }

    public String getBindingPhoneNo(String subVoucherNo) {
        // Reads the phone whatever the activation or enable state, unlike sendValidateCode.
        DynaBean subVoucher = serviceTemplate.selectOne("JE_SAAS_VOUCHER_ITEM"," AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'");
        return subVoucher.getStr("ITEM_PHONE_NO");
    }

    /**
     * Returns true when the product is not yet bound to this main voucher, and false for a
     * duplicate.
     */
    public boolean checkBeforeCreateVoucherProduct(String productId,String mainVoucherId) {
        long countResult = serviceTemplate.selectCount("JE_VOUCHER_PRODUCT"," AND JE_SAAS_CP_ID = '" + escapeSql(productId) + "'"
                + " AND JE_SAAS_VOUCHER_ID = '" + escapeSql(mainVoucherId) + "'");
        if (countResult > 0) {
            return false;
        }
        return true;
    }
}
