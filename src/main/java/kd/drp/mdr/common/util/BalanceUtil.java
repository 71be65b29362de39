/*
 * Maintains one advance-payment account per owner and customer. Every account read through
 * getBalanceInfo and every save recomputes usable as the balance minus the sum of holdentry
 * amounts, so usable is always derived and never set directly. hold sets one order's held amount,
 * matched by bill ID, and addBalance shifts the balance. Both persist the account immediately.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>预收款账户 mdr_balance：balance 余额，holdentry 订单占用，usable = 余额 - 占用
 */
public class BalanceUtil {

	private static final String ENTITY = "mdr_balance";

	/**
	 * <p>预收款账户信息（usable 可用），没有则返回null
	 */
	public static DynamicObject getBalanceInfo(Object ownerId, Object customerId, boolean flag) {
		DynamicObject[] accounts = BusinessDataServiceHelper.load(ENTITY, "id,balance,usable,holdentry.billid,holdentry.amount",
				new QFilter("owner", "=", ownerId).and("customer", "=", customerId).toArray());
		// If several accounts match, only the first one is used.
		return accounts.length == 0 ? null : refresh(accounts[0]);
	}

	/**
	 * <p>订单在账户中的占用额
	 */
	public static BigDecimal getHold(DynamicObject order) {
		DynamicObject row = getHoldRow(getAccount(order), order.getPkValue());
		return row == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
	}

	/**
	 * <p>账户为订单占用 amount，替换原占用；增加的部分超出可用余额时抛出异常
	 */
	public static void hold(DynamicObject order, BigDecimal amount) {
		DynamicObject account = getAccount(order);
		DynamicObject row = getHoldRow(account, order.getPkValue());
		BigDecimal held = row == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
		// Only an increase is checked, and only its difference is compared with usable. Raising a
		// hold from 30 to 100 with 50 usable needs 70 and throws, and a missing account makes any
		// increase throw.
		if (amount.compareTo(held) > 0 && (account == null || amount.subtract(held).compareTo(account.getBigDecimal("usable")) > 0)) {
			throw new KDBizException(ResManager.loadKDString("预收款余额不足。", "BalanceUtil_0", "drp-mdr-common"));
		}
		// For non-negative amounts the account is non-null past this point: a missing account
		// means held is 0, so a larger amount has thrown and an equal one returns here.
		if (amount.compareTo(held) == 0) {
			return;
		}
		if (row == null) {
			row = account.getDynamicObjectCollection("holdentry").addNew();
			row.set("billid", order.getPkValue());
		}
		row.set("amount", amount);
		// A zero hold removes the row instead of storing 0, so getHold then finds no row and
		// returns zero.
		if (amount.signum() == 0) {
			account.getDynamicObjectCollection("holdentry").remove(row);
		}
		save(account);
	}

	/**
	 * <p>账户余额增加 amount（负数为减少），没有账户则新建
	 */
	public static void addBalance(Object ownerId, Object customerId, BigDecimal amount) {
		DynamicObject account = getBalanceInfo(ownerId, customerId, false);
		if (account == null) {
			account = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			account.set("owner", ownerId);
			account.set("customer", customerId);
		}
		// Only balance changes here; save recomputes usable, so existing holds still reduce it.
		account.set("balance", account.getBigDecimal("balance").add(amount));
		save(account);
	}

	private static DynamicObject getAccount(DynamicObject order) {
		return getBalanceInfo(order.get("owner_id"), order.get("customer_id"), false);
	}

	private static DynamicObject getHoldRow(DynamicObject account, Object billId) {
		if (account != null) {
			for (DynamicObject row : account.getDynamicObjectCollection("holdentry")) {
				// IDs are compared as strings, so a Long and a String key for the same bill match.
				if (String.valueOf(row.get("billid")).equals(String.valueOf(billId))) {
					return row;
				}
			}
		}
		return null;
	}

	private static DynamicObject refresh(DynamicObject account) {
		BigDecimal held = BigDecimal.ZERO;
		for (DynamicObject row : account.getDynamicObjectCollection("holdentry")) {
			held = held.add(row.getBigDecimal("amount"));
		}
		// For example, a balance of 500 with holds of 100 and 50 gives 350 usable.
		account.set("usable", account.getBigDecimal("balance").subtract(held));
		return account;
	}

	private static void save(DynamicObject account) {
		SaveServiceHelper.save(new DynamicObject[] { refresh(account) });
	}
}
