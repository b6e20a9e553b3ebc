package vallavia.cenmapsdk.android.search.driver;

/**
 * 路线总距离: a value and its unit, as in Duration.
 */
public class CNMKDistsum extends Duration {
}
