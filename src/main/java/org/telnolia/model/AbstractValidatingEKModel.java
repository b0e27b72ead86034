package org.telnolia.model;

import org.compiere.model.MSysConfig;
import org.compiere.model.PO;

/**
 * Base of the EK model validators: each named check can be switched off per client or
 * organisation in AD_SysConfig by storing N under the check's name.
 */
public abstract class AbstractValidatingEKModel {

	/** A check runs unless AD_SysConfig holds N under its name for the PO's client or org. */
	protected boolean isValidationEnabled(String name, PO po) {
		// The default is true, so a check with no AD_SysConfig entry runs.
		return MSysConfig.getBooleanValue(name, true, po.getAD_Client_ID(), po.getAD_Org_ID());
	}
}
