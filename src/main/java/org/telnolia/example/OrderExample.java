package org.telnolia.example;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.logging.Level;

import org.compiere.Adempiere;
import org.compiere.model.MOrder;
import org.compiere.model.MTable;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.POInfo;
import org.compiere.util.CLogMgt;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

/**
 * Example host: starts ADempiere in client mode on the stand-in database of stubs/adempiere, then saves a
 * record or fires an order's document timing, as ADempiere does, and prints the answer.
 *
 * <pre>
 * save &lt;TableName&gt; &lt;ID, or 0 for a new record&gt; Column=Value ... (a Column alone is only read back)
 * prepare|complete|reactivate &lt;C_Order_ID&gt;
 * </pre>
 */
public class OrderExample {
	public static final int AD_CLIENT_ID = 11, AD_ORG_ID = 11, AD_USER_ID = 100;

	/** Starts ADempiere from a copy of the stand-in's properties (ADempiere rewrites it) and logs in the demo client. */
	public static void start() throws Exception {
		// ADempiere rewrites the file named by PropertyFile, so it points at a temp copy and the
		// file under stubs stays unchanged.
		Path props = Files.createTempFile("Adempiere", ".properties");
		Files.copy(Paths.get("stubs/adempiere/Adempiere.properties"), props, StandardCopyOption.REPLACE_EXISTING);
		// This must be set before startupEnvironment, which reads the property file.
		System.setProperty("PropertyFile", props.toString());
		CLogMgt.initialize(true);
		CLogMgt.setLevel(Level.WARNING);
		if (!Adempiere.startupEnvironment(true))
			throw new IllegalStateException("ADempiere did not start");
		Env.setContext(Env.getCtx(), "#AD_Client_ID", AD_CLIENT_ID);
		Env.setContext(Env.getCtx(), "#AD_Org_ID", AD_ORG_ID);
		Env.setContext(Env.getCtx(), "#AD_User_ID", AD_USER_ID);
	}

	/** Converts a command-line value to the Java type of the column. */
	public static Object convert(PO po, String column, String value) {
		// The type comes from the table's dictionary info for the column, not from the value
		// already held by the PO.
		Class<?> type = POInfo.getPOInfo(Env.getCtx(), po.get_Table_ID()).getColumnClass(po.get_ColumnIndex(column));
		// An empty value gives null for every type, so "Column=" clears the column.
		if (value.isEmpty())
			return null;
		if (type == Integer.class)
			return Integer.valueOf(value);
		if (type == BigDecimal.class)
			return new BigDecimal(value);
		// Any text other than exactly "Y" becomes false, including "y" and "true".
		if (type == Boolean.class)
			return "Y".equals(value);
		if (type == Timestamp.class)
			return Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value);
		// All other column types, including text columns, keep the raw string.
		return value;
	}

	/** Fires a document timing on an order as the document engine does first; null when the validators allow it. */
	public static String fire(MOrder order, int timing) {
		try {
			return ModelValidationEngine.get().fireDocValidate(order, timing);
		} catch (RuntimeException e) {
			// A validator that throws is reported like one that returns a refusal message.
			return e.getMessage();
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		// The ID is the third argument for save and the second otherwise.
		int id = Integer.parseInt(args[args[0].equals("save") ? 2 : 1]);
		if (args[0].equals("save")) {
			MTable table = MTable.get(Env.getCtx(), args[1]);
			// ID 0 gives a new, unsaved record.
			PO po = table.getPO(id, null);
			for (int i = 3; i < args.length; i++) {
				String[] pair = args[i].split("=", 2);
				// Arguments without '=' set nothing and are only printed after the save.
				if (pair.length == 2)
					po.set_ValueOfColumn(pair[0], convert(po, pair[0], pair[1]));
			}
			if (!po.save()) {
				System.out.println(CLogger.retrieveErrorString("Not saved"));
			} else {
				// The record is re-read so the output shows what the database holds after
				// validators changed values on save.
				po = table.getPO(po.get_ID(), null);
				System.out.println(args[1] + "_ID=" + po.get_ID());
				for (int i = 3; i < args.length; i++) {
					String column = args[i].split("=", 2)[0];
					System.out.println(column + "=" + po.get_Value(column));
				}
			}
		} else {
			// Any command other than prepare or complete is fired as reactivate.
			int timing = args[0].equals("prepare") ? ModelValidator.TIMING_BEFORE_PREPARE
					: args[0].equals("complete") ? ModelValidator.TIMING_BEFORE_COMPLETE
					: ModelValidator.TIMING_BEFORE_REACTIVATE;
			String message = fire(new MOrder(Env.getCtx(), id, null), timing);
			System.out.println(message == null ? "OK" : message);
		}
		Env.exitEnv(0);
	}
}
