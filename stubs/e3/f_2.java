// Stand-in for the obfuscated KmlLayer e3.f_2 (maps utility library not available): reads the KML of a raw
// resource with an XmlPullParser, keeps the point list of each <coordinates> element, and is added to or
// removed from the stand-in map i1.c_2, which keeps its layers.
package e3;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class f_2 {
    private i1.c_2 map;
    private final ArrayList<List<LatLng>> geometries = new ArrayList<>();

    public f_2(i1.c_2 map, int resourceId, Context context) throws XmlPullParserException, IOException {
        this.map = map;

        InputStream stream = context.getResources().openRawResource(resourceId);

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "coordinates".equals(parser.getName())) {
                    // Tuple "lon,lat[,alt]" separate da spazi
                    ArrayList<LatLng> points = new ArrayList<>();

                    for (String tuple : parser.nextText().trim().split("\\s+")) {
                        if (!tuple.isEmpty()) {
                            String[] values = tuple.split(",");
                            points.add(new LatLng(Double.parseDouble(values[1]), Double.parseDouble(values[0])));
                        }
                    }

                    geometries.add(points);
                }
            }
        } finally {
            stream.close();
        }
    }

    public List<List<LatLng>> getGeometries() {
        return geometries;
    }

    /** isLayerOnMap */
    public boolean b() {
        return map.getLayers().contains(this);
    }

    /** removeLayerFromMap */
    public void c() {
        map.removeLayer(this);
    }

    /** setMap: un livello mostrato passa alla nuova mappa */
    public void d(i1.c_2 newMap) {
        boolean shown = b();
        c();
        map = newMap;

        if (shown) {
            f();
        }
    }

    /** addLayerToMap */
    public void f() {
        map.addLayer(this);
    }
}
