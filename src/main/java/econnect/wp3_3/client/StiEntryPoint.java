/*
 * Fetches the data sets as JSON from the host page's folder when the module loads and hands the
 * parsed array to a new core, which puts its views on the page. A send failure, a transport error
 * or any answer other than 200 each end in a single error label on the page instead.
 */
package econnect.wp3_3.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

import econnect.wp3_3.client.core.DataSet;
import econnect.wp3_3.client.core.StiCore;

/**
 * Loads the data sets from datasets.json beside the host page and starts the core on them.
 */
public class StiEntryPoint implements EntryPoint{
	public void onModuleLoad(){
		RequestBuilder request = new RequestBuilder(RequestBuilder.GET, GWT.getHostPageBaseURL() + "datasets.json");
		try{
			request.sendRequest(null, new RequestCallback(){

				public void onResponseReceived(Request request, Response response){
					if(response.getStatusCode() == Response.SC_OK){
						new StiCore(JsonUtils.<JsArray<DataSet>>safeEval(response.getText()));
					}
					else{
						// The reason reads as the code and text, e.g. "404 Not Found".
						showError(response.getStatusCode() + " " + response.getStatusText());
					}
				}

				public void onError(Request request, Throwable exception){
					showError(exception.getMessage());
				}

			});
		}
		catch(RequestException e){
			showError(e.getMessage());
		}
	}

	/**
	 * Only adds a label, so each failure adds one more line of text to the page.
	 */
	private void showError(String reason){
		RootPanel.get().add(new Label("The data sets could not be loaded: " + reason));
	}
}
