/*
 * answer() claims only its four path prefixes and returns false otherwise, so LocalServer can fall
 * back to 404. Within those prefixes, a query that fails to parse gets 400, an unknown /gis/
 * operation 404, and a null route or place body 400. The data lists are filled in the constructor
 * and only read afterwards; each search builds and sorts its own result list. service() dispatches
 * on the text after /gis/. The POI searches share filterPois and poiPage, while the admin,
 * geocoding and reverse searches share areaAt and inArea, which lets an adcode, once its trailing
 * 00 pairs are cut, cover its sub-areas.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the search, route and place servers the SDK calls; it is no part of the SDK. It
 * answers the requests that CNMKSearchMgr and the control/ tasks build, each reply computed from
 * the request and the data files in stubs/data (pois.txt, categories.txt, admins.txt, and the
 * road names in roads.txt when that file is there):
 * <ul>
 * <li>/service/IPV6LBS_{time}/gis/{path}.xml?{query}: the searches, as compact XML under
 * &lt;response&gt; with statusCode 120000; a request that lacks its point or key gets statusCode
 * 120001 and an errorMsg. No match gives a result with nothing in it.</li>
 * <li>/route/?&amp;bypass=... (new driving route), /walk/?&amp;coordsequence=... (walking route):
 * &lt;retinfo&gt;; /place/?...&amp;query=... (new POI search): place-search XML with BD-09
 * coordinates. These parsers only check the HTTP status, so a bad request gets 400.</li>
 * </ul>
 * Coordinates in the data are map (GCJ-02) degrees; coordinate/encryption shifts WGS-84 points
 * with the formula the offset grid uses (TileAnswers.wgsToGcj). A route is the path start, vias,
 * end, one segment per leg, with great-circle distances, compass directions, the turn at each
 * leg's end and durations at a fixed speed per mode.
 */
class SearchAnswers {
	static final String OK = "120000", BAD = "120001";
	static final double UNIT = 460800.0; // route coordinates: degrees times 460800
	static final double DRIVE_KMH = 40.0, WALK_KMH = 5.0, FUEL_L_PER_KM = 0.08;

	/** id, name, address, phone, type code, adcode, lon, lat */
	final List<String[]> pois;
	/** code, name, English name, level */
	final List<String[]> categories;
	/** adcode, name, English name, parent, phone prefix, centre lon, lat, bounds */
	final List<String[]> admins;
	/** name, English name (roads.txt has only one name, used for both), then lon, lat pairs */
	final List<String[]> roads = new ArrayList<String[]>();

	SearchAnswers(File dataDir) throws IOException {
		pois = read(new File(dataDir, "pois.txt"));
		categories = read(new File(dataDir, "categories.txt"));
		admins = read(new File(dataDir, "admins.txt"));
		File roadFile = new File(dataDir, "roads.txt");
		if (roadFile.isFile()) {
			// id|area|name|state|lon,lat lon,lat ... (TileAnswers reads the same file)
			for (String[] r : read(roadFile)) {
				String pts = r[4].trim().replaceAll("\\s+", ",");
				roads.add((r[2] + "," + r[2] + "," + pts).split(","));
			}
		}
	}

	/** Lines split at '|', '#' lines and blank lines skipped. */
	static List<String[]> read(File f) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				rows.add(line.split("\\|", -1));
			}
		}
		return rows;
	}

	/** Answers a search, route or place path; false for any other path. */
	boolean answer(HttpExchange ex, String path, String rawQuery) throws IOException {
		if (!path.startsWith("/service/") && !path.startsWith("/route/") && !path.startsWith("/walk/")
				&& !path.startsWith("/place/")) {
			return false;
		}
		String body = null;
		try {
			Map<String, String> q = params(rawQuery);
			if (path.startsWith("/service/") && path.indexOf("/gis/") > 0) {
				body = service(path.substring(path.indexOf("/gis/") + 5), q);
			} else if (path.startsWith("/route/")) {
				body = route(points(q.get("bypass"), 3), q, false);
			} else if (path.startsWith("/walk/")) {
				body = route(points(q.get("coordsequence"), 2), q, true);
			} else if (path.startsWith("/place/")) {
				body = place(q);
			}
		} catch (RuntimeException e) { // a number or an escape that does not parse
			LocalServer.send(ex, 400, "text/plain", "bad request: " + e);
			return true;
		}
		if (body == null) {
			LocalServer.send(ex, path.startsWith("/service/") ? 404 : 400, "text/plain", "no such search or bad request");
		} else {
			LocalServer.send(ex, 200, "text/xml", body);
		}
		return true;
	}

	static Map<String, String> params(String rawQuery) {
		Map<String, String> q = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	/** The /gis/ searches; null for an unknown path. */
	String service(String op, Map<String, String> q) {
		if (op.equals("keyquery.xml")) {
			return q.containsKey("key") ? poiPage(filterPois(q, null), q) : error("key missing");
		} else if (op.equals("keyquery/surround.xml")) {
			double[] c = point(q, "centerlon", "centerlat");
			if (c == null) {
				return error("centre missing");
			}
			List<String[]> found = filterPois(q, c);
			if (num(q, "seq", 0) == 0) {
				sortByDistance(found, c);
			}
			return poiPage(found, q);
		} else if (op.equals("keyquery/bbox.xml")) {
			double[] a = point(q, "lon1", "lat1"), b = point(q, "lon2", "lat2");
			if (a == null || b == null) {
				return error("rectangle missing");
			}
			List<String[]> found = new ArrayList<String[]>();
			for (String[] p : filterPois(q, null)) {
				if (between(lon(p), a[0], b[0]) && between(lat(p), a[1], b[1])) {
					found.add(p);
				}
			}
			return poiPage(found, q);
		} else if (op.equals("keyquery/idquery.xml")) {
			if (!q.containsKey("id")) {
				return error("id missing");
			}
			List<String[]> found = new ArrayList<String[]>();
			for (String[] p : pois) {
				if (("," + q.get("id") + ",").contains("," + p[0] + ",") && inArea(p[5], q.get("adcode"))) {
					found.add(p);
				}
			}
			return poiPage(found, q);
		} else if (op.equals("reversegeocoding/poiaround.xml")) {
			return around(q);
		} else if (op.equals("metadataquery/poitype.xml")) {
			StringBuilder sb = new StringBuilder("<result>");
			int level = num(q, "level", 0);
			for (String[] c : categories) {
				if (level == 0 || Integer.parseInt(c[3]) == level) {
					sb.append("<poiType>").append(tag("typeCode", c[0])).append(tag("typeName", c[1]))
							.append(tag("typeEnName", c[2])).append(tag("level", c[3])).append("</poiType>");
				}
			}
			return ok(sb.append("</result>"));
		} else if (op.equals("metadataquery/adcode.xml")) {
			return cities(q);
		} else if (op.startsWith("reversegeocoding/adminby")) {
			return adminAreas(op.substring(24), q);
		} else if (op.equals("geocodingquery/geo.xml")) {
			return geocoding(q);
		} else if (op.equals("reversegeocoding.xml")) {
			return reverseGeocoding(q);
		} else if (op.equals("coordinate/encryption.xml")) {
			if (q.get("point") == null || q.get("point").trim().length() == 0) {
				return error("point missing");
			}
			// Each point is "lat lon", the order the request uses and the parser reads back.
			StringBuilder sb = new StringBuilder();
			for (String pt : q.get("point").split(",")) {
				String[] ll = pt.trim().split("\\s+");
				double[] g = TileAnswers.wgsToGcj(Double.parseDouble(ll[1]), Double.parseDouble(ll[0]));
				sb.append(sb.length() > 0 ? "," : "").append(fmt(g[1])).append(' ').append(fmt(g[0]));
			}
			return ok(new StringBuilder("<result>").append(tag("point", sb.toString())).append("</result>"));
		} else if (op.equals("routequery/routequery.xml")) {
			return oldRoute(points(q.get("point"), 3), q);
		}
		return null;
	}

	// ---------------------------------------------------------------- POI searches

	/** POIs matching key, adcode, datatype and type, within the circle around c when c is set. */
	List<String[]> filterPois(Map<String, String> q, double[] c) {
		List<String[]> found = new ArrayList<String[]>();
		String type = q.get("type");
		if (type != null && !type.contains("poi") && !type.contains("all")) {
			return found; // the data holds POIs only
		}
		String key = q.get("key");
		int radius = num(q, "radius", 500), inRadius = num(q, "inradius", 0);
		for (String[] p : pois) {
			if (key != null && !contains(p[1], key) && !contains(p[2], key)) {
				continue;
			}
			if (!inArea(p[5], q.get("adcode")) || !inCategory(p[4], q.get("datatype"))) {
				continue;
			}
			if (c != null) {
				double d = distance(c[0], c[1], lon(p), lat(p));
				if (d > radius || d < inRadius) {
					continue;
				}
			}
			found.add(p);
		}
		return found;
	}

	/**
	 * One page of POIs. The reply's pageNumber holds the count of POIs on this page, which is what
	 * PoiSearchHandler reads it as.
	 */
	String poiPage(List<String[]> found, Map<String, String> q) {
		int size = Math.max(1, num(q, "pageCount", 10)), page = Math.max(1, num(q, "pageNumber", 1));
		int from = Math.min(found.size(), (page - 1) * size), to = Math.min(found.size(), from + size);
		StringBuilder sb = new StringBuilder("<result>").append(tag("pageCount", "" + size))
				.append(tag("pageNumber", "" + (to - from))).append(tag("totalCount", "" + found.size()));
		for (String[] p : found.subList(from, to)) {
			sb.append("<searchElement>").append(tag("id", p[0])).append(tag("pid", "")).append(tag("name", p[1]))
					.append(tag("adcode", p[5])).append(tag("resultType", "poi")).append(tag("dataType", p[4]))
					.append(coordinate(lon(p), lat(p))).append(tag("address", p[2])).append(tag("tel", p[3]))
					.append(tag("apttype", "0")).append("</searchElement>");
		}
		return ok(sb.append("</result>"));
	}

	/** POIs (and roads when asked) around a point, nearest first, with distance and bearing. */
	String around(Map<String, String> q) {
		double[] c = point(q, "lon", "lat");
		if (c == null) {
			return error("point missing");
		}
		int radius = num(q, "radius", 1000), count = num(q, "count", 10);
		String type = q.containsKey("type") ? q.get("type") : "poi";
		List<String[]> found = new ArrayList<String[]>();
		if (type.contains("poi")) {
			for (String[] p : pois) {
				if (distance(c[0], c[1], lon(p), lat(p)) <= radius) {
					found.add(p);
				}
			}
		}
		sortByDistance(found, c);
		StringBuilder sb = new StringBuilder("<result>");
		for (String[] p : found.subList(0, Math.min(count, found.size()))) {
			sb.append("<aroundInfo>").append(tag("id", p[0])).append(tag("type", "poi")).append(tag("name", p[1]))
					.append(tag("distance", "" + Math.round(distance(c[0], c[1], lon(p), lat(p)))))
					.append(tag("mDirection", "" + Math.round(bearing(c[0], c[1], lon(p), lat(p))) % 360))
					.append(tag("address", p[2])).append(tag("tel", p[3])).append(coordinate(lon(p), lat(p)))
					.append("</aroundInfo>");
		}
		if (type.contains("road")) {
			int n = found.size();
			for (String[] r : roads) {
				double[] near = nearestOnRoad(r, c);
				if (near[0] <= radius && n++ < count) {
					sb.append("<aroundInfo>").append(tag("id", "R" + roads.indexOf(r))).append(tag("type", "link"))
							.append(tag("name", r[0])).append(tag("distance", "" + Math.round(near[0])))
							.append(tag("mDirection", "" + Math.round(bearing(c[0], c[1], near[1], near[2])) % 360))
							.append(tag("address", "")).append(tag("tel", ""));
					for (int i = 2; i + 1 < r.length; i += 2) {
						sb.append(coordinate(Double.parseDouble(r[i]), Double.parseDouble(r[i + 1])));
					}
					sb.append("</aroundInfo>");
				}
			}
		}
		return ok(sb.append("</result>"));
	}

	// ---------------------------------------------------------------- admin areas

	String[] admin(String code) {
		for (String[] a : admins) {
			if (a[0].equals(code)) {
				return a;
			}
		}
		return null;
	}

	/** Writes the areas under code (under "0": the provinces) down to depth levels. */
	void subAreas(String code, int depth, StringBuilder sb) {
		for (String[] a : admins) {
			if (depth > 0 && a[3].equals(code)) {
				city(a, sb);
				subAreas(a[0], depth - 1, sb);
			}
		}
	}

	void city(String[] a, StringBuilder sb) {
		sb.append("<city>").append(tag("adcode", a[0])).append(tag("name", a[1])).append(tag("enname", a[2]))
				.append(tag("parentCode", a[3])).append(tag("lon", a[5])).append(tag("lat", a[6])).append("</city>");
	}

	/**
	 * The area asked for first (CityHandler builds its tree from the first entry's parent), then
	 * its sub-areas: recursion 0 gives the next level down, 1 two levels and 2 three. No adcode
	 * asks from the top, the provinces.
	 */
	String cities(Map<String, String> q) {
		String code = q.containsKey("adcode") ? q.get("adcode") : "";
		int depth = num(q, "recursion", 2) + 1;
		StringBuilder sb = new StringBuilder("<result>");
		if (code.length() == 0) {
			subAreas("0", depth, sb);
		} else if (admin(code) != null) {
			city(admin(code), sb);
			subAreas(code, depth, sb);
		}
		return ok(sb.append("</result>"));
	}

	boolean isLeaf(String[] a) {
		for (String[] b : admins) {
			if (b[3].equals(a[0])) {
				return false;
			}
		}
		return true;
	}

	/** The smallest area whose bounds hold the point, or null. */
	String[] areaAt(double lon, double lat) {
		String[] best = null;
		for (String[] a : admins) {
			if (between(lon, dbl(a[7]), dbl(a[9])) && between(lat, dbl(a[8]), dbl(a[10]))
					&& (best == null || size(a) < size(best))) {
				best = a;
			}
		}
		return best;
	}

	/** adminbypoint: the area at the point; adminbycircle / adminbyrect: the districts they touch. */
	String adminAreas(String kind, Map<String, String> q) {
		List<String[]> found = new ArrayList<String[]>();
		if (kind.equals("point.xml")) {
			double[] p = point(q, "lon", "lat");
			if (p == null) {
				return error("point missing");
			}
			if (areaAt(p[0], p[1]) != null) {
				found.add(areaAt(p[0], p[1]));
			}
		} else {
			double[] c = point(q, "cenLon", "cenLat"), lb = point(q, "lbLon", "lbLat"), rt = point(q, "rtLon", "rtLat");
			boolean circle = kind.equals("circle.xml");
			if (circle ? c == null : (lb == null || rt == null)) {
				return error(circle ? "centre missing" : "rectangle missing");
			}
			for (String[] a : admins) {
				if (!isLeaf(a)) {
					continue;
				}
				double x0 = dbl(a[7]), y0 = dbl(a[8]), x1 = dbl(a[9]), y1 = dbl(a[10]);
				if (circle) {
					// nearest point of the bounds to the centre
					double nx = Math.max(x0, Math.min(x1, c[0])), ny = Math.max(y0, Math.min(y1, c[1]));
					if (distance(c[0], c[1], nx, ny) <= num(q, "radius", 1000)) {
						found.add(a);
					}
				} else if (Math.max(x0, Math.min(lb[0], rt[0])) <= Math.min(x1, Math.max(lb[0], rt[0]))
						&& Math.max(y0, Math.min(lb[1], rt[1])) <= Math.min(y1, Math.max(lb[1], rt[1]))) {
					found.add(a);
				}
			}
		}
		if (found.isEmpty()) {
			return ok(new StringBuilder("<result></result>"));
		}
		int name = num(q, "language", 0) == 1 ? 2 : 1;
		StringBuilder sb = new StringBuilder("<result>");
		for (String[] a : found) {
			String province = "", city = "";
			for (String[] b = a; b != null; b = admin(b[3])) {
				if (b[3].equals("0")) {
					province = b[name];
				} else if (admin(b[3]) != null && admin(b[3])[3].equals("0")) {
					city = b[name];
				}
			}
			sb.append("<areainfo>").append(tag("adcode", a[0])).append(tag("areaname", a[name]))
					.append(tag("phoneprefix", a[4])).append(tag("province", province)).append(tag("city", city))
					.append(tag("centerlon", a[5])).append(tag("centerlat", a[6]));
			if (num(q, "geometry", 0) == 1) {
				sb.append("<geometry>").append(coordinate(dbl(a[7]), dbl(a[8]))).append(coordinate(dbl(a[9]), dbl(a[8])))
						.append(coordinate(dbl(a[9]), dbl(a[10]))).append(coordinate(dbl(a[7]), dbl(a[10])))
						.append(coordinate(dbl(a[7]), dbl(a[8]))).append("</geometry>");
			}
			sb.append("</areainfo>");
		}
		return ok(sb.append("</result>"));
	}

	// ---------------------------------------------------------------- geocoding

	/**
	 * POIs whose name or address holds the query (or whose name the query holds), then areas
	 * named in the query, leaving out an area when one of its sub-areas matched too; an area's
	 * address is the names of the areas holding it. adcode, province, city and district narrow
	 * the answer to the areas they name.
	 */
	String geocoding(Map<String, String> q) {
		String s = q.get("querystr");
		if (s == null || s.length() == 0) {
			return error("querystr missing");
		}
		StringBuilder sb = new StringBuilder("<result>");
		for (String[] p : pois) {
			if ((contains(p[1], s) || contains(p[2], s) || s.contains(p[1])) && inNamedArea(p[5], q)) {
				sb.append("<geoPointInfo>").append(tag("name", p[1])).append(tag("address", p[2]))
						.append(tag("adcode", p[5])).append(tag("geotype", "poi")).append(tag("lon", fmt(lon(p))))
						.append(tag("lat", fmt(lat(p)))).append("</geoPointInfo>");
			}
		}
		List<String[]> areas = new ArrayList<String[]>();
		for (String[] a : admins) {
			if ((s.contains(a[1]) || contains(a[1], s) || contains(a[2], s)) && inNamedArea(a[0], q)) {
				areas.add(a);
			}
		}
		for (String[] a : areas) {
			boolean deeper = false;
			for (String[] b : areas) {
				deeper |= b != a && inArea(b[0], a[0]);
			}
			if (!deeper) {
				String address = "";
				for (String[] b = a; b != null; b = admin(b[3])) {
					address = address.startsWith(b[1]) ? address : b[1] + address;
				}
				sb.append("<geoPointInfo>").append(tag("name", a[1])).append(tag("address", address))
						.append(tag("adcode", a[0])).append(tag("geotype", "area")).append(tag("lon", a[5]))
						.append(tag("lat", a[6])).append("</geoPointInfo>");
			}
		}
		return ok(sb.append("</result>"));
	}

	/** adcode by prefix; province, city and district by the name of an area holding adcode. */
	boolean inNamedArea(String adcode, Map<String, String> q) {
		if (!inArea(adcode, q.get("adcode"))) {
			return false;
		}
		for (String k : new String[] { "province", "city", "district" }) {
			if (q.containsKey(k)) {
				boolean named = false;
				for (String[] a = admin(adcode); a != null; a = admin(a[3])) {
					named |= a[1].contains(q.get(k)) || q.get(k).contains(a[1]) || a[2].equalsIgnoreCase(q.get(k));
				}
				if (!named) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The nearest POI within radius and the nearest road within roadradius; distance and type are
	 * those of the POI, or of the road when no POI is that near. adcode is the POI's, else that of
	 * the area at the point.
	 */
	String reverseGeocoding(Map<String, String> q) {
		double[] c = point(q, "lon", "lat");
		if (c == null) {
			return error("point missing");
		}
		String[] area = areaAt(c[0], c[1]);
		int radius = num(q, "radius", 300), roadRadius = num(q, "roadradius", 0);
		roadRadius = roadRadius > 0 ? roadRadius : radius;
		String[] poi = null;
		double poiDist = 0;
		for (String[] p : pois) {
			double d = distance(c[0], c[1], lon(p), lat(p));
			if (d <= radius && (poi == null || d < poiDist)) {
				poi = p;
				poiDist = d;
			}
		}
		String[] road = null;
		double roadDist = 0;
		for (String[] r : roads) {
			double d = nearestOnRoad(r, c)[0];
			if (d <= roadRadius && (road == null || d < roadDist)) {
				road = r;
				roadDist = d;
			}
		}
		if (area == null && poi == null && road == null) {
			return ok(new StringBuilder("<result></result>"));
		}
		int name = num(q, "language", 0) == 1 ? 1 : 0;
		StringBuilder sb = new StringBuilder("<result>").append(tag("id", poi == null ? "" : poi[0]))
				.append(tag("adcode", poi != null ? poi[5] : area != null ? area[0] : ""))
				.append(tag("restName", poi == null ? "" : poi[1])).append(tag("roadName", road == null ? "" : road[name]))
				.append(tag("type", poi != null ? "poi" : road != null ? "road" : ""))
				.append(tag("distance", "" + Math.round(poi != null ? poiDist : roadDist)));
		return ok(sb.append("</result>"));
	}

	// ---------------------------------------------------------------- routes

	/** Points from groups of n numbers (flag,x,y or x,y) in 1/460800 degrees, as {lon, lat}. */
	static List<double[]> points(String list, int n) {
		List<double[]> pts = new ArrayList<double[]>();
		if (list != null) {
			String[] v = list.split(",");
			for (int i = n - 2; i + 1 < v.length; i += n) {
				pts.add(new double[] { Long.parseLong(v[i].trim()) / UNIT, Long.parseLong(v[i + 1].trim()) / UNIT });
			}
		}
		return pts.size() >= 2 ? pts : null;
	}

	/**
	 * One leg per pair of points: {metres, bearing, direction code, action code}. The action is
	 * the turn from this leg's bearing to the next one's; the last leg arrives (38).
	 */
	static double[][] legs(List<double[]> pts) {
		double[][] legs = new double[pts.size() - 1][];
		for (int i = 0; i < legs.length; i++) {
			double[] a = pts.get(i), b = pts.get(i + 1);
			double brg = bearing(a[0], a[1], b[0], b[1]);
			legs[i] = new double[] { distance(a[0], a[1], b[0], b[1]), brg, 1 + Math.round((450 - brg) % 360 / 45) % 8, 38 };
		}
		for (int i = 0; i + 1 < legs.length; i++) {
			double turn = ((legs[i + 1][1] - legs[i][1]) % 360 + 540) % 360 - 180; // right is positive
			double t = Math.abs(turn);
			legs[i][3] = t <= 20 ? 13 : t <= 60 ? (turn > 0 ? 6 : 5) : t <= 135 ? (turn > 0 ? 2 : 1) : (turn > 0 ? 8 : 7);
		}
		return legs;
	}

	/** Chinese and English name of the road nearest the leg's middle, or of no road. */
	String[] roadName(double[] a, double[] b) {
		double[] mid = { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2 };
		String[] best = { "无名道路", "Unnamed Road" };
		double bestDist = 2000;
		for (String[] r : roads) {
			double d = nearestOnRoad(r, mid)[0];
			if (d < bestDist) {
				bestDist = d;
				best = new String[] { r[0], r[1] };
			}
		}
		return best;
	}

	static double total(double[][] legs) {
		double sum = 0;
		for (double[] l : legs) {
			sum += l[0];
		}
		return sum;
	}

	/** min lon, min lat, max lon, max lat in 1/460800 degrees */
	static String envelope(List<double[]> pts) {
		double x0 = 180, y0 = 90, x1 = -180, y1 = -90;
		for (double[] p : pts) {
			x0 = Math.min(x0, p[0]);
			y0 = Math.min(y0, p[1]);
			x1 = Math.max(x1, p[0]);
			y1 = Math.max(y1, p[1]);
		}
		return u(x0) + "," + u(y0) + "," + u(x1) + "," + u(y1);
	}

	/** The driving route of routequery: distances in the request's unit, errorMsg on a bad request. */
	String oldRoute(List<double[]> pts, Map<String, String> q) {
		if (pts == null) {
			return error("point missing");
		}
		String unit = q.containsKey("unit") ? q.get("unit") : "km";
		double per = unit.equalsIgnoreCase("m") ? 1 : 1000;
		double[][] legs = legs(pts);
		double metres = total(legs);
		double[] end = pts.get(pts.size() - 1);
		StringBuilder sb = new StringBuilder("<statusCode>" + OK + "</statusCode>")
				.append(tag("responseID", Long.toHexString(System.currentTimeMillis()))).append("<routeInfo>")
				.append("<distsum unit=\"" + unit + "\">" + fmt(metres / per) + "</distsum>")
				.append("<duration unit=\"min\">" + fmt(metres / 1000 / DRIVE_KMH * 60) + "</duration>")
				.append("<consumption unit=\"L\">" + fmt(metres / 1000 * FUEL_L_PER_KM) + "</consumption>")
				.append(tag("costModel", "" + num(q, "costmodel", 1))).append(tag("roadIndex", "0")).append(tag("toll", "0"))
				.append(tag("traffic", "0")).append(tag("envelope", envelope(pts)))
				.append("<endPoint><string>" + fmt(end[0]) + "</string><string>" + fmt(end[1]) + "</string></endPoint>")
				.append(tag("via1side", "0")).append(tag("via1distance", "" + (pts.size() > 2 ? Math.round(legs[0][0]) : 0)))
				.append(tag("segcnt", "" + legs.length));
		for (int i = 0; i < legs.length; i++) {
			double[] a = pts.get(i), b = pts.get(i + 1);
			String[] road = roadName(a, b);
			sb.append("<segmt><dist unit=\"" + unit + "\">" + fmt(legs[i][0] / per) + "</dist>")
					.append("<roadName><string>1</string>" + tag("string", road[0]) + "<string>2</string>"
							+ tag("string", road[1]) + "</roadName>")
					.append(tag("dir", "" + (int) legs[i][2])).append(tag("action", "" + (int) legs[i][3]))
					.append(tag("addinfo", "0")).append(tag("clistcnt", "2")).append("<clist>")
					.append(tag("string", fmt(a[0]))).append(tag("string", fmt(a[1])))
					.append(tag("string", fmt(b[0]))).append(tag("string", fmt(b[1]))).append("</clist></segmt>");
		}
		return "<response>" + sb.append("</routeInfo></response>");
	}

	/**
	 * The new driving route (bypass) and the walking route (coordsequence) as &lt;retinfo&gt;.
	 * Each segment is one free-flowing link (jamlist 1, linkshpidxlist 0).
	 */
	String route(List<double[]> pts, Map<String, String> q, boolean walk) {
		if (pts == null) {
			return null;
		}
		String unit = walk && num(q, "rpunit", 0) == 1 ? "m" : "km";
		double per = unit.equals("m") ? 1 : 1000, kmh = walk ? WALK_KMH : DRIVE_KMH;
		double[][] legs = legs(pts);
		double metres = total(legs), minutes = metres / 1000 / kmh * 60;
		double[] start = pts.get(0), end = pts.get(pts.size() - 1);
		String departure = q.containsKey("departuretime") ? q.get("departuretime")
				: new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		boolean english = num(q, "language", 1) == 2;
		StringBuilder sb = new StringBuilder("<retinfo><route id=\"0\">")
				.append("<distsum unit=\"" + unit + "\">" + fmt(metres / per) + "</distsum>").append(tag("spx", u(start[0])))
				.append(tag("spy", u(start[1]))).append(tag("epx", u(end[0]))).append(tag("epy", u(end[1])))
				.append("<duration unit=\"min\">" + fmt(minutes) + "</duration>")
				.append("<duration2 unit=\"min\">" + fmt(minutes) + "</duration2>").append(tag("departure", departure))
				.append("<consumption unit=\"L\">" + fmt(walk ? 0 : metres / 1000 * FUEL_L_PER_KM) + "</consumption>")
				.append(tag("traffic", "0")).append(tag("envelope", envelope(pts)))
				.append(tag("via1distance", "" + (pts.size() > 2 ? Math.round(legs[0][0]) : 0))).append(tag("via1side", "0"))
				.append(tag("segcnt", "" + legs.length));
		for (int i = 0; i < legs.length; i++) {
			double[] a = pts.get(i), b = pts.get(i + 1);
			String[] road = roadName(a, b);
			sb.append("<segmt>").append(tag("partid", "" + i))
					.append("<dist unit=\"" + unit + "\">" + fmt(legs[i][0] / per) + "</dist>")
					.append(tag("dir", "" + (int) legs[i][2])).append(tag("action", "" + (int) legs[i][3]))
					.append(tag("addinfo", "0")).append(tag("passinfo", "0")).append(tag("category", "0"))
					.append(tag("lanecntS", "1")).append(tag("lanecntE", "1"))
					.append("<name type=\"1\">" + esc(english ? road[1] : road[0]) + "</name>")
					.append("<name type=\"2\">" + esc(road[1]) + "</name>").append(tag("clistcnt", "2"))
					.append(tag("clist", u(a[0]) + "," + u(a[1]) + "," + u(b[0]) + "," + u(b[1])))
					.append(tag("llist", "")).append(tag("rlist", "")).append(tag("jamlist", "1"))
					.append(tag("linkshpidxlist", "0")).append("</segmt>");
		}
		return sb.append("</route></retinfo>").toString();
	}

	// ---------------------------------------------------------------- new POI search

	/**
	 * Place search: POIs whose name or address holds query, nearest to location first (radius is
	 * not applied: the SDK always sends one fixed location), page_num counting from 1 as the
	 * request's default says (0 is taken as 1), lat/lng in BD-09.
	 */
	String place(Map<String, String> q) {
		String key = q.get("query");
		if (key == null || key.length() == 0) {
			return null;
		}
		List<String[]> found = new ArrayList<String[]>();
		for (String[] p : pois) {
			if (contains(p[1], key) || contains(p[2], key)) {
				found.add(p);
			}
		}
		String loc = q.get("location");
		if (loc != null && loc.contains(",")) {
			String[] ll = loc.split(",");
			sortByDistance(found, new double[] { dbl(ll[1]), dbl(ll[0]) });
		}
		int size = Math.max(1, num(q, "page_size", 10)), page = Math.max(1, num(q, "page_num", 1));
		int from = Math.min(found.size(), (page - 1) * size), to = Math.min(found.size(), from + size);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><PlaceSearchResponse>")
				.append(tag("status", "0")).append(tag("message", "ok")).append(tag("total", "" + found.size()))
				.append("<results>");
		for (String[] p : found.subList(from, to)) {
			double[] bd = bd09(lon(p), lat(p));
			sb.append("<result>").append(tag("name", p[1])).append("<location>").append(tag("lat", fmt(bd[1])))
					.append(tag("lng", fmt(bd[0]))).append("</location>").append(tag("address", p[2]))
					.append(tag("telephone", p[3])).append(tag("uid", p[0])).append("</result>");
		}
		return sb.append("</results></PlaceSearchResponse>").toString();
	}

	// ---------------------------------------------------------------- geometry

	static double distance(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
	}

	/** Initial great-circle bearing, degrees clockwise from north, 0 to 360. */
	static double bearing(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double b = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
				Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
		return (b + 360) % 360;
	}

	/** {metres, lon, lat} of the road vertex or segment point nearest c (flat within a segment). */
	static double[] nearestOnRoad(String[] r, double[] c) {
		double[] best = { Double.MAX_VALUE, 0, 0 };
		for (int i = 2; i + 1 < r.length; i += 2) {
			boolean last = i + 3 >= r.length;
			double ax = dbl(r[i]), ay = dbl(r[i + 1]), bx = last ? ax : dbl(r[i + 2]), by = last ? ay : dbl(r[i + 3]);
			double k = Math.cos(Math.toRadians(c[1])), dx = (bx - ax) * k, dy = by - ay;
			double t = dx == 0 && dy == 0 ? 0 : ((c[0] - ax) * k * dx + (c[1] - ay) * dy) / (dx * dx + dy * dy);
			t = Math.max(0, Math.min(1, t));
			double x = ax + t * (bx - ax), y = ay + t * (by - ay), d = distance(c[0], c[1], x, y);
			if (d < best[0]) {
				best = new double[] { d, x, y };
			}
		}
		return best;
	}

	/** The public GCJ-02 to BD-09 formula (CNMKNewPoiMsg.bd_decrypt is its inverse). */
	static double[] bd09(double lon, double lat) {
		double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * xPi);
		double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * xPi);
		return new double[] { z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006 };
	}

	// ---------------------------------------------------------------- small helpers

	static String ok(StringBuilder result) {
		return "<response><statusCode>" + OK + "</statusCode>" + result + "</response>";
	}

	static String error(String msg) {
		return "<response><statusCode>" + BAD + "</statusCode>" + tag("errorMsg", msg) + "</response>";
	}

	static String tag(String name, String text) {
		return "<" + name + ">" + esc(text) + "</" + name + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String coordinate(double lon, double lat) {
		return "<coordinate>" + tag("string", fmt(lon)) + tag("string", fmt(lat)) + "</coordinate>";
	}

	static String fmt(double v) {
		return String.format(Locale.ROOT, "%.6f", v);
	}

	static String u(double deg) {
		return "" + Math.round(deg * UNIT);
	}

	static double dbl(String s) {
		return Double.parseDouble(s.trim());
	}

	static double lon(String[] p) {
		return dbl(p[6]);
	}

	static double lat(String[] p) {
		return dbl(p[7]);
	}

	static double size(String[] a) {
		return (dbl(a[9]) - dbl(a[7])) * (dbl(a[10]) - dbl(a[8]));
	}

	static boolean between(double v, double a, double b) {
		return v >= Math.min(a, b) && v <= Math.max(a, b);
	}

	static boolean contains(String text, String key) {
		return text.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT));
	}

	/** An area code holds the codes that start with it once its trailing "00" pairs are cut. */
	static boolean inArea(String adcode, String area) {
		if (area == null || area.length() == 0) {
			return true;
		}
		while (area.length() > 2 && area.endsWith("00")) {
			area = area.substring(0, area.length() - 2);
		}
		return adcode.startsWith(area);
	}

	/** A category code holds its sub-categories, whose codes start with it. */
	static boolean inCategory(String type, String codes) {
		if (codes == null || codes.length() == 0) {
			return true;
		}
		for (String c : codes.split(",")) {
			if (type.startsWith(c.trim())) {
				return true;
			}
		}
		return false;
	}

	static double[] point(Map<String, String> q, String lonKey, String latKey) {
		try {
			return new double[] { dbl(q.get(lonKey)), dbl(q.get(latKey)) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	static int num(Map<String, String> q, String key, int dflt) {
		try {
			return Integer.parseInt(q.get(key).trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	static void sortByDistance(List<String[]> list, final double[] c) {
		list.sort((a, b) -> Double.compare(distance(c[0], c[1], lon(a), lat(a)), distance(c[0], c[1], lon(b), lat(b))));
	}
}
