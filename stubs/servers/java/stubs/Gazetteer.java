// Replacement for the outside maps service's place data (geocoding, autocomplete, fares), run on this machine: a small gazetteer file.
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Real New Zealand places with their coordinates, read from gazetteer.csv in the stub data
 * directory (lines "name,lat,lng"; the name may hold commas; # starts a note).
 */
public final class Gazetteer {
	private static Map<String, double[]> places;

	private Gazetteer() { }

	/** The places in file order, name to {lat, lng}. */
	public static synchronized Map<String, double[]> places() {
		if (places == null) {
			Map<String, double[]> read = new LinkedHashMap<>();
			try {
				for (String line : Files.readAllLines(StubServers.dataFile("gazetteer.csv").toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) continue;
					int lng = line.lastIndexOf(','), lat = line.lastIndexOf(',', lng - 1);
					read.put(line.substring(0, lat).trim(), new double[] {
							Double.parseDouble(line.substring(lat + 1, lng).trim()), Double.parseDouble(line.substring(lng + 1).trim()) });
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			places = Collections.unmodifiableMap(read);
		}
		return places;
	}

	/**
	 * The coordinates {lat, lng} of an address, or null when no place fits. Case and extra spaces
	 * do not count. Tried in turn, each over the places in file order: the name equals the address;
	 * the name starts with it ("Auckland Airport"); the address starts with the name (the name
	 * with more detail after it); the name contains it ("Ponsonby").
	 */
	public static double[] locate(String address) {
		Map.Entry<String, double[]> place = find(address);
		return place == null ? null : place.getValue().clone();
	}

	/** The name of the place that locate() finds for the address, or null. */
	public static String name(String address) {
		Map.Entry<String, double[]> place = find(address);
		return place == null ? null : place.getKey();
	}

	private static Map.Entry<String, double[]> find(String address) {
		String a = normal(address);
		if (a.isEmpty()) return null;
		for (int rule = 0; rule < 4; rule++) {
			for (Map.Entry<String, double[]> place : places().entrySet()) {
				String n = normal(place.getKey());
				if (rule == 0 ? n.equals(a) : rule == 1 ? n.startsWith(a) : rule == 2 ? a.startsWith(n) : n.contains(a)) {
					return place;
				}
			}
		}
		return null;
	}

	/** Autocomplete: the names (file order, at most 5) holding every word of the input, any case. */
	public static List<String> matching(String input) {
		List<String> names = new ArrayList<>();
		String[] words = normal(input).split("[ ,]+");
		if (words.length == 1 && words[0].isEmpty()) return names;
		for (String name : places().keySet()) {
			String n = normal(name);
			boolean all = true;
			for (String word : words) all &= n.contains(word);
			if (all && names.size() < 5) names.add(name);
		}
		return names;
	}

	/** Great-circle distance in metres. */
	public static double haversine(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String normal(String s) {
		return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}
}
