/*
 * Field keys shared by the OEM operation plugins, used both to request fields in
 * onPreparePropertys and to read or write entity values, so each key must match the field's key on
 * the entity it is used with.
 */
package kd.drp.dpa.opplugin.oem;

public interface OEMSaleOrderOPConstants {

    /**
     * 生产状态
     */
    String PRODUCTSTATUS = "productstatus";
    /**
     * 发运状态
     */
    String SENDSTATUS = "sendstatus";
    /**
     * 单据体
     */
    String ITEMENTRY = "itementry";
    /**
     * 来源单据id（销售订单）
     */
    String SOURCEBILLID = "SOURCEBILLID";
    /**
     * 累计下达量
     */
    String ALTERQTY = "alterqty";
    /**
     * 已分货数量
     */
    String ALLOTENQTY = "allotenqty";
    /**
     * 已下达数量
     */
    String ALLOTEDQTY = "allotedqty";
    String INVENTORYREPORT = "inventoryreport";
    /**
     * 出货汇报
     */
    String SHIPMENTREPORT = "shipmentreport";
    /**
     * 源单分录id
     */
    String SOURCEBILLENTRYID = "sourcebillentryid";
    /**
     * 累计可发货数量
     */
    String DELIVERABLEQTY = "deliverableqty";
}
