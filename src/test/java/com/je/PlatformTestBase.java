package com.je;

import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.rbac.model.EndUser;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The program as it starts, on the database je_saas_test, with the WeChat Pay stand-in of stubs/.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/je_saas_test?createDatabaseIfNotExist=true",
		"je.webroot=target/webroot",
		"sysvar.WX_PAY_UNIFIEDORDER_URL=http://127.0.0.1:${local.server.port}/stub/wxpay/pay/unifiedorder",
		"sysvar.WX_PAY_APPID=wx-test-app", "sysvar.WX_PAY_MCH_ID=test-mch", "sysvar.WX_PAY_KEY=test-key",
		"sysvar.ALI_PAY_PARTNER=test-partner", "sysvar.ALI_PAY_SELLER_ID=test-seller", "sysvar.ALI_PAY_KEY=test-key"})
public abstract class PlatformTestBase {
	@Autowired
	protected JdbcTemplate jdbc;

	@AfterEach
	void signOut() {
		SecurityUserHolder.setCurrentUser(null);
	}

	/** Signs in an admin of a new tenant, as the sign-in of a request would, and returns the tenant id. */
	protected String signInNewTenant(boolean saasAdmin) {
		String tenantId = JEUUID.uuid();
		jdbc.update("insert into JE_SAAS_YH (JE_SAAS_YH_ID, YH_GSMC, YH_LXR, YH_LXDH) values (?, '测试公司', '李四', '13800000000')", tenantId);
		SecurityUserHolder.setCurrentUser(new EndUser("user-" + tenantId, "李四", "g1", "集团", tenantId, saasAdmin));
		return tenantId;
	}
}
