import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Start: the loading screen shows the logo and a bar that fills as the resources load. */
public class LoadingScreenTest {

    @Test
    public void loadingBarFillsStepByStepUnderTheLogo() {
        Phone.start();
        List<Integer> bar = new ArrayList<>();
        boolean logo = false;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int[] tween = (int[]) Phone.get("tweenValues");
            int value = tween == null ? -1 : tween[1];
            if (Phone.getInt("gameMode") != 0) {
                break;
            }
            if (value >= 0 && (bar.isEmpty() || bar.get(bar.size() - 1) != value)) {
                bar.add(value);
                logo |= value > 0 && Phone.getInt("backgroundWidth") == 120 && Phone.getInt("backgroundHeight") == 60;
            }
        }
        assertTrue("the /l logo is shown", logo);
        for (int i = 1; i < bar.size(); i++) {
            assertTrue("only grows: " + bar, bar.get(i) > bar.get(i - 1) && bar.get(i) <= 10);
        }
        assertTrue("steps between empty and full: " + bar, bar.stream().anyMatch(v -> v > 0 && v < 10));
    }
}
