/*
 * Holds one news item read from a feed and normalizes each field as it is set. HTML is stripped or
 * rewritten, wrapper text is trimmed from author, guid and category, and dates are parsed against
 * several patterns and re-formatted through DateFormats. A parser calls the setters in feed order,
 * so description and content each fall back on the other when the description ends up under 10
 * characters, whichever of the two arrives first. Getters return the stored strings, with title,
 * description and content turned from null into "". Being Serializable lets a whole item travel in
 * a Bundle.
 */
package news;

import android.os.Build;
import android.text.Html;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import app.form.AppSettings;

import app.util.AppLog;
import app.util.DateFormats;

public class Article implements Serializable {
    /**
     * The date formats are shared by every instance, and setPubDate sets the time zone of two of
     * them before it parses with them.
     */
    private static final SimpleDateFormat italianFormat;
    private static final SimpleDateFormat isoLocalFormat;
    private static final SimpleDateFormat isoUtcFormat;
    private static final SimpleDateFormat italianRfcFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.ITALY);
    private static final SimpleDateFormat rfc822UsFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private static final SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    private String title = "";
    private String description = "";
    private String date = "";
    private String author = "";
    private String link = "";
    private String guid;
    private String category = "";
    private String content = "";
    private String imageUrl = "";

    static {
        // The ISO UTC pattern quotes Z as a literal, so it reads no offset; it only gives UTC
        // because setPubDate sets its time zone to UTC before parsing.
        Locale locale = Locale.ITALY;
        isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
        isoLocalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
        italianFormat = new SimpleDateFormat("dd/MM/yyyy HH.mm.ssZ", locale);
    }

    /**
     * Removes the CDATA markers but keeps the text they wrap, e.g. "<![CDATA[News]]>" becomes
     * "News".
     */
    private String stripCdata(String str) {
        return str.replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "");
    }

    /**
     * Turns each run of spaces, tabs or newlines into one space, so a category split over lines
     * reads as one line.
     */
    private String collapseWhitespace(String str) {
        return str.replaceAll("\\s+", " ");
    }

    public String getCategory() {
        return this.category;
    }

    public String getDescription() {
        String str = this.description;
        return str == null ? "" : str;
    }

    public String getContent() {
        String str = this.content;
        return str == null ? "" : str;
    }

    public String getGuid() {
        String str = this.guid;
        if (str == null) {
            return null;
        }
        return str.replaceAll("'", "");
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getLink() {
        return this.link;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Builds the line shown under a title. A date with a non-empty author gives "date, author",
     * and a date alone gives the date. With no date it gives the author, e.g. date "" and author
     * "Editor" give "Editor", or "" when the author is null.
     */
    public String getDateLine() {
        String dateLine;
        if (this.date.length() > 0) {
            dateLine = this.date;
            if (this.author != null) {
                dateLine = this.date;
                if (this.author.length() > 0) {
                    dateLine = this.date + ", " + this.author;
                }
            }
        } else {
            dateLine = this.date;
            if (this.author != null) {
                dateLine = this.author;
            }
        }
        return dateLine;
    }

    public String getTitle() {
        return this.title == null ? "" : this.title;
    }

    public void setAuthor(String author) {
        // Keeps only the part in parentheses, e.g. "mail (Name)"
        int ix1 = author.indexOf("(");
        // The "(" must be past index 0 and at least one character must lie between it and the last
        // ")", so "(Name)" and "x ()" are stored whole.
        if (ix1 > 0) {
            int ix2 = author.lastIndexOf(")");
            if (ix2 > 0 && (ix1 = ix1 + 1) < ix2) {
                this.author = author.substring(ix1, ix2);
                return;
            }
        }
        this.author = author;
    }

    public void setCategory(String category) {
        // CDATA markers are dropped before whitespace is collapsed, so spacing left where they
        // stood is merged too.
        this.category = collapseWhitespace(stripCdata(category));
    }

    /**
     * Reduces description HTML to plain text. With onlyIfLarger the current value is replaced only
     * by text of 10 or more characters. Without it the text is always stored, and text under 10
     * characters triggers one pass over content with onlyIfLarger set, so the recursion stops
     * there.
     */
    public void setDescription(String description, boolean stripUrl, boolean onlyIfLarger) {
        if (description == null) {
            description = "";
        }
        // Decoding &amp; first lets double-escaped entities such as "&amp;quot;" be decoded by
        // fromHtml below.
        String cleaned = description.replaceAll("&amp;", "&");
        try {
            // Script blocks go first so their code is not left behind as text once the tag markers
            // are stripped.
            cleaned = cleaned.replaceAll("<script.*?/script>", "");
        } catch (Exception e) {
        }
        if (stripUrl) {
            try {
                // Anchors are removed together with their link text.
                cleaned = cleaned.replaceAll("<a.*?/a>", "");
            } catch (Exception e2) {
            }
        }
        try {
            // Strips every remaining tag; Html.fromHtml then decodes the entities left in the
            // text.
            cleaned = cleaned.replaceAll("<.+?\\>", "");
        } catch (Exception e3) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cleaned = Html.fromHtml(cleaned, 0).toString().trim();
            } else {
                cleaned = Html.fromHtml(cleaned).toString().trim();
            }
        } catch (Exception e4) {
        }
        String text = "";
        if (cleaned != null) {
            text = cleaned;
        }
        if (onlyIfLarger) {
            if (text.length() >= 10) {
                this.description = text;
            }
        } else {
            this.description = text;
            if (text.length() < 10 && this.content != null) {
                setDescription(this.content, false, true);
            }
        }
    }

    public void setContent(String content) {
        if (content == null) {
            content = "";
        }
        boolean removedImages = false;
        // Links that target _blank are retargeted to _self so they open in the same view.
        this.content = stripCdata(content).replaceAll("&amp;", "&").replaceAll("_blank", "_self");
        // Replaces each <img> tag marked id="no-script-hide" with line breaks
        while (true) {
            int ix = this.content.indexOf("id=\"no-script-hide\"");
            if (ix > 0) {
                int endIx = 0;
                if (ix < 0 || (endIx = this.content.indexOf(">", ix)) < 0) {
                    break;
                }
                // totIx is just past the closing ">", so the replaced span runs from "<img " to
                // the end of that tag.
                int totIx = endIx + 1;
                int imgIx = this.content.substring(0, ix).lastIndexOf("<img ");
                if (imgIx >= 0) {
                    String str = this.content;
                    // replace swaps every copy of that exact tag text, and the loop then searches
                    // again for the next marked tag.
                    this.content = str.replace(str.substring(imgIx, totIx), "<br><br>");
                    removedImages = true;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        if (removedImages) {
            // Only when at least one marked image was replaced are the noscript tags themselves
            // dropped, keeping the markup they contained.
            this.content = this.content.replaceAll("<noscript>", "").replaceAll("</noscript>", "");
        }
        // Inline styles are renamed to old-style so they no longer apply. This must run before the
        // next step, or the style added to each img would be renamed too.
        this.content = this.content.replaceAll(" style=\"", " old-style=\"");
        // Each image is made block-level and scaled down to the page width with its aspect ratio
        // kept.
        String replace = this.content.replaceAll("<img ", "<img style=\"display:block;max-width:100%;height:auto\" ");
        this.content = replace;
        if (replace == null) {
            this.content = "";
        }
        String str2 = this.description;
        if (str2 != null && str2.length() < 10) {
            setDescription(this.content, false, true);
        }
    }

    public void setGuid(String guid) {
        if (guid == null) {
            this.guid = null;
        } else {
            this.guid = guid.replaceAll("'", "");
        }
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLink(String link) {
        // An empty link leaves the previous value, which starts as "".
        if (link.length() > 0) {
            this.link = link;
        }
    }

    // Tries each known date format in turn until one parses
    public synchronized void setPubDate(String pubDate) {
        String strPubDate = "";
        if (pubDate != null) {
            try {
                // The pattern with an offset is tried first. The zoneless pattern below would also
                // accept such a string, parsing its leading part and dropping the offset.
                strPubDate = DateFormats.formatDateTime(rfc822UsFormat.parse(pubDate), AppSettings.useLocalTime);
            } catch (ParseException e) {
            }
            if (strPubDate.equals("")) {
                strPubDate = "";
                try {
                    // Strings without an offset are read as Europe/Rome local time.
                    rfc822Format.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
                    strPubDate = DateFormats.formatDateTime(rfc822Format.parse(pubDate), AppSettings.useLocalTime);
                } catch (ParseException e2) {
                }
            }
            if (strPubDate.equals("")) {
                strPubDate = "";
                try {
                    // This pattern has no weekday and uses Italian month abbreviations.
                    strPubDate = DateFormats.formatDateTime(italianRfcFormat.parse(pubDate), AppSettings.useLocalTime);
                } catch (ParseException e3) {
                }
            }
            if (strPubDate.equals("")) {
                strPubDate = "";
                try {
                    isoUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    strPubDate = DateFormats.formatDateTime(isoUtcFormat.parse(pubDate), AppSettings.useLocalTime);
                } catch (ParseException e4) {
                }
            }
            if (strPubDate.equals("")) {
                strPubDate = "";
                try {
                    strPubDate = DateFormats.formatDateTime(isoLocalFormat.parse(pubDate), AppSettings.useLocalTime);
                } catch (ParseException e5) {
                }
            }
            if (strPubDate.equals("")) {
                try {
                    strPubDate = DateFormats.formatDateTime(italianFormat.parse(pubDate), AppSettings.useLocalTime);
                } catch (ParseException e6) {
                    // An error is reported only when the last pattern also fails, and the date
                    // then ends up "". A null pubDate also stores "".
                    AppLog.reportError("DATE PARSING", "Errore formato data");
                    strPubDate = "";
                }
            }
        }
        if (strPubDate != null) {
            this.date = strPubDate;
        }
    }

    public void setTitle(String title) {
        // Html.fromHtml drops tags and decodes entities, so the stored title is plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.title = Html.fromHtml(title, 0).toString().trim();
        } else {
            this.title = Html.fromHtml(title).toString().trim();
        }
        if (this.title == null) {
            this.title = "";
        }
    }
}
