package econnect.wp3_3.client.services;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * Writes exported KML files on the server.
 */
@RemoteServiceRelativePath("exportWriter")
public interface ExportWriterInterface extends RemoteService{
	/**
	 * @return the name of the file written
	 */
	String writeKMLFile(String kmlContent);
}
