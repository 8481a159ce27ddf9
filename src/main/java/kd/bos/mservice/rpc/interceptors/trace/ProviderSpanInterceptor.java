/*
 * Opens a provider-side tracing span for each incoming call when tracing or any of the topology,
 * API-call or breaker governance switches is on, then passes the call down the chain and ends the
 * span afterwards. If the extractor finds a consumer span in the call parameters, the new span
 * joins that trace as its child. Otherwise a new span is started, which is unsampled when the
 * "X-B3-Sampled" attachment is "0". The new span is injected back into the parameters before the
 * chain continues, and the request is always counted per appId through RequestStatus.
 */
package kd.bos.mservice.rpc.interceptors.trace;

import java.util.Map;

import kd.bos.govern.GovernConfigs;
import kd.bos.instance.Instance;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.handshake.entity.RequestStatus;
import kd.bos.mservice.rpc.interceptor.FeignCall;
import kd.bos.mservice.rpc.interceptor.chain.AbstractLinkedInterceptor;
import kd.bos.mservice.rpc.interceptor.spi.Intercept;
import kd.bos.service.DispatchService;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.sampler.NeverSampler;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * 为每一次调用生成InnerSpan，为链路追踪提供调用链字段，储存调用链上重要的信息或标签，方便链路追踪者搜索
 *
 */
@Intercept(group = "provider", order = 2000)
public class ProviderSpanInterceptor extends AbstractLinkedInterceptor {

	/**
	 * Resolved once when the class loads; used in every span name and as the provider address in
	 * API-call tags.
	 */
	private static String ip = NetAddressUtils.getLocalIpAddress();
	private FeignSpanInjector spanInjector = new FeignSpanInjector();
	private FeignSpanExtractor spanExtractor = new FeignSpanExtractor();

	private static String getServiceName(String serviceName) {
		if (DispatchService.class.getName().equals(serviceName)) {
			return "RpcService";
		} else {
			// Keeps the simple class name, e.g. "a.b.FooService" gives "FooService"; a name with
			// no dot is returned whole because lastIndexOf gives -1.
			return serviceName.substring(serviceName.lastIndexOf('.') + 1);
		}
	}

	public Object handle(CommonRpcParam params, FeignCall feignCall) throws Throwable {
		// Computed once so the finally block ends exactly the spans this call opened.
		boolean isContinue = TraceConfig.isTraceEnable() || GovernConfigs.getTopologyEnable()
				|| GovernConfigs.getApicallEnable() || GovernConfigs.getBreakerEnable();
		InnerTracer tracer = null;
		InnerSpan parentSpan = null;
		InnerSpan childSpan = null;
		try {
			tracer = InnerFactory.getTracer();
			if (isContinue) {
				String spanName = "provider(" + ip + ")";
				// Full name has the form "provider(<ip>)[appId.Service.method]", with the "appId."
				// part left out when appId is empty.
				StringBuilder serviceNameBuild = new StringBuilder(spanName);
				String appId = params.getAppId();
				// [appId.][serviceName].[methodName]
				serviceNameBuild.append("[");
				if (StringUtils.isNotEmpty(appId)) {
					serviceNameBuild.append(appId).append(".");
				}
				String[] serviceMethodArr = super.getProviderServiceAndMethodName(params);
				String serviceName = serviceMethodArr[0];
				String methodName = serviceMethodArr[1];
				serviceNameBuild.append(serviceName).append(".").append(methodName).append("]");
				parentSpan = spanExtractor.joinTrace(params);
				if (parentSpan != null) {
					// The "sr" event is logged on the consumer's span, while the new child span
					// carries the consumer app name and the API-call tags.
					childSpan = tracer.createSpan(serviceNameBuild.toString(), parentSpan, true);
					parentSpan.logEvent("sr");
					childSpan.tag("consumer.appName", (String) parentSpan.tags().get("consumer.appName"));
					APICallTagInject.setMserviceTag(childSpan, (String) parentSpan.tags().get("consumer.ip"), ip,
							"feign", serviceName, methodName, appId, Instance.getInstanceId());
				} else {
					Map<String, String> attachments = params.getAttachments();
					// Only the exact value "0" skips sampling; a missing header still creates a
					// sampled span.
					boolean skip = "0".equals(attachments.get("X-B3-Sampled"));
					if (skip) {
						// The unsampled span gets only the short "provider(<ip>)" name, without
						// service and method.
						childSpan = tracer.createSpan(spanName, NeverSampler.INSTANCE);
					} else {
						childSpan = tracer.createSpan(serviceNameBuild.toString(), true);
					}
					childSpan.logEvent("sr");
				}
				childSpan.tag("service", getServiceName(params.getInterfaceName()));
				spanInjector.inject(childSpan, params);
			}
			String appId = params.getAppId();
			// 记录该应用的请求
			RequestStatus.requestApp(appId);
			return super.handle(params, feignCall);
		} finally {
			if (isContinue) {
				// For a joined trace, "ss" is logged on the consumer's span and that span is
				// stopped; otherwise "ss" goes on the local span.
				if (parentSpan != null) {
					parentSpan.logEvent("ss");
					parentSpan.stop();
				} else if (childSpan != null) {
					childSpan.logEvent("ss");
				}
				// childSpan is still null if an exception occurred before it was created, so there
				// is nothing to close.
				if (childSpan != null) {
					tracer.close(childSpan);
				}
			}
		}
	}

}
