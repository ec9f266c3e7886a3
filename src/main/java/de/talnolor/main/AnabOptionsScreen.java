/*
 * Builds and runs a search-options form: a product selector backed by an AnabEditor, a direction
 * field and an optional accept button. It runs in one of two modes. In the first, init shows the
 * items on this screen. In the second, addOptions merges them into another screen's argument list
 * under an expandable group, and listener points at that DepartureRequestScreen. The saved* fields
 * hold a snapshot of the editor, so cancelling the editor or reopening it restores the last
 * committed product state. applyRequest copies a SearchRequest into the fields and fillRequest
 * writes them back, so buildItems must have run, through init or addOptions, before either is
 * called.
 */
package de.talnolor.main;

import android.content.res.Configuration;

import de.talnolor.framework.Screen;
import de.talnolor.framework.AppConfig;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.JourneyStop;

import java.util.Vector;

public class AnabOptionsScreen extends de.talnolor.framework.FormScreen implements de.talnolor.framework.MenuHandler, BoardActions, ToggleListener {
    /**
     * Created anew by every buildItems call; its state string is what savedText snapshots and what
     * onToggle and onCommand put back.
     */
    private AnabEditor editor; // product selection

    // state of editor
    private String savedText = "";
    /**
     * Product code taken from the editor; fillRequest sends this snapshot and not the live editor,
     * so product edits reach a request only after saveState or a toggle snapshot.
     */
    private String savedDirection = "";
    /**
     * Readable product summary; saveState pushes it to the product button's info text.
     */
    private String savedDisplay = "";
    /**
     * Assigned only once, in buildItems, from the editor's initial display text.
     */
    private String savedDisplayAlt = "";

    private JourneyStop productButton;
    private de.talnolor.framework.LocationField directionField, textField; // for direction and text
    private JourneyStop acceptButton;
    private de.talnolor.framework.ExpandableGroup optionsGroup; // collapsible options group

    /**
     * listener receives the screen switches: it is this screen after init, and the caller after
     * addOptions, which also clears backScreen.
     */
    private de.talnolor.framework.TalnolorFragment backScreen, listener;

    /**
     * parentListener receives okCommand whenever the options are accepted or the direction is
     * deleted.
     */
    public AnabOptionsScreen(TalnolorContext ctx, de.talnolor.framework.MenuHandler l) {
        super(ctx);
        parentListener = l;
    }

    private de.talnolor.framework.MenuHandler parentListener;

    /**
     * Standalone setup: wires the menu, builds the items and shows them directly on this screen.
     */
    public void init(Vector arguments, de.talnolor.framework.TalnolorFragment backScreen) {
        listener = this;
        this.backScreen = backScreen;
        // add menu entries
        addMenuItem(selectCommand);
        addMenuItem(backCommand);
        setMenuHandler(this);
        // editor created in buildItems
        Vector items = new Vector();
        buildItems(items, arguments);
        // The group stays empty here because the items are not nested, but it must exist because
        // applyRequest calls setExpanded on it.
        optionsGroup = new de.talnolor.framework.ExpandableGroup(this.talnolorContext, false, new Vector()); // empty group
        JourneyStop[] itemArray = new JourneyStop[items.size()];
        items.copyInto(itemArray);
        setItems(itemArray);
    }

    // should be either used for init or addItems
    private void buildItems(Vector items, Vector arguments) {
        // create an editor for the products
        editor = new AnabEditor(this.talnolorContext, this, 0, this, false);
        // Clearing first means the ANAB_DEF default, when configured, is the only initial
        // selection; without that key the editor starts empty.
        editor.setState("");
        if (this.talnolorContext.getMainContext().hasKey("ANAB_DEF"))
            editor.setProducts(0, this.talnolorContext.getMainContext().getValue("ANAB_DEF"));
        // Snapshot taken right after setup, so the first cancel from the editor returns to these
        // defaults.
        savedText = editor.getState();
        savedDisplay = savedDisplayAlt = editor.toString();
        savedDirection = editor.getProductCode();
        // add the chosen products
        productButton = new JourneyStop(this.talnolorContext, de.talnolor.framework.MessageStrings.get("CR_PROD"));
        productButton.setIcon(new de.talnolor.framework.ImageButtonDef(this.talnolorContext, "haf_buttons", "LISTE"));
        productButton.setInfoText(savedDisplay);
        items.addElement(productButton);
        // text field
        textField = new de.talnolor.framework.LocationField(this.talnolorContext, de.talnolor.framework.MessageStrings.get("AN_AB_TEXT"), "texItem", "", 0, 100, (de.talnolor.framework.MenuHandler) listener);
        // add direction field
        de.talnolor.framework.MenuEntry deleteEntry = new de.talnolor.framework.MenuEntry("DIRDELETE", "", de.talnolor.framework.MenuEntry.ITEM, 15);
        if (Screen.tablet) {
        }
        // The DIRDELETE entry attached here comes back through onCommand, which clears the field
        // and forwards okCommand.
        directionField = new de.talnolor.framework.LocationField(this.talnolorContext, null, "dirItem", "", 6, 0, true, deleteEntry, (de.talnolor.framework.MenuHandler) listener);
        directionField.setStartIcon(new de.talnolor.framework.ImageButtonDef(this.talnolorContext, "haf_direction"));
        directionField.setHint(de.talnolor.framework.MessageStrings.get("AN_AB_DIRECTION"));
        directionField.setInputType("3");
        directionField.setLocationTypes(new int[]{1});
        directionField.setInputMode(7);
        items.addElement(directionField);
        // add the accept button at the end
        acceptButton = new JourneyStop(this.talnolorContext, de.talnolor.framework.MessageStrings.get("ACCEPT"));
        acceptButton.setStyle("TA_BUTTON_RESET");
        // The accept button is left out only when the value is exactly "1"; a missing key or any
        // other value keeps it.
        if (!"1".equals(this.talnolorContext.getMainContext().getValue("DISABLE_ACCEPT_IN_OPTIONS"))) {
            items.addElement(acceptButton);
        }
        // Items still on the "default" style are restyled by their position in the list; the
        // accept button already has its own style and is skipped.
        for (int i = 0; i < items.size(); i++) {
            JourneyStop item = (JourneyStop) items.elementAt(i);
            if (item.getStyle().equals("default")) {
                if (i == 0)
                    item.setStyle("TA_EXPANDABLE_TOP");
                if (i == items.size() - 1)
                    item.setStyle("TA_EXPANDABLE_LAST");
                else
                    item.setStyle("TA_EXPANDABLE_MEMBER");
            }
        }
    }

    /**
     * Embedded setup: the items are appended to the caller's arguments, and the group header is
     * inserted at the old end of the list. Example: with 4 arguments, the group lands at index 4
     * and the items follow from index 5.
     */
    public void addOptions(Vector arguments, DepartureRequestScreen listener) {
        this.listener = listener;
        backScreen = null;
        Vector items = new Vector();
        buildItems(items, arguments);
        optionsGroup = new de.talnolor.framework.ExpandableGroup(this.talnolorContext, de.talnolor.framework.MessageStrings.get("CMD_OPTION"), de.talnolor.framework.MessageStrings.get("CMD_OPTION"), false, items);
        int pos = arguments.size();
        for (int i = 0; i < items.size(); i++)
            arguments.addElement(items.elementAt(i));
        arguments.insertElementAt(optionsGroup, pos);
    }

    /**
     * Tag 0 is the product editor and other tags are ignored. Showing saves a snapshot of the
     * editor; hiding restores the last snapshot, discarding edits. Both cases then switch back to
     * listener with mode 9.
     */
    @Override
    public void onToggle(boolean show, int tag) {
        if (show) {
            switch (tag) {
            case 0: // product editor
                // save current contents
                savedText = editor.getState();
                savedDirection = editor.getProductCode();
                savedDisplay = editor.toString();
                this.talnolorContext.getTalnolorApp().showScreen(listener, listener, 9);
                break;
            default:
            }

        } else {
            switch (tag) {
            case 0: // product editor
                // restore previous contents
                editor.setState(savedText);
                this.talnolorContext.getTalnolorApp().showScreen(listener, listener, 9);
                break;
            default:
            }
        }
    }

    // handle menu events of the option items
    @Override
    public void onCommand(de.talnolor.framework.MenuEntry entry, de.talnolor.framework.TalnolorFragment ctx) {
        // The selected item is known only when the command comes from a StartScreen; otherwise
        // button stays null and only the branches that test the entry alone can match.
        JourneyStop button = null;
        if (ctx instanceof de.talnolor.framework.StartScreen) {
            button = ((de.talnolor.framework.StartScreen) ctx).getSelectedItem();
        }
        // Matched by text because the delete entry is a local of buildItems and no field keeps it.
        if (entry.getText().contains("DIRDELETE")) {
            directionField.setValue((Object) null);
            parentListener.onCommand(okCommand, ctx);
        } else if (entry == backCommand)
            this.talnolorContext.getTalnolorApp().showScreen(backScreen, backScreen, 9);
        else if (entry == selectCommand && button == acceptButton)
            onCommand(backCommand, ctx);
        else if (entry == okCommand || entry == doneCommand) {
            // store the current state of the entries
            saveState();
            // okCommand is forwarded even when doneCommand triggered this branch, so the parent
            // handles one command.
            parentListener.onCommand(okCommand, ctx);
        } else if (entry == selectCommand && button == productButton) {
            // restore state of editor
            editor.setState(savedText);
            // On phones the editor opens as its own screen; on tablets it gets a title and is
            // posted as a page.
            if (!Screen.tablet)
                this.talnolorContext.getTalnolorApp().showScreen(editor, listener, 7);
            else {
                editor.setTitle(de.talnolor.framework.MessageStrings.get("CR_PROD"));
                this.talnolorContext.getTalnolorApp().postPage(editor);
            }
        }
    }

    // fill options from a request
    public void applyRequest(SearchRequest req) {
        // Becomes true when any field differs from its default, and decides whether the options
        // group ends up expanded.
        boolean optionSet = false;
        String evenNumbers = req.getProducts();
        editor.setState("");
        // Products count as set only when they differ from ANAB_DEF or, without that key, when the
        // string contains a '0'; otherwise the editor falls back to ANAB_DEF if it is configured.
        // Example: with ANAB_DEF "1111" and request products "1111", optionSet stays false.
        if (evenNumbers != null && this.talnolorContext.getMainContext().hasKey("ANAB_DEF") && !evenNumbers.equals(this.talnolorContext.getMainContext().getValue("ANAB_DEF"))) {
            optionSet = true;
            editor.setProducts(0, evenNumbers);
        } else if (!this.talnolorContext.getMainContext().hasKey("ANAB_DEF") && evenNumbers != null && evenNumbers.indexOf('0') != -1) {
            optionSet = true;
            editor.setProducts(0, evenNumbers);
        } else if (this.talnolorContext.getMainContext().hasKey("ANAB_DEF"))
            editor.setProducts(0, this.talnolorContext.getMainContext().getValue("ANAB_DEF"));
        savedText = editor.getState();
        savedDirection = editor.getProductCode();
        savedDisplay = editor.toString();
        // apply direction
        if (req.getStops() != null && req.getStops()[0] != null && req.getStops()[0].getName() != null) {
            directionField.setValue(req.getStops()[0]);
            optionSet = true;
        } else
            directionField.setValue((Object) null);
        // apply text
        if (req.getPeriod() != null) {
            textField.setValue((Object) req.getPeriod());
            optionSet = true;
        }
        // apply option
        optionsGroup.setExpanded(true);
        if (!optionSet) {
            // restore to default
            optionsGroup.setExpanded(false);
        }
    }

    public void fillRequest(SearchRequest req) {
        // When the product button is not editable, ANAB_DEF is sent instead if it is configured;
        // otherwise products are left untouched.
        if (productButton.isEditable()) {
            req.setProducts(savedDirection);
        } else if (this.talnolorContext.getMainContext().hasKey("ANAB_DEF"))
            req.setProducts(this.talnolorContext.getMainContext().getValue("ANAB_DEF"));
        // A non-empty direction is resolved to a Location; if that fails, a selected Location of
        // type 1 (station, as Location marks it) is built from the typed text.
        if (directionField.isEditable() && directionField.getValue() != null && ((String) directionField.getValue()).length() != 0) {
            Location location = LocationResolver.resolve(this.talnolorContext, (String) directionField.getValue());
            if (location == null) {
                location = new Location((String) directionField.getValue());
                location.setSelected(true);
                location.setLocType(1);
            }
            req.setStops(new Location[] { location });
        }

    }

    /**
     * Commits the editor to the snapshot fields and refreshes the product button's text; onCommand
     * calls it before forwarding okCommand.
     */
    public void saveState() {
        // save current contents
        savedText = editor.getState();
        savedDirection = editor.getProductCode();
        savedDisplay = editor.toString();
        productButton.setInfoText(savedDisplay);
        invalidateContentView();
    }

    @Override
    public void onLocationResult(Location loc, int type) {
        // Type 3 sets the direction only for a non-null result and then returns to listener. Type
        // 4 sets it even to null and stays on the screen. Other types are ignored.
        if (type == 3) {
            if (loc != null)
                directionField.setValue(loc);
            this.talnolorContext.getTalnolorApp().showScreen(listener, listener, 9);
        } else if (type == 4)
            directionField.setValue(loc);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // only update items if layout modus has changed
        if (configuration == null || configuration.orientation != newConfig.orientation || configuration.hardKeyboardHidden != newConfig.hardKeyboardHidden) {
            textField.updateLayout(newConfig.orientation, newConfig.hardKeyboardHidden);
            directionField.updateLayout(newConfig.orientation, newConfig.hardKeyboardHidden);
        }
        super.onConfigurationChanged(newConfig);
    }

    public static int sequence = 1;
}
