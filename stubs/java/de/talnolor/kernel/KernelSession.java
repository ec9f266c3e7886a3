// Stand-in for the native kernel's train search session (a train by name from a station).
package de.talnolor.kernel;

public class KernelSession {
	private String trainName;

	/** Searches the plan for the train; a plan without timetable data has no trains, so false. */
	public boolean search(KernelVersion trainName, KernelLocation departure, KernelCoords date, KernelTime time,
			KernelVersion include, KernelVersion exclude, boolean allDay, long maxResults) {
		this.trainName = trainName.getText();
		return false;
	}

	public void reset() {
		trainName = null;
	}

	public String getTrainName() {
		return trainName;
	}
}
