/*
 * Exercises the debt bill's operations through the shared test base. It covers a full cycle of
 * save, submit, audit, push-down, unaudit and delete; refusals for bills in the wrong status; and
 * the save check for each required field. The status codes seen here are 0 for saved, 1 for
 * submitted and 2 for audited.
 */
package kd.drp.dpa.opplugin.money;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpa.opplugin.OpTestBase;

/** 欠款单 mdr_money_debt */
public class MoneyDebtTest extends OpTestBase {

	private DynamicObject debt(Object... more) {
		// Each call seeds a new customer as owner. The extra pairs are applied afterwards, so they
		// override the defaults.
		DynamicObject d = bill("mdr_money_debt", "applytime", "2024-01-02", "expiretime", "2024-03-02", "debtnumber", "QK1",
				"owner", seed("mdr_customer").getPkValue(), "debtmoney", 100);
		return fill(d, more);
	}

	private String status(Object id) {
		return stored("mdr_money_debt", id).getString("status");
	}

	@Test
	public void lifecycle() {
		Object id = edit("save", debt()).getSuccessPkIds().get(0);
		assertEquals("0", status(id));
		// Each step gives an operation and the status expected after it: down leaves the bill
		// audited, and unaudit returns it to saved.
		for (String[] step : new String[][] { { "submit", "1" }, { "audit", "2" }, { "down", "2" }, { "unaudit", "0" } }) {
			assertEquals(step[0], Collections.emptyList(), errors(list(step[0], "mdr_money_debt", id)));
			assertEquals(step[0], step[1], status(id));
		}
		assertTrue(list("delete", "mdr_money_debt", id).isSuccess());
		assertNull(stored("mdr_money_debt", id));
	}

	@Test
	public void refusedOutsideItsStatus() {
		// These bills are saved directly, skipping the operations, so their status can be set to
		// any value.
		Object saved = save(debt()).getPkValue();
		Object audited = save(debt("status", "2")).getPkValue();
		Object submitted = save(debt("status", "1")).getPkValue();
		assertEquals(Arrays.asList("只有审核且没有下推的才能反审核！"), errors(list("unaudit", "mdr_money_debt", submitted)));
		String[][] cases = { { "audit", "只有提交状态的才能审核！" }, { "unaudit", "只有审核且没有下推的才能反审核！" },
				{ "down", "只有已审核的才能下推！" } };
		for (String[] c : cases) {
			assertEquals(Arrays.asList(c[1]), errors(list(c[0], "mdr_money_debt", saved)));
		}
		assertEquals(Arrays.asList("只有提交状态的才能审核！"), errors(list("audit", "mdr_money_debt", audited)));
		assertEquals(Arrays.asList("已经提交或审核"), errors(list("submit", "mdr_money_debt", audited)));
		assertEquals(Arrays.asList("只有保存状态下的，才能撤销该申请！"), errors(list("delete", "mdr_money_debt", audited)));
		// A money ensure bill pointing at the debt counts as pushed down, so unaudit is refused
		// even though the bill is audited.
		seed("mdr_money_ensure", "debtid", audited);
		assertEquals(Arrays.asList("只有审核且没有下推的才能反审核！"), errors(list("unaudit", "mdr_money_debt", audited)));
		// Refused operations leave the stored statuses as they were.
		assertEquals("0", status(saved));
		assertEquals("2", status(audited));
	}

	@Test
	public void saveNeedsEachField() {
		Object[][] cases = { { "applytime", null, "申请日期不能为空！" }, { "expiretime", null, "到期时间不能为空！" },
				{ "debtnumber", "", "欠款单号不能为空！" }, { "owner", null, "所属渠道不能为空！" },
				{ "debtmoney", 0, "申请欠款金额不能为空且要大于0！" } };
		for (Object[] c : cases) {
			// Each case blanks one field of an otherwise valid bill and expects only that field's
			// message. debtmoney 0 fails because the amount must be above 0.
			assertEquals(Arrays.asList(c[2]), errors(edit("save", debt(c[0], c[1]))));
		}
	}
}
