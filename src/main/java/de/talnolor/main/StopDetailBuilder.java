/*
 * Turns one section of the owner's connection into display rows (DetailRow and JourneyStop
 * objects) and appends them, in list order, to the shared item list. The constructor reads the
 * product class of this section and of the one before it, and caches the section's product icon.
 * refresh() then finds the nearest earlier section that is shown and dispatches on the section
 * type. Type 2 goes to buildDetail, which adds a departure row, an info row with line, attributes
 * and messages, optional stopover rows and, depending on detail mode, an arrival row and a change
 * row; types 1, 3 and 4 go to buildSegment, which merges chains of type-1 sections into one block.
 * Timeline icons come from comparing each row's times with the reference time, and once the
 * owner's hasPendingInfo flag is set, later change, stop and arrival rows keep their
 * not-yet-reached icons. The builder also writes the owner's hasCancelledStops, headerCount and
 * attributeTexts, and reads its stopover selection.
 */
package de.talnolor.main;

import de.talnolor.android.tim.R;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.DetailRow;
import de.talnolor.framework.DetailedConnection;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.Setup;

import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builder for the detail items of one section of a connection.
 * <br /><br />
 * This generates the details views for:<br />
 * * start station (+ changes)
 * * transfer view
 * * footways
 * * destination station
 * * stopovers
 * 
 * @see ConnectionDetails
 * 
 */
class StopDetailBuilder {

	/**
	 * Supplies the connection, the context, the shared flags and the commands used by every row
	 * built here; stop rows are handed to it through addStopItem together with the previous and
	 * current group values.
	 */
	final ConnectionDetails owner;
	/**
	 * The index of the previous shown section in the connection
	 */
	private int previousIndex;
	/**
	 * The index of the current section in the connection
	 */
	private int index;
	/**
	 * The list onto which the items should be added
	 */
	private Vector items;
	/**
	 * The reference time for marking passed stops
	 */
	private TimeOfDay gCurrConnectTime;
	/**
	 * The group value of the previous section
	 */
	private int previousValue;
	/**
	 * The group value of the current section
	 */
	private int currentValue;
	/**
	 * The cached icon array for the current section
	 */
	private ImageButtonDef[] aNewIcon;

	/**
	 * Builds the detail items for the given position in the given list.
	 * 
	 * @param aItems            the list to fill with items
	 * @param gCurrentStop      the index in the connection for which the display items should be built
	 * @param gCurrConnectTime  the reference time for marking passed stops
	 */
	public StopDetailBuilder(ConnectionDetails owner, Vector aItems, int gCurrentStop, TimeOfDay gCurrConnectTime) {
		this.owner = owner;

		items = aItems;
		index = gCurrentStop;
		this.gCurrConnectTime = gCurrConnectTime;

		// The product class comes back as text and must parse as an integer, otherwise
		// construction fails with NumberFormatException; previousValue stays 0 when there is no
		// earlier section.
		currentValue  = Integer.parseInt(BoardFormat.getProductClass(owner.talnolorContext, owner.connection, index));
		previousValue = 0;
		if( index > 0 )
			previousValue = Integer.parseInt(BoardFormat.getProductClass(owner.talnolorContext, owner.connection, (index-1)));

		// An empty icon, or any exception while fetching it, leaves aNewIcon null, which the rows
		// below treat as having no product icon.
		try {
			aNewIcon    = new ImageButtonDef[1];
			aNewIcon[0] = BoardFormat.getProductIcon(owner.talnolorContext, owner.connection, index);
			if( aNewIcon[0].isEmpty() )
				aNewIcon = null;
		}
		catch( Exception e ) {
			aNewIcon = null;
		}
	}

	/**
	 * Generates the items for the section and adds them to the list.
	 */
	public void refresh() {
		// -1 marks that no earlier section is shown; a section counts as shown when it is not
		// ignored or has routing, the negation of the test buildSegment uses to return early.
		// Example: with section 2 current and section 1 ignored without routing, previousIndex
		// becomes 0.
		previousIndex = -1;
		// nearest previous section that is shown
		for( int i = index-1; i >= 0; i-- ) {
			if( !owner.connection.isIgnored(i) || owner.hasRouting(i) ) {
				previousIndex = i;
				break;
			}
		}
		// Section types other than 1, 2, 3 and 4 add nothing to the list.
		int nType = owner.connection.getSectionType(index);
		if( nType == 2 ) {
			buildDetail();
		} else if( (nType == 3) || (nType == 1) || (nType == 4) ) {
			buildSegment(nType);
		}
	}
	
	/**
	 * This builds the detail for a specific stop/station.
	 * 
	 * For each change a separate detail view is created.
	 * 
	 */
	private void buildDetail() {
		// holt Plattformen
		String strPlatform    = owner.connection.getDeparturePlatform(index);
		// "---" is the connection's placeholder for a missing platform; it is kept as is so the
		// later checks can still recognise it, and only real platforms get the PLATF prefix.
		if( !strPlatform.equals("---") )
			strPlatform       = MessageStrings.get("PLATF") + " " + strPlatform;
		String strPlatformDes = owner.connection.getArrivalPlatform(index);
		if( !strPlatformDes.equals("---") )
			strPlatformDes    = MessageStrings.get("PLATF") + " " + strPlatformDes;

		// With realtime data, a known realtime platform replaces the planned text and is prefixed
		// by the CAL_HEUTE string; strPlatform feeds the departure detail text and strPlatformDes
		// the arrival detail text further down.
		if( owner.connection.hasRealtime() ) {
			String strPlatformReal = owner.connection.getRealtimePlatform(index, true);
			if( !strPlatformReal.equals("---"))
				strPlatform       = MessageStrings.get("CAL_HEUTE") + " " + MessageStrings.get("PLATF") + " " + strPlatformReal;
			String strPlatformDesReal = owner.connection.getRealtimePlatform(index, false);
			if( !strPlatformDesReal.equals("---"))
				strPlatformDes    = MessageStrings.get("CAL_HEUTE") + " " + MessageStrings.get("PLATF") + " " + strPlatformDesReal;
		}

		owner.connection.getDirection(index);

		StringBuffer colText = new StringBuffer();
		// The six columns of a stop row are: 0 arrival time at the previous section, 1 departure
		// time, 2 arrival realtime, 3 departure realtime, 4 arrival platform, 5 departure
		// platform. The align strings, alignments and text styles are parallel arrays indexed the
		// same way, and the cancellation, delay and platform-change cases below change them column
		// by column.
		String strTimeString[] = new String[] { "", "", "", "", "", "" };
		String strAlignString[] = new String[] {
				" R00:00",
				" R00:00",
				" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
				" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
				" R",
				" R" };
		int tbAli[] = new int[] { Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN };
		int tbStl[] = new int[] { Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE };

		// Column 0 shows the previous section's arrival only when a shown predecessor exists and
		// the detail mode is not 0; in mode 0 every section emits its own arrival row in the
		// arrival block, which carries that time.
		if( (previousIndex >= 0) && (owner.talnolorContext.getMainContext().getDetailMode() != 0) )
			strTimeString[0] = MessageStrings.formatTime(owner.connection.getArrivalTime(previousIndex)); // Ankunftszeit anzeigen
		else
			strTimeString[0] = "";
		strTimeString[1] = MessageStrings.formatTime(owner.connection.getDepartureTime(index));

		DetailRow tbItem = new DetailRow(owner.talnolorContext, owner.connection.getDepartureName(index));
		tbItem.setPerlIndex(currentValue);
		// TOP style marks a row with no shown predecessor; rows after a shown predecessor use the
		// MEMBER style.
		if( previousIndex < 0 )
			tbItem.setStyle("TA_GROUP_DETAIL_TOP");
		else
			tbItem.setStyle("TA_GROUP_DETAIL_MEMBER");

		// Integer.MIN_VALUE means no realtime delay is known, and only realtime values >= 0 are
		// converted. lArrDif is the delay at the previous section's arrival and lDepDif the delay
		// at this departure, both in minutes via toMinutes.
		int lDepDif    = Integer.MIN_VALUE;
		int lArrDif    = Integer.MIN_VALUE;
		if( owner.connection.hasRealtime() ) {
			int nDelay = owner.connection.getRealtime(index, true);
			if( nDelay >= 0 )
				lDepDif    = BoardFormat.toMinutes(BoardFormat.delayOf(nDelay, owner.connection.getDepartureTime(index)));
			if( previousIndex >= 0 ) {
				int nDelayDes = owner.connection.getRealtime(previousIndex, false);
				if( nDelayDes >= 0 )
					lArrDif    = BoardFormat.toMinutes(BoardFormat.delayOf(nDelayDes, owner.connection.getArrivalTime(previousIndex)));
			}
		}

		//----------------------------------------------------------------------------------------------------
		// Symbol festlegen
		//----------------------------------------------------------------------------------------------------
		if( previousIndex < 0 ) {
			// Start row: a departure after the reference time sets hasPendingInfo and keeps START,
			// while a departure at or before it shows START_TRAIN. Example: a reference of 10:05
			// and a departure of 10:02 give START_TRAIN.
			tbItem.setPerlIcon(R.haf_perl.START);
			TimeOfDay depTime = TimeOfDay.create(owner.connection.getDate(), BoardFormat.addDelay(owner.connection.getDepartureTime(index), lDepDif));
			if( depTime.getValue() > gCurrConnectTime.getValue() )
				owner.hasPendingInfo = true;
			else if( depTime.getValue() < gCurrConnectTime.getValue() )
				tbItem.setPerlIcon(R.haf_perl.START_TRAIN);
			else
				tbItem.setPerlIcon(R.haf_perl.START_TRAIN);
		} else {
			// Change row: arrival A (previous section, with lArrDif) and departure D (with
			// lDepDif) are compared with reference R. A > R sets hasPendingInfo; D < R means the
			// change is over (CHANGE_TRAIN); otherwise A <= R <= D, the change is in progress
			// (CHANGE_REACHED) and later rows become pending. Example: A 10:00, D 10:10 and R
			// 10:05 give CHANGE_REACHED. If hasPendingInfo is already set, the plain CHANGE icon
			// stays.
			tbItem.setPerlIcon(R.haf_perl.CHANGE);
			if( !owner.hasPendingInfo ) {
				TimeOfDay arrTime = TimeOfDay.create(owner.connection.getDate(), BoardFormat.addDelay(owner.connection.getArrivalTime(previousIndex), lArrDif));
				TimeOfDay depTime = TimeOfDay.create(owner.connection.getDate(), BoardFormat.addDelay(owner.connection.getDepartureTime(index), lDepDif));
				if( arrTime.getValue() > gCurrConnectTime.getValue() )
					owner.hasPendingInfo = true;
				else if( depTime.getValue() < gCurrConnectTime.getValue() )
					tbItem.setPerlIcon(R.haf_perl.CHANGE_TRAIN);
				else {
					tbItem.setPerlIcon(R.haf_perl.CHANGE_REACHED);
					owner.hasPendingInfo = true;
				}
			}
		}
		// In detail mode 0 each section is drawn as its own start, so every change icon is mapped
		// to its start counterpart; START and START_TRAIN pass through unchanged.
		if( owner.talnolorContext.getMainContext().getDetailMode() == 0 ) {
			if( tbItem.getPerlIcon() == R.haf_perl.CHANGE )
				tbItem.setPerlIcon(R.haf_perl.START);
			else if( tbItem.getPerlIcon() == R.haf_perl.CHANGE_REACHED)
				tbItem.setPerlIcon(R.haf_perl.START);
			else if( tbItem.getPerlIcon() == R.haf_perl.CHANGE_TRAIN )
				tbItem.setPerlIcon(R.haf_perl.START_TRAIN);
		}

		//----------------------------------------------------------------------------------------------------
		// Aufbau der Anzeige
		//----------------------------------------------------------------------------------------------------
		if( owner.connection.hasRealtime() ) {
			// Beim Start ist die Ankunftszeit unbekannt
			if( (previousIndex >= 0) && (owner.talnolorContext.getMainContext().getDetailMode() != 0) ) {
				// A cancelled arrival at the previous section styles columns 0 and 2 as CANCELLED,
				// swaps column 0's align template for the S-prefixed form and puts a stopcancel
				// icon into icon slot 2. Otherwise a known arrival delay fills column 2 with the
				// realtime and a delay-dependent style.
				int nExtra = owner.connection.getSectionFlags(previousIndex);
				if( DepartureExtra.isCancelled(nExtra, false) ) {
					tbAli[2]    = Setup.CANCELLED;
					tbStl[2]    = Setup.CANCELLED;
					tbAli[0]    = Setup.CANCELLED;
					tbStl[0]    = Setup.CANCELLED;
					strAlignString[0] = "SR00:00";
					// This local array shadows the aNewIcon field: it is the row's own icon array,
					// edited in slot 2 and set back, so the cached product icon is untouched. The
					// row must already hold at least three icon slots.
					ImageButtonDef     aNewIcon[] = tbItem.getIcons();
					aNewIcon[2] = new ImageButtonDef(owner.talnolorContext, "haf_rt", "stopcancel");
					tbItem.setIcons(aNewIcon);
					owner.hasCancelledStops = true;
				} else {
					if( lArrDif != Integer.MIN_VALUE ) {
						strTimeString[2] = BoardFormat.formatRealtime(owner.connection.getArrivalTime(previousIndex), lArrDif, false, owner.connection.getDayOffset(previousIndex));
						tbAli[2]    = BoardFormat.getDelayStyle(lArrDif);
						tbStl[2]    = BoardFormat.getDelayStyle(lArrDif);
					}
				}
			}
			// The departure gets the same treatment in columns 1 and 3 and icon slot 3; unlike the
			// arrival case, a cancelled departure does not set hasCancelledStops.
			int nExtra = owner.connection.getSectionFlags(index);
			if( DepartureExtra.isCancelled(nExtra, true) ) {
				tbAli[3]    = Setup.CANCELLED;
				tbStl[3]    = Setup.CANCELLED;
				tbAli[1]    = Setup.CANCELLED;
				tbStl[1]    = Setup.CANCELLED;
				strAlignString[1] = "SR00:00";
				ImageButtonDef     aNewIcon[] = tbItem.getIcons();
				aNewIcon[3] = new ImageButtonDef(owner.talnolorContext, "haf_rt", "stopcancel");
				tbItem.setIcons(aNewIcon);
			} else {
				if( lDepDif != Integer.MIN_VALUE ) {
					strTimeString[3] = BoardFormat.formatRealtime(owner.connection.getDepartureTime(index), lDepDif, false, owner.connection.getDayOffset(index));
					tbAli[3]    = BoardFormat.getDelayStyle(lDepDif);
					tbStl[3]    = BoardFormat.getDelayStyle(lDepDif);
				}
			}
		}

		// Ankunftsgleis anzeigen
		if( (previousIndex >= 0) && (owner.talnolorContext.getMainContext().getDetailMode() != 0) ) {
			// The previous section's arrival platform is shown under the same condition as column
			// 0. A realtime platform wins over the planned one and is styled CHANGED when
			// isPlatformChanged reports a change; "---" in both leaves the column empty.
			if( owner.connection.hasRealtime() && (!owner.connection.getRealtimePlatform(previousIndex, false).equals("---")) ) {
				strTimeString[4] = owner.connection.getRealtimePlatform(previousIndex, false).trim();
				if( owner.connection.isPlatformChanged(previousIndex, false) ) {
					tbAli[4]   = Setup.CHANGED;
					tbStl[4]    = Setup.CHANGED;
				}
			} else if( !owner.connection.getArrivalPlatform(previousIndex).equals("---") )
				strTimeString[4] = owner.connection.getArrivalPlatform(previousIndex).trim();
		}
		// This section's departure platform is chosen the same way and goes into column 5.
		if( owner.connection.hasRealtime() && (!owner.connection.getRealtimePlatform(index, true).equals("---")) ) {
			strTimeString[5] = owner.connection.getRealtimePlatform(index, true).trim();
			if( owner.connection.isPlatformChanged(index, true) ) {
				tbAli[5]      = Setup.CHANGED;
				tbStl[5]      = Setup.CHANGED;
			}
		} else if( !owner.connection.getDeparturePlatform(index).equals("---") )
			strTimeString[5] = owner.connection.getDeparturePlatform(index).trim();

		tbItem.setAlignments(tbAli);
		tbItem.setTextStyles(tbStl);
		tbItem.setType("dep");
		// Detail text of the departure row: time, signed delay when known, date, the platform line
		// and the owner's suffix. Example: a delay of 3 appends "+3 ", a delay of -2 appends "-2 "
		// because the negative number carries its own sign, and an unknown delay appends nothing.
		colText.setLength(0);
		colText.append(MessageStrings.formatTime(owner.connection.getDepartureTime(index))).append(" ");
		if( lDepDif != Integer.MIN_VALUE )
			if( lDepDif >= 0 )
				colText.append("+").append(lDepDif).append(" ");
			else
				colText.append("").append(lDepDif).append(" ");
		colText.append(MessageStrings.formatDate(owner.talnolorContext, TimeOfDay.create(owner.connection.getDate(), owner.connection.getDepartureTime(index))));
		if( !strPlatform.equals("---") )
			colText.append("<br><br>").append(strPlatform);
		colText.append(owner.getDetailSuffix());
		tbItem.setDetailText(colText.toString());
		tbItem.setData(new Integer(index));

		tbItem.setColumns(strTimeString, strAlignString);

		if( (previousIndex >= 0) && owner.talnolorContext.getMainContext().getDetailMode() != 0 ) {
		}

		// The departure row goes through the owner together with both group values instead of
		// being added to the list directly.
		owner.addStopItem(tbItem, items, previousValue, currentValue);

		//----------------------------------------------------------------------------------------------------
		// Addiere das Detail
		//----------------------------------------------------------------------------------------------------
		String strTermi    = owner.connection.getDirection(index);
		String strText;
		// strText is the line name shown in bold, or empty when the line name is to be hidden; the
		// info title and the REPLACE message reuse it, and it is later overwritten as a scratch
		// variable.
		if( BoardFormat.hideLineName(owner.talnolorContext, owner.connection, index) )
			strText = "";
		else
			strText = owner.connection.getLineName(index);
		StringBuffer strBuffer    = new StringBuffer();
		strBuffer.append("<b>").append(strText);
		strBuffer.append("</b><br><br>");
		if( !strTermi.equals("---") ) {
			strBuffer.append("\u2192 " + strTermi).append("<br><br>");
		}
		int nAttributesUnd = owner.connection.getAttributeCount(index);
		Vector       aCompound   = new Vector();
		String       strLastLines = "";
		// First attribute pass. An attribute string holds a two-character code at its start,
		// detail text from index 2 and display text from index 5, so each needs at least five
		// characters. Entries whose display text is "???" and entries of types 0 to 2 are skipped
		// here. The others add their text to the detail, and those that have an icon become row
		// icons and are recorded in owner.attributeTexts.
		for( int i = 0; i < nAttributesUnd; i++ ) {
			String strAttrib = owner.connection.getAttribute(index, i);
			if( "???".equals(strAttrib.substring(5)) )
				continue;

			int nTyp  = owner.connection.getAttributeType(strAttrib.substring(0, 2));
			if( (nTyp >= 0) && (nTyp <= 2) )
				continue;

			strLastLines = strLastLines + strAttrib.substring(0, 2) + " ";
			ImageButtonDef aImage  = new ImageButtonDef(owner.talnolorContext, "haf_attrib", strAttrib.substring(0, 2));

			// Recording the code in the owner-wide attributeTexts keeps the second attribute pass
			// from listing it as an expanded child line, and this holds for later sections with
			// the same code too.
			if( !aImage.isEmpty() ) {
				aCompound.addElement(aImage);
				owner.attributeTexts.put(strAttrib.substring(0, 2), strAttrib.substring(2));
			}

			strBuffer.append(strAttrib.substring(2) + "<br>");
		}

		// Title of the info row: the line name, plus " / " and the suffix when getLineSuffix
		// returns one; slot 1 stays empty unless the new layout puts the direction there below.
		String tbTitle[] = new String[2];
		tbTitle[0] = strText;
		String strLineSuffix = owner.connection.getLineSuffix(index);
		if( strLineSuffix != null )
			tbTitle[0] += " / " + strLineSuffix;
		tbTitle[1] = "";
		DetailRow cItem = new DetailRow(owner.talnolorContext, (owner.newConsectLayout ? null : aNewIcon), tbTitle, owner.leftAlignPair );
		// In the new layout the row is built without icons and the product icon is placed into its
		// slot 0 afterwards. The cached entry is then cleared, so the icon array assembled for
		// attributes further down gets null in its first slot. The four time columns get empty
		// text and the platform columns null.
		if( owner.newConsectLayout == true ) {
			cItem.getIcons()[0] = aNewIcon != null ? aNewIcon[0] : null;
			if( aNewIcon != null )
				aNewIcon[0] = null;
			strTimeString = new String[] { "", "", "", "", null, null };
			strAlignString = new String[] { " R00:00",
					" R00:00",
					" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
					" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
					null, null };
			cItem.setColumns(strTimeString, strAlignString);
		}
		cItem.setPerlIndex(currentValue);
		cItem.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
		cItem.setPerlIcon(!owner.hasPendingInfo ? R.haf_perl.LINE_TRAIN : R.haf_perl.LINE);
		cItem.setType("info");
		ImageButtonDef showButton;
		// A stopover toggle appears when the context shows stopovers or the connection has stop
		// data. An expanded section gets the STOPS_ON button and the command that collapses it; a
		// collapsed one gets STOPS_OFF and the expanding command. Otherwise showButton is null,
		// and the button array later holds a single null entry.
		if( owner.talnolorContext.getMainContext().showsStopovers() || owner.connection.hasStopData() ) {
			if( owner.stopoverSelected[index] ) {
				cItem.setCommand(owner.stopoverOffCommand);
				showButton = new ImageButtonDef(owner.talnolorContext, "haf_buttons", "STOPS_ON");
			} else {
				owner.stopoverSelected[index] = false;
				cItem.setCommand(owner.stopoverOnCommand);
				showButton = new ImageButtonDef(owner.talnolorContext, "haf_buttons", "STOPS_OFF");
			}
		} else {
			showButton = null;
		}

		cItem.setDetailText(strBuffer.toString());
		cItem.setData(new Integer(index));

		// Right-hand info text. The old layout shows the arrow and direction here. The new layout
		// moves the direction into title slot 1 and shows the stopover count instead, counted from
		// createJourneyItems: 1 is followed by the STOPOVER string, 7 by STOPOVER_PL. An empty
		// result sets no info text.
		String strAendTexR = "";
		strTermi           = owner.connection.getDirection(index);
		if( !strTermi.equals("---") )
			if( owner.newConsectLayout == true )
				tbTitle[1] = "\u2192 " + strTermi;
			else
				strAendTexR = "\u2192 " + strTermi;

		if( owner.newConsectLayout == true ) {
			Vector vCount = TrainDetailBuilder.createJourneyItems(owner.talnolorContext, owner.connection, index);
			strAendTexR = Integer.toString(vCount.size()) + " " + ((vCount.size() == 1) ? MessageStrings.get("STOPOVER") : MessageStrings.get("STOPOVER_PL"));
		}
		if( strAendTexR.length() != 0 )
			cItem.setInfoText(strAendTexR);

		// Betreiber mit zusammengezogenen Leerzeichen
		String strOperator = owner.connection.getOperator(index);
		// When the context shows operators, runs of spaces are collapsed one character at a time
		// and the result is trimmed, e.g. "A   B" becomes "A  B" and then "A B". The result
		// replaces the info text as a second line under strAendTexR, which may be empty.
		if( (strOperator != null) && owner.talnolorContext.getMainContext().showOperator() ) {
			StringBuffer oBuffer = new StringBuffer(strOperator);
			int nZero = oBuffer.toString().indexOf("  ");
			while( nZero != -1 ) {
				oBuffer.deleteCharAt(nZero);
				nZero = oBuffer.toString().indexOf("  ");
			}
			strOperator = oBuffer.toString();
			strOperator = strOperator.trim();
			cItem.setInfoText(strAendTexR + "\n" + strOperator);
		}

		cItem.setButtons(new ImageButtonDef[] { showButton });

		// When attribute icons exist, the row's icons are replaced by the product icon followed by
		// one icon per attribute, so two attributes give three slots; the stopover button is set
		// again afterwards.
		if( aCompound.size() != 0 ) {
			ImageButtonDef tbIcon[] = new ImageButtonDef[aCompound.size() + 1];
			int tbAlign[] = new int[aCompound.size() + 1];
			tbIcon[0] = aNewIcon != null ? aNewIcon[0] : null;
			tbAlign[0] = 0;
			for( int lCount = 1; lCount <= aCompound.size(); lCount++ ) {
				tbIcon[lCount] = (ImageButtonDef) aCompound.elementAt(lCount - 1);
				tbAlign[lCount] = 1;
			}
			cItem.setIcons(tbIcon);
			cItem.setButtons(new ImageButtonDef[] { showButton });
		}

		// Child lines under the info row are gathered in aPostLines in this order: late notice,
		// replacement lines, quality texts, messages, stored info text, connection info text,
		// operator line and attribute lines. When section 0 is of type 4, the late section index
		// is compared with an offset of -1.
		int nIndex = 0;
		if( owner.connection.getSectionType(0) == 4 )
			nIndex     = -1;
		Vector aPostLines = new Vector();
		// A realtime status of 5 together with a matching late section adds the RT_TOLATE_DET
		// notice.
		if( owner.connection.getRealtimeStatus() == 5 ) {
			if( (owner.connection.getLateSectionIndex() + nIndex) == index ) {
				JourneyStop tbElem = new JourneyStop(owner.talnolorContext, new ImageButtonDef(owner.talnolorContext, "haf_rt", "tolate"), MessageStrings.get("RT_TOLATE_DET"));
				tbElem.setCompact(true);
				tbElem.setIndented(true);
				tbElem.setStyles(owner.leftAlign);
				tbElem.setStyle("TA_ADDITIONAL");
				tbElem.setType("alignundermainarea");
				aPostLines.addElement(tbElem);
			}
		}
		// Linie ausgefallen?
		for( int i = 0; owner.connection.getReplacementLine(index, i) != null; i++ ) {
			String strLine = owner.connection.getReplacementLine(index, i);
			String strText2 = MessageStrings.format("REPLACE",
					new String[] { strText, strLine, owner.connection.getReplacementFrom(index, i), owner.connection.getReplacementTo(index, i) });
			JourneyStop tbElem = new JourneyStop(owner.talnolorContext, strText2);
			tbElem.setDetailText(strText2);
			tbElem.setStyle("TA_LIST_BUTTON");
			tbElem.setIndented(true);
			tbElem.setType("replace");
			tbElem.setData(new Integer(index));
			tbElem.setTextStyles(new int[] { Setup.CANCELLED });
			items.insertElementAt(tbElem, owner.headerCount);
			owner.headerCount++;

			tbElem = new JourneyStop(owner.talnolorContext, MessageStrings.get("REPLACE_TRAIN") + " " + strLine);
			tbElem.setCompact(true);
			tbElem.setIndented(true);
			tbElem.setStyles(owner.leftAlign);
			tbElem.setStyle("TA_ADDITIONAL");
			tbElem.setTextStyles(new int[] { Setup.CANCELLED });
			tbElem.setType("alignundermainarea");
			aPostLines.addElement(tbElem);
		}

		// Single him
		String strHims[] = owner.connection.getHimTexts(index);
		String strHimTypes[] = owner.connection.getHimTypes(index);
		if( strHims.length > 0 )
			for( int i = 0; i < strHims.length; i++ ) {
				if( strHimTypes[i].equals("QualityText") ) {
					JourneyStop tbElem = new JourneyStop(owner.talnolorContext, new ImageButtonDef(owner.talnolorContext, "haf_rt", "him"), strHims[i]);
					tbElem.setStyles(owner.leftAlign);
					tbElem.setIndented(true);
					tbElem.setType("alignundermainarea");
					tbElem.setStyle("TA_ADDITIONAL");
					aPostLines.addElement(tbElem);
				}
			}

		// Messages are walked with nextMessage, starting from 0, until it returns 0. Only those
		// attached to this section are added, with the him icon as a fallback when the message
		// icon is empty.
		for( int nActItem = owner.connection.nextMessage(0, false); nActItem != 0; nActItem = owner.connection.nextMessage(nActItem, false) ) {
			if( owner.connection.getMessageSection(nActItem) == index ) {
				ImageButtonDef image = new ImageButtonDef(owner.talnolorContext, "haf_rt", owner.connection.getMessageIcon(nActItem));
				if( image.isEmpty() )
					image = new ImageButtonDef(owner.talnolorContext, "haf_rt", "him");
				String strLine = owner.connection.getMessageText(nActItem);
				JourneyStop tbElem = new JourneyStop(owner.talnolorContext, image, strLine);
				tbElem.setStyles(owner.leftAlign);
				tbElem.setIndented(true);
				tbElem.setCompact(true);
				tbElem.setStyle("TA_ADDITIONAL");
				tbElem.setType("alignundermainarea");
				aPostLines.addElement(tbElem);
			}
		}

		// The stored JourneyStop itself, not a copy, is restyled in place and added.
		if( (owner.infoTexts != null) && (owner.infoTexts.get(new Integer(index)) != null) ) {
			JourneyStop _jT = (JourneyStop) owner.infoTexts.get(new Integer(index));
			_jT.setIndented(true);
			_jT.setStyles(owner.leftAlign);
			_jT.setStyle("TA_ADDITIONAL");
			_jT.setType("alignundermainarea");
			aPostLines.addElement(_jT);
		}
		// When getInfoText returns null this line is skipped; strText is reused here and no longer
		// holds the line name.
		if( (strText = owner.connection.getInfoText(index)) != null ) {
			JourneyStop tbElem = new JourneyStop(owner.talnolorContext, new ImageButtonDef(owner.talnolorContext, "haf_rt", "info"), strText);
			tbElem.setStyle("TA_ADDITIONAL");
			tbElem.setIndented(true);
			tbElem.setStyles(owner.leftAlign);
			tbElem.setType("alignundermainarea");
			aPostLines.addElement(tbElem);
		}

		// Zugbetreiber
		if( "2".equals(owner.talnolorContext.getMainContext().getProperty("SHOW_OPERATOR")) && (strOperator != null) && (!strOperator.equals(owner.talnolorContext.getMainContext().getProperty("DEF_OPERATOR"))) ) {
			// Reached only when SHOW_OPERATOR is "2" and the operator is known and differs from
			// DEF_OPERATOR; the line then appears only for an expanded section. The operator text
			// is collapsed again here because the earlier collapse ran only when showOperator()
			// was true.
			if( owner.stopoverSelected[index] ) {
				JourneyStop tbElem = new JourneyStop(owner.talnolorContext, new ImageButtonDef(owner.talnolorContext, "haf_attrib", "UNKNOWN"), "");
				tbElem.setCompact(true);
				tbElem.setIndented(true);
				tbElem.setStyles(owner.leftAlign);
				tbElem.setStyle("TA_ADDITIONAL");
				tbElem.setType("alignundermainarea");
				StringBuffer oBuffer = new StringBuffer(strOperator);
				int nZero = oBuffer.toString().indexOf("  ");
				while( nZero != -1 ) {
					oBuffer.deleteCharAt(nZero);
					nZero = oBuffer.toString().indexOf("  ");
				}
				String strOperatorText = oBuffer.toString();
				strOperatorText = strOperatorText.trim();
				tbElem.setDisplayText(strOperatorText);
				aPostLines.addElement(tbElem);
			}
		}

		// Hier nun Attribute
		nAttributesUnd = owner.connection.getAttributeCount(index);
		// Second attribute pass. Attributes of types 0 to 2 become child lines, and in an expanded
		// section so do codes not yet recorded in attributeTexts. "???" display texts are skipped,
		// and a missing icon falls back to UNKNOWN.
		for( int i = 0; i < nAttributesUnd; i++ ) {
			strText = owner.connection.getAttribute(index, i);
			int nTyp  = owner.connection.getAttributeType(strText.substring(0, 2));
			if( ((owner.stopoverSelected[index] && !owner.attributeTexts.containsKey(strText.substring(0, 2)))) || ((nTyp >= 0) && (nTyp <= 2)) ) {
				if( "???".equals(strText.substring(5)) )
					continue;
				ImageButtonDef aImage = new ImageButtonDef(owner.talnolorContext, "haf_attrib", strText.substring(0, 2));
				if( aImage.isEmpty() )
					aImage = new ImageButtonDef(owner.talnolorContext, "haf_attrib", "UNKNOWN");
				JourneyStop tbElem = new JourneyStop(owner.talnolorContext, aImage, strText.substring(5));
				tbElem.setCompact(true);
				tbElem.setIndented(true);
				tbElem.setStyles(owner.leftAlign);
				tbElem.setStyle("TA_ADDITIONAL");
				tbElem.setType("alignundermainarea");
				aPostLines.addElement(tbElem);
			}
		}
		// The collected lines become the children of the info row, which is then appended; an
		// empty vector yields an empty children array.
		JourneyStop tbElem[] = new JourneyStop[aPostLines.size()];
		aPostLines.copyInto(tbElem);
		cItem.setChildren(tbElem);

		items.addElement(cItem);

		//----------------------------------------------------------------------------------------------------
		// Zwischenhalte der Fahrt
		//----------------------------------------------------------------------------------------------------
		if( owner.stopoverSelected[index] && ((owner.connection.getStops(index) != null) && (owner.connection.getStops(index).size() != 0) || owner.connection.hasStopData()) ) {
			Vector aStopInfo;
			int nFirst, nLast;
			// The stop source depends on the connection. A DetailedConnection supplies its stop
			// vector with first and last indices; otherwise, when stop data exists,
			// TrainDetailBuilder builds the items and the whole vector is used. nFirst -1 means
			// there is nothing to show.
			if( owner.connection instanceof DetailedConnection ) {
				aStopInfo = owner.connection.getStops(index);
				nFirst    = owner.connection.getFirstStopover(index);
				nLast     = owner.connection.getLastStopover(index);
			} else if( owner.connection.hasStopData() ) {
				aStopInfo = TrainDetailBuilder.createJourneyItems(owner.talnolorContext, owner.connection, index);
				nFirst    = 0;
				nLast     = aStopInfo.size() - 1;
			} else {
				aStopInfo = owner.connection.getStops(index);
				nFirst    = owner.connection.getFirstStopover(index);
				nLast     = owner.connection.getLastStopover(index);
			}
			if( aStopInfo != null ) {
				DetailRow       aStop;
				while( (nFirst != -1) && (nFirst <= nLast) ) {
					aStop    = (DetailRow) aStopInfo.elementAt(nFirst);
					aStop.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
					aStop.setPerlIcon(R.haf_perl.STOP);

					// Each stop's data is a Vector holding two times at positions 2 and 6, and if
					// one is null the other stands in. Position 6 after the reference sets
					// hasPendingInfo; position 2 before it means passed (STOP_TRAIN); otherwise
					// the stop is reached and later rows become pending. When both are null the
					// stop is shown as passed.
					if( !owner.hasPendingInfo ) {
						TimeOfDay gSecondTime = ((TimeOfDay) ((Vector) aStop.getData()).elementAt(6));
						TimeOfDay gFirstTime = ((TimeOfDay) ((Vector) aStop.getData()).elementAt(2));
						if( gSecondTime == null )
							gSecondTime = gFirstTime;
						else if( gFirstTime == null )
							gFirstTime = gSecondTime;
						if( gSecondTime != null ) {
							if( gSecondTime.getValue() > gCurrConnectTime.getValue() )
								owner.hasPendingInfo = true;
							else if( gFirstTime.getValue() < gCurrConnectTime.getValue() )
								aStop.setPerlIcon(R.haf_perl.STOP_TRAIN);
							else {
								aStop.setPerlIcon(R.haf_perl.STOP_REACHED);
								owner.hasPendingInfo = true;
							}
						} else
							aStop.setPerlIcon(R.haf_perl.STOP_TRAIN);
					}
					// A non-null string at position 3 that contains "cancel" marks the connection
					// as having cancelled stops; the stop row is appended either way.
					if( ((Vector) aStop.getData()).elementAt(3) != null ) {
						if( ((String) ((Vector) aStop.getData()).elementAt(3)).indexOf("cancel") != -1 )
							owner.hasCancelledStops = true;
					}
					items.addElement(aStop);
					nFirst++;
				} // Ende while
			}
		} else if( owner.stopoverSelected[index] ) {
			// The error row's alternating style depends on whether index is even, and the row is
			// typed "no select".
			DetailRow messItem = new DetailRow(owner.talnolorContext, MessageStrings.get("STOPOVER_ERR"));
			messItem.setAlternatingStyle("TA_GROUP_DETAIL_MEMBER", (index % 2) == 0);
			messItem.setPerlIcon(!owner.hasPendingInfo ? R.haf_perl.LINE_TRAIN : R.haf_perl.LINE);
			messItem.setType("no select");
			items.addElement(messItem);
		}
		//----------------------------------------------------------------------------------------------------
		// Ankunftsstation
		//----------------------------------------------------------------------------------------------------
		if( (index == (owner.connection.getSectionCount() - 1)) || (owner.talnolorContext.getMainContext().getDetailMode() == 0) ) {
			strTimeString = new String[] { "", "", "", "", "", "" };
			strAlignString = new String[] {
					" R00:00",
					" R00:00",
					" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
					" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
					" R",
					" R" };
			tbAli = new int[] { Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN };
			tbStl = new int[] { Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE };

			// Fresh arrays are used so nothing from the departure row carries over, and column 0
			// holds this section's own arrival time.
			strTimeString[0] = MessageStrings.formatTime(owner.connection.getArrivalTime(index)); // Ankunftszeit

			tbItem   = new DetailRow(owner.talnolorContext, owner.connection.getArrivalName(index));
			tbItem.setPerlIndex(currentValue);
			if( index == (owner.connection.getSectionCount() - 1) )
				tbItem.setStyle("TA_GROUP_DETAIL_LAST");
			else
				tbItem.setStyle("TA_GROUP_DETAIL_MEMBER");
			int nDelay = Integer.MIN_VALUE;
			if( owner.connection.hasRealtime() ) {
				int nRealtime = owner.connection.getRealtime(index, false);
				if( nRealtime >= 0 )
					nDelay     = BoardFormat.toMinutes(BoardFormat.delayOf(nRealtime, owner.connection.getArrivalTime(index)));
			}

			//----------------------------------------------------------------------------------------------------
			// Symbol festlegen
			//----------------------------------------------------------------------------------------------------
			tbItem.setPerlIcon(R.haf_perl.TARGET);
			// Arrival icon: an arrival after the reference sets hasPendingInfo and keeps TARGET,
			// while one at or before it shows TARGET_TRAIN. Example: an arrival of 10:30 against a
			// reference of 10:20 stays TARGET and sets the flag. While already pending, TARGET
			// stays.
			if( !owner.hasPendingInfo ) {
				TimeOfDay arrTime = TimeOfDay.create(owner.connection.getDate(), BoardFormat.addDelay(owner.connection.getArrivalTime(index), nDelay));
				if( arrTime.getValue() > gCurrConnectTime.getValue() )
					owner.hasPendingInfo = true;
				else if( arrTime.getValue() < gCurrConnectTime.getValue() )
					tbItem.setPerlIcon(R.haf_perl.TARGET_TRAIN);
				else
					tbItem.setPerlIcon(R.haf_perl.TARGET_TRAIN);
			}
			if( (index < (owner.connection.getSectionCount() - 1)) && (owner.talnolorContext.getMainContext().getDetailMode() == 0) ) {
				if( tbItem.getPerlIcon() == R.haf_perl.TARGET )
					;
				else if( tbItem.getPerlIcon() == R.haf_perl.TARGET_TRAIN )
					;
			}

			//----------------------------------------------------------------------------------------------------
			// Aufbau der Anzeige
			//----------------------------------------------------------------------------------------------------
			if( owner.connection.hasRealtime() ) {
				// Arrival cancellation and delay use columns 0 and 2 and icon slot 2, as in the
				// departure row's arrival case, and a cancellation sets hasCancelledStops.
				int nExtra = owner.connection.getSectionFlags(index);
				if( DepartureExtra.isCancelled(nExtra, false) ) {
					tbAli[2]    = Setup.CANCELLED;
					tbStl[2]    = Setup.CANCELLED;
					tbAli[0]    = Setup.CANCELLED;
					tbStl[0]    = Setup.CANCELLED;
					strAlignString[0] = "SR00:00";
					ImageButtonDef     aNewIcon[] = tbItem.getIcons();
					aNewIcon[2] = new ImageButtonDef(owner.talnolorContext, "haf_rt", "stopcancel");
					tbItem.setIcons(aNewIcon);
					owner.hasCancelledStops = true;
				} else {
					if( nDelay != Integer.MIN_VALUE ) {
						strTimeString[2] = BoardFormat.formatRealtime(owner.connection.getArrivalTime(index), nDelay, false, owner.connection.getDayOffset(index));
						tbAli[2]    = BoardFormat.getDelayStyle(nDelay);
						tbStl[2]    = BoardFormat.getDelayStyle(nDelay);
					}
				}
			}

			// Ankunftsgleis anzeigen
			if( owner.connection.hasRealtime() && (!owner.connection.getRealtimePlatform(index, false).equals("---")) ) {
				strTimeString[4] = owner.connection.getRealtimePlatform(index, false).trim();
				if( owner.connection.isPlatformChanged(index, false) ) {
					tbAli[4]   = Setup.CHANGED;
					tbStl[4]    = Setup.CHANGED;
				}
			} else if( !owner.connection.getArrivalPlatform(index).equals("---") )
				strTimeString[4] = owner.connection.getArrivalPlatform(index).trim();

			tbItem.setAlignments(tbAli);
			tbItem.setTextStyles(tbStl);
			tbItem.setType("arr");
			colText.setLength(0);
			// Arrival detail text: time, signed delay, date, the arrival platform line and the
			// owner suffix. colText is cleared and reused, and its final content also becomes the
			// detail text of the change row below.
			colText.append(MessageStrings.formatTime(owner.connection.getArrivalTime(index))).append(" ");
			if( nDelay != Integer.MIN_VALUE )
				if( nDelay >= 0 )
					colText.append("+").append(nDelay).append(" ");
				else
					colText.append("").append(nDelay).append(" ");
			colText.append(MessageStrings.formatDate(owner.talnolorContext, TimeOfDay.create(owner.connection.getDate(), owner.connection.getArrivalTime(index))));
			if( !strPlatformDes.equals("---") )
				colText.append("<br><br>").append(strPlatformDes);
			colText.append(owner.getDetailSuffix());
			tbItem.setDetailText(colText.toString());
			tbItem.setData(new Integer(index));
			tbItem.setColumns(strTimeString, strAlignString);

			owner.addStopItem(tbItem, items, previousValue, currentValue);

			// Fußweg zum nächsten Halt
			if( (index + 1 < owner.connection.getSectionCount()) && (owner.connection.getSectionType(index + 1) == 2) ) {
				ImageButtonDef     aNewIcon[];
				try {
					aNewIcon    = new ImageButtonDef[1];
					aNewIcon[0] = BoardFormat.getFootwayIcon(owner.talnolorContext);

					if( aNewIcon[0].isEmpty() )
						aNewIcon = null;
				}
				catch( Exception e ) {
					aNewIcon = null;
				}
				String tbTexte[] = new String[] { MessageStrings.get("DET_CHANGE"), "" };
				tbItem = new DetailRow(owner.talnolorContext, (owner.newConsectLayout ? null : aNewIcon), tbTexte, owner.leftAlignPair );
				// Same new-layout handling as the info row: the local icon array's entry is placed
				// into slot 0 and cleared, and the time columns are emptied.
				if( owner.newConsectLayout == true ) {
					tbItem.getIcons()[0] = aNewIcon != null ? aNewIcon[0] : null;
					if( aNewIcon != null )
						aNewIcon[0] = null;
					strTimeString = new String[] { "", "", "", "", null, null };
					strAlignString = new String[] { " R00:00",
							" R00:00",
							" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
							" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
							null, null };
					tbItem.setColumns(strTimeString, strAlignString);
				}
				tbItem.setType("info");
				tbItem.setDetailText(colText.toString());
				tbItem.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
				tbItem.setPerlIcon(!owner.hasPendingInfo ? R.haf_perl.LINE_FOOT_TRAIN : R.haf_perl.LINE_FOOT);
				tbItem.setButton(BoardFormat.getFootwayButton(owner.talnolorContext));
				tbItem.setData(new Integer(index));
				tbItem.setEditable(true);
				// Unless maps are disabled, the default footway button is replaced by LAG when
				// MapSettings has a map for the arrival stop, otherwise by MAP, and the row gets
				// the map command. An exception keeps the footway button and sets no command.
				try {
					if( !AppConfig.mapsDisabled ) {
						if( MapSettings.getInstance(owner.talnolorContext).hasMap(owner.connection.getArrivalId(index)) )
							tbItem.setButton(new ImageButtonDef(owner.talnolorContext, "haf_buttons", "LAG"));
						else
							tbItem.setButton(new ImageButtonDef(owner.talnolorContext, "haf_buttons", "MAP"));
						tbItem.setCommand(owner.showMapCommand);
					}
				} catch( Exception e ) {
				}
				items.addElement(tbItem);
			}
		}

	}
	
	/**
	 * This builds the view for a footway or transfer section.
	 * 
	 * A detail view is created with additional attribute information (if there is some)
	 * and a map or stopover button is shown as well.
	 * 
	 * @param nType the type of the section
	 */
	private void buildSegment(int nType) {
		// Ignored sections without routing add nothing, matching the visibility test in refresh.
		if( owner.connection.isIgnored(index) && (!owner.hasRouting(index)) ) // Obacht: Ignorier-Zugfahrten
			return;

		int nSlalom = owner.connection.getDuration(index);
		int nFirst  = index;
		int nLast   = index;
		// A type-1 section and its neighbouring type-1 sections are shown as one block from nFirst
		// to nLast. With routing, the block stops before any other routed section on either side.
		// Without routing, only the first member shows the block: earlier members that are ignored
		// and unrouted are skipped, and the method returns if another type-1 section precedes them
		// or if any routed one follows.
		if( nType == 1 ) {
			// Example: types [1,1,1] with section 1 current and routed, and sections 0 and 2
			// unrouted, give nFirst 0 and nLast 2; if section 0 were routed, nFirst would be 1.
			if( owner.hasRouting(index) ) {
				int j = 0;
				for( int i = index - 1; (i >= 0) && (owner.connection.getSectionType(i) == 1); i-- ) {
					if( owner.hasRouting(i) ) {
						nFirst = i + 1;
						j = 0;
						break;
					}
					j = j + owner.connection.getDuration(i);
					nFirst = i;
				}
				nSlalom = nSlalom + j;
				for( int i = index + 1; i < owner.connection.getSectionCount(); i++ )
					if( owner.connection.getSectionType(i) == 1 ) {
						if( owner.hasRouting(i) ) {
							nLast = i - 1;
							break;
						}
						nSlalom = nSlalom + owner.connection.getDuration(i);
						nLast = i;
					} else
						break; // Ende der Schlange
			} else {
				// Example: types [2,1,1,2] with section 1 current and section 2 unrouted. The
				// backward scan stops at section 0, so nFirst is 1, and the forward scan makes
				// section 2 nLast. The builder for section 2 returns here if section 1 is not
				// ignored.
				int i;
				for( i = index - 1; (i >= 0) && (owner.connection.getSectionType(i) == 1) && owner.connection.isIgnored(i) && !owner.hasRouting(i); i-- )
					;
				if( (i >= 0) && owner.connection.getSectionType(i) == 1 )
					return;
				nFirst = i + 1;
				for( i = index + 1; i < owner.connection.getSectionCount(); i++ )
					if( owner.connection.getSectionType(i) == 1 ) {
						if( owner.hasRouting(i) ) // weiterer Halt gefunden, abbrechen
							return;
						nSlalom = nSlalom + owner.connection.getDuration(i);
						nLast = i;
					} else
						break; // Ende der Tragestrecke
			}
		}
		// previousIndex is recomputed from the block start, replacing the value from refresh, so
		// the rows relate to the section before the whole chain.
		previousIndex = nFirst - 1;
		String strAnkunft  = owner.connection.getSectionTitle(index);
		StringBuffer strLongText = new StringBuffer(strAnkunft);
		String strGanzerTitel = strLongText.toString();
		strLongText.append("<br><br>");
		// Long info text: the section title, then each attribute as its bold code followed by its
		// text from index 2.
		int nAttributesUnd = owner.connection.getAttributeCount(index);
		String       strLastLines = "";
		for( int i = 0; i < nAttributesUnd; i++ ) {
			String strAttrib = owner.connection.getAttribute(index, i);
			strLastLines = strLastLines + strAttrib.substring(0, 2) + " ";
			strLongText.append("<b>" + strAttrib.substring(0, 2) + "</b>" + strAttrib.substring(2) + "<br>");
		}
		String tbTitle[] = new String[2];
		tbTitle[0] = "";

		String tbText[] = { "", "", "", "", "", "" };
		String strAusAlign[] = new String[] {
				" R00:00",
				" R00:00",
				" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
				" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
				" R",
				" R"
		};
		int tbAli[] = new int[] { Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN, Setup.DEFAULT_ALIGN };
		int tbStl[] = new int[] { Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE, Setup.DEFAULT_STYLE };
		// Same column layout as the stop row in buildDetail; column 0 takes the previous section's
		// arrival only outside detail mode 0.
		if( (previousIndex >= 0) && (owner.talnolorContext.getMainContext().getDetailMode() != 0) )
			tbText[0] = MessageStrings.formatTime(owner.connection.getArrivalTime(previousIndex)); // Ankunftszeit anzeigen
		else
			tbText[0] = "";
		// Type 4 sections get no departure time, neither in the title nor in column 1.
		if( nType != 4 ) {
			tbTitle[0] = MessageStrings.formatTime(owner.connection.getDepartureTime(nFirst));
			tbText[1]  = MessageStrings.formatTime(owner.connection.getDepartureTime(nFirst));
		}
		tbTitle[1] = owner.connection.getDepartureName(nFirst);

		DetailRow tbItem  = new DetailRow(owner.talnolorContext, owner.connection.getDepartureName(nFirst));
		tbItem.setPerlIndex(currentValue);

		if( previousIndex < 0 )
			tbItem.setStyle("TA_GROUP_DETAIL_TOP");
		else
			tbItem.setStyle("TA_GROUP_DETAIL_MEMBER");

		// The delay used here is the realtime arrival delay of the section before the block; no
		// departure delay is read for the segment itself.
		int nDepDif    = Integer.MIN_VALUE;
		if( (nFirst != 0) && owner.connection.hasRealtime() ) {
			int nDelay = owner.connection.getRealtime(nFirst - 1, false);
			if( nDelay >= 0 )
				nDepDif    = BoardFormat.toMinutes(BoardFormat.delayOf(nDelay, owner.connection.getArrivalTime(nFirst - 1)));
		}

		//----------------------------------------------------------------------------------------------------
		// Symbol festlegen
		//----------------------------------------------------------------------------------------------------
		if( nFirst == 0 ) {
			// A block at the start of the connection compares its planned departure, without
			// delay, with the reference, as in buildDetail.
			tbItem.setPerlIcon(R.haf_perl.START);
			TimeOfDay depTime = TimeOfDay.create(owner.connection.getDate(), owner.connection.getDepartureTime(nFirst));
			if( depTime.getValue() > gCurrConnectTime.getValue() )
				owner.hasPendingInfo = true;
			else if( depTime.getValue() < gCurrConnectTime.getValue() )
				tbItem.setPerlIcon(R.haf_perl.START_TRAIN);
			else
				tbItem.setPerlIcon(R.haf_perl.START_TRAIN);
		} else {
			tbItem.setPerlIcon(R.haf_perl.CHANGE);
			// Change case as in buildDetail, except that only the preceding arrival carries its
			// delay; the block's departure is taken as planned.
			if( !owner.hasPendingInfo ) {
				TimeOfDay arrTime = TimeOfDay.create(owner.connection.getDate(), BoardFormat.addDelay(owner.connection.getArrivalTime(nFirst - 1), nDepDif));
				TimeOfDay depTime = TimeOfDay.create(owner.connection.getDate(), owner.connection.getDepartureTime(nFirst));
				if( arrTime.getValue() > gCurrConnectTime.getValue() )
					owner.hasPendingInfo = true;
				else if( depTime.getValue() < gCurrConnectTime.getValue() )
					tbItem.setPerlIcon(R.haf_perl.CHANGE_TRAIN);
				else {
					tbItem.setPerlIcon(R.haf_perl.CHANGE_REACHED);
					owner.hasPendingInfo = true;
				}
			}
		}
		// As in buildDetail, detail mode 0 maps the change icons to their start counterparts.
		if( owner.talnolorContext.getMainContext().getDetailMode() == 0 ) {
			if( tbItem.getPerlIcon() == R.haf_perl.CHANGE )
				tbItem.setPerlIcon(R.haf_perl.START);
			else if( tbItem.getPerlIcon() == R.haf_perl.CHANGE_REACHED)
				tbItem.setPerlIcon(R.haf_perl.START);
			else if( tbItem.getPerlIcon() == R.haf_perl.CHANGE_TRAIN )
				tbItem.setPerlIcon(R.haf_perl.START_TRAIN);
		}

		//----------------------------------------------------------------------------------------------------
		// Aufbau der Anzeige
		//----------------------------------------------------------------------------------------------------
		if( nFirst != 0 && owner.connection.hasRealtime() ) {
			// A cancellation or delay of the preceding arrival fills columns 0 and 2 as in
			// buildDetail; the departure columns keep their defaults.
			int nExtra = owner.connection.getSectionFlags(nFirst - 1);
			if( DepartureExtra.isCancelled(nExtra, false) ) {
				tbAli[2]    = Setup.CANCELLED;
				tbStl[2]    = Setup.CANCELLED;
				tbAli[0]    = Setup.CANCELLED;
				tbStl[0]    = Setup.CANCELLED;
				strAusAlign[0] = "SR00:00";
				ImageButtonDef     aNewIcon[] = tbItem.getIcons();
				aNewIcon[2] = new ImageButtonDef(owner.talnolorContext, "haf_rt", "stopcancel");
				tbItem.setIcons(aNewIcon);
				owner.hasCancelledStops = true;
			} else {
				if( nDepDif != Integer.MIN_VALUE ) {
					tbText[2] = BoardFormat.formatRealtime(owner.connection.getArrivalTime(nFirst - 1), nDepDif, false, owner.connection.getDayOffset(nFirst - 1));
					tbAli[2] = BoardFormat.getDelayStyle(nDepDif);
					tbStl[2] = BoardFormat.getDelayStyle(nDepDif);
				}
			}
		}

		tbItem.setType("dep");
		tbItem.setCompact(true);
		// The detail text combines the block's departure time (empty for type 4) with the date of
		// nLast's departure, and the row data is nFirst rather than index.
		tbItem.setDetailText(tbTitle[0] + " " + MessageStrings.formatDate(owner.talnolorContext, TimeOfDay.create(owner.connection.getDate(), owner.connection.getDepartureTime(nLast))));
		tbItem.setData(new Integer(nFirst));
		// Only the preceding section's arrival platform is shown; column 5 stays empty.
		if( previousIndex >= 0 ) {
			if( owner.connection.hasRealtime() && (!owner.connection.getRealtimePlatform(previousIndex, false).equals("---")) ) {
				tbText[4] = owner.connection.getRealtimePlatform(previousIndex, false).trim();
				if( owner.connection.isPlatformChanged(previousIndex, false) ) {
					tbAli[4]   = Setup.CHANGED;
					tbStl[4]    = Setup.CHANGED;
				}
			} else if( !owner.connection.getArrivalPlatform(previousIndex).equals("---") )
				tbText[4] = owner.connection.getArrivalPlatform(previousIndex).trim();
		}
		tbItem.setColumns(tbText, strAusAlign);
		tbItem.setAlignments(tbAli);
		tbItem.setTextStyles(tbStl);
		Hashtable tbAdditional = null;
		if( previousIndex >= 0 )
			tbAdditional = owner.connection.getSectionAttributes(previousIndex);

		// In detail mode 0 the departure row is left out when the preceding section is of type 2,
		// whose builder already emits an arrival row in that mode, or when it carries a
		// GisRoutingType attribute.
		if( (owner.talnolorContext.getMainContext().getDetailMode() == 0) &&
				(previousIndex >= 0) &&
				((owner.connection.getSectionType(previousIndex) == 2) || ((tbAdditional != null) && tbAdditional.containsKey("GisRoutingType"))) ) {
			;
		} else {
			owner.addStopItem(tbItem, items, previousValue, currentValue);
		}

		//----------------------------------------------------------------------------------------------------
		// Addiere das Detail
		//----------------------------------------------------------------------------------------------------
		String tbTexte[] = { strGanzerTitel, "" };
		// The info row uses the constructor's product icon of the current section; under the new
		// layout that icon is moved into slot 0 and cleared, as in buildDetail.
		DetailRow cItem = new DetailRow(owner.talnolorContext, (owner.newConsectLayout ? null : aNewIcon), tbTexte, owner.leftAlignPair );
		if( owner.newConsectLayout == true ) {
			cItem.getIcons()[0] = aNewIcon != null ? aNewIcon[0] : null;
			if( aNewIcon != null )
				aNewIcon[0] = null;
			cItem.setColumns(new String[] { "", "", "", "", null, null },
					new String[] {
						" R00:00",
						" R00:00",
						" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
						" L" + BoardFormat.formatDelayTime(-1, -1, true, true),
						null, null
					});
		}
		cItem.setPerlIndex(currentValue);

		cItem.setType("info");
		cItem.setDetailText(strLongText.toString());
		cItem.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
		cItem.setPerlIcon(!owner.hasPendingInfo ? R.haf_perl.LINE_FOOT_TRAIN : R.haf_perl.LINE_FOOT);
		int nActItem = index;
		cItem.setData(new Integer(nActItem));
		cItem.setEditable(true);
		boolean bMapBel  = true;
		String strAttribsEr[] = new String[1];
		strAttribsEr[0] = strLastLines;
		ImageButtonDef     showButton = null;
		// A connection with a single section gets no button. Middle sections, and type 3 sections
		// anywhere, get a map button: LAG when both the departure and arrival stops of this
		// section have maps, MAP otherwise. First and last sections of other types get the
		// stopover toggle instead.
		if( owner.connection.getSectionCount() == 1 ) {
			;
		} else {
			// Karte bei Zwischenabschnitten, sonst Zwischenhalte ein-/ausblenden
			if( ((index != 0) && (index != (owner.connection.getSectionCount() - 1))) || owner.connection.getSectionType(index) == 3 ) {
				// With maps disabled, no map button or command is set, and an exception from the
				// MapSettings lookups also leaves the row without one.
				if( !AppConfig.mapsDisabled )
					try {
						MapSettings tbRes = MapSettings.getInstance(owner.talnolorContext);
						bMapBel = !(tbRes.hasMap(owner.connection.getDepartureId(nActItem)) && tbRes.hasMap(owner.connection.getArrivalId(nActItem)));
						if( !bMapBel )
							cItem.setButton(new ImageButtonDef(owner.talnolorContext, "haf_buttons", "LAG"));
						else
							cItem.setButton(new ImageButtonDef(owner.talnolorContext, "haf_buttons", "MAP"));
						cItem.setCommand(owner.showMapCommand);
					} catch( Exception e ) {
					}
			} else if( owner.stopoverSelected[index] ) {
				showButton = new ImageButtonDef(owner.talnolorContext, "haf_buttons", "STOPS_ON");
				cItem.setCommand(owner.stopoverOffCommand);
				cItem.setButton(showButton);
			} else {
				showButton = new ImageButtonDef(owner.talnolorContext, "haf_buttons", "STOPS_OFF");
				cItem.setCommand(owner.stopoverOnCommand);
				cItem.setButton(showButton);
			}
		}

		if( (nFirst > 0) && owner.talnolorContext.getMainContext().getDetailMode() != 0 ) {
		}

		// Child lines list each attribute's display text from index 5, without icons and without
		// skipping "???" texts.
		nAttributesUnd = owner.connection.getAttributeCount(nActItem);
		Vector         aCompound = new Vector();
		for( int i = 0; i < nAttributesUnd; i++ ) {
			JourneyStop tbItem2 = new JourneyStop(owner.talnolorContext, owner.connection.getAttribute(nActItem, i).substring(5));
			tbItem2.setStyle("TA_ADDITIONAL");
			tbItem2.setIndented(true);
			tbItem2.setStyles(owner.leftAlign);
			tbItem2.setType("alignundermainarea");
			aCompound.addElement(tbItem2);
		}
		if( aCompound.size() > 0 ) {
			JourneyStop tbElem[] = new JourneyStop[aCompound.size()];
			aCompound.copyInto(tbElem);
			cItem.setChildren(tbElem);
		}
		items.addElement(cItem);

		// An expanded segment lists its route steps. A NumberFormatException while building a step
		// icon leaves it null, a step text of " m" counts as empty, and the step name replaces the
		// text unless it is null, empty or "---".
		if( owner.stopoverSelected[nActItem] ) {
			int nSteps = owner.connection.getRouteStepCount(nActItem);
			for( int i = 0; i < nSteps; i++ ) {
				ImageButtonDef aIcon = null;
				try {
					aIcon = new ImageButtonDef(owner.talnolorContext, "haf_map", owner.connection.getRouteStepIcon(nActItem, i));
				} catch( NumberFormatException e ) {
				}
				tbTitle[0] = owner.connection.getRouteStepText(nActItem, i);
				if( tbTitle[0].equals(" m") )
					tbTitle[0] = "";
				String strMapLine = owner.connection.getRouteStepName(nActItem, i);
				if( (strMapLine == null) || (strMapLine.length() == 0) || strMapLine.equals("---") )
					strMapLine = "";
				String strYres  = "";
				int lMapLength    = -1;
				owner.connection.getRouteStepDistance(nActItem, i);
				// A distance that fails to parse leaves -1 and no distance text, and zero or
				// negative values give none either. Below 1000 the metre value is shown with
				// DIST_M. From 1000 on, kilometres are shown with one fraction digit below 10000
				// and none from 10000 on: 850 gives "850" plus DIST_M, while 2300 gives "2.3" and
				// 12700 gives "13" plus DIST_KM in an English locale.
				try {
					lMapLength  = Integer.parseInt(owner.connection.getRouteStepDistance(nActItem, i));
				} catch( Exception e ) {
				}
				if( lMapLength != -1 ) {
					NumberFormat rfm = NumberFormat.getInstance();
					rfm.setMaximumFractionDigits((lMapLength < 10000) ? 1 : 0);
					if( lMapLength > 0 )
						if( lMapLength < 1000 )
							strYres = lMapLength + " " + MessageStrings.get("DIST_M");
						else
							strYres = rfm.format(lMapLength / 1000.0) + " " + MessageStrings.get("DIST_KM");
				}
				// Step rows are typed "no select" and get their icon set separately. The distance
				// column is aligned with Setup.DISTANCE_ALIGN, so getAlignments must return at
				// least two entries.
				DetailRow mItem = new DetailRow(owner.talnolorContext, new ImageButtonDef[0], new String[] { strMapLine.length() != 0 ? strMapLine : tbTitle[0] }, owner.leftAlignPair );
				mItem.setIcons(new ImageButtonDef[] { aIcon });
				mItem.setColumns(
						new String[] { "", strYres, null, null, null, null },
						new String[] { " L00:00" + BoardFormat.formatDelayTime(-1, -1, true, true),
								" C00:00" + BoardFormat.formatDelayTime(-1, -1, true, true), null, null, null, null });
				mItem.setType("no select");
				mItem.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
				mItem.setPerlIcon(!owner.hasPendingInfo ? R.haf_perl.LINE_FOOT_TRAIN : R.haf_perl.LINE_FOOT);
				int nOldAlign[] = mItem.getAlignments();
				nOldAlign[1] = Setup.DISTANCE_ALIGN;
				mItem.setAlignments(nOldAlign);
				mItem.setPerlIndex(currentValue);
				items.addElement(mItem);
			}
		}

		// An end row is added when the block reaches the last section, or in detail mode 0 when
		// nLast carries a GisRoutingType other than FOOT; otherwise the block ends with its info
		// row.
		Hashtable tbAdditional2 = owner.connection.getSectionAttributes(nLast);

		if( (nLast != (owner.connection.getSectionCount() - 1)) && ((owner.talnolorContext.getMainContext().getDetailMode() != 0) || (tbAdditional2 == null) ||
				!tbAdditional2.containsKey("GisRoutingType") || "FOOT".equals(tbAdditional2.get("GisRoutingType"))) ) {
			cItem.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
		} else {
			String tbTitle2[] = new String[2];
			tbTitle2[0] = "";
			String tbText2[] = new String[] { "", "", "", "", "", "" };
			// Type 4 again gets no time, and the arrival icon compares nLast's planned arrival,
			// without delay, with the reference.
			if( nType != 4 ) {
				tbTitle2[0] = MessageStrings.formatTime(owner.connection.getArrivalTime(nLast));
				tbText2[0]  = MessageStrings.formatTime(owner.connection.getArrivalTime(nLast));
			}
			tbTitle2[1] = owner.connection.getArrivalName(nLast);

			DetailRow eItem  = new DetailRow(owner.talnolorContext, owner.connection.getArrivalName(nLast));
			eItem.setPerlIndex(currentValue);

			if( nLast == (owner.connection.getSectionCount() - 1) )
				eItem.setStyle("TA_GROUP_DETAIL_LAST");
			else
				eItem.setStyle("TA_GROUP_DETAIL_MEMBER");

			eItem.setPerlIcon(R.haf_perl.TARGET);
			if( !owner.hasPendingInfo ) {
				TimeOfDay arrTime = TimeOfDay.create(owner.connection.getDate(), owner.connection.getArrivalTime(nLast));
				if( arrTime.getValue() > gCurrConnectTime.getValue() )
					owner.hasPendingInfo = true;
				else if( arrTime.getValue() < gCurrConnectTime.getValue() )
					eItem.setPerlIcon(R.haf_perl.TARGET_TRAIN);
				else
					eItem.setPerlIcon(R.haf_perl.TARGET_TRAIN);
			}

			eItem.setType("arr");
			strLongText.setLength(0);
			strLongText.append(tbTitle2[0]).append(" ");
			eItem.setDetailText(strLongText.append(MessageStrings.formatDate(owner.talnolorContext, TimeOfDay.create(owner.connection.getDate(), owner.connection.getArrivalTime(nLast)))).toString());
			eItem.setData(new Integer(nLast));
			// Unlike the other stop rows, this one gets its columns through setValues, without
			// align templates, alignments or styles.
			eItem.setValues(tbText2);

			owner.addStopItem(eItem, items, previousValue, currentValue);
		}

	}
}
