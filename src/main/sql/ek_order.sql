-- EKModelValidOrder: the columns its checks read, their dictionary rows, and its registration as a global
-- model validator, which ModelValidationEngine loads at startup.
ALTER TABLE C_DocType ADD COLUMN IsTaxExempt char(1) DEFAULT 'N';
ALTER TABLE C_Order ADD COLUMN IsReadyforApproval char(1) DEFAULT 'N', ADD COLUMN DateProcessed timestamp;
INSERT INTO AD_Element (AD_Element_ID, ColumnName, Name)
	SELECT (SELECT MAX(AD_Element_ID) FROM AD_Element) + row_number() OVER (), c, c
	FROM (VALUES ('IsTaxExempt'), ('IsReadyforApproval'), ('DateProcessed')) v (c)
	WHERE NOT EXISTS (SELECT 1 FROM AD_Element WHERE ColumnName = c);
INSERT INTO AD_Column (AD_Column_ID, AD_Table_ID, ColumnName, Name, AD_Element_ID, AD_Reference_ID, IsKey, IsParent, IsMandatory,
		IsUpdateable, FieldLength, IsTranslated, IsEncrypted, IsAllowLogging)
	SELECT (SELECT MAX(AD_Column_ID) FROM AD_Column) + row_number() OVER (), t.AD_Table_ID, c, c, e.AD_Element_ID, r,
		'N', 'N', 'N', 'Y', l, 'N', 'N', 'Y'
	FROM (VALUES ('C_DocType', 'IsTaxExempt', 20, 1), ('C_Order', 'IsReadyforApproval', 20, 1), ('C_Order', 'DateProcessed', 16, 7))
		v (tn, c, r, l)
	JOIN AD_Table t ON t.TableName = v.tn JOIN AD_Element e ON e.ColumnName = v.c;
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, Name, ModelValidationClass, SeqNo, EntityType)
	SELECT COALESCE(MAX(AD_ModelValidator_ID), 0) + 1, 'EK order validator', 'org.telnolia.model.EKModelValidOrder', 10, 'U'
	FROM AD_ModelValidator;
