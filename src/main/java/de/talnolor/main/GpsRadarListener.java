package de.talnolor.main;

// Feeds GPS positions into the station search of a StationChooser
class GpsRadarListener implements GpsListener
{
    final StationChooser owner;
    /**
     * Set once the tracking has been restarted; until then position updates are ignored.
     */
    private boolean started = false;
    
    GpsRadarListener(StationChooser owner_)
    {
        owner = owner_;
    }
    /**
     * Sets the owner's location to the new GPS position and searches stations there.
     */
    public void onPosition(int Y, int X, float acc)
    {
        owner.location.setCoordX(X);
        owner.location.setCoordY(Y);
        owner.searchStations(owner.location);
    }
    /**
     * The first GPS result is ready. Without a position, the tracking is restarted once
     * with other settings.
     */
    @Override
    public void onFirstFix(int Y, int X, float acc)
    {
        // A first fix at 0,0 carries no position; tracking is restarted only once, with a longer
        // first interval and Integer.MAX_VALUE as second argument.
        if (Y == 0 && X == 0)
        {
            if (!started)
            {
                started = true;
                owner.gpsManager.startTracking(20000L, Integer.MAX_VALUE, 60000L, this);
            }              
        }
        else
            onPosition(Y, X, acc);
    }
    /**
     * Updates from the first tracking run are dropped; only the restarted run feeds the search.
     */
    @Override
    public void onPositionUpdate(int Y, int X, float acc)
    {
        // ignore any signal before the tracking was restarted
        if (started)
            onPosition(Y, X, acc);
    }
    @Override
    public void onStatus(int status) {}
    @Override
    public void onLost() {}
};
