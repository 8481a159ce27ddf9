/*
 * Presents a CuratorFramework that forwards every operation to one client obtained from ZKFactory
 * for the configured connect string. Construction also records that connection's root path in
 * ZookeeperRootPathUtils. ServiceDiscoveryImplWrapper reads that path when it builds its base
 * path, so this client must be created first. Because each call only delegates, state such as
 * started status, namespace and listeners belongs to the wrapped client.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.zk.ZKFactory;

import org.apache.curator.CuratorZookeeperClient;
import org.apache.curator.RetryPolicy;
import org.apache.curator.ensemble.EnsembleProvider;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.WatcherRemoveCuratorFramework;
import org.apache.curator.framework.api.CreateBuilder;
import org.apache.curator.framework.api.CuratorListener;
import org.apache.curator.framework.api.DeleteBuilder;
import org.apache.curator.framework.api.ExistsBuilder;
import org.apache.curator.framework.api.GetACLBuilder;
import org.apache.curator.framework.api.GetChildrenBuilder;
import org.apache.curator.framework.api.GetConfigBuilder;
import org.apache.curator.framework.api.GetDataBuilder;
import org.apache.curator.framework.api.ReconfigBuilder;
import org.apache.curator.framework.api.RemoveWatchesBuilder;
import org.apache.curator.framework.api.SetACLBuilder;
import org.apache.curator.framework.api.SetDataBuilder;
import org.apache.curator.framework.api.SyncBuilder;
import org.apache.curator.framework.api.UnhandledErrorListener;
import org.apache.curator.framework.api.WatchesBuilder;
import org.apache.curator.framework.api.transaction.CuratorMultiTransaction;
import org.apache.curator.framework.api.transaction.CuratorTransaction;
import org.apache.curator.framework.api.transaction.TransactionOp;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.listen.Listenable;
import org.apache.curator.framework.schema.SchemaSet;
import org.apache.curator.framework.state.ConnectionStateErrorPolicy;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.EnsurePath;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.server.quorum.flexible.QuorumVerifier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.zookeeper.ZookeeperProperties;

/**
* @description 服务注册发现zk客户端封装
*/
public class ZookeeperRegistryClient implements CuratorFramework {

	/**
	 * Optional injection: when no EnsembleProvider bean exists, the field stays null.
	 */
	@Autowired(required = false)
    private EnsembleProvider ensembleProvider;

	/**
	 * The wrapped client; it is assigned once in the constructor and used by every overridden
	 * method.
	 */
	private CuratorFramework zkClient;

	public ZookeeperRegistryClient(RetryPolicy retryPolicy, ZookeeperProperties properties) throws Exception{
		CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder();
        if (ensembleProvider != null) {
        	builder.ensembleProvider(ensembleProvider);
        }
        // The delegate is obtained from ZKFactory using the connect string from
        // ZookeeperProperties.
        zkClient = ZKFactory.getZKClient(properties.getConnectString());
        // Stores the root path for this connect string as the static prefix; a later call with
        // another connect string would replace it for all readers.
        ZookeeperRootPathUtils.setZkPrePath(ZKFactory.getZkRootPath(properties.getConnectString()));
        // Waits up to the configured time for a connection; the boolean result is ignored, so a
        // timeout does not stop construction.
        zkClient.blockUntilConnected(properties.getBlockUntilConnectedWait(), properties.getBlockUntilConnectedUnit());
	}

	@Override
	public void start() {
		// Lifecycle calls go straight to the delegate, so isStarted and getState report the
		// wrapped client's state.
		zkClient.start();
	}

	@Override
	public void close() {
		// Closes the delegate itself, which ends its connection for any code holding that object.
		zkClient.close();
	}

	@Override
	public CuratorFrameworkState getState() {
		return zkClient.getState();
	}

	@Override
	public boolean isStarted() {
		return zkClient.isStarted();
	}

	/**
	 * Each builder is created by the wrapped client, so paths given to it resolve under that
	 * client's namespace.
	 */
	@Override
	public CreateBuilder create() {
		return zkClient.create();
	}

	@Override
	public DeleteBuilder delete() {
		return zkClient.delete();
	}

	@Override
	public ExistsBuilder checkExists() {
		return zkClient.checkExists();
	}

	@Override
	public GetDataBuilder getData() {
		return zkClient.getData();
	}

	@Override
	public SetDataBuilder setData() {
		return zkClient.setData();
	}

	@Override
	public GetChildrenBuilder getChildren() {
		return zkClient.getChildren();
	}

	@Override
	public GetACLBuilder getACL() {
		return zkClient.getACL();
	}

	@Override
	public SetACLBuilder setACL() {
		return zkClient.setACL();
	}

	@Override
	public ReconfigBuilder reconfig() {
		return zkClient.reconfig();
	}

	@Override
	public GetConfigBuilder getConfig() {
		return zkClient.getConfig();
	}

	/**
	 * The older inTransaction API and the newer transaction and transactionOp calls are all
	 * forwarded unchanged.
	 */
	@Override
	public CuratorTransaction inTransaction() {
		return zkClient.inTransaction();
	}

	@Override
	public CuratorMultiTransaction transaction() {
		return zkClient.transaction();
	}

	@Override
	public TransactionOp transactionOp() {
		return zkClient.transactionOp();
	}

	@Override
	public void sync(String path, Object backgroundContextObject) {
		// Background sync of a path; the context object is passed back through the delegate's
		// listeners.
		zkClient.sync(path,backgroundContextObject);
	}

	@Override
	public void createContainers(String path) throws Exception {
		// Creates any missing container nodes along the path through the delegate.
		zkClient.createContainers(path);
	}

	@Override
	public SyncBuilder sync() {
		return zkClient.sync();
	}

	@Override
	public RemoveWatchesBuilder watches() {
		return zkClient.watches();
	}

	@Override
	public WatchesBuilder watchers() {
		return zkClient.watchers();
	}

	@Override
	public Listenable<ConnectionStateListener> getConnectionStateListenable() {
		// Listeners added here are registered on the delegate's listenable, not on this wrapper.
		return zkClient.getConnectionStateListenable();
	}

	@Override
	public Listenable<CuratorListener> getCuratorListenable() {
		return zkClient.getCuratorListenable();
	}

	@Override
	public Listenable<UnhandledErrorListener> getUnhandledErrorListenable() {
		return zkClient.getUnhandledErrorListenable();
	}

	@Override
	public CuratorFramework nonNamespaceView() {
		// Namespace views are made by the delegate and wrap it directly, so calls through them no
		// longer pass through this class.
		return zkClient.nonNamespaceView();
	}

	@Override
	public CuratorFramework usingNamespace(String newNamespace) {
		return zkClient.usingNamespace(newNamespace);
	}

	@Override
	public String getNamespace() {
		return zkClient.getNamespace();
	}

	@Override
	public CuratorZookeeperClient getZookeeperClient() {
		// Exposes the delegate's low-level client, which bypasses this wrapper entirely.
		return zkClient.getZookeeperClient();
	}

	@Override
	public EnsurePath newNamespaceAwareEnsurePath(String path) {
		return zkClient.newNamespaceAwareEnsurePath(path);
	}

	@Override
	public void clearWatcherReferences(Watcher watcher) {
		zkClient.clearWatcherReferences(watcher);
	}

	@Override
	public boolean blockUntilConnected(int maxWaitTime, TimeUnit units) throws InterruptedException {
		// Returns false when the wait runs out before a connection is made.
		return zkClient.blockUntilConnected(maxWaitTime,units);
	}

	@Override
	public void blockUntilConnected() throws InterruptedException {
		zkClient.blockUntilConnected();
	}

	/**
	 * The watcher-removing view is created on the delegate, so removing its watchers does not
	 * touch this wrapper.
	 */
	@Override
	public WatcherRemoveCuratorFramework newWatcherRemoveCuratorFramework() {
		return zkClient.newWatcherRemoveCuratorFramework();
	}

	@Override
	public ConnectionStateErrorPolicy getConnectionStateErrorPolicy() {
		return zkClient.getConnectionStateErrorPolicy();
	}

	@Override
	public QuorumVerifier getCurrentConfig() {
		return zkClient.getCurrentConfig();
	}

	@Override
	public SchemaSet getSchemaSet() {
		return zkClient.getSchemaSet();
	}

	@Override
	public CompletableFuture<Void> postSafeNotify(Object monitorHolder) {
		return zkClient.postSafeNotify(monitorHolder);
	}

	@Override
	public CompletableFuture<Void> runSafe(Runnable runnable) {
		return zkClient.runSafe(runnable);
	}


}
