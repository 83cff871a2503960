/*
 * A Ribbon load-balancer rule that picks one server from the reachable servers. With no reachable
 * servers it returns null, and with exactly one it returns that server. With two or more it
 * prefers the server whose port equals the value stored in Redis under a fixed key, and otherwise
 * makes a random pick. The Redis value operations are injected by Spring.
 */
package com.pelvaren.auth.balance;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancerRule;
import com.netflix.loadbalancer.Server;

import java.util.List;

import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ValueOperations;

/**
 * 自定义负载均衡算法
 */
public class ToflyChooseBalancerRule extends AbstractLoadBalancerRule {

    private static final Logger log = LoggerFactory.getLogger(ToflyChooseBalancerRule.class);

    @Autowired
    private ValueOperations<String,String> valueOperations;
    /**
     * 此方法暂时没有使用到
     * @param clientConfig
     */
    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
    }

    /**
     * Only reachable servers are considered, so the Redis lookup runs only when at least two
     * remain.
     */
    @Override
    public Server choose(Object key) {
        //选择可以使用的实例
        List<Server> reachUpServers =  getLoadBalancer().getReachableServers();
        if(reachUpServers.isEmpty()){
            //如果没有可用的服务器，返回null
            return null;
        }
        if(reachUpServers.size() == 1){
            //如果只剩一台服务器，就返回这台服务器
            return reachUpServers.get(0);
        }
        return myChoose(reachUpServers,key);
    }

    /**
     * 随机选择其中一台服务器
     */
    private Server randomChoose(List<Server> reachUpServers){
        //随机选择一个服务器
       int randomIndex =  RandomUtils.nextInt(reachUpServers.size());
       return reachUpServers.get(randomIndex);
    }

    /**
     * 优先选择端口与redis中记录一致的服务器，否则随机选择
     */
    private Server myChoose(List<Server> reachUpServers,Object key){
        // The key holds a port number as text; when the key is absent, get returns null and the
        // matching loop is skipped.
        String port = valueOperations.get("loginLockNew");
        log.info("从redis中获取到project:{}",port);
        if(port != null){
            for(Server server:reachUpServers){
                // getPort returns an int, so the parsed Integer is unboxed and compared
                // numerically; the first matching server in list order wins.
                if(server.getPort() == Integer.valueOf(port)){
                    return server;
                }
            }
        }

        // This line is reached when no port is stored or no reachable server uses it, for example
        // a stored 8081 with servers on 8080 and 8082.
        return randomChoose(reachUpServers);
    }
}
