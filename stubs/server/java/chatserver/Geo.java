// Replacement of the chat backend (stub): the countries and departments of the data file
// chatserver/geo.txt, and the localization of a position on them.
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class Geo {

	/** A country or a department; position is null when the file gives none */
	static final class Place {
		final String code;
		final String label;
		final double[] position;
		final List<Place> departments = new ArrayList<>();

		Place(String[] fields) {
			code = fields[0].trim();
			label = fields[1].trim();
			position = fields.length >= 4 ? new double[] { Double.parseDouble(fields[2]), Double.parseDouble(fields[3]) } : null;
		}
	}

	final List<Place> countries = new ArrayList<>();

	/**
	 * Reads the file: a line per country "ISO3;label[;latitude;longitude]", followed by its
	 * departments as indented lines "identifier;label[;latitude;longitude]".
	 */
	static Geo load() throws IOException {
		InputStream in = Geo.class.getClassLoader().getResourceAsStream("chatserver/geo.txt");
		if (in == null) {
			in = Files.newInputStream(Path.of("stubs/server/resources/chatserver/geo.txt"));
		}
		Geo geo = new Geo();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				Place place = new Place(line.split(";"));
				if (Character.isWhitespace(line.charAt(0))) {
					geo.countries.get(geo.countries.size() - 1).departments.add(place);
				} else {
					geo.countries.add(place);
				}
			}
		}
		return geo;
	}

	Place country(String code) {
		return countries.stream().filter(c -> c.code.equalsIgnoreCase(code)).findFirst().orElse(null);
	}

	/**
	 * The country and department nearest to the position: {ISO3, department identifier or null}.
	 * Without a position, the first country of the file.
	 */
	String[] locate(Double latitude, Double longitude) {
		String[] best = { countries.get(0).code, null };
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; latitude != null && longitude != null && i < countries.size(); i++) {
			Place country = countries.get(i);
			List<Place> places = new ArrayList<>(country.departments);
			places.add(country);
			for (Place place : places) {
				if (place.position != null) {
					double distance = distance(latitude, longitude, place.position[0], place.position[1]);
					if (distance < bestDistance) {
						bestDistance = distance;
						best = new String[] { country.code, place == country ? null : place.code };
					}
				}
			}
		}
		return best;
	}

	/** Great-circle distance in metres */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
