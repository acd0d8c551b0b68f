/*
 * Supplies address suggestions to an AutoCompleteTextView. As the user types, the filter sends the
 * text to the Places autocomplete web service on the filter's worker thread. It collects each
 * prediction's description into a list and swaps that list in on the UI thread. An optional
 * progress bar is shown for the length of each request, with its visibility posted back to the UI
 * thread.
 */
package com.privalio.taxipickup.adapters;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedAddressAdapter extends ArrayAdapter<String> implements Filterable
{
    /**
     * The list actually displayed: getCount and getItem read this field rather than the
     * superclass's own storage, so replacing it in publishResults changes what the dropdown shows.
     */
    private ArrayList<String> addresses;
    private String TAG = "SuggestedAddressAdapter";
    private ProgressBar progressBar;
    
    private static final String urlAddress_Suggestions_pre = "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=";
    /**
     * Appended after the encoded input, adding the country and key query parameters.
     */
    private static final String urlAddress_Suggestions_post = "&country=nz&key=YOUR_API_KEY";

    public SuggestedAddressAdapter(Context context, int resourceId,	ArrayList<String> objects)
    {
        super(context, resourceId, objects);
        addresses = objects;
    }

    /**
     * Only this constructor sets a progress bar; with the other one the field stays null and
     * setProgressVisibility does nothing.
     */
    public SuggestedAddressAdapter(Context context, int resourceId,	ArrayList<String> objects, ProgressBar progress)
    {
        super(context, resourceId, objects);
        addresses = objects;
        progressBar = progress;
    }
    
    @Override
    public int getCount() { return addresses.size(); }

    @Override
    public String getItem(int index) { return addresses.get(index); }

    @Override
    public Filter getFilter()
    {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                // For a null constraint, values stays null and count stays 0, so publishResults
                // keeps the old list but still calls notifyDataSetInvalidated.
                if (constraint != null) {
                    // performFiltering runs on the filter's worker thread, so this blocking
                    // network call stays off the UI thread. The list is swapped in by
                    // publishResults, on the UI thread.
                    ArrayList<String> found = autocomplete(constraint.toString());
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint,FilterResults results)
            {
                // Any non-null list replaces the current one, even an empty list, which then has
                // count 0 and invalidates the view.
                if (results != null && results.values != null) {
                    addresses = (ArrayList<String>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
          return filter;
    }

    private ArrayList<String> autocomplete(String input)
    {
        setProgressVisibility(View.VISIBLE);

        ArrayList<String> resultList = new ArrayList<String>();
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();

        try {

            // Encoding keeps spaces and punctuation valid in the query, e.g. "1 Queen St" becomes
            // "1+Queen+St".
            String addressEncoded = URLEncoder.encode(input, "UTF-8");
            URL url = new URL(urlAddress_Suggestions_pre + addressEncoded + urlAddress_Suggestions_post);

            conn = (HttpURLConnection) url.openConnection();

            // No charset is given, so the body is decoded with the platform default charset.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            int read;
            char[] buff = new char[1024];
            // Reads up to 1024 chars at a time until end of stream, appending only the count
            // actually read.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }

        }
        catch (MalformedURLException e) {
            Log.e(TAG, "Error processing API URL", e);
            return resultList;
        }
        catch (IOException e) {
            Log.e(TAG, "Error connecting to API", e);
            return resultList;
        }
        finally
        {
            if (conn != null) {
                conn.disconnect();
            }
            // Hidden here so that the early returns above hide it too.
            setProgressVisibility(View.GONE);
        }

        // Parsing runs after the connection is closed; a body that is not JSON leaves resultList
        // empty.
        try {
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            resultList = parseAddressList(jsonObj);
        }
        catch (JSONException e) { e.printStackTrace(); }

        return resultList;
    }

    /**
     * The filter works on a worker thread, so the bar is changed on the UI thread.
     */
    private void setProgressVisibility(final int visibility)
    {
        if(progressBar != null) {
            progressBar.post(new Runnable() {
                @Override
                public void run() { progressBar.setVisibility(visibility); }
            });
        }
    }

    private ArrayList<String> parseAddressList(JSONObject json_object)
    {
        ArrayList<String> addressList = new ArrayList<>();

        try {
            // A missing predictions array gives an empty list. A prediction without a description
            // stops the loop, but keeps the entries already added.
            JSONArray address_list = json_object.getJSONArray("predictions");

            for (int i = 0; i < address_list.length(); i++) {
                JSONObject address = address_list.getJSONObject(i);
                addressList.add(address.getString("description"));
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException");
            e.printStackTrace();
        }
        return addressList;
    }

    private class Address
    {
        private String textual;
        private Location loc;

        private Address(String address, Location newLoc)
        {
            textual = address;
            loc = newLoc;
        }

        public String getTextual()
        {
            return textual;
        }

        public Location getLocation()
        {
            return loc;
        }
    }
}
