/*
 * Builds a train-number search form and turns its contents into a search request. The constructor
 * lays out the fields in order. onCommand routes menu and selection events by comparing the entry
 * and the selected item by reference. buildSearchQuery reads the fields into a SearchRequest for
 * ConnectionRequest.showConnection, taking date, time and country filter only when their boxes are
 * checked. Station picks arrive through onLocationResult, which, like onCommand, keeps the reset
 * button's enabled state in line with the station field.
 */
package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;

import java.util.Vector;

public class TrainSearchPanel extends de.talnolor.framework.FormScreen implements de.talnolor.framework.MenuHandler, BoardActions
{
  /**
   * Entry that starts an offline search; onCommand handles it like selecting the search button,
   * then flags the request offline.
   */
  private MenuEntry offlineSearchAction = new MenuEntry(de.talnolor.framework.MessageStrings.get("CR_SEARCH_OFFLINE"), MenuEntry.TYPE_SCREEN, 3);
  /**
   * These two empty-labelled entries serve only as identity markers that the checkbox areas pass
   * back to onCommand, where they are compared with ==.
   */
  private MenuEntry dateChangeEvent = new MenuEntry("", MenuEntry.TYPE_SCREEN, 3);
  private MenuEntry timeChangeEvent = new MenuEntry("", MenuEntry.TYPE_SCREEN, 3);
  private de.talnolor.framework.TalnolorFragment callback;
  private de.talnolor.framework.TextInputField trainNumberItem;
  private de.talnolor.framework.LocationField stationItem;
  private JourneyStop resetButton;
  private de.talnolor.framework.CheckBoxArea dateField;
  private de.talnolor.framework.DateElement dateItem;
  private de.talnolor.framework.CheckBoxArea timeField;
  private de.talnolor.framework.TimeElement timeItem;
  private JourneyStop nowButton;
  private de.talnolor.framework.CheckBoxArea countryFilterField;
  private JourneyStop searchButton;

  public TrainSearchPanel(TalnolorContext aContext, de.talnolor.framework.TalnolorFragment callback)
  {
    super(aContext);
    this.callback = callback;

    this.offlineSearchAction.setIcon(new ImageButtonDef(aContext, "haf_options", "OFFLINE"));
    addMenuItem(selectCommand);
    addMenuItem(backCommand);
    setMenuHandler(this);

    // Items are appended in display order and then copied into an array for setItems, so moving an
    // addElement call changes the order handed to setItems.
    Vector v = new Vector();

    this.trainNumberItem = new de.talnolor.framework.TextInputField(aContext, de.talnolor.framework.MessageStrings.get("TRAINNUMBER"), "trainsearchtrainitem", "", 0, 0, this);

    this.trainNumberItem.setStyle("TRAINSEARCH_NUMBER");

    v.addElement(this.trainNumberItem);

    this.stationItem = new de.talnolor.framework.LocationField(aContext, new StringBuilder().append(de.talnolor.framework.MessageStrings.get("TRAINSEARCH_STATION")).append(" (").append(de.talnolor.framework.MessageStrings.get("OPTIONAL")).append(")").toString(), 
      "trainsearchstationitem", "", 6, 0, this);

    // Accepts only location type 1, the same type buildSearchQuery gives a station it cannot
    // resolve.
    this.stationItem.setLocationTypes(new int[] { 1 });
    this.stationItem.setInputMode(1);
    this.stationItem.setStyle("TRAINSEARCH_STATION");

    v.addElement(this.stationItem);

    this.resetButton = new JourneyStop(aContext, new ImageButtonDef(aContext, "haf_buttons", "DELETE"), de.talnolor.framework.MessageStrings.get("RESET_STATION"));
    this.resetButton.setStyle("TA_BUTTON_TYPE2");
    // Stays disabled until a station is entered or picked; onCommand and onLocationResult
    // re-enable it.
    this.resetButton.setEditable(false);

    v.addElement(this.resetButton);

    this.dateField = new de.talnolor.framework.CheckBoxArea(aContext, de.talnolor.framework.MessageStrings.get("CAL_DATE"), "", "0");
    this.dateField.setStyle("TA_DATE");
    // The date box starts checked and the time box does not, so an untouched form sends only the
    // date.
    this.dateField.setChecked(true);

    this.dateItem = new de.talnolor.framework.DateElement(aContext, null, "trainsearchdateitem", "", "", "", this);

    // Changing the date comes back to onCommand as dateChangeEvent, which re-checks the field
    // and opens the picker.
    this.dateField.setButtons(new JourneyStop[] { this.dateItem }, new MenuEntry[] { this.dateChangeEvent }, true, this);

    v.addElement(this.dateField);

    this.timeField = new de.talnolor.framework.CheckBoxArea(aContext, de.talnolor.framework.MessageStrings.get("CAL_TIME"), "", "0");
    this.timeField.setStyle("TA_TIME");

    this.timeItem = new de.talnolor.framework.TimeElement(aContext, null, "trainsearchtimeitem", "", "", "", this);

    this.timeItem.setDisplayMode(1);

    this.timeField.setButtons(new JourneyStop[] { this.timeItem }, new MenuEntry[] { this.timeChangeEvent }, true, this);

    v.addElement(this.timeField);

    this.nowButton = new JourneyStop(aContext, de.talnolor.framework.MessageStrings.get("TIM_NOW"));
    this.nowButton.setStyles(new String[] { " C" });
    this.nowButton.setStyle("TA_TIME");

    v.addElement(this.nowButton);

    this.countryFilterField = new de.talnolor.framework.CheckBoxArea(aContext, de.talnolor.framework.MessageStrings.format("TRAINSEARCH_COUNTRYFILTER", new String[] { de.talnolor.framework.MessageStrings.get("TRAINSEARCH_COUNTRYNAME") }), "", "0");
    this.countryFilterField.setStyle("TRAINSEARCH_LAND");
    // Checked by default, so buildSearchQuery adds the UIC_FILTER property unless the user clears
    // this box.
    this.countryFilterField.setChecked(true);

    v.addElement(this.countryFilterField);

    JourneyStop js = new JourneyStop(aContext, "");
    // A non-selectable separator row placed before the search button.
    js.setSelectMode("no select");
    js.setStyle("TA_SEPARATOR");

    v.addElement(js);

    this.searchButton = new JourneyStop(aContext, de.talnolor.framework.MessageStrings.get("CR_SEARCH"));
    this.searchButton.setStyle("TA_SHOW");

    v.addElement(this.searchButton);

    JourneyStop[] itemlist = new JourneyStop[v.size()];
    v.copyInto(itemlist);

    setItems(itemlist);

    setHeader(new JourneyStop(aContext, TalnolorApp.currentInstance, de.talnolor.framework.MessageStrings.get("TRAINSEARCH")));
  }

  @Override
  public void onCommand(MenuEntry MenuEntry, de.talnolor.framework.TalnolorFragment callback)
  {
    JourneyStop sel = getSelectedItem();

    // Returns to the fragment given to the constructor; this method's own callback parameter is
    // not used.
    if (MenuEntry == backCommand)
    {
      this.talnolorContext.getTalnolorApp().showScreen(this.callback, this, 9);
    }
    else if ((MenuEntry == this.offlineSearchAction) || ((MenuEntry == selectCommand) && (sel == this.searchButton)))
    {
      // A null or empty train number opens a dialog instead of searching; its SearchCallback2
      // listener shows this panel again when acted on. The station, date, time and filters are not
      // required.
      if ((this.trainNumberItem.getValue() == null) || ("".equals(this.trainNumberItem.getValue())))
      {
        de.talnolor.framework.ConnectionTask ctask = new de.talnolor.framework.ConnectionTask(this.talnolorContext, de.talnolor.framework.MessageStrings.get("CR_TITEL"), de.talnolor.framework.MessageStrings.get("CR_UNVOLLST"), new SearchCallback2(this), 0);
        this.talnolorContext.getTalnolorApp().showDialog(ctask);
      }
      else
      {
        SearchRequest cr = buildSearchQuery();

        // The offline entry builds the same query as the search button; only this flag differs.
        if (MenuEntry == this.offlineSearchAction)
        {
          cr.setOffline(true);
        }

        ConnectionRequest.showConnection(this.talnolorContext, cr, this);
      }
    }
    else if ((MenuEntry == selectCommand) && (sel == this.resetButton))
    {
      // Clearing the station also disables the reset button until a station is entered or picked
      // again.
      this.stationItem.setLocation(null);
      this.resetButton.setEditable(false);
      refreshControls();
    }
    else if (MenuEntry == this.dateChangeEvent)
    {
      this.dateField.setChecked(true);
      this.dateItem.openEditor(false);
    }
    else if (MenuEntry == this.timeChangeEvent)
    {
      this.timeField.setChecked(true);
      this.timeItem.openEditor(false);
    }
    else if ((MenuEntry == selectCommand) && (sel == this.nowButton))
    {
      // re-check both fields and reset them to the current date and time
      this.dateField.setChecked(false);
      this.dateField.setChecked(true);
      this.timeField.setChecked(false);
      this.timeField.setChecked(true);
      this.dateItem.setValue(new TimeOfDay());
      this.timeItem.setValue(new TimeOfDay());
    }
    else if (MenuEntry == CMD_CHOICE_CHANGED)
    {
      // Enabled when the station text is non-empty or the value is anything other than the empty
      // string; because "".equals(null) is false, a null value also enables it. onLocationResult
      // applies the same test.
      this.resetButton.setEditable((!((this.stationItem.getText() == null) || (this.stationItem.getText().length() <= 0))) || (!"".equals(this.stationItem.getValue())));
    }
  }

  private SearchRequest buildSearchQuery()
  {
    // A station value that does not resolve is still searched: it becomes a new Location built
    // from the raw value, marked selected and given type 1.
    Location start = LocationResolver.resolve(this.talnolorContext, (String)this.stationItem.getValue());
    if (start == null)
    {
      start = new Location((String)this.stationItem.getValue());
      start.setSelected(true);
      start.setLocType(1);
    }
    // Request type 2; the train number is given both to the constructor and to setTrain.
    SearchRequest cr = new SearchRequest(start, this.trainNumberItem.getText(), null);
    cr.setType(2);
    cr.setTrain(this.trainNumberItem.getText());

    // Element 1 of a checkbox area's value is its check flag, "1" when checked; an unchecked date
    // skips setTime here.
    if (((String[])this.dateField.getValue())[1].equals("1"))
    {
      cr.setTime((TimeOfDay)this.dateItem.getValue());
    }
    if (((String[])this.timeField.getValue())[1].equals("1"))
    {
      // With the date checked too, the time goes on the date picked there.
      TimeOfDay time = (TimeOfDay)this.timeItem.getValue();
      // For example, day D in the date field and 14:30 in the time field give day D at 14:30; with
      // the date unchecked, the time element's whole value, its own date included, is used.
      cr.setTime(cr.getTime() == null ? time : TimeOfDay.at(cr.getTime().getDate(), time.getTime()));
    }
    if (((String[])this.countryFilterField.getValue())[1].equals("1"))
    {
      cr.setUicFilter(this.talnolorContext.getMainContext().getProperty("UIC_FILTER").toString());
    }

    // The admin filter comes from the main context property rather than any form field, and it is
    // added whenever that property is set.
    if (this.talnolorContext.getMainContext().getProperty("ADMIN_FILTER") != null)
    {
      cr.setAdminFilter(this.talnolorContext.getMainContext().getProperty("ADMIN_FILTER").toString());
    }
    return cr;
  }

  @Override
  public void onLocationResult(Location loc, int id)
  {
    // Ids 1 and 2 both store the location and update the reset button; only id 1 also calls
    // showScreen with this panel, "trainsearch" and 12. Other ids are ignored.
    if (id == 1)
    {
      this.stationItem.setLocation(loc);
      this.resetButton.setEditable((!((this.stationItem.getText() == null) || (this.stationItem.getText().length() <= 0))) || (!"".equals(this.stationItem.getValue())));
      this.talnolorContext.getTalnolorApp().showScreen(this, null, "trainsearch", 12);
      refreshControls();
    }
    else if (id == 2)
    {
      this.stationItem.setLocation(loc);
      this.resetButton.setEditable((!((this.stationItem.getText() == null) || (this.stationItem.getText().length() <= 0))) || (!"".equals(this.stationItem.getValue())));
      refreshControls();
    }
  }

  @Override
  public void onResumeContent()
  {
    // The superclass resume runs before this panel refreshes its own controls.
    super.onResumeContent();
    refreshControls();
  }

  private void refreshControls()
  {
  }
}
