package econnect.wp3_3.client.core;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;

/**
 * A data set of the JSON data: {"termIdentifier": ..., "objects": [...]}.
 */
public class DataSet extends JavaScriptObject{
	protected DataSet(){
	}

	public static native DataSet create(String termIdentifier, JsArray<DataObject> objects) /*-{
		return {termIdentifier: termIdentifier, objects: objects};
	}-*/;

	public final native String getTermIdentifier() /*-{
		return this.termIdentifier;
	}-*/;

	public final native JsArray<DataObject> getObjects() /*-{
		return this.objects;
	}-*/;

	/**
	 * Replaces the objects; the first call keeps the objects held before for getAllObjects.
	 */
	public final native void setObjects(JsArray<DataObject> objects) /*-{
		this.allObjects = this.allObjects || this.objects;
		this.objects = objects;
	}-*/;

	/**
	 * The objects held before any setObjects.
	 */
	public final native JsArray<DataObject> getAllObjects() /*-{
		return this.allObjects || this.objects;
	}-*/;
}
