import static org.junit.Assert.assertEquals;

import org.junit.After;

/** Every job test fails when the game printed an exception of its own while it ran. */
public abstract class GameTest {
    @After
    public void noExceptions() throws Exception {
        assertEquals("", Phone.gameErrors());
    }
}
