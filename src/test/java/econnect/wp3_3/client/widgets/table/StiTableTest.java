/*
 * Drives the whole page as a browser test: each test builds a fresh core from a JSON string, picks
 * the map, time view and table by their order on the root panel, and acts on them through DOM
 * events dispatched on controls and rows. The helpers reach controls by fixed grid positions, so a
 * change in the table's layout moves them. Assertions compare the objects' selection and hover
 * with the styles that the core's color functions yield, and two tests call the export servlet
 * over HTTP, holding the test open until an answer comes.
 */
package econnect.wp3_3.client.widgets.table;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import econnect.wp3_3.client.core.DataObject;
import econnect.wp3_3.client.core.StiCore;
import econnect.wp3_3.client.widgets.view.StiView;

/**
 * The jobs of the page, through the core as the start creates it.
 */
public class StiTableTest extends GWTTestCase{
	/**
	 * Every object has a position and a time, so each gets a mark on both views; the years run
	 * from -13 (Ara Pacis start) to 1900 (Rialto end), a span of 1913.
	 */
	static final String DATA = "[{\"termIdentifier\": \"rome\", \"objects\": ["
			+ "{\"name\": \"Colosseum\", \"place\": \"Rome\", \"description\": \"Amphitheatre\", \"lat\": 41.89, \"lon\": 12.49, \"timeStamp\": \"0080\"},"
			+ "{\"name\": \"Ara Pacis\", \"place\": \"Rome\", \"description\": \"Altar\", \"lat\": 41.9, \"lon\": 12.47, \"timeSpanStart\": \"-0013\", \"timeSpanEnd\": \"-0009\"},"
			+ "{\"name\": \"Tower Bridge\", \"place\": \"London\", \"description\": \"Bridge over the Thames\", \"lat\": 51.5, \"lon\": -0.07, \"timeStamp\": \"1894\"}]},"
			+ "{\"termIdentifier\": \"bridges\", \"objects\": ["
			+ "{\"name\": \"Rialto\", \"place\": \"Venice\", \"description\": \"Bridge\", \"lat\": 45.44, \"lon\": 12.34, \"timeSpanStart\": \"1300\", \"timeSpanEnd\": \"1900\"}]}]";

	StiCore core;
	StiView map;
	StiView time;
	StiTable table;

	@Override
	public String getModuleName(){
		return "econnect.wp3_3.Sti";
	}

	@Override
	protected void gwtSetUp(){
		// Runs before every test, so each begins from freshly parsed DATA with nothing selected or
		// hovered.
		start(DATA);
	}

	void start(String data){
		// Clearing first keeps the indices below right: the core adds the map, time view and table
		// in that order, so they land at 0, 1 and 2.
		RootPanel.get().clear();
		core = new StiCore(JsonUtils.safeEval(data));
		map = (StiView) RootPanel.get().getWidget(0);
		time = (StiView) RootPanel.get().getWidget(1);
		table = (StiTable) RootPanel.get().getWidget(2);
	}

	DynamicStiTable tab(int index){
		// Each tab's content is taken as a DynamicStiTable laid out as a grid: controls at row 0,
		// rows at row 1.
		return (DynamicStiTable) table.getWidget(index);
	}

	// The widget at position index of the group of controls in column column above the table
	Widget control(int tab, int column, int index){
		// Positions used below: column 0 holds show all, show selected and store selected; column
		// 1 the search box and then its button or a refine/cancel grid; column 3 the pager; column
		// 4 the export link, export button and delete.
		return ((Grid) ((Grid) tab(tab).getWidget(0, 0)).getWidget(0, column)).getWidget(0, index);
	}

	@SuppressWarnings("unchecked")
	CellTable<DataObject> rows(int tab){
		return (CellTable<DataObject>) tab(tab).getWidget(1, 0);
	}

	Element cell(int tab, int row){
		return rows(tab).getRowElement(row).getCells().getItem(0);
	}

	static void click(Element element){
		// A plain left click at 0,0 with no modifier keys; dispatchEvent runs the handlers before
		// returning, so asserts can follow at once.
		element.dispatchEvent(Document.get().createClickEvent(0, 0, 0, 0, 0, false, false, false, false));
	}

	static void click(Widget widget){
		click(widget.getElement());
	}

	static void over(Element element){
		element.dispatchEvent(Document.get().createMouseOverEvent(0, 0, 0, 0, 0, false, false, false, false, 0, null));
	}

	void search(int tab, String text){
		((TextBox) control(tab, 1, 0)).setText(text);
		// The widget beside the box is the search button until a search replaces it.
		click(control(tab, 1, 1));
	}

	DataObject object(int set, int index){
		return core.getDataSets().get(set).getObjects().get(index);
	}

	// The names of the rows the table shows
	String names(int tab){
		// Each name ends with ";", so an empty string means the table shows no rows.
		String names = "";
		for(DataObject object : rows(tab).getVisibleItems()){
			names += object.getName() + ";";
		}
		return names;
	}

	public void testTabsFollowTheDataSets(){
		assertEquals(2, table.getWidgetCount());
		assertTrue(table.getTabBar().getTabHTML(0).contains("rome"));
		assertTrue(table.getTabBar().getTabHTML(1).contains("bridges"));
		// The last tab created is the one selected after start.
		assertEquals(1, table.getTabBar().getSelectedTab());
		assertTrue(table.isVisible());
		assertEquals("Colosseum;Ara Pacis;Tower Bridge;", names(0));

		// With no data sets the table has no tabs and is hidden.
		start("[]");
		assertEquals(0, table.getWidgetCount());
		assertFalse(table.isVisible());
	}

	public void testPagesOfTenRowsArePainted(){
		String objects = "{\"name\": \"o0\"}";
		for(int i = 1; i < 11; i++){
			objects += ",{\"name\": \"o" + i + "\"}";
		}
		start("[{\"termIdentifier\": \"many\", \"objects\": [" + objects + "]}]");
		// Eleven objects give pages of ten rows, so o10 is off the first page.
		assertEquals(10, rows(0).getVisibleItemCount());
		object(0, 10).setPercentage(1);
		((SimplePager) ((Grid) tab(0).getWidget(0, 0)).getWidget(0, 3)).nextPage();
		// The last page is a full one: the last row shows o10 in place of o9
		assertEquals(StiCore.getCellColor(0, 1), rows(0).getRowElement(9).getStyle().getBackgroundColor());
		assertEquals("o10", rows(0).getVisibleItem(9).getName());
	}

	public void testShowSelectedFallsBackToAllWhenNothingIsSelected(){
		Widget showAll = control(0, 0, 0), showSelected = control(0, 0, 1);
		// Nothing is selected yet, so the selected view falls back to all rows and the show-all
		// button stays marked.
		click(showSelected);
		assertEquals("Colosseum;Ara Pacis;Tower Bridge;", names(0));
		assertTrue(showAll.getStyleName().contains("selectedView"));
		assertFalse(showSelected.getStyleName().contains("selectedView"));

		// Row 1 is Ara Pacis; clicking it selects it.
		click(cell(0, 1));
		click(showSelected);
		assertEquals("Ara Pacis;", names(0));
		assertTrue(showSelected.getStyleName().contains("selectedView"));
		assertFalse(showAll.getStyleName().contains("selectedView"));

		click(showAll);
		assertEquals("Colosseum;Ara Pacis;Tower Bridge;", names(0));
		assertTrue(showAll.getStyleName().contains("selectedView"));
		assertFalse(showSelected.getStyleName().contains("selectedView"));
	}

	public void testColumnSortKeepsTheRowColors(){
		click(cell(0, 0));
		// Clicks the header of the first column, which sorts the rows by name.
		click(rows(0).getElement().<TableElement>cast().getTHead().getRows().getItem(0).getCells().getItem(0));
		delayTestFinish(5000);
		// The asserts run in a deferred command, after the click's work is done; delayTestFinish
		// keeps the test open until finishTest, for up to five seconds.
		Scheduler.get().scheduleDeferred(new ScheduledCommand(){
			public void execute(){
				assertEquals("Ara Pacis;Colosseum;Tower Bridge;", names(0));
				assertEquals(StiCore.getCellColor(0, 0), rows(0).getRowElement(0).getStyle().getBackgroundColor());
				assertEquals(StiCore.getCellColor(0, 1), rows(0).getRowElement(1).getStyle().getBackgroundColor());
				finishTest();
			}
		});
	}

	public void testTextSearchSelectsTheMatches(){
		// A match in the name, the description or the place of the first or the third object
		String[] searches = {"COLOS", "amphi", "lONDON"};
		// The index of the one object each search must select: Colosseum by name and description,
		// Tower Bridge by place; matching ignores case.
		int[] matches = {0, 0, 2};
		for(int i = 0; i < searches.length; i++){
			start(DATA);
			// A selection made before the search must be dropped by it.
			object(0, 1).setPercentage(1);
			search(0, searches[i]);
			for(int j = 0; j < 3; j++){
				assertEquals(searches[i], j == matches[i], object(0, j).isSelected());
			}
		}
		// After the last search Tower Bridge, row 2, has the selected color.
		assertEquals(StiCore.getCellColor(0, 1), rows(0).getRowElement(2).getStyle().getBackgroundColor());
		// A finished search locks the box and swaps its button for a grid of refine and cancel.
		assertFalse(((TextBox) control(0, 1, 0)).isEnabled());
		assertTrue(control(0, 1, 1) instanceof Grid);
	}

	public void testEmptySearchDoesNothing(){
		object(0, 1).setPercentage(1);
		// An empty search keeps the selection and leaves the box and button as they were.
		search(0, "");
		assertTrue(object(0, 1).isSelected());
		assertTrue(((TextBox) control(0, 1, 0)).isEnabled());
		assertTrue(control(0, 1, 1) instanceof Button);
	}

	public void testRefineThenCancel(){
		// Matches the two objects placed in Rome; Rialto is in Venice, so refining empties the
		// bridges tab.
		search(0, "rome");
		// Widget 0,0 of the grid is refine, which keeps the selected objects and deselects them.
		click(((Grid) control(0, 1, 1)).getWidget(0, 0));
		assertEquals("Colosseum;Ara Pacis;", names(0));
		assertEquals("", names(1));
		assertFalse(object(0, 0).isSelected());

		// A new search runs within the former selection
		search(0, "altar");
		click(((Grid) control(0, 1, 1)).getWidget(0, 0));
		assertEquals("Ara Pacis;", names(0));

		search(0, "a");
		// Widget 0,1 is cancel, which brings back all objects of every set, none selected.
		click(((Grid) control(0, 1, 1)).getWidget(0, 1));
		assertEquals("Colosseum;Ara Pacis;Tower Bridge;", names(0));
		assertEquals("Rialto;", names(1));
		assertFalse(object(0, 1).isSelected());
		assertTrue(((TextBox) control(0, 1, 0)).isEnabled());
	}

	public void testStoreSelected(){
		// With nothing selected, storing adds no tab.
		click(control(0, 0, 2));
		assertEquals(2, table.getWidgetCount());

		click(cell(0, 0));
		click(cell(0, 2));
		click(control(0, 0, 2));
		// The stored copies form a third tab, which becomes the selected one while the first tab
		// keeps all its rows.
		assertEquals(3, table.getWidgetCount());
		assertTrue(table.getTabBar().getTabHTML(2).contains("rome (selected)"));
		assertEquals(2, table.getTabBar().getSelectedTab());
		assertEquals("Colosseum;Tower Bridge;", names(2));
		assertEquals("Colosseum;Ara Pacis;Tower Bridge;", names(0));
	}

	public void testDelete(){
		// Deleting rome moves bridges to tab 0.
		click(control(0, 4, 2));
		assertEquals(1, table.getWidgetCount());
		assertTrue(table.getTabBar().getTabHTML(0).contains("bridges"));
		assertEquals("Rialto;", names(0));
		// Deleting the last set leaves no tabs and hides the table.
		click(control(0, 4, 2));
		assertFalse(table.isVisible());
	}

	public void testRowClickTogglesTheSelectionAndHoverTheBorder(){
		// A click toggles the selection: first to selected, then back to not selected.
		click(cell(0, 1));
		assertTrue(object(0, 1).isSelected());
		assertEquals(StiCore.getCellColor(0, 1), rows(0).getRowElement(1).getStyle().getBackgroundColor());
		click(cell(0, 1));
		assertFalse(object(0, 1).isSelected());
		assertEquals(StiCore.getCellColor(0, 0), rows(0).getRowElement(1).getStyle().getBackgroundColor());

		// Hovering sets the object's hover flag and gives its row the set's full-color border;
		// mouse out clears both.
		over(cell(0, 2));
		assertTrue(object(0, 2).getHover());
		assertEquals(StiCore.getBorderColor(0, true), rows(0).getRowElement(2).getStyle().getBorderColor());
		NativeEvent out = Document.get().createMouseOutEvent(0, 0, 0, 0, 0, false, false, false, false, 0, null);
		cell(0, 2).dispatchEvent(out);
		assertFalse(object(0, 2).getHover());
		assertEquals(StiCore.getBorderColor(0, false), rows(0).getRowElement(2).getStyle().getBorderColor());
	}

	abstract class Answer implements RequestCallback{
		/**
		 * Any transport error fails the test; subclasses check the answer and call finishTest.
		 */
		public void onError(Request request, Throwable exception){
			fail(exception.toString());
		}
	}

	void get(String url, Answer answer){
		// The caller's callback must call finishTest within 20 seconds.
		delayTestFinish(20000);
		try{
			new RequestBuilder(RequestBuilder.GET, url).sendRequest(null, answer);
		}
		catch(RequestException e){
			fail(e.toString());
		}
	}

	public void testExportDownloadsTheDataSetAsKML(){
		final Anchor link = (Anchor) control(0, 4, 0);
		assertFalse(link.isVisible());
		// Clicking export writes the file through the service; the link is shown once the name
		// comes back.
		click(control(0, 4, 1));
		delayTestFinish(20000);
		new Timer(){
			public void run(){
				// Polls every 100 ms until the link is visible, since the service answers
				// asynchronously.
				if(!link.isVisible()){
					schedule(100);
					return;
				}
				get(link.getHref(), new Answer(){
					public void onResponseReceived(Request request, Response response){
						String kml = response.getText();
						assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename="));
						// Split on the opening tag gives one piece more than the placemarks: three
						// objects, four pieces.
						assertEquals(4, kml.split("<Placemark>").length);
						assertTrue(kml.contains("<name><![CDATA[Colosseum]]></name>"));
						// KML puts longitude before latitude.
						assertTrue(kml.contains("<coordinates>12.49,41.89</coordinates></Point><TimeStamp><when>0080</when></TimeStamp>"));
						assertTrue(kml.contains("<coordinates>12.47,41.9</coordinates></Point><TimeSpan><begin>-0013</begin><end>-0009</end></TimeSpan>"));
						assertTrue(kml.contains("<coordinates>-0.07,51.5</coordinates>"));
						finishTest();
					}
				});
			}
		}.schedule(100);
	}

	public void testUnknownExportIsNotFound(){
		get(GWT.getModuleBaseURL() + "ExportServlet?ExportedFilename=unknown.kml", new Answer(){
			public void onResponseReceived(Request request, Response response){
				// The servlet answers 404 for a name with no such file in its folder.
				assertEquals(404, response.getStatusCode());
				finishTest();
			}
		});
	}

	Style mark(StiView view, int index){
		// Marks are added set by set and object by object, so with every object drawn the index is
		// the object's order.
		return view.getWidget(index).getElement().getStyle();
	}

	public void testMapAndTimeFollowTheTable(){
		// Colosseum: (12.49 + 180) / 360 * 720 - 4 = 380.98, cut to 380; top (90 - 41.89) / 180 *
		// 360 - 4 = 92.22, cut to 92.
		assertEquals("380px", mark(map, 0).getLeft());
		assertEquals("92px", mark(map, 0).getTop());
		// The earliest year starts the time axis, a time stamp is a point and a span a bar
		assertEquals("0px", mark(time, 1).getLeft());
		assertEquals("50%", mark(time, 0).getProperty("borderRadius"));
		assertEquals("", mark(time, 3).getProperty("borderRadius"));
		// Rialto's bar: (1900 - 1300) / 1913 * 712, about 223 px.
		assertTrue(Integer.parseInt(mark(time, 3).getWidth().replace("px", "")) > 100);

		// Selecting row 1 and hovering row 2 must show in both views' marks.
		click(cell(0, 1));
		over(cell(0, 2));
		for(StiView view : new StiView[]{map, time}){
			assertEquals(4, view.getWidgetCount());
			assertEquals(StiCore.getCellColor(0, 1), mark(view, 1).getBackgroundColor());
			assertEquals(StiCore.getCellColor(0, 0), mark(view, 2).getBackgroundColor());
			assertEquals(StiCore.getBorderColor(0, true), mark(view, 2).getBorderColor());
			assertEquals(StiCore.getBorderColor(0, false), mark(view, 1).getBorderColor());
		}

		// After rome is deleted only Rialto's mark is left in each view.
		click(control(0, 4, 2));
		for(StiView view : new StiView[]{map, time}){
			assertEquals(1, view.getWidgetCount());
			assertEquals("Rialto", view.getWidget(0).getTitle());
		}
	}
}
