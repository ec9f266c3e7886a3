package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * The train the user took as "my train": its train info, as the root of the "my_train" section.
 * It stays active while it is that root.
 */
public class MyTrainScreen extends TrainInfoPage {
	private static MyTrainScreen current;
	private boolean shown;

	public MyTrainScreen(TalnolorContext context, ConnectionList journey, Connection train, int stopIndex,
			TalnolorFragment parent) {
		super(context, train, journey, parent);
		setStopIndex(stopIndex);
		// The most recently built screen is the current one.
		current = this;
	}

	public static MyTrainScreen getCurrent() {
		return current;
	}

	/** Shows the train's stops when it first appears, as train info opened from a list does. */
	@Override
	public void onResumeContent() {
		super.onResumeContent();
		// shown makes the stops expand once, not on every resume.
		if (!shown) {
			shown = true;
			onCommand(expandCommand, this);
		}
	}

	public boolean isActive() {
		// Active only while this object is the first page of the "my_train" section.
		return talnolorContext.getTalnolorApp().getFirstPageOf("my_train") == this;
	}
}
