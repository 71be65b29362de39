// Stand-in of the host platform: calls the stand-in registered for another app's service, and records each call.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
	/** "app.service.method(args) -> answer", one per call, for the runner to print. */
	public static final List<String> CALLS = new ArrayList<>();
	private static final Map<String, Object> SERVICES = new HashMap<>();

	// The stand-ins of other systems' services, one line each.
	static {
		SERVICES.put("erp.MessageService", new kd.drp.erp.ErpMessageService());
		SERVICES.put("market.OrderService", new kd.drp.market.MarketOrderService());
		SERVICES.put("drm.RebateService", new kd.drp.drm.rebate.RebateService());
	}

	/**
	 * This stub ignores the cloud argument and finds the service by app and service alone, whereas
	 * the platform's helper also uses the cloud to locate it; it also appends every call to CALLS.
	 */
	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		String list = Arrays.deepToString(args);
		String call = app + "." + service + "." + method + "(" + list.substring(1, list.length() - 1) + ")";
		Object impl = SERVICES.get(app + "." + service);
		Method m = null;
		for (Method each : impl == null ? new Method[0] : impl.getClass().getMethods()) {
			if (each.getName().equals(method) && each.getParameterCount() == args.length) m = each;
		}
		if (m == null) {
			CALLS.add(call + " -> no such service");
			throw new KDBizException("No service " + app + "." + service + "." + method);
		}
		try {
			m.setAccessible(true);
			Object answer = m.invoke(impl, args);
			CALLS.add(call + " -> " + answer);
			return answer;
		} catch (InvocationTargetException ex) {
			CALLS.add(call + " -> " + ex.getCause());
			throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new KDBizException(String.valueOf(ex.getCause()));
		} catch (IllegalAccessException ex) {
			throw new KDBizException(ex.toString());
		}
	}
}
