package de.talnolor.framework;

import java.util.Vector;

/**
 * Eine Zeile, die eine Gruppe weiterer Zeilen auf- und zuklappt; ein Tipp schaltet um.
 */
public class ExpandableGroup extends JourneyStop {

	private Vector members;
	private boolean expanded;
	private String collapsedText;
	private String expandedText;

	/**
	 * Eine Gruppe ohne eigenen Titel zeigt das Label ihrer ersten Zeile.
	 */
	public ExpandableGroup(TalnolorContext context, boolean expanded, Vector members) {
		// Both texts are the first member's label, so toggling keeps the title. An empty group has
		// a null title.
		this(context, firstLabel(members), firstLabel(members), expanded, members);
	}

	private static String firstLabel(Vector members) {
		// members must not be null.
		return members.isEmpty() ? null : ((JourneyStop) members.elementAt(0)).label;
	}

	public ExpandableGroup(TalnolorContext context, String collapsedText, String expandedText, boolean expanded,
			Vector members) {
		super(context, collapsedText);
		this.collapsedText = collapsedText;
		this.expandedText = expandedText;
		this.members = members;
		// This is applied here so the members' visibility matches the starting state.
		setExpanded(expanded);
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Zeigt oder verbirgt die Zeilen der Gruppe.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		for (int i = 0; i < members.size(); i++) {
			((JourneyStop) members.elementAt(i)).setVisible(expanded);
		}
		setDisplayText(expanded ? expandedText : collapsedText);
		setRightIcon(new ImageButtonDef(tabNavigator, "haf_buttons", expanded ? "COLLAPSE" : "EXPAND"));
		// A group not yet on a screen has nothing to refresh.
		if (screen != null) {
			screen.refresh();
		}
	}

	@Override
	public void openEditor(boolean noinput) {
		setExpanded(!expanded);
	}
}
