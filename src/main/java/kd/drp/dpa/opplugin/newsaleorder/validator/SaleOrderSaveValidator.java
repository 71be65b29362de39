/*
 * Checks sales orders in batches for save, submit and audit, and adds a fatal error to each entity
 * whose check fails. Each batch method calls a per-order check that runs commonCheck (the
 * owner–customer authorization and, unless started from the list page, the entry rules) and then
 * orderOpTimeCheck against the owner's configured time windows. Submit also requires a saved id
 * and, when the system parameter is on, that every promotion policy linked to the order is still
 * active. Once all orders are checked, submit gathers the orders that passed and have no gift-bag
 * entry, and passes them to PromotionServiceHelper. Orders in the returned set are flagged for
 * missing gift-bag items.
 */
package kd.drp.dpa.opplugin.newsaleorder.validator;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.CommonUtils;
import kd.drp.mdr.common.constants.OP;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.util.CustomerParamsUtil;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.SaleOrderUtil;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;
import kd.drp.mdr.validator.BatchFastValidator;

/**
 * @Description： 保存、提交、审核校验
 */
public class SaleOrderSaveValidator extends BatchFastValidator {


    /**
     * 保存校验
     */
    public void save(ExtendedDataEntity[] datas) {
        // The result is reused for each entity, so each order gets at most one message here: the
        // first check that failed in the save chain.
        CheckResult result = null;
        for (ExtendedDataEntity data : datas) {
            // Calls the private DynamicObject overload, not this array method.
            result = save(data.getDataEntity());
            if (!result.isSuccess()) {
                addFatalErrorMessage(data, result.getMsg());

            }
        }
    }

    /**
     * 提交校验
     *
     * @param datas
     */
    public void submit(ExtendedDataEntity[] datas) {
        CheckResult result = null;
        DynamicObject dynamicObject = null;
        // Collects the primary keys of orders that passed every submit check and have no gift-bag
        // entry. Only these orders are sent for the gift-bag lookup below.
        Set<Object> orderids = new HashSet<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            dynamicObject = data.getDataEntity();
            result = submit(dynamicObject);
            if (result.isSuccess()) {
                //检测订单是否存在赠品包商品
                DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("itementry");
                boolean ispresentbag = false;
                for (DynamicObject entry : entrys) {
                    Object ispromotional = entry.get("ispromotional");
                    // A null flag becomes an empty string, so the comparison below cannot throw.
                    // Only the value "2" marks a gift-bag entry, and the scan stops at the first
                    // one.
                    String promotional = ispromotional == null ? "" : ispromotional.toString();
                    if (promotional.compareTo("2") == 0) {
                        ispresentbag = true;
                        break;
                    }
                }
                // An order that already has a gift-bag entry is left out of the lookup, so it is
                // never flagged for a missing gift bag.
                if (ispresentbag == false) {
                    orderids.add(dynamicObject.getPkValue());//汇总销售订单ID，待检测是否存在赠品包
                }
            } else {
                addFatalErrorMessage(data, result.getMsg());
            }
        }

        if (orderids.size() > 0) {
            // The set is replaced by the subset the helper returns. Judging by the message below,
            // these are the orders that should still receive gift-bag items.
            orderids = PromotionServiceHelper.getAddPresentBagOrders(orderids);
            if (orderids.size() == 0) return;
            //将含赠品包订单加上错误信息
            for (ExtendedDataEntity data : datas) {
                // Membership is tested with getBillPkId, so those ids must compare equal, type
                // included, to the getPkValue keys collected above.
                if (orderids.contains(data.getBillPkId())) {
                    addFatalErrorMessage(data, "请添加“赠品包”中的赠品。");
                }
            }
        }
    }

    public void audit(ExtendedDataEntity[] datas) {
        CheckResult result = null;
        for (ExtendedDataEntity data : datas) {
            result = audit(data.getDataEntity());
            if (!result.isSuccess()) {
                addFatalErrorMessage(data, result.getMsg());
            }
        }
    }

    /**
     * The checks run in order and the first failure is returned. The time window is therefore only
     * checked for authorized orders whose entries are valid.
     */
    private CheckResult save(DynamicObject data) {
        CheckResult checkResult = commonCheck(data);
        if (!checkResult.isSuccess()) return checkResult;

        checkResult = orderOpTimeCheck("save", data);
        if (!checkResult.isSuccess()) return checkResult;

        return checkResult;
    }

    private CheckResult submit(DynamicObject data) {
        // An order that was never saved reads as id 0, and a null id is also treated as 0. Either
        // way it is rejected before any other check or query runs.
        Object oId = data.get("Id");
        long id = Long.parseLong(oId == null ? "0" : oId.toString());
        CheckResult checkResult = null;
        if (id == 0)
            return CheckResult.returnFalse(ResManager.loadKDString("只有已保存单据才能提交！", "SaleOrderSaveValidator_0", "drp-dpa-opplugin", new Object[0]));
        checkResult = commonCheck(data);
        if (!checkResult.isSuccess()) return checkResult;

        checkResult = orderOpTimeCheck("submit", data);
        if (!checkResult.isSuccess()) return checkResult;

        // 校验订单的促销政策是否失效
        checkResult = promotionCheck(data);
        if (!checkResult.isSuccess()) return checkResult;

        return checkResult;
    }

    /**
     * 校验订单的促销政策是否失效
     *
     * @param data
     * @return
     */
    private CheckResult promotionCheck(DynamicObject data) {
        // With the system parameter off, policies are not checked and submit passes this step.
        if (!SysParamsUtil.getIsCheckPromotion()) return CheckResult.returnTrue();

        Object saleOrderId = data.getPkValue();
        // Reads the execution rows that tie this order to its promotion policies. An order with no
        // rows passes.
        DynamicObjectCollection proExeDyns = QueryServiceHelper.query("dpm_execution", "policy", new QFilter[]{new QFilter("order", "=", saleOrderId)});
        if (CommonUtils.isNull(proExeDyns)) return CheckResult.returnTrue();

        // 促销政策Id集合
        List<Long> policyIds = proExeDyns.stream().map(pro -> pro.getLong("policy")).collect(Collectors.toList());
        DynamicObjectCollection promotionDyns = QueryServiceHelper.query("dpm_policy", "number,starttime,endtime,policystatus",
                new QFilter[]{new QFilter("id", "in", policyIds)});
        if (!CommonUtils.isNull(proExeDyns)) {
            StringBuilder numbers = new StringBuilder();
            for (DynamicObject promotion : promotionDyns) {
                Date startTime = promotion.getDate("starttime");
                Date endTime = promotion.getDate("endtime");
                String policyStatus = promotion.getString("policystatus");
                Date now = new Date();
                // A policy counts as invalid if it starts after now, ended before now, or has a
                // status other than "D". For example, a policy with status "D" whose end time has
                // passed is listed.
                if (startTime.compareTo(now) > 0 || now.compareTo(endTime) > 0 || !"D".equals(policyStatus)) {
                    numbers.append(promotion.getString("number")).append("，");
                }
            }
            if (numbers.length() > 0) {
                // Removes the trailing full-width comma, so "P1，P2，" becomes "P1，P2" in the
                // message.
                return CheckResult.returnFalse("编码为%s的促销政策已失效", numbers.deleteCharAt(numbers.length() - 1));
            }
        }
        return CheckResult.returnTrue();

    }

    private CheckResult audit(DynamicObject data) {
        CheckResult checkResult = commonCheck(data);
        if (!checkResult.isSuccess()) return checkResult;

        checkResult = orderOpTimeCheck("audit", data);
        if (!checkResult.isSuccess()) return checkResult;

        return checkResult;
    }

    protected CheckResult commonCheck(DynamicObject data) {
        // Dotted paths read the ids of the referenced owner (supply channel) and customer.
        Object ownerId = data.get("owner.id");
        Object customerId = data.get("customer.id");

        // 判断授权关系
        if (!CustomerUtil.isAuthRelation(ownerId, customerId)) {
            return CheckResult.returnFalse(ResManager.loadKDString("供货渠道和我的渠道没有授权关系！", "SaleOrderSaveValidator_1", "drp-dpa-opplugin", new Object[0]));
        }
        // 判断是否有分录
        if (!isFromListPage()) {
            CheckResult result = checkOrderEntryData(data);
            if (!result.isSuccess()) {
                return result;
            }
        }
        return CheckResult.returnTrue();
    }

    private CheckResult checkOrderEntryData(DynamicObject data) {
        CheckResult result = CheckResult.returnTrue();

        DynamicObjectCollection entrys = data.getDynamicObjectCollection("itementry");
        List<DynamicObject> emptyEntry = getEmptyEntry(entrys);
        // Fails when the order has no entries or every entry is empty. For example, three entries
        // with neither item nor combitem give emptyEntry size 3 == 3, which is an error.
        if (entrys.size() != 0 && emptyEntry.size() != entrys.size()) {
            // 去掉无效分录
            if (emptyEntry.size() > 0) entrys.removeAll(emptyEntry);

            // 变更中的订单数量允许为0
            boolean isChange = SaleOrderUtil.isThisStatus(data, SaleOrderStatus.CHANGING);
            // The entry number in messages is 1-based and counts only the entries left after empty
            // rows are removed.
            int index = 1;
            for (DynamicObject entry : entrys) {
                String entryType = entry.getString("entrytype");
                // Entries whose entrytype equals the combination flag get the combination rules.
                // Every other type gets the ordinary item rules.
                if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entryType)) {
                    result = checkCombEntry(isChange, index, entry);
                } else {
                    result = checkCommonEntry(isChange, index, entry);
                }
                // Stops at the first invalid entry, so one message reports one entry.
                if (!result.isSuccess()) return result;
                index++;
            }
            return result;
        } else {
            return CheckResult.returnFalse(ResManager.loadKDString("至少要有一条分录！", "SaleOrderSaveValidator_2", "drp-dpa-opplugin", new Object[0]));
        }
    }

    /**
     * 获取分录中无效的分录
     *
     * @param entrys
     * @return
     */
    private List<DynamicObject> getEmptyEntry(DynamicObjectCollection entrys) {
        List<DynamicObject> emptyEntrys = new ArrayList<>();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            Object item = entry.get("item");
            Object combitem = null;
            // The property-existence check keeps entry types that lack a combitem field from
            // failing here. For those, only item decides whether the entry is empty.
            boolean isProExist = CommonUtils.checkPropertyIsExist(entry, "combitem");
            if (isProExist) {
                combitem = entry.get("combitem");
            }
            if (item == null && combitem == null) {
                emptyEntrys.add(entry);
            }
        }
        return emptyEntrys;
    }

    /**
     * 组合商品时校验
     *
     * @param isChange
     * @param index
     * @param entry
     * @return
     */
    private CheckResult checkCombEntry(boolean isChange, int index, DynamicObject entry) {
        BigDecimal qty = null;
        Object combItem = entry.get("combitem");
        // A combination entry that has only an item set reaches this point and is rejected.
        if (combItem == null) {
            return CheckResult.returnFalse(ResManager.loadKDString("组合商品分录，组合商品不能为空", "SaleOrderSaveValidator_3", "drp-dpa-opplugin", new Object[0]));

        }
        qty = entry.getBigDecimal("qty");
        // In changing status a quantity of 0 passes and only negatives fail. In other statuses the
        // quantity must be above 0, so 0 fails.
        if (isChange) {
            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                return CheckResult.returnFalse(ResManager.loadKDString("变更状态下：组合商品分录", "SaleOrderSaveValidator_4", "drp-dpa-opplugin", new Object[0]) + index + ResManager.loadKDString("：数量不能小于0", "SaleOrderSaveValidator_5", "drp-dpa-opplugin", new Object[0]));
            }
        } else {
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                return CheckResult.returnFalse(ResManager.loadKDString("组合商品分录", "SaleOrderSaveValidator_6", "drp-dpa-opplugin", new Object[0]) + index + ResManager.loadKDString("：数量必须大于0", "SaleOrderSaveValidator_7", "drp-dpa-opplugin", new Object[0]));
            }
        }

        return CheckResult.returnTrue();
    }

    /**
     * 非组合商品时校验
     *
     * @param isChange
     * @param index
     * @param entry
     * @return
     */
    private CheckResult checkCommonEntry(boolean isChange, int index, DynamicObject entry) {

        BigDecimal qty = null;
        BigDecimal price = null;
        BigDecimal assistQty = null;
        //商品
        DynamicObject item = entry.getDynamicObject("item");
        if (item == null) {
            return CheckResult.returnFalse(ResManager.loadKDString("商品分录", "SaleOrderSaveValidator_8", "drp-dpa-opplugin", new Object[0]) + index + ResManager.loadKDString("：商品不能为空", "SaleOrderSaveValidator_9", "drp-dpa-opplugin", new Object[0]));
        }

        //单位
        DynamicObject unit = entry.getDynamicObject("unit");
        if (unit == null) {
            return CheckResult.returnFalse(ResManager.loadKDString("商品分录", "SaleOrderSaveValidator_8", "drp-dpa-opplugin", new Object[0]) + index + ResManager.loadKDString("：单位不能为空", "SaleOrderSaveValidator_11", "drp-dpa-opplugin", new Object[0]));
        }

        //判断数量、价格、辅助数量是否正确
        qty = entry.getBigDecimal("qty");
        // In changing status only the quantity is checked. The taxprice and assistqty rules apply
        // only outside that status, and both allow zero.
        if (isChange) {
            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                return CheckResult.returnFalse(ResManager.loadKDString("变更状态下：商品分录", "SaleOrderSaveValidator_10", "drp-dpa-opplugin", new Object[0]) + index + ResManager.loadKDString("：数量不能小于0", "SaleOrderSaveValidator_5", "drp-dpa-opplugin", new Object[0]));
            }
        } else {
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {

                return CheckResult.returnFalse(ResManager.loadKDString("商品分录", "SaleOrderSaveValidator_8", "drp-dpa-opplugin", new Object[0]) + index + ResManager.loadKDString("：数量必须大于0", "SaleOrderSaveValidator_7", "drp-dpa-opplugin", new Object[0]));
            }

            price = entry.getBigDecimal("taxprice");
            if (price.compareTo(BigDecimal.ZERO) < 0) {
                return CheckResult.returnFalse(ResManager.loadKDString("商品分录", "SaleOrderSaveValidator_8", "drp-dpa-opplugin", new Object[0]) + index + ResManager.loadKDString("：单价不能小于0", "SaleOrderSaveValidator_12", "drp-dpa-opplugin", new Object[0]));
            }

            assistQty = entry.getBigDecimal("assistqty");
            if (assistQty.compareTo(BigDecimal.ZERO) < 0) {
                return CheckResult.returnFalse(ResManager.loadKDString("商品分录", "SaleOrderSaveValidator_8", "drp-dpa-opplugin", new Object[0]) + index + ResManager.loadKDString("：辅助数量不能小于0", "SaleOrderSaveValidator_13", "drp-dpa-opplugin", new Object[0]));
            }
        }
        // 判断辅助属性
        DynamicObject assistattr = entry.getDynamicObject("assistattr");
        // The assist attribute is required whenever the item enables attributes, in every status.
        boolean hasattr = item.getBoolean("hasattr");
        if (hasattr && assistattr == null) {
            return CheckResult.returnFalse(ResManager.loadKDString("商品分录", "SaleOrderSaveValidator_8", "drp-dpa-opplugin", new Object[0]) + index + ResManager.loadKDString("：商品开启辅助属性，辅助属性不能为空", "SaleOrderSaveValidator_14", "drp-dpa-opplugin", new Object[0]));
        }
        return CheckResult.returnTrue();
    }

    /**
     * 操作时间
     *
     * @param operatKey
     * @param saleOrder
     * @return
     */
    private CheckResult orderOpTimeCheck(String operatKey, DynamicObject saleOrder) {
        // From the list page, the order is reloaded from bbc_saleorder by primary key with only
        // the owner field, and that copy replaces the passed entity for this check.
        if (isFromListPage()) {
            Object pkId = saleOrder.getPkValue();
            saleOrder = BusinessDataServiceHelper.loadSingle(pkId, "bbc_saleorder", "owner");
        }

        // 供货渠道
        DynamicObject currentOwner = saleOrder.getDynamicObject("owner");
        Object ownerId = currentOwner.get("id");

        LocalTime startdatetime;
        LocalTime enddatetime;

        //遍历操作时间配置，当前时间不在允许时间段内则返回失败
        String fields = "id,timeentity.id,timeentity.operation,timeentity.isuse,timeentity.starttime,timeentity.endtime";
        DynamicObjectCollection timeentityCollection = CustomerParamsUtil.getTimeEntity(ownerId, fields);
        for (DynamicObject timeentity : timeentityCollection) {
            boolean isuse = timeentity.getBoolean("timeentity.isuse");
            String operation = timeentity.getString("timeentity.operation");
            // Only enabled rows apply, and a row matches when its operation string contains the
            // key as a substring. For example, "save,submit" matches "submit".
            if ((operation != null && operation.contains(operatKey)) && isuse) {
                Date startDate = timeentity.getDate("timeentity.starttime");
                Date endDate = timeentity.getDate("timeentity.endtime");
                Instant startInstant = startDate == null ? null : startDate.toInstant();
                Instant endInstant = endDate == null ? null : endDate.toInstant();
                // Only the time of day in the system default zone is kept, and the date part is
                // dropped. A null bound leaves that side of the window open.
                ZoneId zone = ZoneId.systemDefault();
                LocalDateTime startDateTime = startInstant == null ? null : LocalDateTime.ofInstant(startInstant, zone);
                LocalDateTime endDateTime = endInstant == null ? null : LocalDateTime.ofInstant(endInstant, zone);
                startdatetime = startDateTime == null ? null : startDateTime.toLocalTime();
                enddatetime = endDateTime == null ? null : endDateTime.toLocalTime();
                // The first matching row that rejects the current time ends the check, so the
                // current time must lie inside every matching window.
                boolean isCan = isCanOrder(startdatetime, enddatetime);
                //如果当前时间不能进行操作，则返回失败
                if (!isCan) {
                    return CheckResult.returnFalse(ResManager.loadKDString("该时间段不允许进行", "SaleOrderSaveValidator_15", "drp-dpa-opplugin", new Object[0]) + OP.getName(operatKey) + ResManager.loadKDString("操作，请在", "SaleOrderSaveValidator_16", "drp-dpa-opplugin", new Object[0]) + startdatetime + ResManager.loadKDString("至", "SaleOrderSaveValidator_17", "drp-dpa-opplugin", new Object[0]) + enddatetime + ResManager.loadKDString("时间段内进行", "SaleOrderSaveValidator_18", "drp-dpa-opplugin", new Object[0]));
                }
            }
        }
        return CheckResult.returnTrue();
    }


    /**
     * 当前时间是否可操作该订单，只判断时分秒
     */
    public boolean isCanOrder(LocalTime startdatetime, LocalTime enddatetime) {
        // Both bounds are inclusive. With a window of 08:00 to 18:00, 07:59 fails, 08:00 passes,
        // and any moment after 18:00:00 fails.
        LocalTime currentTime = LocalTime.now();
        if (startdatetime != null) {
            if (currentTime.isBefore(startdatetime)) {
                return false;
            }
        }
        if (enddatetime != null) {
            if (currentTime.isAfter(enddatetime)) {
                return false;
            }
        }

        // With both bounds null the operation is always allowed.
        return true;
    }
}
