package com.je.saas.service;

import org.springframework.stereotype.Service;

/**
 * SaaS 管理服务
 */
@Service
public class SaasManager {
}
