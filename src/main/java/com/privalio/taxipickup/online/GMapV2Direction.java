package com.privalio.taxipickup.online;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches a route from the Directions service (XML output) and reads its points for drawing as a
 * line on the map.
 */
public class GMapV2Direction
{
    private static final String TAG = "GMapV2Direction";

    /**
     * Requests the route between the two points. mode is a Directions travel mode such as
     * "driving". Blocks on the network, so it must not run on the main thread. Returns null when
     * the request or the parsing fails.
     */
    public Document getDocument(double fromLat, double fromLng, double toLat, double toLng, String mode)
    {
        String url = "https://maps.googleapis.com/maps/api/directions/xml?origin=" + fromLat + "," + fromLng
                + "&destination=" + toLat + "," + toLng + "&sensor=false&units=metric&mode=" + mode;

        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Directions request failed", e);
            return null;
        }
        finally
        {
            if(conn != null) conn.disconnect();
        }
    }

    /**
     * The route's points in order: the start and end of each step, with a step's start left out
     * when it is where the previous step ended. Empty when doc is null or holds no steps.
     */
    public ArrayList<LatLng> getDirection(Document doc)
    {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        if(doc == null) return points;

        NodeList steps = doc.getElementsByTagName("step");
        for(int i = 0; i < steps.getLength(); i++)
        {
            Element step = (Element) steps.item(i);

            LatLng start = getLocation(step, "start_location");
            if(points.isEmpty() || !points.get(points.size() - 1).equals(start)) points.add(start);
            points.add(getLocation(step, "end_location"));
        }
        return points;
    }

    // Reads <name><lat>..</lat><lng>..</lng></name> inside the step
    private LatLng getLocation(Element step, String name)
    {
        Element location = (Element) step.getElementsByTagName(name).item(0);
        double lat = Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent());
        double lng = Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent());
        return new LatLng(lat, lng);
    }
}
