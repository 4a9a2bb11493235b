package econnect.wp3_3.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import econnect.wp3_3.client.services.ExportWriterInterface;

/**
 * Writes exported KML files into the web application's temporary folder, from where the
 * ExportServlet serves them.
 */
public class ExportWriter extends RemoteServiceServlet implements ExportWriterInterface{
	public String writeKMLFile(String kmlContent){
		try{
			File file = File.createTempFile("export", ".kml", ExportServlet.folder(getServletContext()));
			Files.write(file.toPath(), kmlContent.getBytes(StandardCharsets.UTF_8));
			return file.getName();
		}
		catch(IOException e){
			throw new RuntimeException(e);
		}
	}
}
