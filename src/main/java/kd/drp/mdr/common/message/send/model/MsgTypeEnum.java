package kd.drp.mdr.common.message.send.model;

/**
 * <p>消息类型
 */
public enum MsgTypeEnum {
	/** 销售订单同步 */
	WDH_SALEORDER_SYNC,
	/** 销售订单取消同步 */
	WDH_SALEORDER_CANCELSYNC,
	/** 销售订单确认变更 */
	WDH_SALEORDER_CONFIRMALTER
}
