/*
 * Builds the ordered rows of a journey-section detail screen as JourneyStop items. A caller
 * creates one builder for a connection, a section index and an optional ConnectionList, then calls
 * the add methods in display order; each one appends to the shared items Vector, and getItems
 * returns those rows as an array. The static createJourneyItems and createJourneyItem turn each
 * stop of a section into a TableRow that carries a data Vector. comparePassState reads the times
 * in that Vector to mark stops as passed or not, and addStopDetails uses the result to pick each
 * row's icon.
 */
package de.talnolor.main;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import de.talnolor.android.tim.R;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.Setup;
import de.talnolor.framework.SimpleConnection;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TableRow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class TrainDetailBuilder {

	/**
	 * Output list shared by every add method; rows appear in the order the methods are called.
	 */
	private Vector items = new Vector();
	
	private Connection journey;
	private int journeyIndex;
	private TalnolorContext context;
	
	/**
	 * Cached info-box rows; index 0 is the header row and the rest come from parsed HTML.
	 */
	private JourneyStop[] infoItems = null;
	/**
	 * May be null; every use checks for null before it reads offline state or the request.
	 */
	private ConnectionList stop;

	public TrainDetailBuilder(TalnolorContext context, ConnectionList stop, Connection journey, int journeyIndex) {
		this.context = context;
		this.stop = stop;
		this.journey = journey;
		this.journeyIndex = journeyIndex;
	}

	
	/**
	 * The box is built only on the first call, but the styling step appends the rows every time,
	 * so a second call adds the same rows again.
	 */
	public void addInfoBox(String selectMode, boolean infoOnly, String customText) {
		if(infoItems == null)
			buildInfoBox(selectMode, infoOnly, customText);
		if(infoItems != null)
			styleInfoBoxItems();
	}

	/**
	 * The header label is the stop label when infoOnly is true, otherwise the line name. The body
	 * HTML (origin or destination, cancel notice, custom text, attributes) is parsed into extra
	 * rows below the header.
	 */
	private void buildInfoBox(String selectMode, boolean infoOnly, String customText) {
		String label;
		StringBuffer text = new StringBuffer();

		if (infoOnly)
			label = journey.getStopLabel(journeyIndex, 0);
		else {
			String from = journey.getDepartureName(journeyIndex);
			String line;
			// Hidden stops get an empty line name, so only a remark, if there is one, appears
			// after " / ".
			if (BoardFormat.isHiddenStop(context, journey, journeyIndex))
				line = "";
			else
				line = journey.getLineName(journeyIndex);

			String remark = journey.getRemark();
			if (remark != null)
				line += " / " + remark;
		
			text.setLength(0);
			// "---" marks a missing name, so the arrival name is used instead. FROM is chosen only
			// when a stop list exists and its request has a non-empty start; otherwise TO.
			if (!from.equals("---"))
				text.append((this.stop != null && ! this.stop.getRequest().getStart().isEmpty()	? MessageStrings.getText("FROM") : MessageStrings.getText("TO")) + " " + from).append("<br><br>");
			else if (!journey.getArrivalName(journeyIndex).equals("---"))
				text.append((this.stop != null && ! this.stop.getRequest().getStart().isEmpty() ? MessageStrings.getText("FROM") : MessageStrings.getText("TO")) + " " + journey.getArrivalName(journeyIndex)).append("<br><br>");
			// Status code -2 adds the cancel notice only when the status index points at this
			// section.
			if (journey.getStatusCode() == -2 && journey.getStatusIndex() == journeyIndex)
				text.append("<br>").append(MessageStrings.getText("RT_CANCEL")).append("<br><br>");
			label = line;
		}

		if(customText != null)
			text.append(customText);

		// Attributes are shown by default; a present TI_SHOW_ATTRIBUTES_IN_HEADER key hides them
		// unless its value is "1".
		if(!context.getMainContext().hasKey("TI_SHOW_ATTRIBUTES_IN_HEADER") ||
				"1".equals(context.getMainContext().getValue("TI_SHOW_ATTRIBUTES_IN_HEADER"))
		)
			text.append(buildAttributesHtml(infoOnly));
		
		ImageButtonDef[] buttons;
		// An empty realtime button or any exception while building it leaves the header without
		// buttons.
		try {
			buttons = new ImageButtonDef[]{BoardFormat.getRealtimeButton(context,journey,journeyIndex)};
			if (buttons[0].isEmpty())
				buttons = null;
		} catch(Exception e) {
			buttons = null;
		}
		Vector v = ConnectionTask.parseHtml(context, text.toString());
		// One extra slot is reserved for the header row, so parsed rows shift by one.
		infoItems = new JourneyStop[v.size()+1];
		infoItems[0] = new JourneyStop(context, buttons, new String[]{label}, new String[]{"BL"});
		infoItems[0].setSelectMode(selectMode);
		for(int i = 0; i < v.size(); i++)
			infoItems[i+1] = (JourneyStop) v.elementAt(i);
	}



	/**
	 * A single row gets the standalone box style; otherwise the first row gets TOP, the last gets
	 * LAST and all rows between get MEMBER.
	 */
	private void styleInfoBoxItems() {
		for(int i = 0; i < infoItems.length; i++) {
			if(infoItems.length == 1)
				infoItems[i].setStyle("TA_INFOBOX");
			else if(i == 0)
				infoItems[i].setStyle("TA_INFOBOX_TOP");
			else if(i == (infoItems.length - 1))
				infoItems[i].setStyle("TA_INFOBOX_LAST");
			else
				infoItems[i].setStyle("TA_INFOBOX_MEMBER");
			items.addElement(infoItems[i]);
		}
	}
	
	
	
	/**
	 * Walks the journey messages and adds a legend row plus parsed text rows for each message
	 * whose section has the same line name as this section.
	 */
	public void addFavoriteEntries() {
		String line;
		int fav;

		// nextMessage returns 0 when no message is left, which ends the loop; the scan starts from
		// 0.
		fav = journey.nextMessage(0, false);
		line = journey.getLineName(journeyIndex);
		while (fav != 0) {
			if (line.equals(journey.getLineName(journey.getMessageSection(fav)))) {
				ImageButtonDef btn;
				String title;
				String subtitle;
				String[][] links;

				// The message icon falls back to the generic "him" icon when none is found.
				btn = new ImageButtonDef(context, "haf_rt", journey.getMessageIcon(fav));
				if (btn.isEmpty())
					btn = new ImageButtonDef(context, "haf_rt", "him");
				title = journey.getMessageHeader(fav);
				subtitle = journey.getMessageText(fav);
				// Messages with an empty header add nothing, not even their text or links.
				if (title.length() != 0) {
					JourneyStop b = new JourneyStop(context, btn, title);
					b.setCompact(true);
					b.setSelectMode("no select");
					b.setStyle("FAV_LEGEND");
					items.addElement(b);
					StringBuffer text = new StringBuffer();
					// "---" stands for a missing text; the links section is then still added.
					if (!subtitle.equals("---"))
						text.append(subtitle.trim());
					links = journey.getMessageLinks(fav);
					if (links != null) {
						text.append("<br><br>");
						for (int i = 0; i < links.length; i++) {
							String href = links[i][1];
							String htext = links[i][0];
							// Each link shows its text, or the href itself when the text is null
							// or empty.
							text.append("<a href=\"" + href + "\">").append(htext != null && htext.length() != 0 ? htext : href).append("</a><br>");
						}
					}
					Vector v = ConnectionTask.parseHtml(context, text.toString());
					for (int i = 0; i < v.size(); i++) {
						b = (JourneyStop)v.elementAt(i);
						b.setStyle("FAV_LEGEND");
						items.addElement(b);
					}
				}
			}
			fav = journey.nextMessage(fav, false);
		}
	}



	public void addStopButtons(String stopsModeHide, String stopsModeShow, boolean showState) {
		JourneyStop btn;
		
		// The toggle is only offered for an offline stop list, when toggling is not disabled, and
		// never for a SimpleConnection.
		if (!context.getMainContext().isStopToggleDisabled()
				 && stop != null && stop.isOffline()
				 && !(journey instanceof SimpleConnection)) {
			if (context.getMainContext().isStopoverEnabled()) {
				// With stops shown, the button offers hiding them and passes stopsModeHide as its
				// select mode; otherwise it offers showing them with stopsModeShow.
				if (showState && journey.hasStops(journeyIndex)) {
					btn = addItem(MessageStrings.getText("TRAIN_AUS"), "TA_BUTTON_TYPE1", stopsModeHide);
					btn.setRightIcon(new ImageButtonDef(context, "haf_buttons", "STOPS_ON"));
				} else {
					btn = addItem(MessageStrings.getText("TRAIN_EIN"), "TA_BUTTON_TYPE1", stopsModeShow);
					btn.setRightIcon(new ImageButtonDef(context, "haf_buttons", "STOPS_OFF"));
				}
				btn.setClickListener(StartScreen.clickListener);
			}
		}
	}
	
	
	/**
	 * Appends the section's stop rows with group styles and a progress icon taken from each stop's
	 * pass state.
	 */
	public void addStopDetails(boolean unselectable) {
		if (journey.hasStops(journeyIndex)) {
			TableRow row;
			int i, count;
			String[] columns;
			// Starts as NOT_YET_PASSED, and a stop with an UNKNOWN state keeps the state of the
			// stop before it. So passState itself is never UNKNOWN.
			PassState passState = PassState.NOT_YET_PASSED;
			PassState newPassState;
			TimeOfDay now = new TimeOfDay();
			Vector stops = journey.getStops(journeyIndex);

			if (stops != null) {
				Vector stops2;
				// Filtering works on a copy, so removing entries leaves the Vector returned by
				// getStops unchanged.
				if (context.getMainContext().hideStopsWithoutTimes()) {
					Iterator it;
					stops2 = new Vector(stops.size());
					for (Object stop : stops) {
						stops2.add(stop);
					}
					it = stops2.iterator();
					while (it.hasNext()) {
						JourneyStop entry = (JourneyStop) it.next();
						// drop stops without a time
						if (((Vector) entry.getData()).elementAt(2) == null)
							it.remove();
					}
				} else
					stops2 = stops;
				count = stops2.size();
				for (i = 0; i < count; i++) {
					row = (TableRow)stops2.elementAt(i);
					// In rows built by createJourneyItem, column 0 holds arrival and column 1
					// departure, so the first stop drops its arrival and the last stop drops its
					// departure.
					if (i == 0) {
						row.setStyle("TA_GROUP_DETAIL_TOP");
						columns = row.getLabels();
						columns[0] = "";
						row.updateLabels(columns);
					} else if (i == count - 1) {
						row.setStyle("TA_GROUP_DETAIL_LAST");
						columns = row.getLabels();
						columns[1] = "";
						row.updateLabels(columns);
					} else
						row.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
					if (unselectable)
						row.setSelectMode("no select");
					newPassState = comparePassState(row, now);
					
					// Only a known state replaces the carried one. For example, states PASSED,
					// UNKNOWN, NOT_YET_PASSED give icons for PASSED, PASSED, NOT_YET_PASSED.
					if(newPassState != PassState.UNKNOWN)
					{
						passState = comparePassState(row, now);
					}
					
					setStopIcon(row, i, count, passState);
					items.addElement(row);
				}
			}
		}
	}



	/**
	 * The first and last stops only tell PASSED from everything else; middle stops also show
	 * PASSING as the reached icon.
	 */
	private void setStopIcon(TableRow row, int i, int count, PassState passed) {
		if(i == 0)
		{
			if(passed == PassState.PASSED)
			{
				row.setPerlIcon(R.haf_perl.START_TRAIN);
			}
			else
			{
				row.setPerlIcon(R.haf_perl.START);
			}
		}
		else
		{
			if(i == (count - 1))
			{
				if(passed == PassState.PASSED)
				{
					row.setPerlIcon(R.haf_perl.TARGET_TRAIN);
				}
				else
					row.setPerlIcon(R.haf_perl.TARGET);
			}
			else
			{
				if(passed == PassState.PASSED)
				{
					row.setPerlIcon(R.haf_perl.STOP_TRAIN);
				}
				else if(passed == PassState.NOT_YET_PASSED)
				{
					row.setPerlIcon(R.haf_perl.STOP);
				}
				else
					row.setPerlIcon(R.haf_perl.STOP_REACHED);
			}
		}
	}
	
	
	/**
	 * Uses data element 6 (arrival or fallback time with delay) and falls back to element 2. Rows
	 * whose tag does not start with "track" give null.
	 */
	private static TimeOfDay getRealtimeStop(JourneyStop stop) {
		TimeOfDay stopTime;
		if (TrainDetailBuilder.isTrackStop(stop)) {
			stopTime = (TimeOfDay) ((Vector) stop.getData()).elementAt(6);
			if (stopTime == null)
				stopTime = (TimeOfDay) ((Vector) stop.getData()).elementAt(2);
		} else {
			stopTime = null;
		}
		return stopTime;
	}

	/**
	 * Returns UNKNOWN when no realtime time exists; otherwise it compares minutes.
	 */
	public static PassState comparePassState(JourneyStop stop, TimeOfDay now) {
		TimeOfDay stopTime;
		PassState state;
		if ((stopTime = getRealtimeStop(stop)) == null) {
			state = PassState.UNKNOWN;
		} else {
			// A positive difference means the stop is still ahead. For example, stop 605 and now
			// 603 give 2, so NOT_YET_PASSED; equal minutes give PASSING.
			int timeDiff = stopTime.getMinutes() - now.getMinutes();
			if (timeDiff > 0) {
				state = PassState.NOT_YET_PASSED;
			} else if (timeDiff == 0) {
				state = PassState.PASSING;
			} else {
				state = PassState.PASSED;
			}
		}
		return state;
	}
	
	
	public void addCancelledStop() {
		addInfoItem(MessageStrings.getText("RT_CANCEL_STOP"), " L").setIcon(new ImageButtonDef(context, "haf_rt", "stopcancel"));
	}
	
	public void addMapButton(String selectMode) {
		// The map button needs maps to be enabled and either a SimpleConnection or stopover
		// support.
		if (!AppConfig.mapsDisabled
				&& (journey instanceof SimpleConnection || context.getMainContext().isStopoverEnabled())) {
			JourneyStop btn;
			
			btn = new JourneyStop(context,  new ImageButtonDef(context, "haf_buttons", "MAP"), MessageStrings.getText("DET_SHOW_MAP"));
			btn.setSelectMode(selectMode);
			btn.setStyle("TA_BUTTON_TYPE2");
			items.addElement(btn);
		}
	}
	
	public void addLastTrainButton(String selectMode){
		// The last-train search button is only offered when the context key URL_TALNOLOR_KEY_CTX
		// is present.
		if(context.getMainContext().hasKey("URL_TALNOLOR_KEY_CTX")){
			JourneyStop btn = new JourneyStop(context,  new ImageButtonDef(context, "haf_buttons", "LASTTRAIN"), MessageStrings.getText("SOT_SEARCH_FROM_THIS_TRAIN"));
			btn.setSelectMode(selectMode);
			btn.setStyle("TA_BUTTON_TYPE2");
			items.addElement(btn);
		}
	}
	
	public void addTakeAsMyTrainButton(String selectMode, boolean forSearch) {
		addItem(MessageStrings.getText("TAKE_AS_MY_TRAIN"), forSearch ? "TA_SEARCH_BUTTON" : "TA_BUTTON_TYPE2", selectMode);
	}
	
	
	
	public void addRunsSeparator() {
		// A caption row is followed by one row per run name, and nothing is added when the count
		// is zero.
		if (journey.getRunCount() > 0) {
			addItem(MessageStrings.getText("CAP_RUNS"), "TA_SEPARATOR", "no select");
			for (int i = 0; i < journey.getRunCount(); i++)
				addItemWithSubtext(journey.getRunName(i), "TA_SEPARATOR", "no select", " L");
		}
	}
	
	
	
	public void addHint() {
		addInfoItem(MessageStrings.getText("CAP_HINT"), "BL");
	}
	
	
	
	public void addNoRealtimeHint() {
		// A missing stop list counts as not offline, as in addOfflineNotice.
		if (context.getMainContext().displayNoRtHint()
				&& (stop == null || !stop.isOffline()))
			addNoteItem(MessageStrings.getText("NO_RT_HINT"));
	}
	
	
	
	public void addNoGuaranteeHint() {
		addNoteItem(MessageStrings.getText("NO_GUARANTIE"));
	}
	
	
	
	public void addSeparator() {
		addItem("", "TA_SEPARATOR", "no select");
	}

	/**
	 * Added only when a stop list exists and is offline; it is the opposite of the condition in
	 * addNoRealtimeHint.
	 */
	public void addOfflineNotice() {
		JourneyStop b;

		if (stop != null
				&& stop.isOffline()) {
			b = addItemWithSubtext("- " + MessageStrings.getText("OFFLINE") + " -", "TA_SEPARATOR", "no select", " L");
			b.setEmphasized(true);
		}
	}
	
	/**
	 * Returns an HTML table of an operator row and attribute rows, with icons inlined as base64
	 * PNG data URIs. When infoOnly is true it returns an empty string, operator row included,
	 * because html is only appended inside the attribute branch.
	 */
	private String buildAttributesHtml(boolean infoOnly) {
		int attrs;
		String label, attr_icon, html;
		ByteArrayOutputStream baos = null;
		byte[] imageAsBytes;

		ImageButtonDef btn;
		Bitmap image;
		StringBuffer text = new StringBuffer();
		
		html="";
		
		final DisplayMetrics dm = context.getTalnolorApp().getResources().getDisplayMetrics();
		final float DPI = dm.density;
		// Bitmap pixel sizes are divided by screen density for HTML sizing; a 48 px icon at
		// density 2.0 becomes 24.
		final float DPI_MULT = 1 / (DPI);
		
		// operator
		label = journey.getOperator(journeyIndex);
		// The operator is shown when showOperator is set, or when SHOW_OPERATOR is "2" and the
		// operator differs from DEF_OPERATOR.
		if (label != null && (context.getMainContext().showOperator() ||
					("2".equals(context.getMainContext().getValue("SHOW_OPERATOR")) && (! label.equals(context.getMainContext().getValue("DEF_OPERATOR")))))) {
			StringBuffer ldel = new StringBuffer(label);
			int i;
			// Each pass deletes one character of the first double space, so any run of spaces
			// shrinks to one; "A    B" becomes "A B".
			while ((i = ldel.toString().indexOf("  ")) != -1)
				ldel.deleteCharAt(i);;
			
			btn = new ImageButtonDef(context, "haf_attrib", "UNKNOWN");
			image = btn.getBitmap();

			baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, baos);
			imageAsBytes = new byte[baos.size()];
			imageAsBytes = baos.toByteArray();
			try {
				baos.close();
			} catch (IOException ex) { /* ignored */ }
			attr_icon = BoardFormat.encodeBase64(imageAsBytes);
				
			html = html + "<tr><td valign=\"top\">"
				+ "<img src=\"data:image/png;base64,"+attr_icon+"\" width=\""+(int) ((image.getWidth() * DPI_MULT))+"\" height=\""+(int) ((image.getHeight() * DPI_MULT))+"\"/></td><td valign=\"top\">"
				+ "-"
				+ "</td><td valign=\"top\" style=\"font-size:"+JourneyStop.getFontSize()+"\">"
				+ ldel.toString().trim()
				+ "</td></tr>";
		}
		
		// attributes
		if (!infoOnly) {
			attrs = journey.getAttributeCount(journeyIndex);
			for (int i = 0; i < attrs; i++) {
				label = journey.getAttribute(journeyIndex, i);
				// Labels shorter than six characters, or whose text from index 5 starts with
				// "???", are skipped. The icon key is the first two characters and the shown text
				// starts at index 4.
				if (label != null && label.length() >= 6 && (!label.substring(5).startsWith("???"))) {
					try {
						// An unknown key falls back to the UNKNOWN attribute icon.
						btn = new ImageButtonDef(context, "haf_attrib", label.substring(0, 2));
						if (btn.isEmpty())
							btn = new ImageButtonDef(context, "haf_attrib", "UNKNOWN");
						image = btn.getBitmap();
							
						baos = new ByteArrayOutputStream();
						image.compress(Bitmap.CompressFormat.PNG, 100, baos);
						imageAsBytes = new byte[baos.size()];
						imageAsBytes = baos.toByteArray();
						baos.close();

						attr_icon = BoardFormat.encodeBase64(imageAsBytes);
							
						html = html + "<tr><td valign=\"top\">"
							+ "<img src=\"data:image/png;base64,"+attr_icon+"\" width=\""+(int) ((image.getWidth() * DPI_MULT))+"\" height=\""+(int) ((image.getHeight() * DPI_MULT))+"\"/></td><td valign=\"top\">"
							+ "-"
							+ "</td><td valign=\"top\" style=\"font-size:"+JourneyStop.getFontSize()+"\">"
							+ label.substring(4)
							+ "</td></tr>";						
					} catch(IOException e) {
						// An IOException from closing the stream still adds the row, with a blank
						// cell in place of the icon.
						html = html + "<tr><td valign=\"top\">"
							+ "&nbsp;"
							+ "</td><td valign=\"top\">"
							+ "-"
							+ "</td><td valign=\"top\" style=\"font-size:"+JourneyStop.getFontSize()+"\">"
							+ label.substring(4)
							+ "</td></tr>";						
					}
				}
			}
			
			html = "<table>" + html + "</table>";
			text.append(html);
		}
		return text.toString();
	}
	
	/**
	 * Returns a new array each call, so the caller can keep it while more items are added.
	 */
	public JourneyStop[] getItems() {
		JourneyStop ret[] = new JourneyStop[items.size()];
		items.copyInto(ret);
		return ret;
	}

	private JourneyStop addNoteItem(String label) {
		return addInfoItem(label, " L");
	}

	private JourneyStop addInfoItem(String string, String icon) {
		return addItemWithSubtext(string, "TA_LIST_INFO", "no select", icon);
	}

	private JourneyStop addItem(String label, String style, String selMode) {
		JourneyStop b;
		
		b = new JourneyStop(context, label);
		b.setSelectMode(selMode);
		b.setStyle(style);
		items.addElement(b);
		return b;
	}

	/**
	 * The subtext argument is set as the item's styles array, not as a text label.
	 */
	private JourneyStop addItemWithSubtext(String label, String style, String selMode, String subtext) {
		JourneyStop b;
		
		b = addItem(label, style, selMode);
		b.setStyles(new String[]{subtext});
		return b;
	}
	
	/**
	 * Marks rows whose tag starts with "track"; only these take part in pass-state comparison.
	 */
	public static boolean isTrackStop(JourneyStop item) {
		return item.getTag() != null && item.getTag().startsWith("track");
	}
	
	
	/**
	 * Builds one stop row with six label columns: arrival, departure, arrival delay, departure
	 * delay, platform and an unused right column. A time of -1 means absent and shows "-". Delay
	 * strings may be "cancel"-style markers checked by Connection.isCancelled, or parseable
	 * delays.
	 */
	public static JourneyStop createJourneyItem(TalnolorContext context, int idx, String name, int arrTime, int depTime,
			String arrDelay, String depDelay, String plannedPlatform, String platform,
			String note, int type, int icon, Connection journey, int journeyIndex, boolean isFinal, boolean realtime) {
		TableRow row;
		StringBuffer text = new StringBuffer();
		int delay;
		int delayMillis;
		String trainInfo;
		String[] labels;
		String[] formats;
		int[] colors;
		int[] fontColors;
		
		text.setLength(0);
		row = new TableRow(context, name);
		row.setStyles(new String[]{"  "});
		
		labels = new String[]{"", "", "", "", "", ""};
		formats = new String[]{" R00:00", " R00:00", " L" + BoardFormat.formatDelayTime(-1, -1, true, true),
				" L" + BoardFormat.formatDelayTime(-1, -1, true, true), " R", " R"};
		colors = new int[]{Setup.COLOR_BACKGROUND, Setup.COLOR_BACKGROUND, Setup.COLOR_BACKGROUND, Setup.COLOR_BACKGROUND, Setup.COLOR_BACKGROUND, Setup.COLOR_BACKGROUND};
		fontColors = new int[]{Setup.COLOR_TEXT, Setup.COLOR_TEXT, Setup.COLOR_TEXT, Setup.COLOR_TEXT, Setup.COLOR_TEXT, Setup.COLOR_TEXT};

		Vector data;
		TimeOfDay time = null;

		// The row time prefers the departure time plus delay; arrival plus delay is used only when
		// there is no departure.
		if (depTime != -1) {
			labels[1] = MessageStrings.formatTime(depTime);
			MessageStrings.getText("OV_HEAD_AB");
			time = TimeOfDay.of(journey.getDate(), BoardFormat.addDelay(depTime,
					BoardFormat.toDelay(BoardFormat.parseTime(depDelay))));
			
		} else {
			labels[1] = "-";
		}
		if (arrTime != -1) {
			labels[0] = MessageStrings.formatTime(arrTime);
			MessageStrings.getText("OV_HEAD_AN");
			if(time == null)
				time = TimeOfDay.of(journey.getDate(), BoardFormat.addDelay(arrTime,
						BoardFormat.toDelay(BoardFormat.parseTime(arrDelay))));
		} else {
			labels[0] = "-";
		}
				
		// row data: name, index, time, raw stop record, journey index, arrival,
		// arrival time, delay in milliseconds, departure
		data = new Vector();
		data.addElement(name);
		data.addElement(new Integer(idx));
		data.addElement(time);
		data.addElement(new StringBuffer().append(idx).append('|').append(name).append('|')
				.append(arrTime).append('|').append(depTime).append('|').append(arrDelay)
				.append('|').append(depDelay).append('|').append(plannedPlatform).append('|')
				.append(platform).append('|').append(note).append('|').append(type).append('|')
				.append(icon).toString());
		data.addElement(new Integer(journeyIndex));
		data.addElement(new Integer(arrTime));
		// Element 6 is the delayed arrival, or the same time as element 2 when there is no
		// arrival.
		if (arrTime != -1) {
			data.addElement(TimeOfDay.of(journey.getDate(), BoardFormat
					.addDelay(arrTime, BoardFormat.toDelay(BoardFormat.parseTime(arrDelay)))));
		} else {
			data.addElement(time);
		}
		// Stays 0 when no delay parses. Integer.MIN_VALUE from toDelay means no delay.
		delayMillis = 0;
		if (depTime >= 0) {
			delay = BoardFormat.toDelay(BoardFormat.parseTime(depDelay));
			// A cancelled departure paints the departure and its delay column, strikes the time
			// format and puts a cancel icon on button 3.
			if (Connection.isCancelled(depDelay)) {
				colors[3] = Setup.COLOR_CANCELLED;
				fontColors[3] = Setup.COLOR_CANCELLED;
				colors[1] = Setup.COLOR_CANCELLED;
				fontColors[1] = Setup.COLOR_CANCELLED;
				formats[1] = "SR00:00";
				ImageButtonDef buts[] = row.getButtons();
				buts[3] = new ImageButtonDef(context, "haf_rt", "stopcancel");
				row.setButtons(buts);
			} else if (delay != Integer.MIN_VALUE && depTime >= 0) {
				// The delay is rewritten as a signed string, for example 3 becomes "+3" and -2
				// stays "-2", and it is used later in the detail text.
				depDelay = (delay >= 0 ? "+" + delay : "" + delay);
				labels[3] = BoardFormat.formatDelayTime(depTime, delay, false, journey.hasRealtime(journeyIndex));
				colors[3] = BoardFormat.delayColor(delay);
				fontColors[3] = BoardFormat.delayColor(delay);
				delayMillis = 60000 * delay;
			} else {
				depDelay = "";
			}
		}
		// Checked with > 0, unlike departure, so an arrival time of 0 skips delay handling.
		if (arrTime > 0) {
			delay = BoardFormat.toDelay(BoardFormat.parseTime(arrDelay));
			if (Connection.isCancelled(arrDelay)) {
				colors[2] = Setup.COLOR_CANCELLED;
				fontColors[2] = Setup.COLOR_CANCELLED;
				colors[0] = Setup.COLOR_CANCELLED;
				fontColors[0] = Setup.COLOR_CANCELLED;
				formats[0] = "SR00:00";
				ImageButtonDef buts[] = row.getButtons();
				buts[2] = new ImageButtonDef(context, "haf_rt", "stopcancel");
				row.setButtons(buts);
			} else if(delay != Integer.MIN_VALUE) {
				arrDelay = (delay >= 0 ? "+" + delay : "" + delay);
				labels[2] = BoardFormat.formatDelayTime(arrTime, delay, false, journey.hasRealtime(journeyIndex));
				colors[2] = BoardFormat.delayColor(delay);
				fontColors[2] = BoardFormat.delayColor(delay);
				// When both delays parse, arrival is processed last and its delay is the one
				// stored; for example 3 minutes gives 180000.
				delayMillis = 60000 * delay;
			}else {
				arrDelay = "";
			}
		}
		data.addElement(new Integer(delayMillis));
		data.addElement(new Integer(depTime));
		row.setData(data);
		// The detail text holds arrival and departure lines, with a date appended unless isFinal
		// is true.
		if (arrTime >= 0) {
			text.append(MessageStrings.getText("OV_HEAD_AN")).append(" ").append(MessageStrings.formatTime(arrTime));
			if (!arrDelay.equals("")) {
				text.append(arrDelay).append(" ");
			}
			if (!isFinal)
				text.append(" ").append(MessageStrings.formatDate(context, TimeOfDay.of(journey.getDate(), arrTime)));
		}
		if (depTime >= 0) {
			text.append("<br>");
			text.append(MessageStrings.getText("OV_HEAD_AB")).append(" ")
					.append(MessageStrings.formatTime(depTime));
			if (!depDelay.equals("")) {
				text.append(depDelay).append(" ");
			}
			if (!isFinal)
				text.append(" ").append(MessageStrings.formatDate(context, TimeOfDay.of(journey.getDate(), depTime)));
		}
		
		// The select mode starts with "track" in every branch, and the platform text is appended
		// to it. An actual platform marked as different from the planned one after trimming is
		// painted in the changed color.
		if (!platform.equals("") && !platform.equals("---")) {
			trainInfo = "track" + MessageStrings.getText("CAL_HEUTE") + " "
				+ MessageStrings.getText("PLATF") + " " + platform;
			
			// text for the stop details
			text.append("<br>");
			text.append(MessageStrings.getText("CAL_HEUTE")).append(" ")
					.append(MessageStrings.getText("PLATF")).append(" ").append(platform);
				
			// text for the journey details
			labels[4] = MessageStrings.getText("PLATF_SHORT") + " " + platform;
			
			if (plannedPlatform != null
				 && !plannedPlatform.equals("")
				 && !plannedPlatform.equals("---") && !plannedPlatform.trim().equals(platform.trim())) {
				colors[4] = Setup.COLOR_CHANGED;
				fontColors[4] = Setup.COLOR_CHANGED;
			}
		} else if(plannedPlatform != null
				 && !plannedPlatform.equals("")
				 && !plannedPlatform.equals("---")) {
			// With no actual platform, the planned one is shown without the today prefix.
			trainInfo = "track" + MessageStrings.getText("PLATF") + " "
			+ plannedPlatform;
		
			// text for the stop details
			text.append("<br>");
			text.append(MessageStrings.getText("PLATF")).append(" ").append(plannedPlatform);
			
			// text for the journey details
			labels[4] = MessageStrings.getText("PLATF_SHORT") + " " + plannedPlatform;
		}
		else{
			trainInfo = "track";
		}
		
		row.setBackgroundColors(colors);
		row.setFontColors(fontColors);
		
		// A note is added to any existing info text rather than replacing it.
		if (!note.equals("")) {
			String tag = row.getInfoText();
			if (tag == null || "".equals(tag))
				row.setInfoText(note);
			else
				row.setInfoTexts(new String[]{tag, note});
			
			text.append("<br>");
			text.append(note.trim());
			String noteText = "(" + note.trim() + ")";
		}
		
		row.setSelectMode(trainInfo);
		row.setDetailText(text.toString().trim());
		row.setLabels(labels, formats);
		row.setPerlIcon(R.haf_perl.STOP);
		row.setTooltip(BoardFormat.buildTooltip(context, journey, journeyIndex));
		return row;
	}

	/**
	 * Builds one row per stop of the section. When hideStopsWithoutTimes is set, stops with
	 * neither time are skipped.
	 */
	public static Vector createJourneyItems(TalnolorContext context, Connection journey, int journeyIndex) {
		Vector items = new Vector();
		String addArr; 
		String addDep;
		String actualPlt;
		String plannedPlt;
		String note;
		String arr;
		String dep;
		int i, stop, count;
		
		for (stop = 0, count = journey.getStopCount(journeyIndex); stop < count; stop++) {
			// In getStopTime the last flag picks arrival (false) or departure (true). The false
			// first flag gives the times passed to createJourneyItem.
			if (!context.getMainContext().hideStopsWithoutTimes() || journey.getStopTime(journeyIndex, stop, false, false) != -1 || journey.getStopTime(journeyIndex, stop, false, true) != -1) {
				note = journey.getStopName(journeyIndex, stop);
				// The arrival delay string comes from formatDelayedTime of the two times, and is
				// empty when the true-flag time is negative.
				arr = (journey.getStopTime(journeyIndex, stop, true, false) >= 0 ?
						"" + BoardFormat.formatDelayedTime(journey.getStopTime(journeyIndex, stop, true, false),
							journey.getStopTime(journeyIndex, stop, false, false)) : "");
				dep = (journey.getStopTime(journeyIndex, stop, true, true) >= 0 ?
						"" + BoardFormat.formatDelayedTime(journey.getStopTime(journeyIndex, stop, true, true),
							journey.getStopTime(journeyIndex, stop, false, true)) : "");
				i = journey.getStopState(journeyIndex, stop, true);

				// A cancelled stop state replaces the delay string with "cancel".
				addArr = (DepartureExtra.isCancelled(i, false) ? "cancel" : arr);
				addDep = (DepartureExtra.isCancelled(i, true) ? "cancel" : dep);
				plannedPlt = journey.getStopNote(journeyIndex, stop, false, true).trim();
				actualPlt = journey.getStopNote(journeyIndex, stop, true, true).trim();
				
				// The stop name is passed as the row name, and the note is always empty here.
				JourneyStop item = TrainDetailBuilder.createJourneyItem(context, journey.getStopIndex(journeyIndex, stop),
						note, journey.getStopTime(journeyIndex, stop, false, false), journey.getStopTime(journeyIndex,
								stop, false, true), addArr, addDep, plannedPlt, actualPlt, "",
								journey.getSectionType(journeyIndex), journey.getCategoryId(journeyIndex),
								journey, journeyIndex, false, journey.hasRealtime(journeyIndex));
				
				items.addElement(item);
			}
		}
		return items;
	}
}
