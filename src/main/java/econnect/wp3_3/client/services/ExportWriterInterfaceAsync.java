/*
 * Async form of the KML export service; the callback gets the file's name.
 */
package econnect.wp3_3.client.services;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ExportWriterInterfaceAsync{
	void writeKMLFile(String kmlContent, AsyncCallback<String> callback);
}
