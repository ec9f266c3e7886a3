package de.talnolor.main;

import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * Editor of a product selection: a string of '1'/'0' characters, one per product, shown as one
 * check box per product (named by the message PRODUCT_n). Accepting or cancelling is reported to
 * the listener as onToggle(true/false, id).
 */
public class AnabEditor extends StartScreen implements MenuHandler {
	/**
	 * This entry is compared by identity in onCommand, so it must be this same instance.
	 */
	private final MenuEntry acceptCommand = new MenuEntry(MessageStrings.get("ACCEPT"), MenuEntry.OK, 2);
	private final ToggleListener listener;
	private final int id;
	private CheckBoxArea[] boxes = new CheckBoxArea[0];

	public AnabEditor(TalnolorContext context, TalnolorFragment parent, int id, ToggleListener listener,
			boolean single) {
		super(context);
		this.listener = listener;
		this.id = id;
		addMenuItem(acceptCommand);
		addMenuItem(backCommand);
		setMenuHandler(this);
	}

	/**
	 * Sets the selection; an empty state clears the list.
	 */
	public void setState(String state) {
		// A null or empty state gives no boxes, and getProductCode then returns "".
		boxes = new CheckBoxArea[state == null ? 0 : state.length()];
		for (int i = 0; i < boxes.length; i++) {
			boxes[i] = new CheckBoxArea(talnolorContext, MessageStrings.get("PRODUCT_" + i), "prod" + i, "1");
			// Only '1' checks a box; any other character leaves it unchecked. For example, "101"
			// checks products 0 and 2.
			boxes[i].setSelected(state.charAt(i) == '1');
		}
		setItems(boxes);
	}

	public String getState() {
		return getProductCode();
	}

	/**
	 * Sets the product string of a selection slot; the editor has the one slot 0.
	 */
	public void setProducts(int slot, String products) {
		// The slot is ignored; the whole selection is replaced.
		setState(products);
	}

	public String getProductCode() {
		StringBuffer code = new StringBuffer();
		for (int i = 0; i < boxes.length; i++) {
			// Element 1 of the box value is "1" when the box is checked. The result has one
			// character per box, in box order.
			code.append("1".equals(((String[]) boxes[i].getValue())[1]) ? '1' : '0');
		}
		return code.toString();
	}

	/**
	 * The names of the selected products, or an empty text when all or none are selected.
	 */
	@Override
	public String toString() {
		return productNames(getProductCode());
	}

	/**
	 * The names of the products that a product string selects, or an empty text when it selects all or none.
	 */
	public static String productNames(String code) {
		// A string with no '0' or no '1' gives "". That covers "111", "000" and "".
		if (code.indexOf('0') < 0 || code.indexOf('1') < 0) {
			return "";
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < code.length(); i++) {
			if (code.charAt(i) == '1') {
				// For example, "101" gives the PRODUCT_0 text followed by ", " and the PRODUCT_2
				// text.
				text.append(text.length() > 0 ? ", " : "").append(MessageStrings.get("PRODUCT_" + i));
			}
		}
		return text.toString();
	}

	@Override
	public void onCommand(MenuEntry entry, TalnolorFragment origin) {
		// Entries other than accept and back are ignored.
		if (entry == acceptCommand) {
			listener.onToggle(true, id);
		} else if (entry == backCommand) {
			listener.onToggle(false, id);
		}
	}
}
