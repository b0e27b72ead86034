-- Stand-in demo data: one client (11) with two organisations, enough to try every job of the validator.
INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language) VALUES (11, 'Demo', 'Demo', 'en_US');
INSERT INTO AD_Org (AD_Client_ID, AD_Org_ID, Value, Name, IsSummary) VALUES (11, 11, 'Norte', 'Norte', 'N'), (11, 12, 'Sur', 'Sur', 'N');
INSERT INTO AD_Message (AD_Message_ID, Value, MsgText, MsgType)
	VALUES (1, 'WarehouseOrgConflict', 'The warehouse belongs to another organisation than the order', 'E');
-- ADempiere ignores a message table of fewer than 100 rows.
INSERT INTO AD_Message (AD_Message_ID, Value, MsgText, MsgType) SELECT n, 'Demo' || n, 'Demo message ' || n, 'I' FROM generate_series(2, 100) n;
INSERT INTO C_Currency (C_Currency_ID, ISO_Code, CurSymbol, StdPrecision, CostingPrecision) VALUES (100, 'USD', '$', 2, 4), (228, 'CLP', '$', 0, 4);
INSERT INTO C_PaymentTerm (AD_Client_ID, C_PaymentTerm_ID, Name, IsDefault) VALUES (11, 105, 'Contado', 'Y');
INSERT INTO C_UOM (C_UOM_ID, Name, X12DE355, StdPrecision, CostingPrecision) VALUES (100, 'Each', 'EA', 0, 0);
INSERT INTO C_BP_Group (AD_Client_ID, C_BP_Group_ID, Value, Name) VALUES (11, 101, 'NAC', 'Clientes nacionales'), (11, 102, 'EXT', 'Clientes Extranjeros');
INSERT INTO C_BPartner (AD_Client_ID, C_BPartner_ID, Value, Name, C_BP_Group_ID, IsCustomer)
	VALUES (11, 111, 'NAC', 'Cliente Nacional', 101, 'Y'), (11, 112, 'EXT', 'Foreign Customer', 102, 'Y');
INSERT INTO C_BPartner_Location (AD_Client_ID, C_BPartner_Location_ID, C_BPartner_ID, Name, IsShipTo, IsBillTo)
	VALUES (11, 121, 111, 'Santiago', 'Y', 'Y'), (11, 122, 112, 'Miami', 'Y', 'Y');
INSERT INTO C_DocType (AD_Client_ID, C_DocType_ID, Name, Description, DocBaseType, DocSubTypeSO, IsSOTrx, IsTaxExempt) VALUES
	(11, 131, 'Nota de Venta', 'Sales Order', 'SOO', 'SO', 'Y', 'N'),
	(11, 132, 'Nota de Venta Exenta', 'Sales Order, tax exempt', 'SOO', 'SO', 'Y', 'Y'),
	(11, 133, 'Devolución de Venta', 'Devolucion de venta', 'SOO', 'RM', 'Y', 'N'),
	(11, 134, 'Venta en Bodega', 'Warehouse order', 'SOO', 'WR', 'Y', 'N'),
	(11, 135, 'Orden de Compra', 'Purchase Order', 'POO', NULL, 'N', 'N');
INSERT INTO M_PriceList (AD_Client_ID, M_PriceList_ID, Name, C_Currency_ID, IsSOPriceList, IsDefault, IsTaxIncluded, EnforcePriceLimit, PricePrecision)
	VALUES (11, 141, 'Ventas CLP', 228, 'Y', 'Y', 'N', 'N', 0), (11, 142, 'Ventas USD', 100, 'Y', 'N', 'N', 'N', 2),
	(11, 143, 'Compras CLP', 228, 'N', 'N', 'N', 'N', 0);
INSERT INTO M_PriceList_Version (AD_Client_ID, M_PriceList_Version_ID, M_PriceList_ID, Name, ValidFrom)
	VALUES (11, 151, 141, 'Ventas CLP', '2000-01-01'), (11, 152, 142, 'Ventas USD', '2000-01-01'), (11, 153, 143, 'Compras CLP', '2000-01-01');
INSERT INTO M_Warehouse (AD_Client_ID, AD_Org_ID, M_Warehouse_ID, Value, Name) VALUES (11, 11, 161, 'N', 'Bodega Norte'), (11, 12, 162, 'S', 'Bodega Sur');
INSERT INTO M_Locator (AD_Client_ID, AD_Org_ID, M_Locator_ID, M_Warehouse_ID, Value, PriorityNo, IsDefault)
	VALUES (11, 11, 171, 161, 'N-1', 50, 'Y'), (11, 12, 172, 162, 'S-1', 50, 'Y');
INSERT INTO C_Tax (AD_Client_ID, C_Tax_ID, Name, Rate, IsTaxExempt, IsDocumentLevel, IsSummary)
	VALUES (11, 181, 'IVA', 19, 'N', 'N', 'N'), (11, 182, 'Exento', 0, 'Y', 'N', 'N');
INSERT INTO M_Product (AD_Client_ID, M_Product_ID, Value, Name, ProductType, IsStocked, IsBOM, C_UOM_ID) VALUES
	(11, 191, 'STK', 'Stocked item', 'I', 'Y', 'N', 100), (11, 192, 'BOM', 'BOM item', 'I', 'N', 'Y', 100),
	(11, 193, 'SRV', 'Service', 'S', 'N', 'N', 100);
INSERT INTO M_ProductPrice (AD_Client_ID, M_ProductPrice_ID, M_PriceList_Version_ID, M_Product_ID, PriceList, PriceStd, PriceLimit)
	SELECT 11, row_number() OVER (), v, p, 1000, 1000, 1000 FROM unnest(ARRAY[151, 152, 153]) v, unnest(ARRAY[191, 192, 193]) p;
INSERT INTO M_Storage (AD_Client_ID, AD_Org_ID, M_Storage_ID, M_Product_ID, M_Locator_ID, M_AttributeSetInstance_ID, QtyOnHand, QtyReserved, QtyOrdered)
	VALUES (11, 11, 1, 191, 171, 0, 10, 2, 0);
-- Order 201 passes every check and holds a reservation; order 202 fails every complete-time check.
INSERT INTO C_Order (AD_Client_ID, AD_Org_ID, C_Order_ID, DocumentNo, C_DocType_ID, C_DocTypeTarget_ID, IsSOTrx, DocStatus, DocAction,
		Processed, C_BPartner_ID, C_BPartner_Location_ID, Bill_BPartner_ID, Bill_Location_ID, M_Warehouse_ID, M_PriceList_ID,
		C_Currency_ID, C_PaymentTerm_ID, DateOrdered, DatePromised, DateAcct)
	VALUES (11, 11, 201, 'NV-201', 131, 131, 'Y', 'CO', 'CL', 'Y', 111, 121, 111, 121, 161, 141, 228, 105, '2026-12-01', '2026-12-05', '2026-12-01'),
	(11, 11, 202, 'NV-202', 131, 131, 'Y', 'DR', 'CO', 'N', 111, 121, 111, 121, 162, 141, 228, 105, '2026-12-01', '2026-12-05', '2026-12-01');
INSERT INTO C_OrderLine (AD_Client_ID, AD_Org_ID, C_OrderLine_ID, C_Order_ID, Line, M_Product_ID, C_UOM_ID, C_Tax_ID, M_Warehouse_ID,
		M_AttributeSetInstance_ID, C_Currency_ID, QtyOrdered, QtyEntered, QtyReserved, QtyDelivered, QtyInvoiced, PriceActual, PriceEntered)
	VALUES (11, 11, 211, 201, 10, 191, 100, 181, 161, 0, 228, 2, 2, 2, 0, 0, 1000, 1000),
	(11, 11, 221, 202, 10, 191, 100, 182, 162, 0, 228, 50, 50, 0, 0, 0, 1000, 1000),
	(11, 11, 222, 202, 20, 192, 100, 181, 162, 0, 228, 1, 1, 0, 0, 0, 1000, 1000);
INSERT INTO M_Production (AD_Client_ID, AD_Org_ID, M_Production_ID, DocumentNo, C_OrderLine_ID, M_Product_ID, DocStatus, Processed)
	VALUES (11, 11, 231, 'PR-231', 222, 192, 'DR', 'N');
