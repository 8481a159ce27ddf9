/*
 * Runs the provider interceptor chain directly on a CommonRpcParam and a FeignCall lambda, then
 * checks what the chain leaves behind: spans reported to InnerTracer, trace headers written into
 * the param's attachments, and messages on the "SlowLogger" logger. A ListAppender captures that
 * logger's messages for each test. The switches trace.enable, slowlog.rpcRequest.time and
 * SlowLogger.rpc.params.enable are cleared after each test, and the thread's RequestContext is
 * dropped before each. The last test starts a node and calls List.size remotely, then waits for
 * the provider span of that call.
 */
package kd.bos.mservice.rpc.interceptors.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import kd.bos.context.RequestContext;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.NodeTestSupport;
import kd.bos.mservice.rpc.interceptor.FeignCall;
import kd.bos.mservice.rpc.interceptor.InterceptorChainProvider;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.util.NetAddressUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The provider interceptor chain: the provider span of a call, and the slow-call log.
 */
class ProviderInterceptorChainTest {

    /**
     * A field initializer, so JUnit's default per-test instance gives each test an empty appender.
     */
    private final ListAppender<ILoggingEvent> slowLog = new ListAppender<>();

    @BeforeEach
    void captureSlowLog() {
        // Logback's AppenderBase discards events until the appender is started.
        slowLog.start();
        ((Logger) LoggerFactory.getLogger("SlowLogger")).addAppender(slowLog);
        // Drops the thread's context, so the next RequestContext.get() creates an empty one and no
        // client URL carries over from another test.
        RequestContext.set(null);
    }

    @AfterEach
    void reset() {
        ((Logger) LoggerFactory.getLogger("SlowLogger")).detachAppender(slowLog);
        for (String key : new String[] {"trace.enable", "slowlog.rpcRequest.time", "SlowLogger.rpc.params.enable"}) {
            System.clearProperty(key);
        }
    }

    /**
     * The app id "bos" becomes the prefix of the call name, e.g. "bos.java.util.List.size".
     */
    private static CommonRpcParam param(String interfaceName, String methodName, Object... args) {
        CommonRpcParam params = new CommonRpcParam();
        params.setAppId("bos");
        params.setInterfaceName(interfaceName);
        params.setMethodName(methodName);
        params.setParams(args);
        return params;
    }

    /** The spans reported while the chain handles the call. */
    private static List<InnerSpan> handle(CommonRpcParam params, FeignCall call) throws Throwable {
        // InnerTracer.reported() keeps growing across tests, so the size taken before the call
        // marks where this call's spans begin.
        int before = InnerTracer.reported().size();
        InterceptorChainProvider.getProviderChain().handle(params, call);
        List<InnerSpan> reported = InnerTracer.reported();
        return reported.subList(before, reported.size());
    }

    private static InnerSpan providerSpan(List<InnerSpan> spans, String call) {
        // For example "provider(<local ip>)[bos.java.util.List.size]"; a missing span fails the
        // test with an AssertionError.
        String name = "provider(" + NetAddressUtils.getLocalIpAddress() + ")[" + call + "]";
        return spans.stream().filter(s -> name.equals(s.getName())).findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void aCallGetsAProviderSpanThatTheAttachmentsCarryOn() throws Throwable {
        System.setProperty("trace.enable", "true");
        CommonRpcParam params = param("kd.bos.service.DispatchService", "invoke");
        InnerSpan span = providerSpan(handle(params, () -> "done"), "bos.kd.bos.service.DispatchService.invoke");
        assertEquals("RpcService", span.tags().get("service"));
        // Events in order: "sr" when the request is received, "ss" when the answer is sent.
        assertEquals(Arrays.asList("sr", "ss"), span.events());
        // The provider writes its trace id back into the attachments, so calls made further on can
        // carry it.
        assertEquals(span.getTraceId(), params.getAttachments().get("X-B3-TraceId"));
    }

    @Test
    void aCallCarryingTheConsumersSpanJoinsItsTrace() throws Throwable {
        System.setProperty("trace.enable", "true");
        CommonRpcParam params = param("java.util.List", "size");
        // B3 headers as a consumer sends them; the provider span must take trace-1 as its trace
        // and span-1 as its parent.
        params.getAttachments().put("X-B3-TraceId", "trace-1");
        params.getAttachments().put("X-B3-SpanId", "span-1");
        params.getAttachments().put("consumer.appName", "app-1");
        InnerSpan span = providerSpan(handle(params, () -> 0), "bos.java.util.List.size");
        assertEquals("trace-1", span.getTraceId());
        assertEquals("span-1", span.getParentId());
        assertEquals("app-1", span.tags().get("consumer.appName"));
    }

    @Test
    void noSpanIsReportedWhenTheConsumerDoesNotSampleOrTracingIsOff() throws Throwable {
        System.setProperty("trace.enable", "true");
        CommonRpcParam params = param("java.util.List", "size");
        // X-B3-Sampled "0" stops the span even with tracing on; the second check below uses a
        // fresh param so this header is not present.
        params.getAttachments().put("X-B3-Sampled", "0");
        assertTrue(handle(params, () -> 0).isEmpty());
        System.setProperty("trace.enable", "false");
        assertTrue(handle(param("java.util.List", "size"), () -> 0).isEmpty());
    }

    private List<String> slowLogEntries(FeignCall call) {
        slowLog.list.clear();
        try {
            // The interface, method and argument 5 appear in the log entry as "java.util.List:get"
            // and "(5,)". A failure from the call is swallowed here so the tests can check that
            // failing calls are not logged.
            InterceptorChainProvider.getProviderChain().handle(param("java.util.List", "get", 5), call);
        } catch (Throwable expected) {
        }
        return slowLog.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @Test
    void aSlowCallIsLoggedWithItsInvokerAndParams() {
        // A threshold of 0 ms, which slowCall's 5 ms sleep is expected to exceed.
        System.setProperty("slowlog.rpcRequest.time", "0");
        List<String> entries = slowLogEntries(ProviderInterceptorChainTest::slowCall);
        assertEquals(1, entries.size());
        String entry = entries.get(0);
        assertTrue(entry.contains("SlowLogger-RPC") && entry.contains("java.util.List:get") && entry.contains("(5,)"), entry);

        // With parameter logging off, the entry loses "(5,)" but gains the client URL of the
        // thread's context.
        System.setProperty("SlowLogger.rpc.params.enable", "false");
        RequestContext.get().setClientUrl("/kdConverterServiceRequest");
        entry = slowLogEntries(ProviderInterceptorChainTest::slowCall).get(0);
        assertTrue(entry.contains("/kdConverterServiceRequest") && !entry.contains("(5,)"), entry);
    }

    @Test
    void aFastCallOrAFailingCallIsNotLogged() {
        // Under the default threshold, a call that returns at once leaves no entry.
        assertTrue(slowLogEntries(() -> null).isEmpty());
        System.setProperty("slowlog.rpcRequest.time", "0");
        // Slow and failing: the call passes the 0 ms threshold but throws, and the test expects no
        // entry.
        assertTrue(slowLogEntries(() -> {
            slowCall();
            throw new IndexOutOfBoundsException();
        }).isEmpty());
    }

    private static Object slowCall() throws InterruptedException {
        // 5 ms is enough to exceed a 0 ms threshold.
        Thread.sleep(5);
        return null;
    }

    @Test
    void aRemoteCallReportsItsProviderSpan() throws InterruptedException {
        System.setProperty("trace.enable", "true");
        // Local lookup is switched off so the call below is expected to travel to the started
        // node. This property is not among those reset() clears.
        System.setProperty("feign.lookup.local", "false");
        // Try-with-resources closes the node even when an assertion fails.
        try (ConfigurableApplicationContext node = NodeTestSupport.startNode(new String[] {"mservice"})) {
            NodeTestSupport.lookup().lookup(List.class, null).size();
            // the provider may report its span just after the response is sent
            for (int i = 0; i < 50 && InnerTracer.reported().stream().noneMatch(s -> s.getName().endsWith(".size]")); i++) {
                Thread.sleep(100);
            }
            // Unlike the local calls above, which set app id "bos", the expected call name has no
            // app-id prefix, and the service tag is "List".
            assertEquals("List", providerSpan(InnerTracer.reported(), "java.util.List.size").tags().get("service"));
        }
    }
}
