/*
 * Looks up user names by IP and MAC address asynchronously, putting a Guava cache in front of
 * UserService. Each call to findUserNameByIpAndMac submits a task to a thread pool. The task asks
 * the cache, and on a miss the cache calls UserService and stores the answer wrapped in an
 * Optional. The caller's callback then runs on the pool thread. init must run before any lookup,
 * because it creates both the pool and the cache from IMCConfig.
 */
package com.hp.magellan.imc;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.hp.magellan.api.imc.UserCacheService;
import com.hp.magellan.api.imc.UserService;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("imcUserCache")
public class IMCUserCache implements UserCacheService{

    private static final Logger log = LoggerFactory.getLogger(IMCUserCache.class);

    @Autowired
    private UserService userService;

    /**
     * Guava caches do not hold null values, so absent stands for a lookup that found no user. It
     * is cached and expires like any other result.
     */
    private Cache<IpMacPair, Optional<String>> cache;

    private ExecutorService pool;

    @PostConstruct
    public void init() {
        // Threads are created on demand. stop calls shutdown, which rejects new tasks but lets
        // already submitted ones run.
        pool = Executors.newCachedThreadPool();

        // The size limit and TTL are read once here, so later IMCConfig changes do not affect this
        // cache.
        cache = CacheBuilder.newBuilder().
                maximumSize(IMCConfig.maxCacheSize()).
                expireAfterWrite(IMCConfig.entryTTL(), TimeUnit.SECONDS).
                build();
    }

    @PreDestroy
    public void stop() {
        pool.shutdown();
    }
    @Override
    public void findUserNameByIpAndMac(final IpAddress ipAddress, final MacAddress macAddress,
                                       final AsyncDoneCallback<Optional<String>> asyncDone) {
        final IpMacPair ipMacPair = new IpMacPair(ipAddress, macAddress);
        Future<Optional<String>> result = pool.submit(
            new Callable<Optional<String>>() {
                public Optional<String> call()  {
                    // Stays null if the loader fails, and in that case the callback receives null
                    // rather than an Optional.
                    Optional<String> username = null;
                    try {
                        //Attempt to retrieve username from cache - if it isn't there, invoke callback
                        username = cache.get(ipMacPair, new Callable<Optional<String>>() {

                            @Override
                            public Optional<String> call() {
                                log.info("find user from IMC");
                                String username = userService.findUserNameByIpAddressAndMac(ipAddress, macAddress);
                                return Optional.fromNullable(username);
                            }
                        });
                    } catch (ExecutionException | UncheckedExecutionException e) {
                        log.error("Error while retrieving username from IMC.", e);
                    }
                    // Runs on the pool thread after both success and failure, so the callback must
                    // not assume it is on the caller's thread.
                    asyncDone.onDone(username);
                    return username;
                }
            });
        if (result == null) {
            log.error("IMC thread returned null.");
        }
    }
}
