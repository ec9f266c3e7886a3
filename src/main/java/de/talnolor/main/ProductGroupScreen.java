/*
 * Lists every configured product group as a selectable item and opens a tile map for the chosen
 * one. Items are styled as a visual group: the first as top, the rest as members, and the last one
 * is restyled to close the group. The map's tile source uses the group key plus the group URL when
 * that URL is non-empty; otherwise the context-based constructor is used.
 */
package de.talnolor.main;

import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.ProductGroup;
import de.talnolor.framework.ProductGroups;
import de.talnolor.tiles.model.source.TileSource;
import de.talnolor.tiles.views.TileMapView;

import java.util.Vector;

public class ProductGroupScreen extends de.talnolor.framework.StartScreen implements MenuHandler {
    private de.talnolor.framework.TalnolorFragment callback;

    public ProductGroupScreen(de.talnolor.framework.TalnolorContext ctx, de.talnolor.framework.TalnolorFragment backScreen) {
        super(ctx);
        callback = backScreen;
        setMenuHandler(this);
        addMenuItem(selectCommand);
        addMenuItem(backCommand);

        Vector productList = new Vector();
        int i = 1;
        for (ProductGroup pg : ProductGroups.getAll(this.talnolorContext)) {
            JourneyStop button = new JourneyStop(this.talnolorContext, pg.getTitle(), pg.getSubtitle());
            button.setStyle(i == 1 ? "TA_GROUP_TOP" : "TA_GROUP_MEMBER");
            // The group travels in the item's value so onCommand can read it back.
            button.setValue(pg);
            productList.addElement(button);
            i++;
        }
        // the last entry closes the group
        if (productList.size() > 0)
            ((JourneyStop) productList.lastElement()).setStyle("TA_GROUP_LAST");
        JourneyStop[] itemArray = new JourneyStop[productList.size()];
        productList.copyInto(itemArray);
        setItems(itemArray);
    }

    @Override
    public void onCommand(de.talnolor.framework.MenuEntry entry, de.talnolor.framework.TalnolorFragment ctx) {
        JourneyStop button = getSelectedItem();
        if (entry == backCommand)
            this.talnolorContext.getTalnolorApp().showScreen(callback, callback, 9);
        else if (entry == selectCommand && button != null && button.getValue() != null
                && button.getValue() instanceof ProductGroup) {
            ProductGroup pg = (ProductGroup) button.getValue();
            TileSource si;
            if (pg.getUrl() == null || pg.getUrl().equals(""))
                si = new TileSource(this.talnolorContext, 0, 5, 256, pg.getKey());
            else
                si = new TileSource(0, 5, 256, pg.getKey(), pg.getUrl());
            this.talnolorContext.getTalnolorApp().showScreen(new TileMapView(this.talnolorContext, this, si), this, 7);

        }
    }

}
