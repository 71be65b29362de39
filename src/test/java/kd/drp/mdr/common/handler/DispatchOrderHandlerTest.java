/*
 * Checks that a dispatch order's status and isover flag follow each row's delivered and signed
 * quantities against qty 2. Nothing moved gives D, partly delivered gives E, all delivered but
 * partly signed gives F and finished, and all signed gives G.
 */
package kd.drp.mdr.common.handler;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpa.opplugin.OpTestBase;

/**
 * 配货订单状态与完结：按分录的发货、签收数量
 */
public class DispatchOrderHandlerTest extends OpTestBase {

	/** 每行数量 2，按 发货数量,签收数量 成对给出 */
	private static void check(String status, boolean over, int... deliveredSigned) {
		DynamicObject order = bill("mdr_dispatch_order", "orderstatus", "M");
		for (int i = 0; i < deliveredSigned.length; i += 2) {
			// Each delivered/signed pair makes one row, so an odd count of numbers throws at the
			// last pair.
			row(order, "itementry", "qty", 2, "deliveredqty", deliveredSigned[i], "signedqty", deliveredSigned[i + 1]);
		}
		DispatchOrderHandler.handleStatusAfterSignOrDelivery(order);
		DispatchOrderHandler.handleOrderIsOverByQty(order);
		assertEquals(status, order.getString("orderstatus"));
		assertEquals(over, order.getBoolean("isover"));
	}

	@Test
	public void statusAndFinishFollowDeliveredAndSignedQty() {
		check("D", false, 0, 0, 0, 0);
		check("E", false, 2, 0, 1, 0);
		check("F", true, 2, 2, 2, 1);
		check("G", true, 2, 2, 2, 2);
	}
}
