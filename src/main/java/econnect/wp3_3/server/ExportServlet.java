package econnect.wp3_3.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a file that the ExportWriter wrote (?ExportedFilename=NAME) as a download.
 */
public class ExportServlet extends HttpServlet{
	static File folder(ServletContext context){
		return (File) context.getAttribute("javax.servlet.context.tempdir");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException{
		String name = request.getParameter("ExportedFilename");
		File file = new File(folder(getServletContext()), name == null ? "" : name);
		// Only a file of the folder itself, by its bare name
		if(name == null || !name.equals(file.getName()) || !file.isFile()){
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("application/vnd.google-earth.kml+xml");
		response.setHeader("Content-Disposition", "attachment; filename=" + name);
		Files.copy(file.toPath(), response.getOutputStream());
	}
}
