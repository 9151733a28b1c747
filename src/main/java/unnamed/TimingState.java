package unnamed;

/**
 * One warning rule's timing: when its condition was first seen and last cleared, since when the
 * engine runs, and whether it shows, was logged, acknowledged or snoozed. Plain mutable holder:
 * flags start false and counters at zero until set.
 */
public final class TimingState
{

    public boolean rpmWarned;
    public boolean logged;
    public boolean acknowledged;
    public boolean showing;
   

    public long firstSeenAt;

    
    public long snoozedUntil;
    public long runningSince;

    public long loggedAt;
   

    public long clearedAt;
    public int lowRpmCount;
}
