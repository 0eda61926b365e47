/*
 * Collects earthquake events from a SAX stream: startElement clears the text buffer, characters
 * accumulates text, and endElement copies that text into the matching field of the event being
 * built. When an e element closes, the event is kept only if it passes the app's filter settings.
 * Once the accepted count reaches the limit, the handler throws SAXExceptionMaxNumeroEventi to
 * stop the parse.
 */
package app.adapters;

import android.content.Context;

import app.model.FilterSettings;
import app.form.AppSettings;
import app.weather.Earthquake;
import it.mic.terremoto.utile.SAXExceptionMaxNumeroEventi;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class EventXmlHandler extends DefaultHandler {

    private Earthquake eventoCorrente = new Earthquake();
    /**
     * getEvents returns this very list, so callers receive it and can extend it.
     */
    private final ArrayList<Earthquake> events = new ArrayList<>();
    private int eventCount = 0;
    private StringBuffer buffer = new StringBuffer();
    private Context context = null;
    /**
     * Number of accepted events after which parsing is stopped.
     */
    private int maxEvents = 0;

    public EventXmlHandler(Context context, int iEventiDaLeggere) {
        this.context = context;
        maxEvents = iEventiDaLeggere;
    }

    public ArrayList<Earthquake> getEvents() {
        return events;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // characters can be called several times for one text node, so the pieces are appended
        // rather than assigned.
        buffer.append(new String(ch, start, length));
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXExceptionMaxNumeroEventi {
        // Names are matched ignoring case, and unknown names are skipped.
        if (localName.equalsIgnoreCase("id")) {
            eventoCorrente.setId(buffer.toString());
        } else if (localName.equalsIgnoreCase("luogo")) {
            eventoCorrente.setDescription(buffer.toString());
        } else if (localName.equalsIgnoreCase("luogo_mi")) {
            eventoCorrente.setLocalizedDescription(buffer.toString());
        } else if (localName.equalsIgnoreCase("cc")) {
            eventoCorrente.setCountryFlag(buffer.toString(), context);
        } else if (localName.equalsIgnoreCase("cc_mare")) {
            eventoCorrente.setRegionFlag(buffer.toString(), context);
        } else if (localName.equalsIgnoreCase("luogo_it")) {
            eventoCorrente.setRegion(buffer.toString());
        } else if (localName.equalsIgnoreCase("ora")) {
            eventoCorrente.setDate(buffer.toString());
        } else if (localName.equalsIgnoreCase("pro")) {
            eventoCorrente.setDepth(buffer.toString());
        } else if (localName.equalsIgnoreCase("mag")) {
            eventoCorrente.setMagnitude(buffer.toString());
        } else if (localName.equalsIgnoreCase("tipo")) {
            eventoCorrente.setMagnitudeType(buffer.toString());
        } else if (localName.equalsIgnoreCase("lat")) {
            eventoCorrente.setLatitude(buffer.toString());
        } else if (localName.equalsIgnoreCase("lon")) {
            eventoCorrente.setLongitude(buffer.toString());
        } else if (localName.equalsIgnoreCase("zona")) {
            eventoCorrente.setQuality(buffer.toString());
        } else if (localName.equalsIgnoreCase("modo")) {
            eventoCorrente.setMode(buffer.toString());
        }

        if (localName.equalsIgnoreCase("e")) {
            // An event passes if a code is set and it equals the event's country code at any
            // distance, or its flag code within the distance limit. With no code, it passes if
            // maxQuality is below 99 and the event's quality lies in 0..maxQuality within the
            // limit. A distance of 0 means no limit. For example, with no code and maxQuality 2,
            // quality 1 passes but -1 or 3 does not, and maxQuality 99 rejects every event.
            FilterSettings filterSettings = AppSettings.getFilterSettings();

            //Questo verifica che il quality sia buono ed in caso inserisce l'evento, in modo da rispettare il limite del massimo numero di eventi da elaborare
            if ((!filterSettings.code.isEmpty() && (filterSettings.code.equals(eventoCorrente.getCountryCode()) || (filterSettings.code.equals(eventoCorrente.getFlagCode()) && (filterSettings.distance == 0 || eventoCorrente.getDistanceKm() <= filterSettings.distance))))
                    || (filterSettings.code.isEmpty() && filterSettings.maxQuality < 99
                    && eventoCorrente.getQuality() >= 0 && eventoCorrente.getQuality() <= filterSettings.maxQuality
                    && (filterSettings.distance == 0 || eventoCorrente.getDistanceKm() <= filterSettings.distance))) {
                events.add(eventoCorrente);
                eventoCorrente = new Earthquake();
                eventCount++;
                // The exception comes right after the limiting event is stored, so the list holds
                // exactly maxEvents entries when parsing stops early.
                if (eventCount >= maxEvents)
                    throw new SAXExceptionMaxNumeroEventi();
            }
            // A rejected event is dropped by starting a fresh event for the next e element.
            eventoCorrente = new Earthquake();
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
                             Attributes atts) {
        buffer = new StringBuffer();
    }
}
