/*
 * Turns RSS items into Article objects while a SAX parser walks the feed. startElement resets the
 * text buffer and starts a new Article at each item, characters collects text, and endElement
 * hands that text to the matching setter. When an item closes, it is skipped if its title repeats
 * the last kept item's. Otherwise it takes its link as guid and an image from its content when
 * those are missing, and is appended to the list. Once 20 items are kept, parsing stops with a
 * SAXException, so the caller must catch it and still read getArticles.
 */
package news;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ArticleRssHandler extends DefaultHandler {
    private final List<Article> articles;
    /**
     * Elements before the first item, such as a channel title or link, go into a throwaway Article
     * made in the constructor and replaced at the first item.
     */
    private Article currentArticle;
    private int itemCount;
    /**
     * Reset at each start tag, so an end tag reads only the text since the most recent start tag.
     */
    private StringBuffer readBuffer;
    private String lastTitle;

    public List<Article> getArticles() {
        return this.articles;
    }

    public ArticleRssHandler() {
        Article article = new Article();
        this.currentArticle = article;
        this.articles = new ArrayList<>();
        this.itemCount = 0;
        this.readBuffer = new StringBuffer();
        this.lastTitle = "";
    }

    @Override // org.xml.sax.helpers.DefaultHandler, org.xml.sax.ContentHandler
    public void characters(char[] chars, int offset, int length) {
        this.readBuffer.append(new String(chars, offset, length));
    }

    @Override // org.xml.sax.helpers.DefaultHandler, org.xml.sax.ContentHandler
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Matching uses localName, so prefixed elements such as dc:creator or content:encoded
        // match on their local part; this needs a namespace-aware parser.
        if (localName.equalsIgnoreCase("title")) {
            // Only the first title inside an item is kept.
            if (this.currentArticle.getTitle().isEmpty()) {
                this.currentArticle.setTitle(this.readBuffer.toString());
            }
        } else if (localName.equalsIgnoreCase("description")) {
            this.currentArticle.setDescription(this.readBuffer.toString(), false, false);
        } else if (localName.equalsIgnoreCase("pubdate")) {
            this.currentArticle.setPubDate(this.readBuffer.toString());
        } else if (localName.equalsIgnoreCase("guid")) {
            this.currentArticle.setGuid(this.readBuffer.toString());
        } else if (localName.equalsIgnoreCase("creator")) {
            this.currentArticle.setAuthor(this.readBuffer.toString());
        } else if (localName.equalsIgnoreCase("author")) {
            this.currentArticle.setAuthor(this.readBuffer.toString());
        } else if (localName.equalsIgnoreCase("encoded")) {
            this.currentArticle.setContent(this.readBuffer.toString());
        } else if (localName.equalsIgnoreCase("link")) {
            this.currentArticle.setLink(this.readBuffer.toString());
        } else if (localName.equalsIgnoreCase("category")) {
            if (this.currentArticle.getCategory().length() == 0) {
                this.currentArticle.setCategory(this.readBuffer.toString());
            }
        }
        if (localName.equalsIgnoreCase("item")) {
            // Skips an item with the same title as the previous one
            if (this.currentArticle.getTitle().equals(this.lastTitle)) {
                return;
            }
            if (this.currentArticle.getGuid() == null) {
                Article article = this.currentArticle;
                article.setGuid(article.getLink());
            }
            String imageUrl = this.currentArticle.getImageUrl();
            String foundUrl = "";
            boolean found = false;
            // Without an image, takes the first .jpg src found in the content
            if (imageUrl.equals("") && this.currentArticle.getContent().length() > 0) {
                String content = this.currentArticle.getContent();
                int from = 0;
                try {
                    while (true) {
                        int ix = content.indexOf(".jpg", from);
                        // No further ".jpg" ends the loop with found still false, so no image is
                        // set.
                        if (ix <= 0) {
                            foundUrl = content;
                            break;
                        }
                        from = ix + 4;
                        // The extension must be followed by a closing quote or a query string.
                        // E.g. src="pic/a.jpg?w=1": from points at "?", the last src=" before it
                        // is found, and the substring runs from just after it to the end of
                        // ".jpg", giving "pic/a.jpg".
                        if (content.charAt(from) == '"' || content.charAt(from) == '?') {
                            int srcIx = content.lastIndexOf("src=\"", ix);
                            if (srcIx > 0 && ix > srcIx) {
                                srcIx += 5;
                                foundUrl = content.substring(srcIx, from);
                                found = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // An exception, such as charAt past the end when content ends in ".jpg", also
                // leaves found false.
                if (found) {
                    this.currentArticle.setImageUrl(foundUrl);
                }
            }
            this.articles.add(this.currentArticle);
            this.lastTitle = this.currentArticle.getTitle();
            this.currentArticle = new Article();
            // Stops parsing after 20 items
            if (++this.itemCount >= 20) {
                throw new SAXException();
            }
        }
    }

    @Override // org.xml.sax.helpers.DefaultHandler, org.xml.sax.ContentHandler
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        this.readBuffer = new StringBuffer();
        if (localName.equalsIgnoreCase("item")) {
            // Each item gets a fresh Article, so a skipped duplicate never carries over into the
            // next item.
            this.currentArticle = new Article();
        } else if (localName.equalsIgnoreCase("enclosure")) {
            String type = atts.getValue("type");
            // An enclosure without a type, or with a non-video type, is taken as the image. A
            // later enclosure or thumbnail overwrites an earlier one.
            if (type == null || !type.contains("video")) {
                this.currentArticle.setImageUrl(atts.getValue("url"));
            }
        } else if (localName.equalsIgnoreCase("thumbnail")) {
            this.currentArticle.setImageUrl(atts.getValue("url"));
        }
    }
}
