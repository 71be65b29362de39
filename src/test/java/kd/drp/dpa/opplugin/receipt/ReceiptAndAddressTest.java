/*
 * Tests saving invoice (receipt) records and customer addresses. The checks cover the duplicate
 * and format validations, and clearing the default flag on other records when a new default is
 * saved. Records are seeded straight into storage and the save runs through the edit page, so each
 * test can tell which existing records were changed.
 */
package kd.drp.dpa.opplugin.receipt;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.drp.dpa.opplugin.OpTestBase;

/** 开票信息、收货地址保存 */
public class ReceiptAndAddressTest extends OpTestBase {

	@Test
	public void receiptDefaultClearsOnlySameCustomer() {
		long c = seed("mdr_customer", "name", "渠道A").getLong("id");
		long old = seed("mdr_receipt", "customer", c, "taxnum", "T1", "taxtype", 1, "default", true).getLong("id");
		long other = seed("mdr_receipt", "customer", seed("mdr_customer").getLong("id"), "taxnum", "T1", "taxtype", 1, "default", true).getLong("id");
		// Saving a new default for customer c must clear the default on c's old record only. The
		// other customer's default with the same taxnum stays set.
		OperationResult r = edit("save", bill("mdr_receipt", "customer", c, "taxnum", "T2", "taxtype", 1, "default", true));
		assertEquals(Collections.emptyList(), errors(r));
		assertFalse(stored("mdr_receipt", old).getBoolean("default"));
		assertTrue(stored("mdr_receipt", other).getBoolean("default"));
		assertTrue(stored("mdr_receipt", r.getSuccessPkIds().get(0)).getBoolean("default"));
		// 已保存的记录再保存，不与自身重复
		assertTrue(edit("save", stored("mdr_receipt", old)).isSuccess());
	}

	@Test
	public void duplicateReceiptRefusedChangesNothing() {
		long c = seed("mdr_customer", "name", "渠道A").getLong("id");
		long old = seed("mdr_receipt", "customer", c, "taxnum", "T1", "taxtype", 3).getLong("id");
		long dflt = seed("mdr_receipt", "customer", c, "taxnum", "T9", "taxtype", 3, "default", true).getLong("id");
		// Taxnum T1 with taxtype 3 already exists for c, so the save is refused. The message names
		// the channel and shows taxtype 3 as 电子发票.
		OperationResult r = edit("save", bill("mdr_receipt", "customer", c, "taxnum", "T1", "taxtype", 3, "default", true));
		assertEquals(Arrays.asList("【渠道：渠道A】税号：T1,开票类型：电子发票的开票信息已存在"), errors(r));
		assertEquals(2, Store.all("mdr_receipt").size());
		// The refused save must not have cleared the existing default record.
		assertTrue(stored("mdr_receipt", dflt).getBoolean("default"));
		// 税号相同而开票类型不同，不是重复
		assertTrue(edit("save", bill("mdr_receipt", "customer", c, "taxnum", "T1", "taxtype", 1)).isSuccess());
		assertNotNull(stored("mdr_receipt", old));
	}

	@Test
	public void addressSave() {
		// A malformed email or phone number is refused with its own message, and nothing is
		// stored.
		assertEquals(Arrays.asList("邮箱格式不正确"), errors(edit("save", bill("mdr_customeraddress", "email", "a@b"))));
		assertEquals(Arrays.asList("电话号码12ab格式不正确"), errors(edit("save", bill("mdr_customeraddress", "fixedtel", "12ab"))));
		assertTrue(Store.all("mdr_customeraddress").isEmpty());
		long c = seed("mdr_customer").getLong("id"), c2 = seed("mdr_customer").getLong("id");
		DynamicObject same = seed("mdr_customeraddress", "customer", c, "default", true);
		DynamicObject other = seed("mdr_customeraddress", "customer", c2, "default", true);
		// A dotted email with a subdomain and an area-code-plus-extension phone number both pass
		// the format checks.
		OperationResult r = edit("save", bill("mdr_customeraddress", "customer", c, "default", true,
				"email", "x.y@mail.example.com", "fixedtel", "0755-12345678-8"));
		assertEquals(Collections.emptyList(), errors(r));
		assertTrue(stored("mdr_customeraddress", r.getSuccessPkIds().get(0)).getBoolean("default"));
		// As with receipts, only the same customer's default address is cleared.
		assertFalse(stored("mdr_customeraddress", same.getPkValue()).getBoolean("default"));
		assertTrue(stored("mdr_customeraddress", other.getPkValue()).getBoolean("default"));
	}
}
