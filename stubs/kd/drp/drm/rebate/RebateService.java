// Stand-in of another system's service (the rebate service of drm): keeps the rebate accounts (mdr_rebateaccount) in the store.
package kd.drp.drm.rebate;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * An account of owner + customer: balance, and one row per sale order holding (deducted false) or having
 * deducted (deducted true) its usedrebate. Usable = balance - held. Each method takes the bills' ids as a JSON array.
 */
public class RebateService {

	/** Submit: the account holds the order's usedrebate, in place of what it held; an increase beyond usable fails. */
	public void handleAccount4SaleOrderSubmit(String ids) {
		for (DynamicObject order : load("bbc_saleorder", ids)) {
			DynamicObject account = getAccount(order);
			DynamicObject row = getRow(account, order, false);
			BigDecimal amount = order.getBigDecimal("usedrebate");
			BigDecimal usable = account.getBigDecimal("balance");
			for (DynamicObject r : account.getDynamicObjectCollection("entryentity")) {
				if (!r.getBoolean("deducted") && r != row) usable = usable.subtract(r.getBigDecimal("amount"));
			}
			if (amount.compareTo(usable) > 0) throw new KDBizException("返利账户余额不足：" + order.getString("billno"));
			if (row == null) {
				row = account.getDynamicObjectCollection("entryentity").addNew();
				row.set("billid", order.getPkValue());
			}
			row.set("amount", amount);
			save(account);
		}
	}

	/** Unsubmit: the hold goes. */
	public void handleAccount4SaleOrderUnSubmit(String ids) {
		for (DynamicObject order : load("bbc_saleorder", ids)) {
			DynamicObject account = getAccount(order);
			if (account.getDynamicObjectCollection("entryentity").remove(getRow(account, order, false))) save(account);
		}
	}

	/** Audit: the hold becomes a deduction from the balance. */
	public void handleAccount4SaleOrderAudit(String ids) {
		for (DynamicObject order : load("bbc_saleorder", ids)) {
			DynamicObject account = getAccount(order);
			DynamicObject row = getRow(account, order, false);
			if (row == null) continue;
			row.set("deducted", true);
			account.set("balance", account.getBigDecimal("balance").subtract(row.getBigDecimal("amount")));
			save(account);
		}
	}

	/** Unaudit: the deduction returns to the balance. */
	public void handleAccount4SaleOrderUnAudit(String ids) {
		for (DynamicObject order : load("bbc_saleorder", ids)) {
			DynamicObject account = getAccount(order);
			DynamicObject row = getRow(account, order, true);
			if (row == null) continue;
			account.getDynamicObjectCollection("entryentity").remove(row);
			account.set("balance", account.getBigDecimal("balance").add(row.getBigDecimal("amount")));
			save(account);
		}
	}

	/** Return order audit: its currentbackrebamount goes back to the balance. */
	public void handleAccount4ReturnOrderAudit(String ids) {
		addReturned(ids, BigDecimal.ONE);
	}

	/** Return order unaudit: its currentbackrebamount goes back out. */
	public void handleAccount4ReturnOrderUnAudit(String ids) {
		addReturned(ids, BigDecimal.ONE.negate());
	}

	private static void addReturned(String ids, BigDecimal sign) {
		for (DynamicObject returnOrder : load("mdr_returnorder", ids)) {
			DynamicObject account = getAccount(returnOrder);
			account.set("balance", account.getBigDecimal("balance").add(returnOrder.getBigDecimal("currentbackrebamount").multiply(sign)));
			save(account);
		}
	}

	private static DynamicObject[] load(String entity, String ids) {
		return BusinessDataServiceHelper.load(entity, "id", new QFilter("id", "in", JSON.parseArray(ids)).toArray());
	}

	/** The account of the bill's owner and customer; a new one when there is none. */
	private static DynamicObject getAccount(DynamicObject bill) {
		DynamicObject[] accounts = BusinessDataServiceHelper.load("mdr_rebateaccount", "id",
				new QFilter("owner", "=", bill.get("owner_id")).and("customer", "=", bill.get("customer_id")).toArray());
		if (accounts.length > 0) return accounts[0];
		DynamicObject account = BusinessDataServiceHelper.newDynamicObject("mdr_rebateaccount");
		account.set("owner", bill.get("owner_id"));
		account.set("customer", bill.get("customer_id"));
		return account;
	}

	private static DynamicObject getRow(DynamicObject account, DynamicObject order, boolean deducted) {
		for (DynamicObject row : account.getDynamicObjectCollection("entryentity")) {
			if (row.getLong("billid") == order.getLong("id") && row.getBoolean("deducted") == deducted) return row;
		}
		return null;
	}

	private static void save(DynamicObject account) {
		SaveServiceHelper.save(new DynamicObject[] { account });
	}
}
