package de.talnolor.main;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Tariffs of one connection: groups hold sections, sections hold tariffs. Every group, section and
 * tariff gets an id when it is added; the getters take these ids.
 */
public class TariffInfo {
	/**
	 * Ids are indexes into these Vectors, which are only ever appended to. groups and
	 * groupSections grow together, so one group id indexes both.
	 */
	private final Vector groups = new Vector();     // Hashtable attributes per group id
	private final Vector groupSections = new Vector(); // Vector of section ids per group id
	private final Vector sectionTariffs = new Vector(); // Vector of tariff ids per section id
	private final Vector tariffs = new Vector();    // Object[] {name, price, currency, attributes} per tariff id

	public int addGroup(Hashtable attributes) {
		// Null attributes become an empty table, so getGroupAttributes never returns null.
		groups.addElement(attributes != null ? attributes : new Hashtable());
		groupSections.addElement(new Vector());
		return groups.size() - 1;
	}

	public int addSection(int groupId) {
		sectionTariffs.addElement(new Vector());
		// Section ids are global, not counted per group: one section added to group 0 and then one
		// to group 1 get ids 0 and 1.
		int id = sectionTariffs.size() - 1;
		((Vector) groupSections.elementAt(groupId)).addElement(Integer.valueOf(id));
		return id;
	}

	public int addTariff(int sectionId, String name, int price, String currency, Hashtable attributes) {
		tariffs.addElement(new Object[] { name, Integer.valueOf(price), currency,
				attributes != null ? attributes : new Hashtable() });
		// Tariff ids are global across sections, just like section ids.
		int id = tariffs.size() - 1;
		((Vector) sectionTariffs.elementAt(sectionId)).addElement(Integer.valueOf(id));
		return id;
	}

	public int getGroupCount() {
		return groups.size();
	}

	public int getGroupId(int index) {
		// Group ids equal their index because groups are only appended and never removed.
		return index;
	}

	public Hashtable getGroupAttributes(int groupId) {
		return (Hashtable) groups.elementAt(groupId);
	}

	public int getSectionCount(int groupId) {
		return ((Vector) groupSections.elementAt(groupId)).size();
	}

	public int getSectionId(int groupId, int index) {
		return ((Integer) ((Vector) groupSections.elementAt(groupId)).elementAt(index)).intValue();
	}

	public int getTariffCount(int sectionId) {
		return ((Vector) sectionTariffs.elementAt(sectionId)).size();
	}

	public int getTariffId(int sectionId, int index) {
		return ((Integer) ((Vector) sectionTariffs.elementAt(sectionId)).elementAt(index)).intValue();
	}

	public String getTariffName(int tariffId) {
		return (String) ((Object[]) tariffs.elementAt(tariffId))[0];
	}

	/** price in cents */
	public int getPrice(int tariffId) {
		// The price is stored boxed. For example, 1299 is 12.99 in the tariff's currency.
		return ((Integer) ((Object[]) tariffs.elementAt(tariffId))[1]).intValue();
	}

	public String getCurrency(int tariffId) {
		return (String) ((Object[]) tariffs.elementAt(tariffId))[2];
	}

	public Hashtable getTariffAttributes(int tariffId) {
		return (Hashtable) ((Object[]) tariffs.elementAt(tariffId))[3];
	}
}
