package com.pelvaren.stub;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * tofly-base 的替身（stand-in）：平台基础服务不在本项目中，这里只提供授权服务的 Feign 客户端调用的接口。
 * 用户来自 users.json，保存在内存中并随调用更新；端口默认 9001，可用 --server.port 指定。
 */
@SpringBootApplication
@RestController
public class ToflyBaseStub {

    private static final Logger log = LoggerFactory.getLogger(ToflyBaseStub.class);

    /** 用户名 -> UserInfo（sysUser、roles、permissions） */
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();

    /** 用户名 -> 最近一次登录成功的时间 */
    private final Map<String, Long> loginTimes = new ConcurrentHashMap<>();

    /** 收到的操作日志 */
    private final List<Map<String, Object>> logs = new java.util.concurrent.CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public ToflyBaseStub(ObjectMapper objectMapper) throws IOException {
        List<Map<String, Object>> list = objectMapper.readValue(new ClassPathResource("users.json").getInputStream(), List.class);
        list.forEach(info -> users.put((String) sysUser(info).get("username"), info));
    }

    public static void main(String[] args) {
        new SpringApplicationBuilder(ToflyBaseStub.class).properties("server.port=9001").run(args);
    }

    @GetMapping("/user/info/{username}")
    public Map<String, Object> info(@PathVariable String username, @RequestHeader String from) {
        log.info("GET /user/info/{} from={} -> {}", username, from, users.containsKey(username) ? "found" : "unknown");
        return result(users.get(username));
    }

    @PostMapping("/user/info/update")
    public Map<String, Object> update(@RequestBody Map<String, Object> user, @RequestHeader String from) {
        log.info("POST /user/info/update from={} body={}", from, user);
        for (Map<String, Object> info : users.values()) {
            Map<String, Object> sysUser = sysUser(info);
            if (Objects.equals(String.valueOf(sysUser.get("id")), String.valueOf(user.get("id")))) {
                user.forEach((key, value) -> {
                    if (value != null) {
                        sysUser.put(key, value);
                    }
                });
                if (user.get("lastIp") != null) {
                    loginTimes.put((String) sysUser.get("username"), System.currentTimeMillis());
                }
                return result(true);
            }
        }
        return result(false);
    }

    @PutMapping("/log/updateUserOperationTime")
    public Map<String, Object> updateUserOperationTime(@RequestParam String username) {
        Long since = loginTimes.remove(username);
        long seconds = since == null ? 0 : (System.currentTimeMillis() - since) / 1000;
        log.info("PUT /log/updateUserOperationTime username={} session={}s", username, seconds);
        return result(true);
    }

    @PostMapping("/log/save")
    public Map<String, Object> saveLog(@RequestBody Map<String, Object> sysLog, @RequestHeader String from) {
        logs.add(sysLog);
        log.info("POST /log/save from={} log#{}={}", from, logs.size(), sysLog);
        return result(true);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sysUser(Map<String, Object> info) {
        return (Map<String, Object>) info.get("sysUser");
    }

    private static Map<String, Object> result(Object result) {
        Map<String, Object> respone = new HashMap<>();
        respone.put("code", result == null ? 0 : 1);
        respone.put("result", result);
        return respone;
    }
}
