/*
 * Tests the return order save, submit, invalid/valid and reject operations. owner seeds a channel,
 * and writes its isreturn parameter only when one is given, so the tests can cover allowed,
 * disallowed and unset owners. Records are saved through the edit page or seeded straight with a
 * status before the list operations run.
 */
package kd.drp.dpa.opplugin.returnorder;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.drp.dpa.opplugin.OpTestBase;

/** 退货单：保存、提交、作废、生效、打回 */
public class ReturnOrderTest extends OpTestBase {

	private static final String RO = "mdr_returnorder";

	private static Object owner(Boolean isreturn) {
		Object owner = seed("mdr_customer").getPkValue();
		// With null, no parameter record is seeded, so the owner has no isreturn setting at all.
		if (isreturn != null) seed("mdr_customer_params", "owner", owner, "isreturn", isreturn);
		return owner;
	}

	@Test
	public void saveGivesNumberThenSubmit() {
		OperationResult r = edit("save", bill(RO, "owner", owner(true)));
		assertEquals(Collections.emptyList(), errors(r));
		DynamicObject o = stored(RO, r.getSuccessPkIds().get(0));
		// Saving without a billno assigns one of "THD" followed by digits. A billno given by the
		// caller, such as KEEP, is kept.
		assertTrue(o.getString("billno").matches("THD\\d+"));
		assertTrue(edit("submit", o).isSuccess());
		assertEquals("B", stored(RO, o.getPkValue()).getString("billstatus"));
		assertEquals("KEEP", stored(RO, edit("save", bill(RO, "owner", o.get("owner_id"), "billno", "KEEP"))
				.getSuccessPkIds().get(0)).getString("billno"));
	}

	@Test
	public void refusedWhenOwnerDoesNotAllowReturns() {
		// Both an explicit false and a missing parameter refuse the save with the same message.
		for (Boolean isreturn : new Boolean[] { false, null }) {
			assertEquals(Arrays.asList("当前销售（供货）渠道不支持退货"), errors(edit("save", bill(RO, "owner", owner(isreturn)))));
		}
		assertTrue(Store.all(RO).isEmpty());
	}

	@Test
	public void invalidThenValid() {
		Object id = seed(RO, "billstatus", "B", "invalidreason", "重复").getPkValue();
		assertTrue(list("invalid", RO, id).isSuccess());
		DynamicObject o = stored(RO, id);
		// Invalid sets status "D", records the user and date, and keeps the invalid reason. Valid
		// turns status back to "A", empties the reason, sets the user id to 0 and the date to
		// null.
		assertEquals("D|9", o.getString("billstatus") + "|" + o.get("invaliduser_id"));
		assertNotNull(o.getDate("invaliddate"));
		assertTrue(list("valid", RO, id).isSuccess());
		o = stored(RO, id);
		assertEquals("A||0", o.getString("billstatus") + "|" + o.getString("invalidreason") + "|" + o.get("invaliduser_id"));
		assertNull(o.getDate("invaliddate"));
	}

	@Test
	public void reject() {
		Object channel = seed("bos_billtype", "number", "mdr_returnorder_req_sys005").getPkValue();
		Object other = seed("bos_billtype", "number", "mdr_returnorder_sys001").getPkValue();
		Object ok = seed(RO, "billstatus", "B", "billtype", channel).getPkValue();
		Object untyped = seed(RO, "billstatus", "B").getPkValue();
		Object bad = seed(RO, "billstatus", "A", "billtype", other).getPkValue();
		// ok has the channel request bill type and untyped has none, and both are submitted, so
		// both are accepted. bad is unsubmitted and has another type, so it fails both checks and
		// gives both messages.
		OperationResult r = list("reject", RO, ok, untyped, bad);
		assertEquals(Arrays.asList(ok, untyped), r.getSuccessPkIds());
		assertEquals(Arrays.asList("只有已提交的数据才允许打回！", "只有渠道下的退货申请单才允许打回！"), errors(r));
		assertEquals("AAA", stored(RO, ok).getString("billstatus") + stored(RO, untyped).getString("billstatus")
				+ stored(RO, bad).getString("billstatus"));
		Object typed = seed(RO, "billstatus", "B", "billtype", other).getPkValue();
		// A submitted order with a bill type other than the channel one is still refused and stays
		// "B".
		assertEquals(Arrays.asList("只有渠道下的退货申请单才允许打回！"), errors(list("reject", RO, typed)));
		assertEquals("B", stored(RO, typed).getString("billstatus"));
	}
}
