package econnect.wp3_3.client.widgets.table;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TabPanel;

import econnect.wp3_3.client.core.StiCore;

/**
 * The STI table.
 * 
 * The STI table contains the DynamicStiTables, one for each data set.
 *
 */
public class StiTable extends TabPanel{
	// Dynamic tables, each representing a data set
	private DynamicStiTable[] dataTables;
	// The STI core
	private StiCore core;
	
	public StiTable(StiCore core){
		super();

		// Set reference to core
		this.core = core;
		// An empty array makes updateTables a no-op until initTables has run.
		dataTables = new DynamicStiTable[0];

		setStyleName("baseTable");
		setVisible(false);
	}
	
	/**
	 * Updates all tables
	 */
	public void updateTables(boolean hover){
		// Update all tables
		for(int i=0; i<dataTables.length; i++){
			dataTables[i].updateView(hover);
		}
	}
	
	public void initTables(){
		// Every call rebuilds all tabs from the core's current data sets and discards the previous
		// tables.
		int sets = core.getDataSets().length();
		// Init all tables for all data sets
		dataTables = new DynamicStiTable[sets];
		// Remove all existing tabs
		clear();

		for(int i=0; i<sets; i++){
			// Init the tab's table
			dataTables[i] = new DynamicStiTable(core, i);
			// Init the tab's label (i.e. square and data set identifier)
			Grid tabLabel = new Grid(1, 2);
			tabLabel.setWidget(0, 0, new Image("images/square"+core.getColorId(i)+".png"));
			// The tab header is passed as an HTML string built from the color square and the term
			// identifier.
			tabLabel.setWidget(0, 1, new Label(dataTables[i].getTermIdentifier()));
			// Get the string representation of the label
			String header = tabLabel.toString();
			// Add a new tab containing the table and the label
			add(dataTables[i], header, true);

		}
		// Select the last tab
		selectTab(sets-1);

		// Show or hide the table (depending on the number of tabs)
		if(sets>0){
			// The panel is shown only while at least one data set exists.
			setVisible(true);
		}
		else{
			setVisible(false);
		}
	}

	public void setTop(int top){
		// The top offset is applied as a margin in pixels.
		getElement().getStyle().setMarginTop(top, Style.Unit.PX);
	}
}
