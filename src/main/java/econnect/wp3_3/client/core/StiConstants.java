package econnect.wp3_3.client.core;

import com.google.gwt.i18n.client.Constants;

/**
 * Texts of the interface, set in StiConstants.properties.
 */
public interface StiConstants extends Constants{
	String showAll();

	String showSelected();

	String storeSelected();

	String page();

	String exportDataSet();

	String deleteDataSet();
}
