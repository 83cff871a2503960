package com.pelvaren.common.oauth.compent;

import org.springframework.security.oauth2.provider.error.DefaultWebResponseExceptionTranslator;

/**
 * OAuth2 异常转换：将认证中的异常转为 OAuth2 的错误响应
 */
public class ToflyWebResponseExceptionTranslator extends DefaultWebResponseExceptionTranslator {
}
