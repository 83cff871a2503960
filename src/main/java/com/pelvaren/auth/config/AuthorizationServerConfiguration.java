/*
 * Configures the OAuth2 authorization server. It registers a single in-memory client, lets clients
 * authenticate with form parameters, and requires an authenticated caller for token checks. Tokens
 * are stored in Redis under a fixed prefix and enriched with user details taken from the
 * principal. The token services built here share one store and one enhancer, which the endpoints
 * also use together with the injected authentication manager and user details service. Access
 * tokens are issued without expiry, and refresh tokens are kept and reused.
 */
package com.pelvaren.auth.config;

import com.baomidou.mybatisplus.core.toolkit.ObjectUtils;
import com.pelvaren.common.oauth.auth.ToflyUser;
import com.pelvaren.common.oauth.compent.ToflyWebResponseExceptionTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.redis.RedisTokenStore;

@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfiguration extends AuthorizationServerConfigurerAdapter {

	private static final Logger log = LoggerFactory.getLogger(AuthorizationServerConfiguration.class);

	private final UserDetailsService userDetailsService;

	private final RedisConnectionFactory redisConnectionFactory;

	private final AuthenticationManager authenticationManager;

	/**
	 * Every client lookup goes to this one map, so any client id other than the one stored here is
	 * unknown.
	 */
	@Override
	public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
		//配置登录的客户端，使用内存的方式配置一个客户端
		ToflyMemoryClientDetailsService clientDetailsService = new ToflyMemoryClientDetailsService();
		//创建客户端信息
		BaseClientDetails clientDetails = new BaseClientDetails();
		clientDetails.setClientId("tofly");
		//客户端密钥的 BCrypt 散列
		clientDetails.setClientSecret("$2a$10$adZJwgeMh3uu9scwNrFPG.XqTxrVIGvtKZ4lJjilse0ktO4bOZuuS");
		// Each list is built as an anonymous ArrayList subclass filled in its initializer block.
		clientDetails.setScope(new ArrayList<String>(){{add("server");}});
		clientDetails.setAuthorizedGrantTypes(new ArrayList<String>(){
			{
				add("password");
				add("authorization_code");
				add("refresh_token");
				add("client_credentials");
			}
		});
		// The single value "true" in the auto-approve list makes BaseClientDetails approve every
		// scope without a consent step.
		clientDetails.setAutoApproveScopes(new ArrayList<String>(){{add("true");}});

		// The map key must equal the client id set above, because lookups are by client id.
		HashMap<String,ClientDetails> map = new HashMap<>();
		map.put("tofly",clientDetails);

		clientDetailsService.setClientDetailsStore(map);
		clients.withClientDetails(clientDetailsService);
	}

	@Override
	public void configure(AuthorizationServerSecurityConfigurer security) {
    	// Clients may send their id and secret as form parameters, and the check-token endpoint
    	// rejects unauthenticated callers.
    	security.allowFormAuthenticationForClients()
		.checkTokenAccess("isAuthenticated()");
	}

	@Override
	public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
		endpoints.tokenServices(tokenServices());
    	// Both GET and POST are accepted on the token endpoint.
    	endpoints.allowedTokenEndpointRequestMethods(HttpMethod.GET,HttpMethod.POST)
				.tokenStore(tokenStore())
				.tokenEnhancer(tokenEnhancer()).authenticationManager(authenticationManager)
				.userDetailsService(userDetailsService)
				.reuseRefreshTokens(true)
				.exceptionTranslator(new ToflyWebResponseExceptionTranslator());
	}

	/** 保存token信息 */
	@Bean
	public TokenStore tokenStore() {

		// Every key this store writes to Redis starts with the prefix set below.
		RedisTokenStore tokenStore = new RedisTokenStore(redisConnectionFactory);
		//设置token前缀
		tokenStore.setPrefix("tofly_oauth:");
		return tokenStore;
	}

	@Bean
	public TokenEnhancer tokenEnhancer() {

		return (accessToken, authentication) -> {
			final Map<String, Object> additionalInfo = new HashMap<>();
			Authentication userAuthentication = authentication.getUserAuthentication();
			// Client-credentials tokens carry no user authentication, so they get an empty map; in
			// either case the map replaces the token's additional information, which requires the
			// token to be a DefaultOAuth2AccessToken.
			if(ObjectUtils.isNotNull(userAuthentication)) {
				// The principal must be a ToflyUser; any other type throws ClassCastException
				// here.
				ToflyUser user = (ToflyUser) userAuthentication.getPrincipal();
				if(ObjectUtils.isNotNull(user)) {
					// 设置额外用户信息
					additionalInfo.put("license", "tofly java");
					additionalInfo.put("username", user.getUsername());
					additionalInfo.put("id", user.getUserid());
					additionalInfo.put("departmentId",user.getDepartmentId());
					additionalInfo.put("userLevel",user.getUserLevel());
					additionalInfo.put("departmentName",user.getDepartemntName());
					additionalInfo.put("realName",user.getRealName());
					additionalInfo.put("avatar",user.getAvatar());
					additionalInfo.put("parentCompanyId",user.getParentCompanyId());
					additionalInfo.put("parentCompanyName",user.getParentCompanyName());
					additionalInfo.put("companyId",user.getCompanyId());
					additionalInfo.put("companyName",user.getCompanyName());
				}
			}
			((DefaultOAuth2AccessToken) accessToken).setAdditionalInformation(additionalInfo);
			return accessToken;
		};
	}

	@Primary
	@Bean
	public AuthorizationServerTokenServices tokenServices() {
		DefaultTokenServices defaultTokenServices = new DefaultTokenServices();
		//设置token过期时间，-1表示token一直有效
 		defaultTokenServices.setAccessTokenValiditySeconds(-1);
		// DefaultTokenServices sets an expiration only for a positive validity, so access tokens
		// never expire, while refresh tokens last 500 seconds (8 minutes 20 seconds).
		defaultTokenServices.setRefreshTokenValiditySeconds(500);
		defaultTokenServices.setSupportRefreshToken(true);
		//刷新token时复用原有的refreshToken
		defaultTokenServices.setReuseRefreshToken(true);
		// Inside a @Configuration class, these bean-method calls return the same singletons that
		// the endpoints configuration receives.
		defaultTokenServices.setTokenStore(tokenStore());
		defaultTokenServices.setTokenEnhancer(tokenEnhancer());
		return defaultTokenServices;
	}

	/**
	 * Spring supplies all three dependencies through this constructor.
	 */
	public AuthorizationServerConfiguration(final UserDetailsService userDetailsService,
                                            final RedisConnectionFactory redisConnectionFactory,
                                            final AuthenticationManager authenticationManager) {

		this.userDetailsService = userDetailsService;
		this.redisConnectionFactory = redisConnectionFactory;
		this.authenticationManager = authenticationManager;
	}

}
