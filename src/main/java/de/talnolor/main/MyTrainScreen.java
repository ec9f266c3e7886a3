package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * The train the user took as "my train": its train info, as the root of the "my_train" section.
 * It stays active while it is that root.
 */
public class MyTrainScreen extends TrainInfoPage {
	private static MyTrainScreen current;

	public MyTrainScreen(TalnolorContext context, ConnectionList journey, Connection train, int stopIndex,
			TalnolorFragment parent) {
		super(context, train, journey, parent);
		setStopIndex(stopIndex);
		current = this;
	}

	public static MyTrainScreen getCurrent() {
		return current;
	}

	public boolean isActive() {
		return talnolorContext.getTalnolorApp().getFirstPageOf("my_train") == this;
	}
}
