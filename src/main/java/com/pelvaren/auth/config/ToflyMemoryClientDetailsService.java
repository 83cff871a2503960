package com.pelvaren.auth.config;

import org.springframework.security.oauth2.provider.client.InMemoryClientDetailsService;

/**
 * 内存方式保存的客户端信息
 */
public class ToflyMemoryClientDetailsService extends InMemoryClientDetailsService {
}
