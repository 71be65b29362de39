/*
 * Sends a message, named by its type's enum name and carrying a data map, to the ERP
 * MessageService business service in one call. It wraps the reply map's success and message
 * entries in a MessageResponse.
 */
package kd.drp.mdr.common.message.send;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.drp.mdr.common.message.send.model.MessageResponse;
import kd.drp.mdr.common.message.send.model.MsgTypeEnum;

public class MessageSendService {

	/**
	 * <p>发送消息至下游ERP并等待其应答；应答为 success（是否成功）与 message（失败原因）
	 */
	public static MessageResponse sendMessageAndWaitComplete(MsgTypeEnum type, Map<String, Object> data, Object callback, RequestContext ctx) {
		Map<?, ?> answer = (Map<?, ?>) DispatchServiceHelper.invokeBizService("drp", "erp", "MessageService", "handleMessage", type.name(), data);
		// success counts as true only when it is Boolean.TRUE, so a missing key gives false.
		return new MessageResponse(Boolean.TRUE.equals(answer.get("success")), (String) answer.get("message"));
	}
}
