// Stand-in for the platform's ZKFactory: one started Curator client per ZooKeeper host list; the path of a
// connect string (as "/kd" in "127.0.0.1:2181/kd") is the platform's root prefix.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZKFactory {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String connectString) {
        return CLIENTS.computeIfAbsent(hosts(connectString), hosts -> {
            CuratorFramework client = CuratorFrameworkFactory.newClient(hosts, new ExponentialBackoffRetry(1000, 3));
            client.start();
            return client;
        });
    }

    public static String getZkRootPath(String connectString) {
        int slash = connectString.indexOf('/');
        return slash < 0 ? "" : connectString.substring(slash);
    }

    private static String hosts(String connectString) {
        int slash = connectString.indexOf('/');
        return slash < 0 ? connectString : connectString.substring(0, slash);
    }
}
