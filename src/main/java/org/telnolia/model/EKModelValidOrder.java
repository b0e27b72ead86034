/*
 * Checks and adjusts orders when they are saved and when their documents change status. initialize
 * registers the class for both model changes and document events on the order table. On save it
 * forces a sales flag and sales price list where the target type is a sales order, rejects a
 * promised date before the order date, stamps the processed date, and retargets document type and
 * price list for partners in an "EXTRANJERO" group. At document events it runs tax, warehouse,
 * production and stock checks, adjusts the promised date, and releases line reservations on
 * reactivation. Each check runs only when isValidationEnabled allows its key, and each returned
 * message is appended to one string, with null meaning no error.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.Locale;
import java.util.logging.Level;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MIssue;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MStorage;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Msg;

public class EKModelValidOrder extends AbstractValidatingEKModel implements ModelValidator {
	private static CLogger log = CLogger.getCLogger(EKModelValidOrder.class);

	/**
	 * Holds the client passed to initialize, and stays -1 when the validator is registered
	 * globally with a null client.
	 */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(final ModelValidationEngine engine, final MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + toString());
		}

		engine.addDocValidate(MOrder.Table_Name, this);
		engine.addModelChange(MOrder.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		// Messages from each enabled check are appended here, so a user sees every failing rule at
		// once rather than only the first.
		String error = "";

		// Corrección automática de IsSOTrx en órdenes al guardar
		if ((type == TYPE_AFTER_CHANGE || type == TYPE_AFTER_NEW) && po instanceof MOrder && po.is_ValueChanged("IsSOTrx")) {
			// Runs only after a save that actually changed IsSOTrx, so ordinary edits of an order
			// skip this correction.
			MOrder order = (MOrder) po;
			if (isValidationEnabled("fixInvalidIsSOTrx", po)) {
				if (fixInvalidIsSOTrx(order) != null) {
					error += fixInvalidIsSOTrx(order);
				}
			}
		}

		if ((type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE) && po instanceof MOrder) {
			// The three before-save checks run in order: the date rule first, then the approval
			// stamp, then the foreign-partner retargeting. Values set by the last two are written
			// by the save already in progress.
			MOrder order = (MOrder) po;

			if (isValidationEnabled("DateValidator", po)) {
				if (DateValidator(order) != null)
					error += (DateValidator(order));
			}

			if (isValidationEnabled("OrderReadyForApproval", po)) {
				if (OrderReadyForApproval(order) != null)
					error += (OrderReadyForApproval(order));
			}

			if (isValidationEnabled("setSalesOrderIfForeignBP", po)) {
				if (setSalesOrderIfForeignBP(order) != null)
					error += (setSalesOrderIfForeignBP(order));
			}
		}
		return error == "" ? null : error;
	}

	/**
	 * Always returns null, because it only changes fields and never rejects. It acts only on sales
	 * orders that have a partner whose group name, uppercased, contains "EXTRANJERO", so a group
	 * named "Clientes extranjero" qualifies.
	 */
	public String setSalesOrderIfForeignBP(MOrder order) {
		if (order == null || order.getC_BPartner_ID() <= 0)
			return null;

		if (!order.isSOTrx())
			return null;

		final String trxName = order.get_TrxName();
		final String bpGroupName = DB.getSQLValueString(trxName,
				"SELECT COALESCE(bpg.Name, '') "
						+ "FROM C_BPartner bp "
						+ "INNER JOIN C_BP_Group bpg ON bpg.C_BP_Group_ID = bp.C_BP_Group_ID "
						+ "WHERE bp.C_BPartner_ID = ?",
				order.getC_BPartner_ID());

		// The inner join gives no row, and so null here, when the partner has no group. Lowercase
		// text also matches because the name is uppercased first.
		if (bpGroupName == null || !bpGroupName.toUpperCase().contains("EXTRANJERO"))
			return null;

		// Picks the highest id among active tax-exempt sales order types in org 0 or the order's
		// org whose description matches "Sales Order" in any case, since ILIKE ignores case.
		final int docTypeId = DB.getSQLValue(trxName,
				"SELECT MAX(C_DocType_ID) "
						+ "FROM C_DocType "
						+ "WHERE AD_Client_ID = ? "
						+ "  AND AD_Org_ID IN (0, ?) "
						+ "  AND IsActive = 'Y' "
						+ "  AND IsSOTrx = 'Y' "
						+ "  AND DocBaseType = ? "
						+ "  AND COALESCE(IsTaxExempt, 'N') = 'Y' "
						+ "  AND COALESCE(Description, '') ILIKE ?",
				order.getAD_Client_ID(), order.getAD_Org_ID(), "SOO", "%Sales Order%");
		// getSQLValue yields -1 when no type matches, and in that case the order keeps its current
		// document types.
		if (docTypeId > 0) {
			order.setC_DocTypeTarget_ID(docTypeId);
			order.setC_DocType_ID(docTypeId);
		}

		// Uses the same rule for the price list: the highest active list in org 0 or the order's
		// org whose currency ISO code is USD.
		final int priceListId = DB.getSQLValue(trxName,
				"SELECT MAX(pl.M_PriceList_ID) "
						+ "FROM M_PriceList pl "
						+ "INNER JOIN C_Currency c ON c.C_Currency_ID = pl.C_Currency_ID "
						+ "WHERE pl.AD_Client_ID = ? "
						+ "  AND pl.AD_Org_ID IN (0, ?) "
						+ "  AND pl.IsActive = 'Y' "
						+ "  AND c.ISO_Code = 'USD'",
				order.getAD_Client_ID(), order.getAD_Org_ID());
		if (priceListId > 0)
			order.setM_PriceList_ID(priceListId);

		return null;

	}

	/**
	 * Acts only when the target document base type is SOO and the order is marked as a purchase or
	 * uses a non-sales price list. It logs the case, records an MIssue, switches to the default
	 * sales price list and saves again. It always returns null.
	 */
	private String fixInvalidIsSOTrx(MOrder order) {
		if (order.getC_DocTypeTarget().getDocBaseType().equals("SOO")) {

			if (order.isSOTrx() == false || order.getM_PriceList().isSOPriceList() == false) {
				String error = "ERROR: Se intenta crear nota de venta como compra (Order:" + order.getDocumentNo() + ").";
				log.severe(error);

				MIssue issue = new MIssue(order.getCtx(), 0, order.get_TrxName());
				issue.setIssueSummary(error);
				issue.setVersion("1");
				issue.setReleaseNo("3.9.4");
				issue.setReleaseTag("ERROR_NV");
				issue.setIsVanillaSystem("N");
				issue.setComments("AJAH");
				issue.setSystemStatus("P");
				issue.saveEx();

				// getDefault with true asks for the default sales price list of the context
				// client.
				int priceListID = MPriceList.getDefault(order.getCtx(), true).getM_PriceList_ID();

				order.setIsSOTrx(true);
				order.setM_PriceList_ID(priceListID);
				order.saveEx();
			}
		}
		return null;
	}

	/**
	 * Sets Dateprocessed the first time a sales order is saved with IsReadyforApproval true. Later
	 * saves keep that first stamp because the value is then no longer null.
	 */
	private String OrderReadyForApproval(MOrder order) {

		if (!order.isSOTrx())
			return null;

		String COL_READY = "IsReadyforApproval";
		String COL_DATEP = "Dateprocessed";

		Boolean ready = (Boolean) order.get_Value(COL_READY);
		Object datepObj = order.get_Value(COL_DATEP);

		if (Boolean.TRUE.equals(ready) && datepObj == null) {
			order.set_ValueOfColumn(COL_DATEP, new Timestamp(System.currentTimeMillis()));
		}
		return null;
	}

	/**
	 * Rejects a sales order whose promised date falls strictly before its order date. For example,
	 * ordered on day 10 and promised on day 9 fails, while both on day 10 passes because before()
	 * is false for equal times.
	 */
	private String DateValidator(MOrder order) {

		// Aplica solo a órdenes de venta
		if (!order.isSOTrx())
			return null;

		Timestamp dateOrdered = order.getDateOrdered();
		Timestamp datePromised = order.getDatePromised();

		if (datePromised != null && dateOrdered != null) {
			if (datePromised.before(dateOrdered)) {
				log.log(Level.WARNING, "Fecha Prometida menor que Fecha de Orden");

				return "La Fecha Prometida no puede ser menor que la Fecha de la Orden.";
			}
		}
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		// The document type comes from C_DocType_ID, the current type rather than the target, and
		// is shared by every check below.
		String error = "";
		if (po instanceof MOrder) {
			MOrder order = (MOrder) po;
			MDocType dt = new MDocType(po.getCtx(), order.getC_DocType_ID(), po.get_TrxName());
			// Completion of a sales order runs seven checks in a fixed order. The promised-date
			// adjustment runs last and saves the order.
			if (timing == TIMING_BEFORE_COMPLETE && order.isSOTrx()) {

				if (isValidationEnabled("wrongAffectsLines", po)) {

					if (wrongAffectsLines(order, dt) != null) {
						error += wrongAffectsLines(order, dt);
					}
				}

				if (isValidationEnabled("wrongExemptLines", po)) {

					if (wrongExemptLines(order, dt) != null) {
						error += wrongExemptLines(order, dt);
					}
				}

				if (isValidationEnabled("wrongWarehouseOrg", po)) {
					if (wrongWarehouseOrg(order, dt) != null) {
						error += wrongWarehouseOrg(order, dt);
					}
				}

				if (isValidationEnabled("productionNotComplete", po)) {
					if (productionNotComplete(order, dt) != null) {
						error += productionNotComplete(order, dt);
					}
				}

				if (isValidationEnabled("OrderProductionValidator", po)) {
					if (OrderProductionValidator(order, dt) != null) {
						error += OrderProductionValidator(order, dt);
					}
				}

				if (isValidationEnabled("stockNotAvailable", po)) {

					if (stockNotAvailable(order, dt) != null) {
						error += stockNotAvailable(order, dt);
					}
				}

				if (isValidationEnabled("DatePromisedValidator", po)) {
					if (DatePromisedValidator(order) != null) {
						error += DatePromisedValidator(order);
					}
				}
			}

			// Before prepare, only the stock check runs, which uses the same rule as the one at
			// completion.
			if (timing == TIMING_BEFORE_PREPARE && order.isSOTrx()) {

				if (isValidationEnabled("stockNotAvailableinIP", po)) {
					if (stockNotAvailableinIP(order, dt) != null) {
						error += stockNotAvailableinIP(order, dt);
					}
				}
			}

			// Unlike the other blocks, this one has no sales test, so reservations are released on
			// reactivation of purchase orders too.
			if (timing == TIMING_BEFORE_REACTIVATE) {
				if (isValidationEnabled("updateQtyReserved", po)) {
					if (updateQtyReserved(order, dt) != null) {
						error += updateQtyReserved(order, dt);
					}
				}
			}
		}
		return error == "" ? null : error;
	}

	/**
	 * Adjusts instead of rejecting, and always returns null. For example, promised day 5 and
	 * processed day 8 moves the promised date to day 8 and saves the order. If either date is
	 * null, nothing changes.
	 */
	private String DatePromisedValidator(MOrder order) {

		if (!order.isSOTrx())
			return null;

		Timestamp datePromised = order.getDatePromised();
		Timestamp dateProcessed = (Timestamp) order.get_Value("DateProcessed");

		if (datePromised == null || dateProcessed == null)
			return null;

		// Si la fecha prometida es anterior a la de proceso, se ajusta a esta
		if (datePromised.before(dateProcessed)) {
			order.setDatePromised(dateProcessed);
			order.saveEx();
		}
		return null;
	}

	/* Validacion total linea afecta si la nota es exenta. */
	public String wrongAffectsLines(MOrder order, MDocType dt) {

		// DocType exento
		boolean taxExempt = dt.get_ValueAsBoolean("IsTaxExempt");

		// Applies only when the document type is tax exempt. The scan stops at the first line
		// whose tax is not exempt, so at most one line is reported.
		if (taxExempt) {
			// verificar línea x línea, que todas estén exentas...
			MOrderLine[] lines = order.getLines();
			for (MOrderLine line : lines) {
				if (!line.getC_Tax().isTaxExempt()) {
					return ("Línea " + line.getLine() + " no puede ser afecta en documento exento. \n");
				}
			}
		}
		return null;
	}

	/* Validacion total linea exenta si la nota es afecta. */
	public String wrongExemptLines(MOrder order, MDocType dt) {

		// DocType es exento?
		boolean taxExempt = dt.get_ValueAsBoolean("IsTaxExempt");

		// Mirror of the previous check: on a taxable document type, the first line with an exempt
		// tax stops the scan and is reported.
		if (!taxExempt) {
			// verificar lineas x lineas y no pueden ser exentas
			MOrderLine[] lines = order.getLines();
			for (MOrderLine line : lines) {
				if (line.getC_Tax().isTaxExempt()) {
					return ("Línea " + line.getLine() + " no puede ser exenta en documento afecto. \n");
				}
			}
		}
		return null;
	}

	/**
	 * Almacén y organización de la orden deben pertenecer a la misma organización.
	 *
	 * @param order
	 * @param dt
	 * @return mensaje de error o null si no hubo error
	 */
	private String wrongWarehouseOrg(MOrder order, MDocType dt) {
		// Compares the warehouse org with the order org directly, so a warehouse in org 0 also
		// conflicts with an order in org 1. The message text is the translated
		// WarehouseOrgConflict entry.
		final int WHOrg = order.getM_Warehouse().getAD_Org_ID();
		final int ordOrg = order.getAD_Org_ID();

		if (ordOrg != WHOrg) {
			return Msg.getMsg(order.getCtx(), "WarehouseOrgConflict").concat("\n");
		}

		return null;
	}

	private String productionNotComplete(MOrder order, MDocType dt) {

		// Returns at the first line whose linked production is not complete, naming that
		// production, line and product.
		MOrderLine[] lines = order.getLines();
		for (MOrderLine line : lines) {

			// coalesce returns 0 for a null ID; when no row exists getSQLValue gives -1, and both
			// fail the productionId > 0 test.
			int productionId = DB.getSQLValue(order.get_TrxName(),
					"select coalesce(M_Production_ID,0) from M_Production where docstatus not in ('VO','RE') and C_OrderLine_ID=" + line.getC_OrderLine_ID());

			if (productionId > 0) {
				// se carga la prod encontrada.
				MProduction prod = new MProduction(order.getCtx(), productionId, order.get_TrxName());
				// Any status other than CO, such as DR or IP, blocks completion.
				if (!prod.getDocStatus().equals("CO")) {

					return "Se debe completar produccion " + prod.getDocumentNo() + " asociada a la linea " + line.getLine() + " producto " + line.getM_Product().getName()
							+ ". \n";

				}
			}
		}

		return null;
	}

	/**
	 * Verifica que haya stock suficiente en la bodega de la orden para todas las
	 * líneas de la nota de venta.
	 *
	 * @param order Nota de Venta (SOTRX=Y).
	 * @param dt    Tipo de documento, usado para omitir devoluciones de venta.
	 * @return Mensaje de error detallado si no alcanza el stock.
	 */
	private String stockNotAvailable(MOrder order, MDocType dt) {

		// Sales return document types skip the stock rule entirely.
		if (shouldSkipForSalesReturn(order, dt))
			return null;

		// Lines are re-read with getLines(true, null), and every shortage is collected instead of
		// stopping at the first.
		MOrderLine[] lines = order.getLines(true, null);
		final StringBuilder error = new StringBuilder();

		for (MOrderLine line : lines) {

			// Lines without a product, non-stocked products and product type "S" are skipped, as
			// are lines with nothing left to deliver.
			if (line.getM_Product_ID() <= 0)
				continue;

			MProduct prodCheck = MProduct.get(order.getCtx(), line.getM_Product_ID());
			if (prodCheck == null)
				continue;

			if (!prodCheck.isStocked())
				continue;

			if ("S".equals(prodCheck.getProductType()))
				continue;

			BigDecimal qtyOrdered = line.getQtyOrdered() != null ? line.getQtyOrdered() : Env.ZERO;
			BigDecimal qtyDelivered = line.getQtyDelivered() != null ? line.getQtyDelivered() : Env.ZERO;
			BigDecimal qtyPending = qtyOrdered.subtract(qtyDelivered);

			if (qtyPending.compareTo(Env.ZERO) <= 0)
				continue;

			final int asiID = line.getM_AttributeSetInstance_ID();

			// Storage already subtracts every reservation, including this line's own. For example,
			// on hand 10 and reserved 8, of which 5 belong to this line, gives 2 here; adding back
			// 5 gives 7, which covers a pending 6.
			String sql = "SELECT COALESCE(SUM(s.QtyOnHand - s.QtyReserved),0) "
					+ "FROM M_Storage s "
					+ "JOIN M_Locator l ON s.M_Locator_ID = l.M_Locator_ID "
					+ "WHERE s.M_Product_ID = ? AND l.M_Warehouse_ID = ? ";
			BigDecimal qtyOnHand;
			// With an attribute set instance only that instance's storage counts; without one,
			// every instance in the warehouse is summed.
			if (asiID > 0) {
				sql += "AND s.M_AttributeSetInstance_ID = ? ";
				qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql,
						line.getM_Product_ID(), order.getM_Warehouse_ID(), asiID);
			} else {
				qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql,
						line.getM_Product_ID(), order.getM_Warehouse_ID());
			}

			if (qtyOnHand == null)
				qtyOnHand = Env.ZERO;

			// Si la línea ya estaba reservada, su reserva se suma a lo disponible.
			BigDecimal myReserved = DB.getSQLValueBD(order.get_TrxName(),
					"SELECT COALESCE(QtyReserved,0) FROM C_OrderLine WHERE C_OrderLine_ID=?",
					line.getC_OrderLine_ID());

			if (myReserved == null)
				myReserved = Env.ZERO;

			BigDecimal availableForThisLine = qtyOnHand.add(myReserved);

			if (availableForThisLine.compareTo(qtyPending) < 0) {
				error.append("No hay stock suficiente para el producto ").append(prodCheck.getName());

				if (asiID > 0) {
					error.append(" (atributo ").append(asiID).append(")");
				}

				error.append(" en la línea ")
						.append(line.getLine())
						.append(" bodega ")
						.append(order.getM_Warehouse() != null ? order.getM_Warehouse().getName()
								: order.getM_Warehouse_ID())
						.append(". Disponible: ")
						.append(availableForThisLine)
						.append(", Requerido: ")
						.append(qtyPending)
						.append("\n");
			}
		}

		return error.length() > 0 ? error.toString() : null;
	}

	/**
	 * Same computation and message as stockNotAvailable, run before prepare. The two bodies match
	 * line for line, so a change to one rule normally needs the same change in the other.
	 */
	private String stockNotAvailableinIP(MOrder order, MDocType dt) {

		if (shouldSkipForSalesReturn(order, dt))
			return null;

		MOrderLine[] lines = order.getLines(true, null);
		final StringBuilder error = new StringBuilder();

		for (MOrderLine line : lines) {

			if (line.getM_Product_ID() <= 0)
				continue;

			MProduct prodCheck = MProduct.get(order.getCtx(), line.getM_Product_ID());
			if (prodCheck == null)
				continue;

			if (!prodCheck.isStocked())
				continue;

			if ("S".equals(prodCheck.getProductType()))
				continue;

			BigDecimal qtyOrdered = line.getQtyOrdered() != null ? line.getQtyOrdered() : Env.ZERO;
			BigDecimal qtyDelivered = line.getQtyDelivered() != null ? line.getQtyDelivered() : Env.ZERO;
			BigDecimal qtyPending = qtyOrdered.subtract(qtyDelivered);

			if (qtyPending.compareTo(Env.ZERO) <= 0)
				continue;

			final int asiID = line.getM_AttributeSetInstance_ID();

			String sql = "SELECT COALESCE(SUM(s.QtyOnHand - s.QtyReserved),0) "
					+ "FROM M_Storage s "
					+ "JOIN M_Locator l ON s.M_Locator_ID = l.M_Locator_ID "
					+ "WHERE s.M_Product_ID = ? AND l.M_Warehouse_ID = ? ";
			BigDecimal qtyOnHand;
			if (asiID > 0) {
				sql += "AND s.M_AttributeSetInstance_ID = ? ";
				qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql,
						line.getM_Product_ID(), order.getM_Warehouse_ID(), asiID);
			} else {
				qtyOnHand = DB.getSQLValueBD(order.get_TrxName(), sql,
						line.getM_Product_ID(), order.getM_Warehouse_ID());
			}

			if (qtyOnHand == null)
				qtyOnHand = Env.ZERO;

			// Si la línea ya estaba reservada, su reserva se suma a lo disponible.
			BigDecimal myReserved = DB.getSQLValueBD(order.get_TrxName(),
					"SELECT COALESCE(QtyReserved,0) FROM C_OrderLine WHERE C_OrderLine_ID=?",
					line.getC_OrderLine_ID());

			if (myReserved == null)
				myReserved = Env.ZERO;

			BigDecimal availableForThisLine = qtyOnHand.add(myReserved);

			if (availableForThisLine.compareTo(qtyPending) < 0) {
				error.append("No hay stock suficiente para el producto ").append(prodCheck.getName());

				if (asiID > 0) {
					error.append(" (atributo ").append(asiID).append(")");
				}

				error.append(" en la línea ")
						.append(line.getLine())
						.append(" bodega ")
						.append(order.getM_Warehouse() != null ? order.getM_Warehouse().getName()
								: order.getM_Warehouse_ID())
						.append(". Disponible: ")
						.append(availableForThisLine)
						.append(", Requerido: ")
						.append(qtyPending)
						.append("\n");
			}
		}

		return error.length() > 0 ? error.toString() : null;
	}

	/**
	 * Las devoluciones de venta se omiten en la validación de stock.
	 */
	private boolean shouldSkipForSalesReturn(MOrder order, MDocType dt) {

		if (dt == null) {
			int docTypeId = order.getC_DocTypeTarget_ID() > 0 ? order.getC_DocTypeTarget_ID()
					: order.getC_DocType_ID();

			if (docTypeId > 0) {
				dt = new MDocType(order.getCtx(), docTypeId, order.get_TrxName());
			}
		}

		if (dt == null || dt.getName() == null)
			return false;

		// A name such as "Devolución  de Venta" normalizes to "devolucion de venta" and matches,
		// because both words only need to appear somewhere in it.
		String name = normalize(dt.getName());
		return name.contains("devolucion") && name.contains("venta");
	}

	/**
	 * NFD splits accented letters into a base letter plus combining marks, and the regex removes
	 * the marks. Lowercasing with Locale.ROOT avoids locale-specific case rules. Trimming and
	 * collapsing whitespace make spacing irrelevant.
	 */
	private String normalize(String s) {

		return Normalizer.normalize(s, Normalizer.Form.NFD)
				.replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
				.toLowerCase(Locale.ROOT)
				.trim()
				.replaceAll("\\s+", " ");
	}

	/**
	 * Return types are detected here by a case-sensitive "Devolucion" in the description, without
	 * the accent and case normalization used by shouldSkipForSalesReturn.
	 */
	private String updateQtyReserved(MOrder order, MDocType dt) {

		// Devoluciones NO mueven QtyReserved
		final String descDt = dt.getDescription() != null ? dt.getDescription() : "";
		if (descDt.contains("Devolucion")) {

			return null;
		}

		MOrderLine[] lines = order.getLines();

		for (MOrderLine line : lines) {

			if (line.getM_Product_ID() <= 0)
				continue;
			if (!line.getM_Product().isStocked())
				continue;

			// Zero reservations are skipped. A negative value is still released, and negating it
			// raises the reserved quantity in storage.
			BigDecimal reserved = line.getQtyReserved();
			if (reserved.signum() == 0)
				continue;

			// The locator is taken from the line first, then from the product's default. If both
			// are unset, MStorage picks one in the order's warehouse.
			int locatorId = (line.getM_Locator_ID() > 0)
					? line.getM_Locator_ID()
					: line.getM_Product().getM_Locator_ID();

			if (locatorId <= 0)
				locatorId = MStorage.getM_Locator_ID(order.getM_Warehouse_ID(),
						line.getM_Product_ID(),
						line.getM_AttributeSetInstance_ID(),
						Env.ZERO,
						line.get_TrxName());

			// Only the reserved difference is non-zero, so on-hand and ordered quantities stay
			// unchanged. A line reserving 4 lowers storage reservation by 4, and the line is then
			// zeroed and saved so the two stay in step.
			MStorage.add(line.getCtx(),
					line.getM_Warehouse_ID(),
					locatorId,
					line.getM_Product_ID(),
					line.getM_AttributeSetInstance_ID(),
					0,
					Env.ZERO,
					reserved.negate(),
					Env.ZERO,
					line.get_TrxName());

			line.setQtyReserved(Env.ZERO);
			line.saveEx();
		}

		return null;
	}

	/**
	 * Blocks completion only when every line has a BOM product and none of those lines has a
	 * production in CO. Two BOM lines with one completed production pass, and a line without a
	 * product counts as non-producible and lets the order pass.
	 */
	private String OrderProductionValidator(MOrder order, MDocType dt) {
		if (order == null || !order.isSOTrx())
			return null;

		// The fallback type here comes from the MDocType.get cache, unlike the new instance built
		// in shouldSkipForSalesReturn.
		if (dt == null) {
			int docTypeId = order.getC_DocTypeTarget_ID() > 0 ? order.getC_DocTypeTarget_ID()
					: order.getC_DocType_ID();

			if (docTypeId > 0)
				dt = MDocType.get(order.getCtx(), docTypeId);
		}

		// Órdenes de subtipo WR no requieren producción.
		if (dt != null && "WR".equals(dt.getDocSubTypeSO())) {
			return null;
		}

		boolean hasProducible = false;
		boolean hasNonProducible = false;
		boolean hasCompletedProduction = false;

		for (MOrderLine line : order.getLines()) {
			MProduct product = line.getProduct();

			if (product != null && product.isBOM()) {
				hasProducible = true;

				// getSQLValue gives -1 when no completed production exists, so only the literal 1
				// marks the line as done.
				int hasCO = DB.getSQLValue(order.get_TrxName(),
						"SELECT 1 FROM M_Production WHERE C_OrderLine_ID = ? AND DocStatus = 'CO' LIMIT 1",
						line.getC_OrderLine_ID());

				if (hasCO == 1) {
					hasCompletedProduction = true;
				}
			} else {
				hasNonProducible = true;
			}
		}

		// Sin productos producibles.
		if (!hasProducible)
			return null;

		// Mezcla de items
		if (hasNonProducible)
			return null;

		// Todos producibles, al menos una producion esta completa.
		if (hasCompletedProduction)
			return null;

		return "No se puede completar la Nota de Venta porque los productos producibles no" +
				" tienen producción en estado Completo.";
	}

	/**
	 * Returns the client of the current environment context at each call.
	 */
	@Override
	public int getAD_Client_ID() {
		return Env.getAD_Client_ID(Env.getCtx());
	}

	/**
	 * Nothing is done at login, and null reports no error.
	 */
	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}
}
