/*
 * Turns a connection's tariff data into one row per tariff, showing its name and a formatted
 * price. Tariffs are reached through three levels of ids: groups hold sections, and sections hold
 * tariffs. If nothing is collected, the PRICE_ERROR row serves as the empty item. Back returns to
 * the parent screen.
 */
package de.talnolor.main;

import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

import java.util.Vector;

/**
 * Lists the tariffs of a connection: per tariff group its tariffs with name and price.
 */
public class PricePage extends StartScreen implements MenuHandler {
	private final TalnolorFragment parent;

	public PricePage(TalnolorContext context, Connection connection, TalnolorFragment parent) {
		super(context);
		this.parent = parent;
		setTitle(MessageStrings.get("TICKET_PRICE"));
		Vector rows = new Vector();
		// getTariffInfo may return null. The outer loop condition guards against that, which
		// leaves zero rows and shows the empty item.
		TariffInfo info = connection.getTariffInfo(true);
		for (int g = 0; info != null && g < info.getGroupCount(); g++) {
			int group = info.getGroupId(g);
			for (int s = 0; s < info.getSectionCount(group); s++) {
				int section = info.getSectionId(group, s);
				for (int t = 0; t < info.getTariffCount(section); t++) {
					int tariff = info.getTariffId(section, t);
					int price = info.getPrice(tariff);
					// Prices are in hundredths of the currency unit. 1250 becomes "12,50", and 705
					// becomes "7,05", because a remainder below 10 gets a leading "0".
					String text = (price / 100) + "," + (price % 100 < 10 ? "0" : "") + (price % 100) + " "
							+ info.getCurrency(tariff);
					JourneyStop row = new JourneyStop(context, null, new String[] { info.getTariffName(tariff), text },
							new String[] { "BL", "BR" });
					row.setTag("no select");
					rows.addElement(row);
				}
			}
		}
		JourneyStop[] items = new JourneyStop[rows.size()];
		rows.copyInto(items);
		setItems(items);
		setEmptyItem(new JourneyStop(context, MessageStrings.get("PRICE_ERROR")));
		addMenuItem(backCommand);
		setMenuHandler(this);
	}

	@Override
	public void onCommand(MenuEntry entry, TalnolorFragment origin) {
		if (entry == backCommand) {
			talnolorContext.getTalnolorApp().showScreen(parent, parent, 9);
		}
	}
}
