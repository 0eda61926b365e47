/*
 * Checks RSS reading and Article clean-up only through their results: an in-memory feed goes
 * through a plain SAX XMLReader into ArticleRssHandler, while the other tests set dates,
 * descriptions and content on Article directly. The static AppSettings.useLocalTime decides how
 * times are rendered.
 */
package news;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import app.form.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    private static String item(String title, String more) {
        return "<item><title>" + title + "</title><link>http://q.example/" + title + "</link>" + more + "</item>";
    }

    @Test
    public void feedSkipsRepeatedTitlesStopsAtTwentyAndPicksAuthorAndImage() throws Exception {
        StringBuilder rss = new StringBuilder("<rss xmlns:dc=\"d\" xmlns:media=\"m\" xmlns:content=\"c\"><channel><title>Canale</title>");
        // The name in parentheses, not the address, is expected as the date line. The video
        // enclosure and the foto.jpg text are both passed over for the img in the content, and
        // that image's query string is dropped.
        rss.append(item("a", "<author>red@q.example (Nome Cognome)</author><enclosure url=\"http://q.example/v.mp4\" type=\"video/mp4\"/>"
                + "<content:encoded><![CDATA[<p>foto.jpg e</p><img src=\"http://q.example/a.jpg?w=1\">]]></content:encoded>"));
        // This item has both an image enclosure and a thumbnail, and the thumbnail is the expected
        // image.
        rss.append(item("b", "<dc:creator>Redazione</dc:creator><enclosure url=\"http://q.example/e.jpg\"/><media:thumbnail url=\"http://q.example/t.jpg\"/>"));
        rss.append(item("b", ""));
        // There are 23 items in all: a, b, the repeat of b, and n0 to n19. Dropping the repeat and
        // stopping at 20 leaves a, b and n0 to n17, so index 19 is n17.
        for (int i = 0; i < 20; i++)
            rss.append(item("n" + i, ""));
        rss.append("</channel></rss>");

        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        ArticleRssHandler handler = new ArticleRssHandler();
        reader.setContentHandler(handler);
        // A SAXException that ends the parse early is swallowed, so the articles gathered up to
        // that point are still checked.
        try {
            reader.parse(new InputSource(new StringReader(rss.toString())));
        } catch (SAXException stop) {
        }
        List<Article> articles = handler.getArticles();
        assertEquals(20, articles.size());
        assertEquals("a", articles.get(0).getTitle());
        assertEquals("Nome Cognome", articles.get(0).getDateLine());
        assertEquals("http://q.example/a.jpg", articles.get(0).getImageUrl());
        assertEquals("b", articles.get(1).getTitle());
        assertEquals("Redazione", articles.get(1).getDateLine());
        assertEquals("http://q.example/t.jpg", articles.get(1).getImageUrl());
        assertEquals("n17", articles.get(19).getTitle());
    }

    @Test
    public void pubDateAcceptsEachFormat() {
        // Each pair is a pubDate and its expected UTC date line, and an empty expectation means
        // the input is not parsed, leaving only the author. The second case has no offset and is
        // read as two hours ahead of UTC, so 10:00 becomes 08:00.
        String[][] cases = {
                {"Wed, 01 May 2024 10:00:00 +0000", "01/05/2024 10:00:00 UTC"},
                {"Wed, 01 May 2024 10:00:00", "01/05/2024 08:00:00 UTC"},
                {"01 mag 2024 10:00:00 +0200", "01/05/2024 08:00:00 UTC"},
                {"2024-05-01T10:00:00Z", "01/05/2024 10:00:00 UTC"},
                {"01/05/2024 10.00.00+0200", "01/05/2024 08:00:00 UTC"},
                {"1 maggio 2024", ""},
        };
        // With false, times are converted to UTC and get a UTC suffix.
        AppSettings.useLocalTime = false;
        for (String[] c : cases) {
            Article article = new Article();
            article.setAuthor("Anna");
            article.setPubDate(c[0]);
            assertEquals(c[0], c[1].isEmpty() ? "Anna" : c[1] + ", Anna", article.getDateLine());
        }
        // without an offset, in the device's time zone
        AppSettings.useLocalTime = true;
        Article article = new Article();
        article.setPubDate("2024-05-01T10:00:00");
        // The time stays 10:00 and gets no zone suffix.
        assertEquals("01/05/2024 10:00:00", article.getDate());
    }

    @Test
    public void shortDescriptionFallsBackToContent() {
        Article article = new Article();
        // The doubly escaped ampersand yields a single &, and the script body is removed along
        // with the tags.
        article.setDescription("<p>Ciao &amp;amp; <script>x()</script><b>mondo</b></p>", false, false);
        assertEquals("Ciao & mondo", article.getDescription());
        // A description this short gives way to the text of the content once content is set.
        article.setDescription("Breve", false, false);
        article.setContent("<![CDATA[<p>Un contenuto lungo</p><img src=\"i.jpg\">]]>");
        assertEquals("Un contenuto lungo", article.getDescription());
        // The CDATA wrapper is removed and the img gains an inline style that bounds its width.
        assertEquals("<p>Un contenuto lungo</p><img style=\"display:block;max-width:100%;height:auto\" src=\"i.jpg\">", article.getContent());
        // a marked image closed by a plain bracket goes, and the text after it stays
        article.setContent("<p>A</p><img id=\"no-script-hide\" src=\"a.jpg\"><p>Testo</p><br/>");
        // Two br tags take the place of the marked image.
        assertEquals("<p>A</p><br><br><p>Testo</p><br/>", article.getContent());
        // the content first, then a short description
        article = new Article();
        article.setContent("<p>Un contenuto lungo</p>");
        article.setDescription("", false, false);
        assertEquals("Un contenuto lungo", article.getDescription());
    }
}
