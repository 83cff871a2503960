/*
 * Listens for Redis key-expiry events. When an expired key has a companion entry, named after the
 * key with "_2" appended and holding a username, it asks the login service client to update that
 * user's operation time and then deletes the companion entry. The parent listener is registered on
 * the container passed to the constructor, and the Redis template and login client are injected
 * afterwards by Spring.
 */
package com.pelvaren.auth.callback;

import com.pelvaren.auth.feign.BaseUserLoginService;
import com.pelvaren.common.core.entity.ResultRespone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.KeyExpirationEventMessageListener;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.util.StringUtils;

public class RedisKeyExpirationListerner extends KeyExpirationEventMessageListener {

    private static final Logger log = LoggerFactory.getLogger(RedisKeyExpirationListerner.class);
    /**
     * Creates new listener for {@code __keyevent@*__:expired} messages.
     *
     * @param listenerContainer must not be {@literal null}.
     */
    public RedisKeyExpirationListerner(RedisMessageListenerContainer listenerContainer) {
        super(listenerContainer);
    }

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private BaseUserLoginService baseUserLoginService;
    /**
     * 监听redis过期key
     * @param message
     * @param pattern
     */
    @Override
    public void onMessage(Message message, byte[] pattern) {
        // message.toString() yields the name of the expired key, from which the companion key is
        // built.
        String keyExpira = message.toString();
        log.info("keyExpira======>>>>>>{}"+keyExpira);
        //过期key对应的无时间登录信息，key为过期key加"_2"
        String key = keyExpira+"_2";
        Boolean aBoolean = redisTemplate.hasKey(key);
        // hasKey returns a boxed Boolean, so null is checked before unboxing.
        if(null != aBoolean && aBoolean){
            String username = (String)redisTemplate.opsForValue().get(key);
            // A null or empty username skips both the update call and the deletion of the
            // companion key.
            if(!StringUtils.isEmpty(username)){
                // The update runs before the delete, so if the remote call throws, the companion
                // key stays in Redis.
                log.info("计算当前用户登录时长{}",username);
                //更新当前登录时长
                ResultRespone<Boolean> booleanResultRespone = baseUserLoginService.updateUserOperationTime(username);
                //删除当前key
                redisTemplate.delete(key);
                System.out.println(booleanResultRespone.getResult());
            }
        }

    }
}
