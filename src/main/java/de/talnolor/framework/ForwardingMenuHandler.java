/*
 * Menu handler for a StartScreen. It marks the chosen entry in the screen's menu bar, opens the
 * main stack for the home entry, and passes every other entry to the next handler.
 */
package de.talnolor.framework;

class ForwardingMenuHandler implements MenuHandler {

	final StartScreen owner;
	final MenuHandler next;

	ForwardingMenuHandler(StartScreen owner, MenuHandler next) {
		this.owner = owner;
		this.next = next;
	}

	@Override
	public void onCommand(MenuEntry item, TalnolorFragment parent) {

		((StartScreen)this.owner).menuBar.select(item);
		if (item.equals(((StartScreen)this.owner).homeEntry)) {
			owner.talnolorContext.getTalnolorApp().openStack(
					owner.talnolorContext.getTalnolorApp().getMainStackName());
		} else {
			next.onCommand(item, parent);
		}

	}
};
