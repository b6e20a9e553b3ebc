package vallavia.cenmapsdk.android.search.driver;

/**
 * 一段路线的距离: a value and its unit, as in Duration.
 */
public class Dist extends Duration {
}
