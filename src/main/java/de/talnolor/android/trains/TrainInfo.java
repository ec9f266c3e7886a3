package de.talnolor.android.trains;

/**
 * A train shown on the live map, known by the id its route is fetched with.
 */
public class TrainInfo {
	private final String trainId;

	public TrainInfo(String trainId) {
		this.trainId = trainId;
	}

	public String getTrainId() {
		return trainId;
	}
}
