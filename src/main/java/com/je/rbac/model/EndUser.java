/*
 * Immutable record of a signed-in user: id, name, group company id and name, tenant id, and
 * tenant-admin flag. SecurityUserHolder holds it per thread. PCDynaServiceTemplate reads its id
 * and name for the audit columns.
 */
package com.je.rbac.model;

/**
 * 登录用户
 */
public class EndUser {
	private final String userId;
	private final String username;
	private final String jtgsId;
	private final String jtgsMc;
	private final String zhId;
	private final boolean saasAdmin;

	/**
	 * @param jtgsId 集团公司ID
	 * @param jtgsMc 集团公司名称
	 * @param zhId 租户ID
	 * @param saasAdmin 是否租户管理员
	 */
	public EndUser(String userId, String username, String jtgsId, String jtgsMc, String zhId, boolean saasAdmin) {
		this.userId = userId;
		this.username = username;
		this.jtgsId = jtgsId;
		this.jtgsMc = jtgsMc;
		this.zhId = zhId;
		this.saasAdmin = saasAdmin;
	}

	public String getUserId() { return userId; }
	public String getUsername() { return username; }
	public String getJtgsId() { return jtgsId; }
	public String getJtgsMc() { return jtgsMc; }
	public String getZhId() { return zhId; }
	public boolean getSaasAdmin() { return saasAdmin; }
}
