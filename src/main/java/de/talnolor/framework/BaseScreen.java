package de.talnolor.framework;

/**
 * Eine Liste mit einer Statuszeile unter dem Kopf (z.B. "Bitte warten" oder ein Filterfeld) und
 * verschiebbaren Eintraegen.
 */
public class BaseScreen extends StartScreen {

	private JourneyStop[] headerRows = new JourneyStop[0];
	private JourneyStop statusItem;

	public BaseScreen(TalnolorContext context) {
		super(context);
	}

	@Override
	public void setHeader(JourneyStop[] header) {
		// A null header becomes an empty array, so showHeader can always read its length.
		this.headerRows = (header == null) ? new JourneyStop[0] : header;
		showHeader();
	}

	public void setStatusItem(JourneyStop item) {
		this.statusItem = item;
		showHeader();
	}

	/**
	 * Text der Statuszeile (bei einem Eingabefeld der eingegebene Text).
	 */
	public String getStatusText() {
		return (statusItem == null) ? null : statusItem.getText();
	}

	/**
	 * Verschiebt den Eintrag von Position from nach to.
	 */
	public void moveItem(int from, int to) {
		JourneyStop[] rows = new JourneyStop[getItemCount()];
		java.util.Vector<JourneyStop> v = new java.util.Vector<JourneyStop>();
		for (int i = 0; i < rows.length; i++) {
			v.addElement(getItem(i));
		}
		// from counts in the full list and to in the list after removal; both must lie in
		// 0..count-1, or Vector throws.
		JourneyStop moved = v.remove(from);
		v.insertElementAt(moved, to);
		v.copyInto(rows);
		// If the moved entry was selected, it stays selected at its new position.
		setItems(rows, getSelectedIndex() == from ? to : getSelectedIndex());
	}

	private void showHeader() {
		if (statusItem == null) {
			super.setHeader(headerRows);
		} else {
			// The status row always comes last. With 2 header rows it goes to index 2.
			JourneyStop[] rows = new JourneyStop[headerRows.length + 1];
			System.arraycopy(headerRows, 0, rows, 0, headerRows.length);
			rows[headerRows.length] = statusItem;
			super.setHeader(rows);
		}
	}
}
