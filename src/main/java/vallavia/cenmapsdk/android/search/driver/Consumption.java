package vallavia.cenmapsdk.android.search.driver;

/**
 * 路线的消耗: a value and its unit, as in Duration.
 */
public class Consumption extends Duration {
}
