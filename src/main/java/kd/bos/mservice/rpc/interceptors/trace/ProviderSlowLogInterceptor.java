/*
 * Times each provider-side RPC call as it passes down the interceptor chain and, once the call
 * returns or throws, writes a slow-log entry if the elapsed time is above the configured
 * "rpcRequest" threshold. The entry holds the trace id and caller address from the thread's
 * RequestContext. It may also hold the call arguments, controlled by a system property, and the
 * current thread's trace statistics.
 */
package kd.bos.mservice.rpc.interceptors.trace;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.interceptor.FeignCall;
import kd.bos.mservice.rpc.interceptor.chain.AbstractLinkedInterceptor;
import kd.bos.mservice.rpc.interceptor.spi.Intercept;
import kd.bos.slowlog.SlowLogger;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.StringUtils;

/**
 * ProviderSlowLogInterceptor实现调用统计与慢日志
 *
 */
@Intercept(group = "provider", order = 9000)
public class ProviderSlowLogInterceptor extends AbstractLinkedInterceptor {

	/**
	 * System property that gates argument logging; when it is unset, arguments are logged.
	 */
	private static final String KEY_LOGPARAMS_ENABLE = "SlowLogger.rpc.params.enable";

	public Object handle(CommonRpcParam params, FeignCall feignCall) throws Throwable {
		// Stays 0 if super.handle throws, because the assignment below is skipped; the finally
		// block then logs with a cost of 0.
		int invokerCostTime = 0;
		try {
			long startInvokeTime = System.currentTimeMillis();
			Object object = super.handle(params, feignCall);
			invokerCostTime = (int) (System.currentTimeMillis() - startInvokeTime);
			return object;
		} finally {
			logSlowRequest(invokerCostTime, params);
		}
	}

	/**
	 * 统计慢请求
	 * 
	 * @param cost
	 * @param commonRpcParam
	 */
	private void logSlowRequest(int cost, CommonRpcParam commonRpcParam) {
		// Strictly greater, so a call whose cost equals the threshold is not logged.
		boolean force = cost > SlowConfig.getSlowTime("rpcRequest");
		if (force) {
			String msg = "SlowLogger-RPC: cost " + cost + "ms,traceId is:" + getTraceId();
			msg += "\r\n the invoker is:\r\n    " + getClientUrl(commonRpcParam);
			String params = getParamStr(commonRpcParam.getParams());
			// params is null only when getParams() returned null, in which case the argument
			// section is left out even if enabled.
			if (params != null && isSlowLoggerParamsEnable()) { // 配置决定是否打印参数
				msg += "\r\n the invokeParam is:\r\n    " + params;
			}
			String statistics = TraceStatistics.getThreadTraceStatistic(Thread.currentThread());
			if (StringUtils.isNotEmpty(statistics)) {
				// The statistics text uses HTML spacing and line breaks, which are turned into
				// plain spaces and newlines for the log.
				msg += "\r\n the statics is:\r\n" + statistics.replaceAll("&nbsp;", " ").replaceAll("<br>", "\n");
			}
			SlowLogger.log(msg, new Object[] { "SlowLogger", cost });
		}
	}

	/**
	 * 获取调用参数字符串
	 * 
	 * @param arguments
	 * @return 调用参数字符串
	 */
	private String getParamStr(Object[] arguments) {
		if (arguments != null) {
			StringBuilder paramStr = new StringBuilder("(");
			// Each argument is followed by a comma, including the last; for arguments {"a", new
			// Object[]{1, 2}} the result is "(a,[[1, 2]],)", since Arrays.toString already adds
			// one pair of brackets.
			for (int i = 0; i < arguments.length; i++) {
				if (arguments[i] instanceof Object[]) {
					paramStr.append("[").append(Arrays.toString((Object[]) arguments[i])).append("]");
				} else {
					paramStr.append(arguments[i]);
				}
				paramStr.append(",");
			}
			paramStr.append(")");
			return paramStr.toString();
		}
		return null;
	}

	/**
	 * 获取服务调用链追踪id
	 * 
	 * @return 线程调用追踪id
	 */
	private String getTraceId() {
		return RequestContext.get().getTraceId();
	}

	/**
	 * 获取调用方地址，为空时使用"服务名:方法名"
	 * @param commonRpcParam
	 * @return 调用方地址
	 */
	private String getClientUrl(CommonRpcParam commonRpcParam) {
		String clientUrl = RequestContext.get().getClientUrl();
		if (StringUtils.isEmpty(clientUrl)) {
			// With no client URL in the context, the caller is described as "service:method" from
			// the provider's own names.
			String[] serviceMethodArr = super.getProviderServiceAndMethodName(commonRpcParam);
			String serviceName = serviceMethodArr[0];
			String methodName = serviceMethodArr[1];
			clientUrl = serviceName + ":" + methodName;
		}
		return clientUrl;
	}

	private boolean isSlowLoggerParamsEnable() {
		// Any set value other than "true" (case ignored) turns argument logging off.
		String str = System.getProperty(KEY_LOGPARAMS_ENABLE);
		if (str != null) {
			return "true".equalsIgnoreCase(str);
		}
		return true;
	}

}
