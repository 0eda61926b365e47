package it.mic.terremoto.utile;

import org.xml.sax.SAXException;

/**
 * Interrompe il parsing quando si è letto il numero massimo di eventi.
 */
public class SAXExceptionMaxNumeroEventi extends SAXException {

    public SAXExceptionMaxNumeroEventi() {
        super("Raggiunto il numero massimo di eventi");
    }
}
