/*
 * Runs the order validator end to end on the demo data. A class-level start logs in the demo
 * client once. Each test then builds orders and lines through small helpers, saves them with
 * PO.save() and fires document timings through OrderExample.fire. A save-time check shows up as a
 * false save plus the logged error, and a timing check as the returned message. Tests share one
 * database and write with no transaction, so any that change stock reservations or AD_SysConfig
 * undo that change in a finally block, which keeps the other tests independent of run order.
 */
package org.telnolia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MStorage;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidator;
import org.compiere.util.CLogger;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.BeforeClass;
import org.junit.Test;
import org.telnolia.example.OrderExample;

/**
 * Each job of the validator, loaded by ADempiere from AD_ModelValidator, on the stand-in's demo data: records
 * are saved with PO.save() and document timings fired through ModelValidationEngine, as the host does.
 */
public class EKModelValidOrderTest {
	static final int TAXED_SO = 131, EXEMPT_SO = 132, SALES_RETURN = 133, WAREHOUSE_SO = 134;
	static final int DOMESTIC = 111, FOREIGN = 112, NORTE = 161, CLP_SALES = 141, USD_SALES = 142, PURCHASE = 143;
	static final int STOCKED = 191, BOM = 192, SERVICE = 193, IVA = 181;
	/**
	 * DAY is the date ordered of every order built here. LATER lies after it, so a DateProcessed
	 * of LATER must pull the promised date forward.
	 */
	static final Timestamp DAY = Timestamp.valueOf("2026-12-01 00:00:00"), LATER = Timestamp.valueOf("2026-12-10 00:00:00");

	@BeforeClass
	public static void startHost() throws Exception {
		// Must run before any helper, since MOrder, MStorage and DB use the context and database
		// it sets up; @BeforeClass runs it once for the class.
		OrderExample.start();
	}

	/**
	 * Builds an unsaved order with target and actual document type set alike and the date ordered
	 * fixed at DAY. The partner location follows the rule partner + 10, so DOMESTIC 111 uses
	 * location 121 and FOREIGN 112 uses 122.
	 */
	static MOrder order(int docType, int partner, int warehouse, Timestamp promised) {
		MOrder order = new MOrder(Env.getCtx(), 0, null);
		order.setDocumentNo("TEST");
		order.setC_DocTypeTarget_ID(docType);
		order.setC_DocType_ID(docType);
		order.setC_BPartner_ID(partner);
		order.setC_BPartner_Location_ID(partner + 10);
		order.setM_Warehouse_ID(warehouse);
		order.setM_PriceList_ID(CLP_SALES);
		order.setDateOrdered(DAY);
		order.setDatePromised(promised);
		return order;
	}

	/**
	 * Fails the test with the logged save error as its message, so a refused save shows the
	 * validator's text instead of a bare false.
	 */
	static MOrder saved(MOrder order) {
		assertTrue(CLogger.retrieveErrorString("saved"), order.save());
		return order;
	}

	/**
	 * The expected messages assume the first line saved on an order is numbered 10 and the second
	 * 20.
	 */
	static MOrderLine line(MOrder order, int product, int qty, int tax) {
		MOrderLine line = new MOrderLine(order);
		line.setM_Product_ID(product, true);
		line.setQty(BigDecimal.valueOf(qty));
		line.setC_Tax_ID(tax);
		assertTrue(CLogger.retrieveErrorString("line saved"), line.save());
		return line;
	}

	/** Reserves qty of the line in storage and on the line, as preparing the order does. */
	static void reserve(MOrderLine line, int qty) {
		// Changes only the reserved quantity on locator 171, with no attribute set instance, and
		// raises the line by the same amount so storage and line stay equal. A negative qty undoes
		// an earlier call, which the finally blocks rely on.
		assertTrue(MStorage.add(Env.getCtx(), NORTE, 171, line.getM_Product_ID(), 0, 0, Env.ZERO, BigDecimal.valueOf(qty), Env.ZERO, null));
		line.setQtyReserved(line.getQtyReserved().add(BigDecimal.valueOf(qty)));
		assertTrue(line.save());
	}

	/**
	 * Reads the reserved quantity of STOCKED on the same locator that reserve writes to, so a test
	 * can compare the totals before and after a timing.
	 */
	static BigDecimal storageReserved() {
		return DB.getSQLValueBD(null, "SELECT QtyReserved FROM M_Storage WHERE M_Locator_ID = ? AND M_Product_ID = ?", 171, STOCKED);
	}

	/**
	 * Reloads the order by ID so the validator sees the saved state rather than the test's object.
	 * It maps null (allowed) to an empty string, so assertEquals("", ...) reads as passed.
	 */
	static String fire(int orderId, int timing) {
		String message = OrderExample.fire(new MOrder(Env.getCtx(), orderId, null), timing);
		return message == null ? "" : message;
	}

	static String complete(int orderId) {
		return fire(orderId, ModelValidator.TIMING_BEFORE_COMPLETE);
	}

	@Test
	public void promisedBeforeOrderedIsRefusedOnSave() {
		// A promised date one day before DAY is refused, while the same order with promised equal
		// to DAY saves, so equal dates are allowed.
		assertFalse(order(TAXED_SO, DOMESTIC, NORTE, Timestamp.valueOf("2026-11-30 00:00:00")).save());
		assertTrue(CLogger.retrieveErrorString("").contains("La Fecha Prometida no puede ser menor que la Fecha de la Orden."));
		saved(order(TAXED_SO, DOMESTIC, NORTE, DAY));
	}

	@Test
	public void readyForApprovalStampsDateProcessedOnce() {
		MOrder order = saved(order(TAXED_SO, DOMESTIC, NORTE, DAY));
		assertNull(order.get_Value("DateProcessed"));
		order.set_ValueOfColumn("IsReadyforApproval", true);
		saved(order);
		assertTrue(new MOrder(Env.getCtx(), order.get_ID(), null).get_Value("DateProcessed") != null);
		// Once stamped, a DateProcessed set by hand must survive the next save without being
		// stamped again.
		order.set_ValueOfColumn("DateProcessed", DAY);
		saved(order);
		assertEquals(DAY, new MOrder(Env.getCtx(), order.get_ID(), null).get_Value("DateProcessed"));
	}

	@Test
	public void foreignPartnerGetsExemptTypeAndUsdList() {
		MOrder foreign = saved(order(TAXED_SO, FOREIGN, NORTE, DAY));
		assertEquals(EXEMPT_SO, foreign.getC_DocTypeTarget_ID());
		assertEquals(EXEMPT_SO, foreign.getC_DocType_ID());
		assertEquals(USD_SALES, foreign.getM_PriceList_ID());
		MOrder domestic = saved(order(TAXED_SO, DOMESTIC, NORTE, DAY));
		assertEquals(TAXED_SO, domestic.getC_DocTypeTarget_ID());
		assertEquals(CLP_SALES, domestic.getM_PriceList_ID());
	}

	@Test
	public void purchaseFlagOnSalesOrderIsTurnedBackAndLogged() {
		MOrder order = saved(order(TAXED_SO, DOMESTIC, NORTE, DAY));
		// Counted before the change because earlier runs may have logged issues with this tag; the
		// test expects exactly one more.
		int issues = DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_Issue WHERE ReleaseTag = 'ERROR_NV'");
		order.setIsSOTrx(false);
		order.setM_PriceList_ID(PURCHASE);
		saved(order);
		order = new MOrder(Env.getCtx(), order.get_ID(), null);
		assertTrue(order.isSOTrx());
		assertEquals(CLP_SALES, order.getM_PriceList_ID());
		assertEquals(issues + 1, DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_Issue WHERE ReleaseTag = 'ERROR_NV'"));
	}

	@Test
	public void taxOfLinesMustMatchDocumentTypeAtComplete() {
		// Order 202 is expected to fail several checks at once, so each test looks only for its
		// own message with contains.
		assertTrue(complete(202).contains("Línea 10 no puede ser exenta en documento afecto."));
		MOrder exempt = saved(order(EXEMPT_SO, DOMESTIC, NORTE, DAY));
		line(exempt, SERVICE, 1, IVA);
		assertTrue(complete(exempt.get_ID()).contains("Línea 10 no puede ser afecta en documento exento."));
	}

	@Test
	public void warehouseOfAnotherOrganisationIsRefusedAtComplete() {
		assertTrue(complete(202).contains("The warehouse belongs to another organisation than the order"));
		// Order 201 is expected to pass every check at complete.
		assertEquals("", complete(201));
	}

	@Test
	public void productionMustBeCompleteAtComplete() {
		assertTrue(complete(202).contains("Se debe completar produccion PR-231 asociada a la linea 20 producto BOM item."));
		MOrder bomOnly = saved(order(TAXED_SO, DOMESTIC, NORTE, DAY));
		line(bomOnly, BOM, 1, IVA);
		assertTrue(complete(bomOnly.get_ID()).contains("los productos producibles no tienen producción en estado Completo"));
		MOrder warehouseOrder = saved(order(WAREHOUSE_SO, DOMESTIC, NORTE, DAY));
		line(warehouseOrder, BOM, 1, IVA);
		// Under WAREHOUSE_SO the same BOM line that was refused under TAXED_SO is expected to
		// complete.
		assertEquals("", complete(warehouseOrder.get_ID()));
	}

	@Test
	public void stockMustCoverLinesAtCompleteAndPrepare() {
		String missing = "No hay stock suficiente para el producto Stocked item en la línea 10 bodega Bodega Sur. Disponible: 0, Requerido: 50";
		assertTrue(complete(202).contains(missing));
		assertTrue(fire(202, ModelValidator.TIMING_BEFORE_PREPARE).contains(missing));
		MOrder order = saved(order(TAXED_SO, DOMESTIC, NORTE, DAY));
		MOrderLine line = line(order, STOCKED, 8, IVA);
		// Reserving exactly the line's 8 units is expected to count as covering it. The finally
		// releases them even if the assertion fails.
		reserve(line, 8);
		try {
			assertEquals("", complete(order.get_ID()));
		} finally {
			reserve(line, -8);
		}
		MOrder salesReturn = saved(order(SALES_RETURN, DOMESTIC, NORTE, DAY));
		line(salesReturn, STOCKED, 50, IVA);
		// A return is expected to skip the stock check, even for 50 units with nothing reserved.
		assertEquals("", complete(salesReturn.get_ID()));
	}

	@Test
	public void promisedDateMovesUpToDateProcessedAtComplete() {
		MOrder order = order(TAXED_SO, DOMESTIC, NORTE, DAY);
		order.set_ValueOfColumn("DateProcessed", LATER);
		assertEquals("", complete(saved(order).get_ID()));
		assertEquals(LATER, new MOrder(Env.getCtx(), order.get_ID(), null).getDatePromised());
	}

	@Test
	public void reactivateReleasesReservationsExceptForReturns() {
		BigDecimal before = storageReserved();
		MOrder order = saved(order(TAXED_SO, DOMESTIC, NORTE, DAY));
		MOrderLine line = line(order, STOCKED, 3, IVA);
		reserve(line, 3);
		// Reactivating a sales order is expected to release the 3 reserved units on the line and
		// in storage, so storage returns to before.
		assertEquals("", fire(order.get_ID(), ModelValidator.TIMING_BEFORE_REACTIVATE));
		assertEquals(0, new MOrderLine(Env.getCtx(), line.get_ID(), null).getQtyReserved().signum());
		assertEquals(0, before.compareTo(storageReserved()));

		MOrder salesReturn = saved(order(SALES_RETURN, DOMESTIC, NORTE, DAY));
		MOrderLine returned = line(salesReturn, STOCKED, 3, IVA);
		reserve(returned, 3);
		try {
			// For a return the 3 units stay reserved in both places, so storage ends at before
			// plus 3 until the finally removes them.
			assertEquals("", fire(salesReturn.get_ID(), ModelValidator.TIMING_BEFORE_REACTIVATE));
			assertEquals(3, new MOrderLine(Env.getCtx(), returned.get_ID(), null).getQtyReserved().intValue());
			assertEquals(0, before.add(BigDecimal.valueOf(3)).compareTo(storageReserved()));
		} finally {
			reserve(returned, -3);
		}
	}

	@Test
	public void sysConfigNSilencesACheckForTheClient() {
		// AD_Org_ID 0 at client level makes the N cover every organisation of the logged-in
		// client, which fits isValidationEnabled's lookup by client and org.
		MSysConfig off = new MSysConfig(Env.getCtx(), 0, null);
		off.setAD_Org_ID(0);
		off.setName("wrongWarehouseOrg");
		off.setValue("N");
		off.setConfigurationLevel(MSysConfig.CONFIGURATIONLEVEL_Client);
		assertTrue(off.save());
		CacheMgt.get().reset(); // as an administrator's cache reset; MSysConfig keeps values read before
		try {
			String message = complete(202);
			assertFalse(message.contains("The warehouse belongs to another organisation"));
			assertTrue(message.contains("no puede ser exenta"));
		} finally {
			off.setValue("Y");
			off.saveEx();
			CacheMgt.get().reset();
		}
		// Once the value is back to Y and the cache is reset, the check fires again, which shows
		// that the switch silenced it.
		assertTrue(complete(202).contains("The warehouse belongs to another organisation"));
	}
}
