import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Starts MainMidlet in the emulator and sees the game canvas shown and painted. */
public class StartTest {

    /** Ends the MIDlet so its threads do not outlive the test. */
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** MainMidlet comes up with GameCanvas current, and at least one 128 x 128 frame is painted. */
    @Test
    public void startsAndPaints() throws Exception {
        Phone.start(true);
        assertNotNull("MIDlet constructed", Phone.midlet());
        assertEquals("current displayable", "GameCanvas", Phone.current().getClass().getName());
        assertTrue("GameCanvas kept", Phone.field("instance") == Phone.current());
        assertTrue("a frame painted", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.frameCount() > 0;
            }
        }, 5000));
        assertEquals("frame size", 128 * 128, Phone.frame().length);
    }
}
