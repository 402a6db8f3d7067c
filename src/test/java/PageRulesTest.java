/*
 * Checks the pure helpers that page loading relies on, one rule per test: relative address
 * resolution and splitting, percent and entity coding, the bounded history stack, and the WBXML
 * decoder. No test needs a running canvas or server, only `TextUtil`, `HtmlUrlCodec`,
 * `NavigationHistory` and `WmlDecoder`. The first WMLC test reads a deck file from `stubs/site`.
 * Each decoder test calls `setWriter` before `decode`.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The rules page loading rests on: relative addresses, the history stack and the WMLC decoder. */
public class PageRulesTest {

    @Test
    public void resolvesRelativeAddresses() {
        String base = "http://h:8080/a/b/page.wml?x=1";
        // A bare name replaces the last segment and drops the base's query: `/a/b/page.wml?x=1`
        // becomes `/a/b/c.wml`.
        assertEquals("http://h:8080/a/b/c.wml", TextUtil.resolveUrl(base, "c.wml"));
        assertEquals("http://h:8080/top.wml", TextUtil.resolveUrl(base, "/top.wml"));
        // `..` climbs one directory from `/a/b/` to `/a/`, while scheme, host and port stay.
        assertEquals("http://h:8080/a/up.wml", TextUtil.resolveUrl(base, "../up.wml"));
        assertEquals("http://other/x", TextUtil.resolveUrl(base, "http://other/x"));
    }

    @Test
    public void codesAddressesAndAttributeText() throws Exception {
        // The emoji is one surrogate pair, which comes out as four UTF-8 bytes, each escaped.
        assertEquals("%F0%9F%98%80", HtmlUrlCodec.urlEncode("\uD83D\uDE00"));
        // `%C3%A9` is a two-byte UTF-8 sequence that decodes to é, and the malformed escape `%ZZ`
        // is kept literally instead of failing.
        assertEquals("\u00e9%ZZ", HtmlUrlCodec.urlDecode("%C3%A9%ZZ"));
        // line breaks in an attribute value are dropped, a CR becomes a space
        byte[] text = "a\r\n\n&amp;b c\n\nd\n&lt;e".getBytes("UTF-8");
        // Trace: `\r` becomes a space, the lone `\n`s vanish, `&amp;` gives `&` and `&lt;` gives
        // `<`, so `c\n\nd` closes up to `cd`.
        assertEquals("a &b cd<e", HtmlUrlCodec.decodeEntitiesToString(text, "UTF-8", 0, text.length));
    }

    @Test
    public void splitsAddressesWithoutAPath() {
        String[] s = TextUtil.splitUrl("https://h:8443?q=1");
        // With no path in the address, the path part defaults to `/` and the file part is empty;
        // the query keeps its leading `?`.
        assertEquals("h|8443|/||?q=1", s[0] + "|" + s[1] + "|" + s[2] + "|" + s[3] + "|" + s[4]);
        s = TextUtil.splitUrl("a/b.wml?x=1");
        // A relative address has an empty host; the directory keeps its trailing slash, apart from
        // the file name.
        assertEquals("|a/|b.wml|?x=1", s[0] + "|" + s[2] + "|" + s[3] + "|" + s[4]);
    }

    @Test
    public void historyKeepsTenEntriesAndDropsForwardOnANewPage() {
        NavigationHistory h = new NavigationHistory();
        // Twelve pushes into a ten-entry history evict the two oldest, so index 0 holds `h/2`.
        for (int i = 0; i < 12; i++)
            h.push(new Token("http://h/" + i));
        assertEquals(10, h.getSize());
        assertEquals("http://h/2", h.getUrlAt(0));
        assertTrue(h.back());
        assertTrue(h.back());
        assertEquals(10, h.getDepth());
        // After two steps back, pushing drops the two forward entries (`h/10`, `h/11`) and adds
        // one: 10 − 2 + 1 = 9.
        h.push(new Token("http://h/new"));
        assertEquals(9, h.getSize());
        assertEquals(9, h.getDepth());
        assertTrue(NavigationHistory.wasVisited("http://h/", "new"));
        assertTrue(h.back());
        h.clear();
        // After `clear`, there is nothing to go forward to.
        assertFalse(h.forward());
    }

    @Test
    public void decodesABinaryWmlDeck() throws Exception {
        byte[] wbxml = Files.readAllBytes(new File("stubs/site/page.wmlc").toPath());
        WmlDecoder d = new WmlDecoder();
        OutputBuffer out = new OutputBuffer();
        d.setWriter(out);
        // The decoded bytes are read as UTF-8, and the decoder writes attribute values in square
        // brackets, as the `href` check shows.
        String wml = new String(d.decode(new ByteArrayInputStream(wbxml)), "UTF-8");
        assertTrue(wml, wml.indexOf("<card") >= 0);
        assertTrue(wml, wml.indexOf("This WMLC deck came as binary WBXML.") >= 0);
        assertTrue(wml, wml.indexOf("href=[page.html]") >= 0);
    }

    @Test
    public void decodesVariablesInValuesEntitiesAndUtf8AfterAFailedDeck() throws Exception {
        WmlDecoder d = new WmlDecoder();
        d.setWriter(new OutputBuffer());
        try {
            // This truncated deck must throw; the same decoder is then reused below, so a failed
            // decode must leave no state that spoils the next one.
            d.decode(new ByteArrayInputStream(new byte[] {3, 4, 0x6A, 0, 0x7F, 0x60}));
            throw new AssertionError("an unclosed deck decodes");
        } catch (Exception expected) {
        }
        // card title "Caf\u00e9" in UTF-8, text "a", entity 160, "b<&", input name=n value="v=$(n)" optional=true
        byte[] deck = {3, 4, 0x6A, 0, 0x7F, (byte) 0xE7, 0x36, 3, 'C', 'a', 'f', (byte) 0xC3, (byte) 0xA9, 0, 1,
                0x60, 3, 'a', 0, 2, (byte) 0x81, 0x20, 3, 'b', '<', '&', 0,
                (byte) 0xAF, 0x21, 3, 'n', 0, 0x4D, 3, 'v', '=', 0, 0x40, 'n', 0, 0x29, 1, 1, 1, 1};
        // Entity 160 comes out as a numeric reference and the text's `<` and `&` are escaped, but
        // `$(n)` in the value is kept as written.
        assertEquals("<wml><card title=[Caf\u00e9]><p>a&#160;b&lt;&amp;<input name=[n] value=[v=$(n)] optional=[true]></input></p></card></wml>",
                new String(d.decode(new ByteArrayInputStream(deck)), "UTF-8"));
    }
}
