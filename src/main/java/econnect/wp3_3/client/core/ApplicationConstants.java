package econnect.wp3_3.client.core;

import com.google.gwt.i18n.client.Constants;

/**
 * Paths of the application's images, set in ApplicationConstants.properties.
 */
public interface ApplicationConstants extends Constants{
	String cancelImage();

	String refineImage();

	String exportImage();

	String deleteImage();
}
