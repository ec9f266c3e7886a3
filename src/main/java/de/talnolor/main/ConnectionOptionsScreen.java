/*
 * Builds and keeps the connection-options form: numbered via fields, a product list button,
 * optional BAIM and minimum change-time choice boxes, four check boxes and an accept button, each
 * shown only when the configuration enables it. initOptions makes these items this screen's own
 * list, while initCommandOptions wraps them in an expandable group inserted into another screen's
 * item vector. applyOptions copies a SearchRequest into the widgets and expands the group only
 * when something differs from the defaults, and readOptions writes the widget state back into a
 * request. One of the two init methods must run first, because it creates every widget and
 * commandGroup that the other methods use.
 */
package de.talnolor.main;

import android.content.res.Configuration;

import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.ChoiceBoxArea;
import de.talnolor.framework.ExpandableGroup;
import de.talnolor.framework.FormScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ImageButtonDef;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.LocationField;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.Screen;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorScreen;

import java.util.Vector;

public class ConnectionOptionsScreen extends FormScreen implements MenuHandler, BoardActions, ToggleListener {
    /**
     * Static, so it is shared by all instances. Each constructor overwrites it with getMaxVias,
     * and it sizes viaItems and bounds every via loop below.
     */
    public static int viaCount = 2;
    /**
     * Screen that receives via-field and selector callbacks and is shown again after editing: this
     * screen in standalone mode, the requesting screen in embedded mode.
     */
    private TalnolorFragment host;
    private AnabEditor verbEditor;
    private JourneyStop acceptButton;
    private ExpandableGroup commandGroup;
    private JourneyStop listButton;
    private ChoiceBoxArea baimSelector;
    private ChoiceBoxArea minChangeSelector;
    private CheckBoxArea fastConnectionCheck;
    private CheckBoxArea directConnectionCheck;
    private CheckBoxArea bicycleCheck;
    private CheckBoxArea wheelchairCheck;
    /**
     * Target of backCommand. It is null in embedded mode, where the host screen owns navigation.
     */
    private TalnolorFragment ownerScreen;
    /**
     * verbText is the editor state as last accepted. It is restored when an edit is cancelled and
     * before the editor is opened again, so unaccepted edits are discarded.
     */
    private String verbText = "";
    private String verbSelection = "";
    private String verbSummary = "";
    private String verbValue = "";
    /**
     * Receives okCommand whenever an option changes, so the owner can read the options again.
     */
    private MenuHandler listener;
    private LocationField[] viaItems;

    public ConnectionOptionsScreen(TalnolorContext talnolorContext, MenuHandler menuHandler) {
        super(talnolorContext);
        this.listener = menuHandler;
        viaCount = talnolorContext.getMainContext().getMaxVias();
        this.viaItems = new LocationField[viaCount];
    }

    /**
     * Standalone mode. commandGroup is created empty only so that applyOptions and
     * onLocationResult always have a group to expand or collapse.
     */
    public void initOptions(Vector vector, TalnolorFragment talnolorFragment) {
        this.host = this;
        this.ownerScreen = talnolorFragment;
        addMenuItem(selectCommand);
        addMenuItem(backCommand);
        setMenuHandler(this);
        Vector vector2 = new Vector();
        addOptionItems(vector2, vector);
        this.commandGroup = new ExpandableGroup(this.talnolorContext, false, new Vector());
        JourneyStop[] journeyStopArr = new JourneyStop[vector2.size()];
        vector2.copyInto(journeyStopArr);
        setItems(journeyStopArr);
    }

    /**
     * Embedded mode: the option items go into the group and are also appended to the caller's
     * vector. The group header is inserted at the old end, so it precedes its members.
     */
    public void initCommandOptions(Vector vector, TalnolorScreen requestScreen) {
        this.host = requestScreen;
        this.ownerScreen = null;
        Vector vector2 = new Vector();
        addOptionItems(vector2, vector);
        this.commandGroup = new ExpandableGroup(this.talnolorContext, MessageStrings.get("CMD_OPTION"), MessageStrings.get("CMD_OPTION"), false, vector2);
        // Taken before appending. Example: a vector of 3 elements and 5 option items puts the
        // items at 3..7, then the group is inserted at 3 and the items move to 4..8.
        int size = vector.size();
        for (int i = 0; i < vector2.size(); i++) {
            vector.addElement(vector2.elementAt(i));
        }
        vector.insertElementAt(this.commandGroup, size);
    }

    /**
     * Creates every widget and appends the visible ones to the first vector in display order.
     */
    private void addOptionItems(Vector vector, Vector vector2) {
        this.verbEditor = new AnabEditor(this.talnolorContext, this, 0, this, false);
        // Clears the editor, applies the VERB_DEF default product set if configured, and then
        // seeds all verb caches from the editor, so both views start out equal.
        this.verbEditor.setState("");
        if (this.talnolorContext.getMainContext().hasProperty("VERB_DEF")) {
            this.verbEditor.setProducts(0, this.talnolorContext.getMainContext().getProperty("VERB_DEF"));
        }
        this.verbText = this.verbEditor.getState();
        this.verbValue = this.verbEditor.toString();
        this.verbSummary = this.verbValue;
        this.verbSelection = this.verbEditor.getProductCode();
        if (Screen.tablet) {
        }
        for (int i = 0; i < viaCount; i++) {
            String label = MessageStrings.get("CR_VIA");
            // With viaCount 2 the labels become "<CR_VIA> 1" and "<CR_VIA> 2". A single via keeps
            // the plain label.
            if (viaCount > 1) {
                label = new StringBuffer().append(label).append(" ").append(i + 1).toString();
            }
            // Each via field carries its own delete entry. Its parameter is the plain index that
            // onCommand parses back, for example "1" for the second via.
            MenuEntry menuEntry = new MenuEntry(new StringBuffer().append("VIADELETE").append(i).toString(), new StringBuffer().append("").append(i).toString(), MenuEntry.ITEM, 15);
            // The delete entry's handler is host, so in embedded mode the requesting screen
            // receives the VIADELETE commands.
            this.viaItems[i] = new LocationField(this.talnolorContext, label, "viaItem", "", 6, 0, true, menuEntry, (MenuHandler) this.host);
            this.viaItems[i].setHint(MessageStrings.get("CR_VIA"));
            this.viaItems[i].setStyle("TA_VIA");
            // request code: 8 followed by the two-digit via index
            this.viaItems[i].setInputMode(800 + i);
            this.viaItems[i].setLocationTypes(new int[]{1});
            this.viaItems[i].setInputType("7");
        }
        // Guards against index -1 when no vias are configured. The last via field drops its
        // separator.
        if (viaCount != 0) {
            this.viaItems[viaCount - 1].setSeparator(false);
        }
        for (int i2 = 0; i2 < viaCount; i2++) {
            vector.addElement(this.viaItems[i2]);
        }
        this.listButton = new JourneyStop(this.talnolorContext, MessageStrings.get("CR_PROD"));
        this.listButton.setIcon(new ImageButtonDef(this.talnolorContext, "haf_buttons", "LISTE"));
        this.listButton.setInfoText(this.verbSummary);
        vector.addElement(this.listButton);
        // All four check boxes are always created, even when not added below, because applyOptions
        // and readOptions use them unconditionally.
        this.bicycleCheck = new CheckBoxArea(this.talnolorContext, MessageStrings.get("FAHRRAD"), "bicycle", "0");
        this.directConnectionCheck = new CheckBoxArea(this.talnolorContext, MessageStrings.get("DIRECTCONNECTION"), "direct", "0");
        this.fastConnectionCheck = new CheckBoxArea(this.talnolorContext, MessageStrings.get("FASTCONNECTIONS"), "fastcon", "0");
        this.wheelchairCheck = new CheckBoxArea(this.talnolorContext, MessageStrings.get("WHEELCHAIR"), "wheelchair", "0");
        // Starts checked. applyOptions later unchecks it only when the request disables fast
        // connections.
        this.fastConnectionCheck.setChecked(true);
        Vector vector3 = new Vector();
        Vector vector4 = new Vector();
        int i3 = 0;
        // Reads BAIM0, BAIM1, … until the first missing index, so a gap ends the scan. Each entry
        // is "value:messageKey"; for example "3:SOME_KEY" gives the label
        // MessageStrings.get("SOME_KEY") and the value "3". An entry without exactly one colon
        // prints a message and is skipped, but the index still advances.
        while (this.talnolorContext.getMainContext().hasProperty(new StringBuffer().append("BAIM").append(i3).toString())) {
            String[] baimParts = BoardFormat.split(this.talnolorContext.getMainContext().getProperty(new StringBuffer().append("BAIM").append(i3).toString()), ":");
            if (baimParts.length == 2) {
                vector3.addElement(MessageStrings.get(baimParts[1]));
                vector4.addElement(baimParts[0]);
            } else {
                System.out.print("BAIM-Eintrag in config.properties fehlerhaft");
            }
            i3++;
        }
        if (vector3.size() > 0) {
            String[] strArr = new String[vector3.size()];
            vector3.copyInto(strArr);
            String[] strArr2 = new String[vector4.size()];
            vector4.copyInto(strArr2);
            // Default value "2", the same level that applyOptions treats as unchanged and that
            // readOptions falls back to.
            this.baimSelector = new ChoiceBoxArea(this.talnolorContext, MessageStrings.get("BAIM"), "", strArr, strArr2, Integer.toString(2), this.host);
        }
        if (this.talnolorContext.getMainContext().hasProperty("URL_TALNOLOR_KEY_CHTIME") || this.talnolorContext.getMainContext().hasTalnolorServer()) {
            Vector vector5 = new Vector();
            Vector vector6 = new Vector();
            int i4 = 0;
            while (this.talnolorContext.getMainContext().hasProperty(new StringBuffer().append("MINCHANGETIME_").append(i4).toString())) {
                String[] changeParts = BoardFormat.split(this.talnolorContext.getMainContext().getProperty(new StringBuffer().append("MINCHANGETIME_").append(i4).toString()), ":");
                if (changeParts.length == 2) {
                    vector5.addElement(MessageStrings.get(changeParts[1]));
                    vector6.addElement(changeParts[0]);
                } else {
                    System.out.print("MINCHANGETIME-Eintrag in config.properties fehlerhaft");
                }
                i4++;
            }
            String[] strArr3 = new String[vector5.size()];
            vector5.copyInto(strArr3);
            String[] strArr4 = new String[vector6.size()];
            vector6.copyInto(strArr4);
            this.minChangeSelector = new ChoiceBoxArea(this.talnolorContext, MessageStrings.get("MINCHANGETIME"), "", strArr3, strArr4, this.talnolorContext.getMainContext().getProperty("MINCHANGETIME_DEFAULT"), this.host);
            this.minChangeSelector.setStyle("TA_EXPANDABLE_MEMBER");
        }
        // Exists only when at least one well-formed BAIM entry was found.
        if (this.baimSelector != null) {
            vector.addElement(this.baimSelector);
            this.baimSelector.setStyle("TA_EXPANDABLE_MEMBER");
        }
        if (this.talnolorContext.getMainContext().hasProperty("URL_TALNOLOR_KEY_CHTIME") || this.talnolorContext.getMainContext().hasTalnolorServer()) {
            vector.addElement(this.minChangeSelector);
        }
        if (this.talnolorContext.getMainContext().hasProperty("URL_TALNOLOR_KEY_FAST")) {
            vector.addElement(this.fastConnectionCheck);
        }
        if (this.talnolorContext.getMainContext().hasProperty("URL_TALNOLOR_KEY_NRCH") || this.talnolorContext.getMainContext().hasTalnolorServer()) {
            vector.addElement(this.directConnectionCheck);
        }
        if (this.talnolorContext.getMainContext().hasBicycleKey() || this.talnolorContext.getMainContext().hasTalnolorServer()) {
            vector.addElement(this.bicycleCheck);
        }
        if (this.talnolorContext.getMainContext().useWheelchairOption()) {
            vector.addElement(this.wheelchairCheck);
        }
        this.acceptButton = new JourneyStop(this.talnolorContext, MessageStrings.get("ACCEPT"));
        this.acceptButton.setStyle("TA_BUTTON_RESET");
        // The button is left out only when the property equals exactly "1". It is still created,
        // so the comparison in onCommand keeps working.
        if (!"1".equals(this.talnolorContext.getMainContext().getProperty("DISABLE_ACCEPT_IN_OPTIONS"))) {
            vector.addElement(this.acceptButton);
        }
        // Only items whose style is still "default" are restyled: the last element ends up
        // TA_EXPANDABLE_LAST and the others TA_EXPANDABLE_MEMBER. Items already styled, such as
        // via fields or the accept button, keep their style.
        for (int i5 = 0; i5 < vector.size(); i5++) {
            JourneyStop item = (JourneyStop) vector.elementAt(i5);
            if (item.getStyle().equals("default")) {
                if (i5 == 0) {
                    item.setStyle("TA_EXPANDABLE_TOP");
                }
                if (i5 == vector.size() - 1) {
                    item.setStyle("TA_EXPANDABLE_LAST");
                } else {
                    item.setStyle("TA_EXPANDABLE_MEMBER");
                }
            }
        }
    }

    @Override
    public void onToggle(boolean accepted, int i) {
        if (accepted) {
            switch (i) {
                case 0:
                    this.verbText = this.verbEditor.getState();
                    this.verbSelection = this.verbEditor.getProductCode();
                    this.verbSummary = this.verbEditor.toString();
                    this.talnolorContext.getTalnolorApp().showScreen(this.host, this.host, 9);
                    return;
                default:
                    return;
            }
        } else {
            switch (i) {
                case 0:
                    this.verbEditor.setState(this.verbText);
                    this.talnolorContext.getTalnolorApp().showScreen(this.host, this.host, 9);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onCommand(MenuEntry menuEntry, TalnolorFragment talnolorFragment) {
        JourneyStop selected;
        if (talnolorFragment instanceof StartScreen) {
            selected = ((StartScreen) talnolorFragment).getSelectedItem();
        } else {
            selected = null;
        }
        if (menuEntry == backCommand) {
            this.talnolorContext.getTalnolorApp().showScreen(this.ownerScreen, this.ownerScreen, 9);
        } else if (menuEntry == selectCommand && selected == this.acceptButton) {
            // Selecting the accept button is handled exactly like back, by recursion.
            onCommand(backCommand, talnolorFragment);
        }
        // Matched by text, and the data is the plain index. For example "VIADELETE1" with data "1"
        // clears viaItems[1] and then notifies the listener.
        if (menuEntry.getText().indexOf("VIADELETE") >= 0) {
            int parseInt = Integer.parseInt(menuEntry.getData());
            this.viaItems[parseInt].setValue((Object) null);
            this.listener.onCommand(okCommand, talnolorFragment);
        } else if (menuEntry == okCommand || menuEntry == doneCommand) {
            // Refreshes the caches and the list button text before the listener reads the options.
            updateVerbFields();
            this.listener.onCommand(okCommand, talnolorFragment);
        } else if (menuEntry == selectCommand && selected == this.bicycleCheck) {
            this.listener.onCommand(okCommand, talnolorFragment);
        } else if (menuEntry == selectCommand && selected == this.fastConnectionCheck) {
            this.listener.onCommand(okCommand, talnolorFragment);
        } else if (menuEntry == selectCommand && selected == this.directConnectionCheck) {
            this.listener.onCommand(okCommand, talnolorFragment);
        } else if (menuEntry == selectCommand && selected == this.wheelchairCheck) {
            this.listener.onCommand(okCommand, talnolorFragment);
        } else if (menuEntry == selectCommand && selected == this.listButton) {
            // Resets the editor to the last accepted state before showing it. On tablets it is
            // posted as a titled page; elsewhere it is shown as a screen that returns to host.
            this.verbEditor.setState(this.verbText);
            if (Screen.tablet) {
                this.verbEditor.setTitle(MessageStrings.get("CR_PROD"));
                this.talnolorContext.getTalnolorApp().postPage(this.verbEditor);
                return;
            }
            this.talnolorContext.getTalnolorApp().showScreen(this.verbEditor, this.host, 7);
        }
    }

    /**
     * Three cases decide the products. With VERB_DEF "1111", a request "1100" loads "1100" and
     * counts as an option, while "1111" falls to the third branch and loads VERB_DEF without
     * counting. Without VERB_DEF, products count only when they contain the character '0' (code
     * 48).
     */
    public void applyOptions(SearchRequest searchRequest) {
        String products = searchRequest.getProducts();
        this.verbEditor.setState("");
        boolean hasOptions = false;
        if (products != null && !products.equals("") && this.talnolorContext.getMainContext().hasProperty("VERB_DEF") && !products.equals(this.talnolorContext.getMainContext().getProperty("VERB_DEF"))) {
            this.verbEditor.setProducts(0, products);
            hasOptions = true;
        } else if (!this.talnolorContext.getMainContext().hasProperty("VERB_DEF") && products != null && products.indexOf(48) != -1) {
            this.verbEditor.setProducts(0, products);
            hasOptions = true;
        } else if (this.talnolorContext.getMainContext().hasProperty("VERB_DEF")) {
            this.verbEditor.setProducts(0, this.talnolorContext.getMainContext().getProperty("VERB_DEF"));
        }
        this.verbText = this.verbEditor.getState();
        this.verbSelection = this.verbEditor.getProductCode();
        this.verbSummary = this.verbEditor.toString();
        // Every via field is set, so a null via from the request clears that field.
        for (int i = 0; i < viaCount; i++) {
            this.viaItems[i].setValue(searchRequest.getVia(i));
            if (searchRequest.getVia(i) != null) {
                hasOptions = true;
            }
        }
        if (searchRequest.isBicycle()) {
            this.bicycleCheck.setChecked(true);
            hasOptions = true;
        } else {
            this.bicycleCheck.setChecked(false);
        }
        // Inverted sense: the box means fast connections are allowed, so a disabled request
        // unchecks it.
        if (searchRequest.isFastDisabled()) {
            this.fastConnectionCheck.setChecked(false);
            hasOptions = true;
        } else {
            this.fastConnectionCheck.setChecked(true);
        }
        if (searchRequest.isDirectOnly()) {
            this.directConnectionCheck.setChecked(true);
            hasOptions = true;
        } else {
            this.directConnectionCheck.setChecked(false);
        }
        if (searchRequest.isWheelchair()) {
            this.wheelchairCheck.setChecked(true);
            hasOptions = true;
        } else {
            this.wheelchairCheck.setChecked(false);
        }
        if (this.baimSelector != null) {
            // Any BAIM level other than 2 counts as non-default.
            if (searchRequest.getBaimLevel() != 2) {
                hasOptions = true;
            }
            this.baimSelector.setValue(new StringBuffer().append("").append(searchRequest.getBaimLevel()).toString());
        }
        // Counts even when no selector exists to show the value.
        if (searchRequest.getMinChangeTime() > 0) {
            hasOptions = true;
        }
        if (this.minChangeSelector != null) {
            this.minChangeSelector.setValue(new StringBuffer().append("").append(searchRequest.getMinChangeTime()).toString());
        }
        // The group ends up expanded only if at least one option differs from its default.
        this.commandGroup.setExpanded(true);
        if (!hasOptions) {
            this.commandGroup.setExpanded(false);
        }
    }

    /**
     * Full options are written only while the list button is editable; otherwise only the VERB_DEF
     * products are set. Check box values are string arrays whose element 1 is "1" or "0". The
     * bicycle, direct and wheelchair setters are called only with true, while fastDisabled is
     * always set from its box.
     */
    public void readOptions(SearchRequest searchRequest) {
        boolean added;

        int i = 0;
        if (this.listButton.isEditable()) {
            searchRequest.setProducts(this.verbSelection);
            if (((String[]) this.bicycleCheck.getValue())[1].equals("1")) {
                searchRequest.setBicycle(true);
            }
            if (((String[]) this.directConnectionCheck.getValue())[1].equals("1")) {
                searchRequest.setDirectOnly(true);
            }
            if (((String[]) this.wheelchairCheck.getValue())[1].equals("1")) {
                searchRequest.setWheelchair(true);
            }
            if (this.minChangeSelector != null) {
                searchRequest.setMinChangeTime(Integer.parseInt((String) this.minChangeSelector.getValue()));
            }
            searchRequest.setFastDisabled(((String[]) this.fastConnectionCheck.getValue())[1].equals("0"));
            if (this.baimSelector != null) {
                try {
                    // An unparsable BAIM value falls back to level 2.
                    searchRequest.setBaimLevel(Integer.parseInt((String) this.baimSelector.getValue()));
                } catch (Exception e) {
                    searchRequest.setBaimLevel(2);
                }
            }
        } else if (this.talnolorContext.getMainContext().hasProperty("VERB_DEF")) {
            searchRequest.setProducts(this.talnolorContext.getMainContext().getProperty("VERB_DEF"));
        }
        int i2 = 0;
        // Packs the vias: empty or non-editable fields are skipped, and i2 advances only on filled
        // ones. Fields ["", "X", "Y"] give via 0 = X and via 1 = Y. Text that LocationResolver
        // cannot resolve becomes a new Location from the raw text, marked selected and given type
        // 1.
        while (i < viaCount) {
            if (this.viaItems[i].isEditable() && ((String) this.viaItems[i].getValue()) != null && ((String) this.viaItems[i].getValue()).length() != 0) {
                Location location = LocationResolver.resolve(this.talnolorContext, (String) this.viaItems[i].getValue());
                if (location == null) {
                    location = new Location((String) this.viaItems[i].getValue());
                    location.setSelected(true);
                    location.setLocType(1);
                }
                added = true;
                searchRequest.setVia(i2, location);
            } else {
                added = false;
            }
            if (added) {
                i2++;
            }
            i++;
        }
    }

    /**
     * Used on ok and done; unlike onToggle, it also updates the list button text and redraws.
     */
    public void updateVerbFields() {
        this.verbText = this.verbEditor.getState();
        this.verbSelection = this.verbEditor.getProductCode();
        this.verbSummary = this.verbEditor.toString();
        this.listButton.setInfoText(this.verbSummary);
        refresh();
    }

    @Override
    public void onLocationResult(Location location, int i) {
        // request code = category * 100 + via index
        if ((i / 100) * 100 == 800) {
            this.viaItems[i % 100].setValue(location);
            this.commandGroup.setExpanded(true);
            this.talnolorContext.getTalnolorApp().showScreen(this.host, this.host, 9);
        } else if ((i / 100) * 100 == 700) {
            this.viaItems[i % 100].setValue(location);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Via layouts are updated only when there is no earlier configuration or the orientation
        // or keyboard state changed. The superclass is called in every case.
        if (this.configuration == null || this.configuration.orientation != configuration.orientation || this.configuration.hardKeyboardHidden != configuration.hardKeyboardHidden) {
            for (int i = 0; i < viaCount; i++) {
                this.viaItems[i].updateLayout(configuration.orientation, configuration.hardKeyboardHidden);
            }
        }
        super.onConfigurationChanged(configuration);
    }

    /**
     * Moves the filled via fields to the front in order and clears their old slots, so ["", "A",
     * "", "B"] becomes ["A", "B", "", ""]. Moved text is resolved again and stored as a Location
     * when it resolves, or as plain text otherwise.
     */
    public void compactViaItems() {
        boolean moved = false;
        int i = 0;
        for (int i2 = 0; i2 < viaCount; i2++) {
            if (this.viaItems[i2].isEditable() && ((String) this.viaItems[i2].getValue()) != null && ((String) this.viaItems[i2].getValue()).length() != 0) {
                if (i2 != i) {
                    String str = (String) this.viaItems[i2].getValue();
                    this.viaItems[i2].setValue((Object) null);
                    if (LocationResolver.resolve(this.talnolorContext, str) != null) {
                        this.viaItems[i].setValue(LocationResolver.resolve(this.talnolorContext, str));
                        moved = true;
                    } else {
                        this.viaItems[i].setValue(str);
                        moved = true;
                    }
                } else {
                    moved = true;
                }
                if (moved) {
                    i++;
                }
            }
        }
    }
}
