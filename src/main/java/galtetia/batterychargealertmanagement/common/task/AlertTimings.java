/*
 * Holds static timing values: two five-entry step arrays, a timeout in milliseconds, and two
 * pattern methods that build a new array on each call.
 */
package galtetia.batterychargealertmanagement.common.task;

public class AlertTimings {

  public static long[] stepTimes = new long[]{0, 100, 200, 300, 400};

  public static long[] stepHolds = new long[]{150, 100, 100, 100, 50};

  public static long[] shortPattern() {
   return new long[]{15, 10};
  }

  public static int timeoutMillis = 7000;

  public static long[] longPattern() {
    return new long[] {0, 200, 200, 200, 200, 200, 500, 500, 200, 500, 200, 500, 500, 200, 200, 200, 200, 200, 1000};
  }

}
