import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts from its descriptor and shows the start page. */
public class StartTest {

    @Test
    public void startPageShowsAddressFieldSearchFieldAndLinks() {
        GameCanvas canvas = Phone.start(Phone.descriptor());
        // A first start shows the welcome page; its left soft key opens the start page.
        assertEquals(2, canvas.getCurrentScreen().screenType);
        Phone.key(-6);
        BaseScreen screen = canvas.getCurrentScreen();
        assertTrue(screen instanceof MenuScreen);
        assertEquals(0, screen.screenType);
        DisplayItem doc = screen.display.document;
        int fields = 0, links = 0;
        String address = null;
        for (int i = 0; i < doc.flatCount(); i++) {
            LayoutElement e = doc.flatAt(i);
            if (e instanceof FormItem) {
                if (fields++ == 0)
                    address = ((FormItem) e).getCaption();
            } else if (e instanceof LinkItem) {
                links++;
            }
        }
        assertEquals("wap.", address);
        assertTrue("address and search fields", fields >= 2);
        assertTrue("links", links >= 3);
        assertEquals("1.0.0", TSunami.appVersion);

        // The right soft key opens the menu; the left one is the start page's own command.
        Phone.key(-7);
        assertTrue(canvas.overlay instanceof OptionMenu);
    }
}
