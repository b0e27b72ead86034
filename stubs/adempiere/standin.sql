-- Stand-in for ADempiere 3.9.4's seed database: only the tables, columns, dictionary rows, sequences and
-- functions that the host reads or writes for the order validator's jobs. t(table, columns) creates a table
-- with ADempiere's standard columns and records each column's spelling and type for the dictionary:
-- k key, i ID or whole number, n amount, q quantity, b Y/N, l list code, s text, d date-time.
CREATE TEMP TABLE spec (seq serial, tbl text, col text, typ text);
CREATE FUNCTION t(tbl text, cols text) RETURNS void LANGUAGE plpgsql AS $$
DECLARE c text[]; ddl text := '';
BEGIN
	FOREACH c SLICE 1 IN ARRAY (SELECT array_agg(string_to_array(trim(x), ' ')) FROM unnest(string_to_array(tbl
			|| '_ID k,AD_Client_ID i,AD_Org_ID i,IsActive b,Created d,CreatedBy i,Updated d,UpdatedBy i,' || cols, ',')) x) LOOP
		CONTINUE WHEN EXISTS (SELECT 1 FROM spec s WHERE s.tbl = $1 AND s.col = c[1]);
		INSERT INTO spec (tbl, col, typ) VALUES (tbl, c[1], c[2]);
		ddl := ddl || ',' || c[1] || ' ' || CASE c[2] WHEN 'k' THEN 'numeric(10) PRIMARY KEY' WHEN 'i' THEN 'numeric(10)'
			WHEN 'b' THEN 'char(1)' WHEN 'd' THEN 'timestamp' WHEN 's' THEN 'varchar(2000)' WHEN 'l' THEN 'varchar(60)'
			ELSE 'numeric' END || CASE c[1] WHEN 'AD_Client_ID' THEN ' DEFAULT 0' WHEN 'AD_Org_ID' THEN ' DEFAULT 0'
			WHEN 'IsActive' THEN ' DEFAULT ''Y''' WHEN 'Created' THEN ' DEFAULT now()' WHEN 'Updated' THEN ' DEFAULT now()'
			WHEN 'CreatedBy' THEN ' DEFAULT 0' WHEN 'UpdatedBy' THEN ' DEFAULT 0' ELSE '' END;
	END LOOP;
	EXECUTE 'CREATE TABLE ' || tbl || '(' || substr(ddl, 2) || ')';
END $$;

SELECT t('AD_Table', 'TableName s,Name s,EntityType s,AccessLevel l,IsChangeLog b,IsView b');
SELECT t('AD_Column', 'AD_Table_ID i,ColumnName s,Name s,AD_Element_ID i,AD_Reference_ID i,AD_Reference_Value_ID i,AD_Val_Rule_ID i,'
	|| 'IsKey b,IsParent b,IsMandatory b,IsUpdateable b,DefaultValue s,FieldLength i,ValueMin s,ValueMax s,IsTranslated b,'
	|| 'ColumnSQL s,IsEncrypted b,IsAllowLogging b');
SELECT t('AD_Element', 'ColumnName s,Name s,Description s');
SELECT t('AD_Val_Rule', 'Code s');
SELECT t('AD_Sequence', 'Name s,IsTableID b,IsAutoSequence b,CurrentNext i,CurrentNextSys i,IncrementNo i');
SELECT t('AD_System', 'Name s,Version s,IsAutoErrorReport b,EncryptionKey s');
SELECT t('AD_Client', 'Value s,Name s,AD_Language s,ModelValidationClasses s');
SELECT t('AD_Org', 'Value s,Name s,IsSummary b');
SELECT t('AD_Role', 'Name s,UserLevel l,IsAccessAllOrgs b,IsUseUserOrgAccess b');
-- The role's access lists, all empty: the role sees every organisation.
SELECT t(x, 'AD_Role_ID i,AD_User_ID i,AD_Table_ID i,AD_Column_ID i,Record_ID i,Included_Role_ID i,SeqNo i,Substitute_ID i,'
	|| 'ValidFrom d,ValidTo d') FROM unnest(ARRAY['AD_Role_OrgAccess', 'AD_User_OrgAccess', 'AD_Table_Access', 'AD_Column_Access',
	'AD_Record_Access', 'AD_Role_Included', 'AD_User_Roles', 'AD_User_Substitute', 'AD_Private_Access']) x;
SELECT t('AD_ClientShare', 'AD_Table_ID i,ShareType l');
SELECT t('AD_ModelValidator', 'Name s,ModelValidationClass s,SeqNo i,EntityType s');
SELECT t('AD_Table_ScriptValidator', 'AD_Table_ID i,AD_Rule_ID i,EventModelValidator l,SeqNo i');
SELECT t('AD_SysConfig', 'Name s,Value s,ConfigurationLevel l');
SELECT t('AD_Message', 'Value s,MsgText s,MsgTip s,MsgType l');
SELECT t('AD_Issue', 'IssueSummary s,Version s,ReleaseNo s,ReleaseTag s,IsVanillaSystem l,Comments s,SystemStatus l,Name s,UserName s,'
	|| 'DBAddress s,ProfileInfo s,JavaInfo s,OperatingSystemInfo s,DatabaseInfo s,StackTrace s,ErrorTrace s,Record_ID i,SourceClassName s,'
	|| 'SourceMethodName s,LineNo i,LoggerName s,IsReproducible l,IssueSource l,ProcessedOn n,Processed b');
SELECT t('AD_Workflow', 'AD_Table_ID i,WorkflowType l,IsValid b');
SELECT t('C_PaymentTerm', 'Name s,IsDefault b');
SELECT t('C_Currency', 'ISO_Code s,CurSymbol s,StdPrecision i,CostingPrecision i');
SELECT t('C_BP_Group', 'Value s,Name s,M_DiscountSchema_ID i,PO_DiscountSchema_ID i');
SELECT t('C_BPartner', 'Value s,Name s,C_BP_Group_ID i,IsCustomer b,M_PriceList_ID i,M_DiscountSchema_ID i,PO_DiscountSchema_ID i,FlatDiscount n');
SELECT t('C_BPartner_Location', 'C_BPartner_ID i,Name s,C_SalesRegion_ID i,IsShipTo b,IsBillTo b');
SELECT t('C_DocType', 'Name s,Description s,DocBaseType l,DocSubTypeSO l,IsSOTrx b');
SELECT t('M_PriceList', 'Name s,C_Currency_ID i,IsSOPriceList b,IsDefault b,IsTaxIncluded b,EnforcePriceLimit b,PricePrecision i');
SELECT t('M_PriceList_Version', 'M_PriceList_ID i,Name s,ValidFrom d');
SELECT t('M_ProductPrice', 'M_PriceList_Version_ID i,M_Product_ID i,PriceList n,PriceStd n,PriceLimit n');
SELECT t('M_ProductPriceVendorBreak', 'M_PriceList_Version_ID i,M_Product_ID i,C_BPartner_ID i,BreakValue q,PriceList n,PriceStd n,PriceLimit n');
SELECT t('M_Warehouse', 'Value s,Name s');
SELECT t('M_Locator', 'M_Warehouse_ID i,Value s,PriorityNo i,IsDefault b');
SELECT t('C_Tax', 'Name s,Rate n,IsTaxExempt b,IsDocumentLevel b,IsSummary b');
SELECT t('C_UOM', 'Name s,X12DE355 s,StdPrecision i,CostingPrecision i');
SELECT t('M_AttributeSet', 'Name s,IsInstanceAttribute b');
SELECT t('M_Product', 'Value s,Name s,ProductType l,IsStocked b,IsBOM b,C_UOM_ID i,M_Product_Category_ID i,M_AttributeSet_ID i,M_Locator_ID i');
SELECT t('M_Storage', 'M_Product_ID i,M_Locator_ID i,M_AttributeSetInstance_ID i,QtyOnHand q,QtyReserved q,QtyOrdered q,DateLastInventory d');
SELECT t('M_Production', 'DocumentNo s,C_OrderLine_ID i,M_Product_ID i,DocStatus l,Processed b');
SELECT t('C_Order', 'DocumentNo s,C_DocType_ID i,C_DocTypeTarget_ID i,IsSOTrx b,DocStatus l,DocAction l,Processed b,Processing b,'
	|| 'IsApproved b,IsCreditApproved b,IsDelivered b,IsInvoiced b,IsPrinted b,IsTransferred b,IsSelected b,IsTaxIncluded b,IsDropShip b,'
	|| 'IsSelfService b,IsDiscountPrinted b,SendEMail b,Posted b,DateOrdered d,DatePromised d,DateAcct d,C_BPartner_ID i,'
	|| 'C_BPartner_Location_ID i,Bill_BPartner_ID i,Bill_Location_ID i,AD_User_ID i,SalesRep_ID i,M_Warehouse_ID i,M_PriceList_ID i,'
	|| 'C_Currency_ID i,C_ConversionType_ID i,C_PaymentTerm_ID i,PaymentRule l,InvoiceRule l,DeliveryRule l,DeliveryViaRule l,'
	|| 'FreightCostRule l,PriorityRule l,TotalLines n,GrandTotal n,FreightAmt n,ChargeAmt n,C_SalesRegion_ID i,Description s');
SELECT t('C_OrderLine', 'C_Order_ID i,Line i,DateOrdered d,DatePromised d,M_Product_ID i,C_Charge_ID i,C_UOM_ID i,C_Tax_ID i,'
	|| 'M_Warehouse_ID i,M_AttributeSetInstance_ID i,C_BPartner_ID i,C_BPartner_Location_ID i,C_Currency_ID i,QtyOrdered q,QtyEntered q,'
	|| 'QtyReserved q,QtyDelivered q,QtyInvoiced q,PriceList n,PriceActual n,PriceEntered n,PriceLimit n,LineNetAmt n,FreightAmt n,'
	|| 'Discount n,Processed b,IsDescription b,Description s');
SELECT t('C_OrderTax', 'C_Order_ID i,C_Tax_ID i,TaxBaseAmt n,TaxAmt n,IsTaxIncluded b,Processed b');

-- The dictionary: one table row per table, one element per column name, and a table-ID sequence each.
INSERT INTO AD_Table (AD_Table_ID, TableName, Name, EntityType, AccessLevel, IsChangeLog, IsView)
	SELECT min(seq), tbl, tbl, 'D', '3', 'N', 'N' FROM spec GROUP BY tbl;
INSERT INTO AD_Element (AD_Element_ID, ColumnName, Name) SELECT min(seq), col, col FROM spec GROUP BY col;
INSERT INTO AD_Column (AD_Column_ID, AD_Table_ID, ColumnName, Name, AD_Element_ID, AD_Reference_ID, IsKey, IsParent, IsMandatory,
		IsUpdateable, FieldLength, IsTranslated, IsEncrypted, IsAllowLogging)
	SELECT s.seq, t.AD_Table_ID, s.col, s.col, e.AD_Element_ID, CASE s.typ WHEN 'k' THEN 13 WHEN 'i' THEN 19 WHEN 'n' THEN 12
			WHEN 'q' THEN 29 WHEN 'b' THEN 20 WHEN 'l' THEN 17 WHEN 's' THEN 10 ELSE 16 END,
		CASE s.typ WHEN 'k' THEN 'Y' ELSE 'N' END, 'N', 'N', 'Y', 2000, 'N', 'N', 'Y'
	FROM spec s JOIN AD_Table t ON t.TableName = s.tbl JOIN AD_Element e ON e.ColumnName = s.col;
INSERT INTO AD_Sequence (AD_Sequence_ID, Name, IsTableID, IsAutoSequence, CurrentNext, CurrentNextSys, IncrementNo)
	SELECT AD_Table_ID, TableName, 'Y', 'Y', 1000000, 50000, 1 FROM AD_Table;
DROP FUNCTION t;

INSERT INTO AD_System (AD_System_ID, Name, Version, IsAutoErrorReport) VALUES (0, 'Stand-in', '3.9.4', 'N');
INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language) VALUES (0, 'System', 'System', 'en_US');
INSERT INTO AD_Org (AD_Org_ID, Value, Name, IsSummary) VALUES (0, '0', '*', 'N');
INSERT INTO AD_Role (AD_Role_ID, Name, UserLevel, IsAccessAllOrgs, IsUseUserOrgAccess) VALUES (0, 'System', 'SCO', 'Y', 'N');

-- The product's own price on a price list version (the real functions also add up a BOM's parts).
CREATE FUNCTION bomPriceStd(p numeric, v numeric) RETURNS numeric LANGUAGE sql
	AS 'SELECT PriceStd FROM M_ProductPrice WHERE M_Product_ID = p AND M_PriceList_Version_ID = v';
CREATE FUNCTION bomPriceList(p numeric, v numeric) RETURNS numeric LANGUAGE sql
	AS 'SELECT PriceList FROM M_ProductPrice WHERE M_Product_ID = p AND M_PriceList_Version_ID = v';
CREATE FUNCTION bomPriceLimit(p numeric, v numeric) RETURNS numeric LANGUAGE sql
	AS 'SELECT PriceLimit FROM M_ProductPrice WHERE M_Product_ID = p AND M_PriceList_Version_ID = v';
