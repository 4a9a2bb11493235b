package econnect.wp3_3.client.core;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * An object of a data set: name, place, description, lat, lon and either timeStamp or
 * timeSpanStart and timeSpanEnd, with its hover state and degree of selection.
 */
public class DataObject extends JavaScriptObject{
	protected DataObject(){
	}

	// A value as text (numbers included), null where it is missing
	private native String get(String key) /*-{
		var value = this[key];
		return value == null ? null : "" + value;
	}-*/;

	public final String getName(){
		return get("name");
	}

	public final String getPlace(){
		return get("place");
	}

	public final String getDescription(){
		return get("description");
	}

	public final String getLat(){
		return get("lat");
	}

	public final String getLon(){
		return get("lon");
	}

	public final String getTimeStamp(){
		return get("timeStamp");
	}

	public final String getTimeSpanStart(){
		return get("timeSpanStart");
	}

	public final String getTimeSpanEnd(){
		return get("timeSpanEnd");
	}

	public final native boolean getHover() /*-{
		return !!this.hover;
	}-*/;

	public final native void setHover(boolean hover) /*-{
		this.hover = hover;
	}-*/;

	/**
	 * The degree of selection, from 0 (not selected) to 1 (selected).
	 */
	public final native double getPercentage() /*-{
		return this.percentage || 0;
	}-*/;

	public final native void setPercentage(double percentage) /*-{
		this.percentage = percentage;
	}-*/;

	public final boolean isSelected(){
		return getPercentage() > 0;
	}
}
