/*
 * Reads products and price strategies, and opens or extends a tenant's product. setupProduct
 * inserts a JE_SAAS_YHCP row, or updates the existing one, with the end date and user limit,
 * stamping the audit fields first.
 */
package com.je.shoppingmall.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.bean.DynaBean;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 产品、价格策略与租户产品
 */
@Service
public class ProductService {
	@Autowired
	protected PCDynaServiceTemplate serviceTemplate;

	public DynaBean getProductById(String productId) {
		// Returns null when no product has that id.
		return serviceTemplate.selectOneByPk("JE_SAAS_CP", productId);
	}

	/**
	 * 产品自己的价格策略
	 */
	public List<DynaBean> queryProductDiscount(DynaBean product) {
		// Shortest TIME_LENGTH first.
		return serviceTemplate.selectList("JE_PRICE_STRAGEGY", " AND JE_SAAS_CP_ID = ? order by TIME_LENGTH", product.getPkValue());
	}

	/**
	 * 按人数计价、人数范围包含 people 的价格策略
	 */
	public List<DynaBean> queryPeopleDiscount(int people) {
		// Both bounds are inclusive, so 10 people match MIN 1 and MAX 10.
		return serviceTemplate.selectList("JE_PRICE_STRAGEGY", " AND PEOPLE_MIN <= ? AND PEOPLE_MAX >= ? order by TIME_LENGTH", people, people);
	}

	/**
	 * 为租户开通产品：在未到期的期限上（已过期则从今天起）再加 days 天，可用人数为 limitNumbers
	 */
	public void setupProduct(String productId, String tenantId, int days, int limitNumbers) {
		// Only the first matching row is used because selectOne adds limit 1.
		DynaBean tenantProduct = serviceTemplate.selectOne("JE_SAAS_YHCP", " AND JE_SAAS_CP_ID = ? AND JE_SAAS_YH_ID = ?", productId, tenantId);
		LocalDate today = LocalDate.now();
		if (tenantProduct == null) {
			tenantProduct = new DynaBean("JE_SAAS_YHCP", true);
			tenantProduct.set("JE_SAAS_CP_ID", productId);
			tenantProduct.set("JE_SAAS_YH_ID", tenantId);
			// The new end date is days after today, so 30 ends thirty days from now.
			tenantProduct.set("YHCP_ENDDATE", Date.valueOf(today.plusDays(days)));
			tenantProduct.set("YHCP_LIMIT_NUMBERS", limitNumbers);
			serviceTemplate.buildModelCreateInfo(tenantProduct);
			serviceTemplate.insert(tenantProduct);
			return;
		}
		// Existing rows must hold a non-null end date that is read back as java.sql.Date.
		LocalDate endDate = ((Date) tenantProduct.get("YHCP_ENDDATE")).toLocalDate();
		// An end date 10 days ahead plus 30 gives 40 days ahead. An end date of today or earlier
		// restarts from today, giving today plus 30.
		tenantProduct.set("YHCP_ENDDATE", Date.valueOf((endDate.isAfter(today) ? endDate : today).plusDays(days)));
		// The user limit is replaced, not added to.
		tenantProduct.set("YHCP_LIMIT_NUMBERS", limitNumbers);
		serviceTemplate.buildModelModifyInfo(tenantProduct);
		serviceTemplate.update(tenantProduct);
	}
}
