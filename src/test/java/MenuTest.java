import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static GameCanvas canvas;

   @BeforeClass
   public static void start() throws Exception {
      canvas = Host.start();
   }

   @Test
   public void firstStartShowsSplashesLoadingPickerAndSoundQuestion() throws Exception {
      assertTrue(Host.startStates.toString(), Host.startStates.containsAll(java.util.Arrays.asList(0, 2, 4, 6)));
      assertTrue(Host.progressSeen);
      assertTrue(Host.startScreens.contains(0));
      assertTrue(Host.startScreens.contains(1));
      assertEquals("English", GameCanvas.strings[0]);
   }
}
