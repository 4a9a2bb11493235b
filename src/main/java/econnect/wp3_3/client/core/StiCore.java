package econnect.wp3_3.client.core;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.user.client.ui.RootPanel;

import econnect.wp3_3.client.widgets.table.StiTable;
import econnect.wp3_3.client.widgets.view.StiView;

/**
 * The STI core: holds the data sets and joins the views on them.
 */
public class StiCore{
	// The data set colors; a data set's color id is its index modulo their number
	private static final int[] COLORS = {0x3366cc, 0xdc3912, 0x109618, 0xff9900};
	// The data sets, loaded and stored
	private JsArray<DataSet> dataSets;
	// The map and the time view above the table
	private StiView map = new StiView(false);
	private StiView time = new StiView(true);
	// The table, one tab per data set
	private StiTable table;

	public StiCore(JsArray<DataSet> dataSets){
		this.dataSets = dataSets;
		table = new StiTable(this);
		RootPanel.get().add(map);
		RootPanel.get().add(time);
		RootPanel.get().add(table);
		updateViews();
	}

	public JsArray<DataSet> getDataSets(){
		return dataSets;
	}

	public static int getColorId(int index){
		return index % COLORS.length;
	}

	public static String getBorderColor(int index, boolean selected){
		return selected ? mix(index, 1) : "rgb(204, 204, 204)";
	}

	public static String getCellColor(int index, double percentage){
		// A selected object's cell is a light tint of its data set's color
		return mix(index, 0.4 * percentage);
	}

	// The data set's color mixed with white: share 0 is white, 1 the color itself
	private static String mix(int index, double share){
		int rgb = COLORS[getColorId(index)];
		String color = "rgb(";
		for(int shift = 16; shift >= 0; shift -= 8){
			color += Math.round(255 - (255 - ((rgb >> shift) & 0xff)) * share) + (shift > 0 ? ", " : ")");
		}
		return color;
	}

	/**
	 * Stores copies of the selected objects of a data set as a new data set.
	 */
	public void storeSelected(int index){
		DataSet dataSet = dataSets.get(index);
		JsArray<DataObject> selected = JavaScriptObject.createArray().cast();
		for(int i = 0; i < dataSet.getObjects().length(); i++){
			DataObject object = dataSet.getObjects().get(i);
			if(object.isSelected()){
				selected.push(JsonUtils.<DataObject>safeEval(JsonUtils.stringify(object)));
			}
		}
		if(selected.length() > 0){
			dataSets.push(DataSet.create(dataSet.getTermIdentifier() + " (selected)", selected));
			updateViews();
		}
	}

	public void deleteDataSet(int index){
		JsArray<DataSet> kept = JavaScriptObject.createArray().cast();
		for(int i = 0; i < dataSets.length(); i++){
			if(i != index){
				kept.push(dataSets.get(i));
			}
		}
		dataSets = kept;
		updateViews();
	}

	/**
	 * Every data set keeps only its selected objects, which are then deselected.
	 */
	public void refine(){
		for(int i = 0; i < dataSets.length(); i++){
			JsArray<DataObject> objects = dataSets.get(i).getObjects();
			JsArray<DataObject> selected = JavaScriptObject.createArray().cast();
			for(int j = 0; j < objects.length(); j++){
				if(objects.get(j).isSelected()){
					objects.get(j).setPercentage(0);
					selected.push(objects.get(j));
				}
			}
			dataSets.get(i).setObjects(selected);
		}
		updateViews();
	}

	/**
	 * Every data set gets back all its objects, none selected or hovered.
	 */
	public void reset(){
		for(int i = 0; i < dataSets.length(); i++){
			JsArray<DataObject> objects = dataSets.get(i).getAllObjects();
			for(int j = 0; j < objects.length(); j++){
				objects.get(j).setPercentage(0);
				objects.get(j).setHover(false);
			}
			dataSets.get(i).setObjects(objects);
		}
		updateViews();
	}

	/**
	 * Updates the time and map views after a change of hover or selection.
	 */
	public void updateTimeAndMap(){
		map.update(dataSets);
		time.update(dataSets);
	}

	// Rebuilds the views from the data sets
	private void updateViews(){
		table.initTables();
		updateTimeAndMap();
	}
}
