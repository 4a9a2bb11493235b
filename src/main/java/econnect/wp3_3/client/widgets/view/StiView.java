package econnect.wp3_3.client.widgets.view;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.SimplePanel;

import econnect.wp3_3.client.core.DataObject;
import econnect.wp3_3.client.core.DataSet;
import econnect.wp3_3.client.core.StiCore;

/**
 * The map or the time view: a mark for every object of every data set.
 * 
 * The map places each object at its lon/lat in an equirectangular box. The time view places it
 * on an axis from the earliest to the latest year of all objects, a time stamp as a point and a
 * time span as a bar, one line per data set. Objects without a position or a time are left off.
 */
public class StiView extends AbsolutePanel{
	private static final int WIDTH = 720;
	// Size of a point, and height of a bar
	private static final int MARK = 8;
	// true for the time view, false for the map
	private boolean time;

	public StiView(boolean time){
		this.time = time;
		setStyleName(time ? "time" : "map");
		setPixelSize(WIDTH, WIDTH / 2);
	}

	/**
	 * Draws the marks of all objects anew, in their data set's colors.
	 */
	public void update(JsArray<DataSet> dataSets){
		clear();
		// The years of the time axis, which the map does not need
		double first = Double.MAX_VALUE;
		double last = -Double.MAX_VALUE;
		for(int i = 0; time && i < dataSets.length(); i++){
			JsArray<DataObject> objects = dataSets.get(i).getObjects();
			for(int j = 0; j < objects.length(); j++){
				double start = start(objects.get(j)), end = end(objects.get(j));
				// False for an object without a time
				if(start <= end){
					first = Math.min(first, start);
					last = Math.max(last, end);
				}
			}
		}
		double years = Math.max(last - first, 1);
		if(time){
			setPixelSize(WIDTH, dataSets.length() * (MARK + 2));
		}

		for(int i = 0; i < dataSets.length(); i++){
			JsArray<DataObject> objects = dataSets.get(i).getObjects();
			for(int j = 0; j < objects.length(); j++){
				DataObject object = objects.get(j);
				boolean point = !time || object.getTimeStamp() != null;
				double left, top, width = MARK;
				if(time){
					double start = start(object);
					left = (start - first) / years * (WIDTH - MARK);
					top = i * (MARK + 2);
					if(!point){
						width = Math.max(MARK, (end(object) - start) / years * (WIDTH - MARK));
					}
					if(Double.isNaN(left + width)){
						continue;
					}
				}
				else if(object.getLat() != null && object.getLon() != null){
					left = (Double.parseDouble(object.getLon()) + 180) / 360 * WIDTH - MARK / 2;
					top = (90 - Double.parseDouble(object.getLat())) / 180 * WIDTH / 2 - MARK / 2;
				}
				else{
					continue;
				}

				SimplePanel mark = new SimplePanel();
				mark.setTitle(object.getName());
				mark.setPixelSize((int) width, MARK);
				Style style = mark.getElement().getStyle();
				style.setBackgroundColor(StiCore.getCellColor(i, object.getPercentage()));
				style.setBorderColor(StiCore.getBorderColor(i, object.getHover()));
				if(point){
					style.setProperty("borderRadius", "50%");
				}
				add(mark, (int) left, (int) top);
			}
		}
	}

	private static double start(DataObject object){
		return year(object.getTimeStamp() != null ? object.getTimeStamp() : object.getTimeSpanStart());
	}

	private static double end(DataObject object){
		return year(object.getTimeStamp() != null ? object.getTimeStamp() : object.getTimeSpanEnd());
	}

	// The leading signed number of an ISO year or date, NaN where there is none
	private static double year(String iso){
		if(iso == null){
			return Double.NaN;
		}
		int end = 1;
		while(end < iso.length() && Character.isDigit(iso.charAt(end))){
			end++;
		}
		try{
			return Double.parseDouble(iso.substring(0, Math.min(end, iso.length())));
		}
		catch(NumberFormatException e){
			return Double.NaN;
		}
	}
}
