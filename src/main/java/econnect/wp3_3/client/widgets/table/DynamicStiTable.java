package econnect.wp3_3.client.widgets.table;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.RangeChangeEvent;

import econnect.wp3_3.client.core.ApplicationConstants;
import econnect.wp3_3.client.core.DataObject;
import econnect.wp3_3.client.core.DataSet;
import econnect.wp3_3.client.core.StiConstants;
import econnect.wp3_3.client.core.StiCore;
import econnect.wp3_3.client.services.ExportWriterInterface;
import econnect.wp3_3.client.services.ExportWriterInterfaceAsync;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * DynamicStiTable that is embedded in a tab panel.
 * 
 * It contains the names, places and descriptions of all objects in the data set
 * and it provides various functions, such as showing only the selected objects,
 * exporting a data set to KML and refining a data set based on a search string.
 *
 */
public class DynamicStiTable extends Grid{
	// Maximum number of rows
	private int maxRows = 10;
	// Index of the current data set
	private int index;
	// The STI Core
	private StiCore core;
	// The current data set
	private DataSet dataSet;
	// All objects in the data set, defined using the filter (selected vs. all)
	private ArrayList<DataObject> actualObjectSet;
	// Data provider for the table
	private ListDataProvider<DataObject> dataProvider;
	// The table itself, containing name, place and description
	private CellTable<DataObject> elementsTable;
	// The total number of results below the table
	private Label results;
	// Showing all the elements
	private Image showAll;
	// Showing only the selected elements
	private Image showSelected;
	// 1 (=view all), -1 (=view selected only) or 0 (=no filter button highlighted)
	private int viewAll = 1;
	// Hidden link, which is shown once the exported file has been written
	private Anchor aDownloadKML;
	// Export Writer Service Async
	private ExportWriterInterfaceAsync exportWriter;

	/**
	 * Builds the tab for the data set at position id in core.getDataSets(), so id must be a valid
	 * index there. The same id keys the button images, the colors and the core calls for store and
	 * delete.
	 */
	public DynamicStiTable(final StiCore stiCore, final int id){
		ApplicationConstants constants = GWT.create(ApplicationConstants.class);
		StiConstants textConstants = GWT.create(StiConstants.class);

		// The table consists of two rows and one column: one for the
		// control elements and one for the actual table
		resize(2, 1);
		addStyleName("dataTable");
		addStyleName("center");

		// Set references
		index=id;
		core = stiCore;
		dataSet = core.getDataSets().get(index);

		// Define all objects that will be displayed in the table
		actualObjectSet = new ArrayList<DataObject>();
		// This first fill runs before dataProvider exists, so the null check in setActualObjectSet
		// skips the refresh and repaint. The list is bound to the provider further down.
		setActualObjectSet();

		// Show all elements button
		showAll = new Image("images/viewAll"+core.getColorId(index)+".png");
		showAll.setTitle(textConstants.showAll());

		// Show selected elements button
		showSelected = new Image("images/viewSelected"+core.getColorId(index)+".png");
		showSelected.setTitle(textConstants.showSelected());

		// Show all objects is selected by default
		showAll.addStyleName("selectedView");

		// Generic style for view buttons
		showAll.addStyleName("view");
		showSelected.addStyleName("view");
		
		showAll.addClickHandler(new ClickHandler(){

			@Override
			public void onClick(ClickEvent e) {
				// viewAll is also 0 after updateView(false) has run, so a click here rebuilds the
				// list unless the all view is already active.
				if(viewAll != 1){
					showSelected.removeStyleName("selectedView");
					showAll.addStyleName("selectedView");
					
					viewAll = 1;
					setActualObjectSet();
				}
			}

		});
		
		showSelected.addClickHandler(new ClickHandler(){

			@Override
			public void onClick(ClickEvent e) {
				if(viewAll != -1){
					viewAll = -1;
					// When nothing is selected, setActualObjectSet falls back to all objects and
					// returns false, so the highlight stays on showAll. On success its
					// updateView(false) has already set viewAll to 0 and removed the highlight, so
					// the highlight is added back after the call.
					if(setActualObjectSet()){
						showAll.removeStyleName("selectedView");
						showSelected.addStyleName("selectedView");
					}
					else
						viewAll = 1;
				}
			}

		});
		
		Image storeSelected = new Image("images/storeSelected"+core.getColorId(index)+".png");
		storeSelected.setTitle(textConstants.storeSelected());
		storeSelected.addStyleName("view");
		
		storeSelected.addClickHandler(new ClickHandler(){

			@Override
			public void onClick(ClickEvent e) {
				core.storeSelected(id);
			}

		});
		
		Grid showOptions = new Grid(1, 3);
		showOptions.setWidget(0, 0, showAll);
		showOptions.setWidget(0, 1, showSelected);
		showOptions.setWidget(0, 2, storeSelected);
		
		// Define search
		final TextBox textualSearch = new TextBox();
		final Button search = new Button("go");
		final Image cancelImage = new Image(constants.cancelImage());
		final Image refineImage = new Image(constants.refineImage());
		final Grid buttons = new Grid(1, 2);
		buttons.setWidget(0, 0, refineImage);
		buttons.setWidget(0, 1, cancelImage);
		final Grid refine = new Grid(1, 3);
		refine.setWidget(0, 0, textualSearch);
		
		// At first set the go button
		refine.setWidget(0, 1, search);

		search.addClickHandler(new ClickHandler(){

			@Override
			public void onClick(ClickEvent e) {
				// An empty search does nothing. A non-empty one locks the text box until cancel,
				// so the go button is swapped for the refine and cancel buttons.
				if(!textualSearch.getText().equals("")){
					// Show the buttons once the search has begun
					refineByText(textualSearch.getText());
					textualSearch.setEnabled(false);
					refine.setWidget(0, 1, buttons);
				}
			}

		});
		
		// The button that refines the search, i.e. searches within the current selection
		refineImage.addClickHandler(new ClickHandler(){

			@Override
			public void onClick(ClickEvent e) {
				core.refine();
			}

		});
		
		// Cancel button
		cancelImage.addClickHandler(new ClickHandler(){

			@Override
			public void onClick(ClickEvent e) {
				// This undoes a search: it unlocks the text box, resets the core and returns to
				// the all view with the go button.
				textualSearch.setEnabled(true);
				
				// Reset all elements
				core.reset();
				
				// Show all elements
				showSelected.removeStyleName("selectedView");
				showAll.addStyleName("selectedView");
				viewAll = 1;
				setActualObjectSet();
				
				// Display the search button instead 
				refine.setWidget(0, 1, search);
			}

		});
		
		// Label showing the results
		results = new Label();
		results.setStyleName("resultsLabel");
		
		// Label showing the page
		Label page = new Label(textConstants.page()+":");
		page.setStyleName("pageLabel");
		
		// Set up the KML Anchor
		aDownloadKML= new Anchor("download KML");
		aDownloadKML.setVisible(false);

		// Hide again the hidden link after the KML file has been downloaded
		aDownloadKML.addClickHandler(new ClickHandler(){

			@Override
			public void onClick(final ClickEvent e) {
				aDownloadKML.setVisible(false);
			}

		});
		
		// Define the export button
		Image export = new Image(constants.exportImage());
		export.addClickHandler(new ClickHandler(){

			public void onClick(final ClickEvent e) {
				// Create the KML file and export
				createKMLFile();
				
			}
			
		});

		export.addStyleName("export");
		export.setTitle(textConstants.exportDataSet());
		
		// Define the delete button
		Image delete = new Image(constants.deleteImage());
		delete.addClickHandler(new ClickHandler(){

			@Override
			public void onClick(ClickEvent e) {
				core.deleteDataSet(index);
			}

		});

		delete.addStyleName("delete");
		delete.setTitle(textConstants.deleteDataSet());
		
		Grid func = new Grid(1, 3);
		func.setWidget(0, 0, aDownloadKML);
		func.setWidget(0, 1, export);
		func.setWidget(0, 2, delete);
		func.addStyleName("center");
		
		// Create element table, consisting of name, place and description
		// The table can be ascending or descending sorted by the different columns
		elementsTable = new CellTable<DataObject>(maxRows);
		elementsTable.getElement().getStyle().setWidth(100, Style.Unit.PCT);

		// Create a data provider and assign the actualObjectSet
		dataProvider = new ListDataProvider<DataObject>();
		dataProvider.addDataDisplay(elementsTable);

		// Name column
		TextColumn<DataObject> nameColumn = new TextColumn<DataObject>() {
			@Override
			public String getValue(DataObject object) {
				return object.getName();
			}
		};

		nameColumn.setSortable(true);
		elementsTable.addColumn(nameColumn, "Name");

		// Place column
		TextColumn<DataObject> placeColumn = new TextColumn<DataObject>() {
			@Override
			public String getValue(DataObject object) {
				return object.getPlace();
			}
		};

		placeColumn.setSortable(true);
		elementsTable.addColumn(placeColumn, "Place");

		// Description column
		TextColumn<DataObject> descriptionColumn = new TextColumn<DataObject>() {
			@Override
			public String getValue(DataObject object) {
				return object.getDescription();
			}
		};

		descriptionColumn.setSortable(true);
		elementsTable.addColumn(descriptionColumn, "Description");

		// Add a pager for paging the table
		final SimplePager pager = new SimplePager();
		pager.setDisplay(elementsTable);   

		// Connect the data set with the data provider, so that updates of the data set will
		// be reflected in the table
		dataProvider.setList(actualObjectSet);

		// Connect the table to the data provider, so that we can do sorting
		ColumnSortEvent.ListHandler<DataObject> columnSortHandler = new ColumnSortEvent.ListHandler<DataObject>(dataProvider.getList()){
			@Override 
			public void onColumnSort(ColumnSortEvent event){
				super.onColumnSort(event);
				// Sorting moves objects between row positions, and the colors are set per row
				// element, so the sorted rows are rendered now and painted again.
				dataProvider.flush();
				updateView(false);
			}
		};

		// Name sorting
		columnSortHandler.setComparator(nameColumn,
				new Comparator<DataObject>() {
					public int compare(DataObject o1, DataObject o2) {
						if (o1 == o2) {
							return 0;
						}

						// Compare the names.
						if (o1 != null) {
							// The same instance compares equal, and a null object sorts before any
							// non-null one.
							return (o2 != null) ? o1.getName().compareTo(o2.getName()) : 1;
						}
						return -1;
					}
				});

		// Place sorting
		columnSortHandler.setComparator(placeColumn,
				new Comparator<DataObject>() {
					public int compare(DataObject o1, DataObject o2) {
						if (o1 == o2) {
							return 0;
						}

						// Compare the places.
						if (o1 != null) {
							return (o2 != null) ? o1.getPlace().compareTo(o2.getPlace()) : 1;
						}
						return -1;
					}
				});

		// Description sorting
		columnSortHandler.setComparator(descriptionColumn,
				new Comparator<DataObject>() {
					public int compare(DataObject o1, DataObject o2) {
						if (o1 == o2) {
							return 0;
						}

						// Compare the descriptions.
						if (o1 != null) {
							return (o2 != null) ? o1.getDescription().compareTo(o2.getDescription()) : 1;
						}
						return -1;
					}
				});

		elementsTable.addColumnSortHandler(columnSortHandler);

		// Paging changes which objects sit in the row elements, so the row colors are recomputed
		// for the new page.
		elementsTable.addRangeChangeHandler(new RangeChangeEvent.Handler(){

			@Override
			public void onRangeChange(RangeChangeEvent event) {
				updateView(false);
			}

		});

		// Sets the column width of the table
		elementsTable.setColumnWidth(nameColumn, "33%");
		elementsTable.setColumnWidth(placeColumn, "33%");
		elementsTable.setColumnWidth(descriptionColumn, "33%");

		elementsTable.addCellPreviewHandler(new CellPreviewEvent.Handler<DataObject>() {
			@Override
			public void onCellPreview(CellPreviewEvent<DataObject> event) {
				// Hover changes only count when the flag actually flips, so repeated mouseover
				// events cause no repaint and no core update.
				boolean wasChanged = false;
				
				// Hover over
				if ("mouseover".equals(event.getNativeEvent().getType())) {
					// Get the object from the event
					DataObject hoveredObject = event.getValue();
					// If the object was not previously hovered
					if(!hoveredObject.getHover()){
						// Mark the element as hovered
						hoveredObject.setHover(true);
						// The hover state was changed
						wasChanged = true;
					}
				}
				// Hover out
				else if("mouseout".equals(event.getNativeEvent().getType())){
					// Get the object from the event
					DataObject hoveredObject = event.getValue();
					// If the object was previously hovered
					if(hoveredObject.getHover()){
						// Remove the hover mark
						hoveredObject.setHover(false);
						// The hover state was changed
						wasChanged = true;
					}
				}
				// Click
				else if ("click".equals(event.getNativeEvent().getType())) {
					// Get the object from the event
					DataObject clickedObject = event.getValue();
					
					// If percentage>0, the object was globally selected; we deselect it globally
					if(clickedObject.getPercentage()>0){
						// A click toggles the global selection: any percentage above 0 becomes 0,
						// and 0 becomes 1.
						clickedObject.setPercentage(0);
					}
					// Otherwise we select it globally
					else{
						clickedObject.setPercentage(1);
					}
					
					// The selection state was changed
					wasChanged = true;
				}
				
				// A hover change repaints the borders from the hover flags. Every change also
				// refreshes the time and map views.
				if(wasChanged){
					// Update the table, showing the hover state in the borders
					updateView(true);
					
					// Also update the remaining graphical elements, as this was a global change
					core.updateTimeAndMap();
				}
			}
		});

		setWidget(1, 0, elementsTable);
		
		// Create the control elements and add them above the table
		Grid tableControls = new Grid(1,5);
		tableControls.setWidget(0, 0, showOptions);
		tableControls.setWidget(0, 1, refine);
		tableControls.setWidget(0, 2, results);
		tableControls.setWidget(0, 3, pager);
		tableControls.setWidget(0, 4, func);
		tableControls.setStyleName("tableControls");

		setWidget(0, 0, tableControls);
		
		tableControls.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
		getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
		getCellFormatter().setHorizontalAlignment(1, 0, HasHorizontalAlignment.ALIGN_CENTER);
		getCellFormatter().setWidth(1, 0, "100%");
	}

	/**
	 * Set the current data set based on the filter (show all or selected elements only)
	 * 
	 * @return false if only the selected elements were requested but none were selected
	 */
	private boolean setActualObjectSet(){
		boolean dataSetWasEmpty = false;
		
		// Only the selected objects
		if(viewAll == -1){
			// The list is emptied and refilled in place so the object bound to dataProvider stays
			// the same.
			actualObjectSet.clear();

			// Go thru all objects and include the selected ones
			for(int i=0; i<dataSet.getObjects().length(); i++){
				DataObject object = dataSet.getObjects().get(i);
				if(object.isSelected()){
					actualObjectSet.add(object);
				}
			}

			// If there were no selected objects, show all
			if(actualObjectSet.size()==0){
				// An empty selected view falls back to all objects in the same call. The caller
				// learns of this only through the return value.
				dataSetWasEmpty = true;
				viewAll = 1;
			}
		}
		// All objects
		if(viewAll == 1){
			actualObjectSet.clear();

			// All objects in the data set are included
			for(int i = 0; i < dataSet.getObjects().length(); i++) {
				actualObjectSet.add(dataSet.getObjects().get(i));
			}
		}

		// dataProvider is null only during the first call from the constructor.
		if(dataProvider != null){
			dataProvider.refresh();

			// Update row count
			elementsTable.setRowCount(actualObjectSet.size());

			updateView(false);
		}
		if(dataSetWasEmpty){
			return false;
		}
		return true;
	}

	// Create KML file from the actual data set
	private void createKMLFile(){
		// go through all objects of the data set
		String kmlContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
		"<kml xmlns=\"http://www.opengis.net/kml/2.2\">"+
		"<Document>";

		// The export covers every object of the data set, whatever view filter is active.
		for(int i=0; i<dataSet.getObjects().length(); i++){
			DataObject currentDataObject = dataSet.getObjects().get(i);

			// get the data object's values
			String name = currentDataObject.getName();
			// Text values go into CDATA sections below, so markup characters in them need no
			// escaping.
			String description = currentDataObject.getDescription();
			String place = currentDataObject.getPlace();
			String lat = currentDataObject.getLat();
			// Longitude is written before latitude below, because KML coordinates use that order.
			String lon = currentDataObject.getLon();
			String timeStamp = currentDataObject.getTimeStamp();
			String timeSpanStart = currentDataObject.getTimeSpanStart();
			String timeSpanEnd = currentDataObject.getTimeSpanEnd();
			// start the KML entry (single object)
			String kmlEntry = "<Placemark>";

			// name
			kmlEntry += "<name><![CDATA["+name+"]]></name>";
			// place
			kmlEntry += "<address><![CDATA["+place+"]]></address>";
			// description
			kmlEntry += "<description><![CDATA["+description+"]]></description>";
			// point
			kmlEntry += "<Point><coordinates>"+lon+","+lat+"</coordinates></Point>";
			// timestamp if defined, otherwise timespan
			if(timeStamp!=null&&!timeStamp.equals("undefined")){
				// A time stamp is used when present. Otherwise the object is exported as a time
				// span from start to end.
				kmlEntry += "<TimeStamp><when>"+timeStamp+"</when></TimeStamp>";
			}
			else{
				kmlEntry += "<TimeSpan><begin>"+timeSpanStart+"</begin><end>"+timeSpanEnd+"</end></TimeSpan>";
			}
			// end the KML entry (single object) and append the KML entry to the KML file
			kmlEntry += "</Placemark>";
			kmlContent += kmlEntry;
		}

		// close the KML file
		kmlContent += "</Document></kml>";

		// Create the service for writing the KML file
		exportWriter = GWT.create(ExportWriterInterface.class);

		// The server returns the name of the written file. The download link appears only after a
		// successful write; on failure it stays hidden and the user is told.
		exportWriter.writeKMLFile(kmlContent, new  AsyncCallback<String>(){

			@Override
			public void onFailure(Throwable caught) {
				Window.alert("The data set could not be exported: " + caught.getMessage());
			}

			@Override
			public void onSuccess(String exportFileName) {
				// Get base URL of module
				String url = GWT.getModuleBaseURL();
				// Add servlet URL and filename as parameter
				url += "ExportServlet?ExportedFilename="+URL.encode(exportFileName);
				
				// Display the link 
				aDownloadKML.setHref(url);
				// The link is hidden again once it is clicked.
				aDownloadKML.setVisible(true);
			}

		});
	}

	/**
	 * Refine the current selection according to the text search.
	 * If there is an object element containing the search string *anywhere*,
	 * this element will be selected, i.e. all others will be deselected.
	 * 
	 * 
	 * @param searchString The textual search string
	 */

	private void refineByText(String searchString){
		// Set search string to lower case
		String lowerCaseSearchString = searchString.toLowerCase();
		// Search all objects of the data set
		for(int i=0; i<dataSet.getObjects().length(); i++){
			// Get current data object
			DataObject currentDataObject = dataSet.getObjects().get(i);
			// Matching is a case-insensitive substring test on name, description or place. For
			// example, "rome" matches the place "Rome, Italy". Each object of the data set gets a
			// percentage of 1 or 0, which replaces any earlier selection.
			String name = currentDataObject.getName();
			String description = currentDataObject.getDescription();
			String place = currentDataObject.getPlace();

			// Search for the text in all three attributes: name, description, place
			if(name.toLowerCase().contains(lowerCaseSearchString)
					|| description.toLowerCase().contains(lowerCaseSearchString)
					|| place.toLowerCase().contains(lowerCaseSearchString)){
				// If a match was found, select the object
				currentDataObject.setPercentage(1);
			}
			else{
				// If no match was found, unselect the object
				currentDataObject.setPercentage(0);
			}
		}
		
		// With hover false this also clears a selected-only view state, setting viewAll from -1 to
		// 0.
		updateView(false);
		// Update the remaining graphical elements, as this was global change
		// of the selection states
		core.updateTimeAndMap();
	}

	// Function that updates the colors of the rows on the current page;
	// with hover the borders show the hover state instead of the selection state,
	// otherwise the "selected only" view loses its highlight
	public void updateView(boolean hover){
		// Only a non-hover repaint drops the selected-only state; hover repaints leave the view
		// buttons alone.
		if(!hover){
			if(viewAll==-1){
				showSelected.removeStyleName("selectedView");
				viewAll = 0;
			}
		}

		// Go trough all elements of the table
		int start = elementsTable.getVisibleRange().getStart();

		// Row elements are indexed per page and the list per whole set. With page size 10 and
		// start 20, row 3 shows list item 23. On a last page of 25 objects, only 5 rows are
		// painted.
		for(int i=0; i<elementsTable.getPageSize() && start+i<dataProvider.getList().size(); i++){
			// Get the object according to the visible range (current page)
			DataObject object = dataProvider.getList().get(start+i);
			// Get the selection state of the current object
			boolean selected = object.isSelected();
			if(hover){
				selected = object.getHover();
			}

			// Pass the selection state and percentage to the color giving functions
			// and get the appropriate color for the object 
			double percentage = object.getPercentage();
			// The border shows the hover flag in hover mode and the selection state otherwise. The
			// background follows the percentage.
			String borderColor = StiCore.getBorderColor(index, selected);
			// The cell color depends on the percentage
			String cellColor = StiCore.getCellColor(index, percentage);


			// Go through all cells of the current object (row)
			NodeList<TableCellElement> cells = elementsTable.getRowElement(i).getCells();
			for(int j=0; j<cells.getLength(); j++){
				// Set the border color
				cells.getItem(j).getStyle().setBorderColor(borderColor);
			}

			// Set the border color
			elementsTable.getRowElement(i).getStyle().setBorderColor(borderColor);
			// Set the cell color
			elementsTable.getRowElement(i).getStyle().setBackgroundColor(cellColor);
		}
	}

	public String getTermIdentifier(){
		return dataSet.getTermIdentifier();
	}
}
