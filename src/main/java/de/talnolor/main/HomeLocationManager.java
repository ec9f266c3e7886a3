package de.talnolor.main;

import de.talnolor.framework.PrefStore;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * Keeps the user's home location (store "home"), the target of the "bring me home" search.
 */
public class HomeLocationManager {
	private final TalnolorContext context;

	public HomeLocationManager(TalnolorContext context, TalnolorFragment parent) {
		this.context = context;
	}

	/**
	 * @return the home location or null when none is set
	 */
	public static Location getHome(TalnolorContext context) {
		PrefStore store = PrefStore.open(context, "home");
		String data = store.get("location");
		if (data == null) {
			return null;
		}
		// The name is kept apart from the serialized data and is passed in again here.
		Location home = Location.parse(store.get("name"), data);
		// a typed home that is still to be searched for stays so (serialize keeps no such flag)
		home.setSelected("1".equals(store.get("selected")));
		return home;
	}

	/**
	 * Id 1 stores the location as home.
	 */
	public void setLocation(Location location, int id) {
		// Other ids and a null location leave the stored home unchanged.
		if (id == 1 && location != null) {
			PrefStore store = PrefStore.open(context, "home");
			store.put("name", location.getName());
			store.put("location", location.serialize());
			// The selected flag is kept on its own, since the serialized form does not hold it.
			store.put("selected", location.isSelected() ? "1" : "0");
		}
	}
}
