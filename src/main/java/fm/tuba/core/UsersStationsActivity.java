/*
 * Sets up the user stations screen: three segments map by index to the popular, new and A-Z data
 * sources, and only the A-Z one pages endlessly.
 */
package fm.tuba.core;

public class UsersStationsActivity extends StationsActivity {
    private static final int SEGMENT_AZ = 2;
    private static final int SEGMENT_TOP = 0;

    @Override
    public int getDefaultSegment() {
        return SEGMENT_TOP;
    }

    @Override
    public String[] getSegmentedLabels() {
        return getResources().getStringArray(R.array.users_segments);
    }

    @Override
    public String[] getDataSources() {
        // Index order must match the segment constants, with 0 as top and 2 as A-Z.
        return new String[] {"stations_users_popular", "stations_users_new","stations_users"};
    }

    @Override
    public int getContentExpirationForSegment(int segment) {
        // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms.
        return segment == SEGMENT_AZ ? 0 : 1000 * 60 * 60 * 24;	// A-Z on demand 1 day otherwise
    }

    @Override
    public boolean isFastScrollForSegment(int segment) {
        return false;
    }

    @Override
    public boolean isEndless(int segment) {
    	return segment == SEGMENT_AZ;
    }

}
