/*
 * Dispatches each request in answer by path prefix to a checker that returns null when the path or
 * query is off its layout, which becomes a 404 with no body, and builds every body afresh per
 * request. Binary bodies are little-endian, written with le16, le32 and ascii. snapshot does not
 * group roads itself: it rebuilds dtmtDat and walks that area table, so its road order and slot
 * counts always follow the table. dtmTile projects each road with worldPixel, cuts it to the tile
 * through clip in tileLines, and leaves out areas with no road on the tile.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Local stand-in for the map tile, layer tile, DTM traffic and location offset grid servers the
 * SDK calls (the real ones can't be had here). Every answer is computed from the request and
 * stubs/data/roads.txt; a bad request gets 404. Images are plain generated ones, one look per
 * layer (RGB values chosen to survive the SDK's RGB_565 / ARGB_4444 bitmaps unchanged; JPEG may
 * move a channel by a few units):
 * <ul>
 * <li>/map/zh/ base map PNG: fill #EFF3D6 (light green-beige), 1px border #BDC79C.</li>
 * <li>/map/en/ base map PNG: fill #D6EBF7 (light blue), 1px border #8CAECE.</li>
 * <li>/traffic/ PNG, transparent; opaque #EE2222 (red) where |x - y| &lt;= 7 (diagonal band).</li>
 * <li>/pass/ PNG, transparent; opaque #8800AA (purple) on rows 200..215.</li>
 * <li>/hot?level=z&amp;tileX=x&amp;tileY=y PNG, transparent; opaque #FF8800 (orange) disc of
 * radius 20 around (192, 64).</li>
 * <li>/gps/{z}/{dirs}/{K}.jpg JPEG, solid #294D52 (dark slate), K = x + y*2^20 + z*2^40.</li>
 * <li>/dtm/{area}/?format=bin traffic snapshot and /dtmt/{z}/{x}/{z}-{x}-{y}.dtmt road geometry
 * (z 10..17), both little-endian, laid out as DtmTileCache reads them (see snapshot, dtmTile).</li>
 * <li>/grid/{gridKey}: 64 records of 20 bytes, corners shifted by the public WGS-84 -&gt; GCJ-02
 * formula (see grid).</li>
 * </ul>
 * The asset src/main/assets/dtmt.dat is dtmtDat(new File("stubs/data")); after editing roads.txt
 * write it again, e.g. with jshell: Files.write(Path.of("src/main/assets/dtmt.dat"),
 * localserver.TileAnswers.dtmtDat(new File("stubs/data"))).
 */
public class TileAnswers {
	static final int ZH_FILL = 0xEFF3D6, ZH_BORDER = 0xBDC79C, EN_FILL = 0xD6EBF7, EN_BORDER = 0x8CAECE;
	static final int TRAFFIC = 0xEE2222, PASS = 0x8800AA, HOT = 0xFF8800, GPS = 0x294D52;
	/** Tile pixels kept around a DTM tile when clipping roads, so wide strokes still reach its edge. */
	static final int MARGIN = 16;

	/**
	 * Answers the request when path is one of the tile paths and returns true; returns false for
	 * any other path.
	 */
	static boolean answer(HttpExchange ex, String path, String query, File dataDir) throws IOException {
		byte[] body;
		String type = "image/png";
		if (path.startsWith("/map/zh/") || path.startsWith("/map/en/"))
			body = folderTile(path.substring(8)) == null ? null : image(path.charAt(5) == 'z' ? 0 : 1, "png");
		else if (path.startsWith("/traffic/"))
			body = folderTile(path.substring(9)) == null ? null : image(2, "png");
		else if (path.startsWith("/pass/"))
			body = folderTile(path.substring(6)) == null ? null : image(3, "png");
		else if (path.equals("/hot"))
			body = hotTile(query) == null ? null : image(4, "png");
		else if (path.startsWith("/gps/")) {
			type = "image/jpeg";
			body = gpsTile(path.substring(5)) ? image(5, "jpg") : null;
		} else if (path.startsWith("/dtm/")) {
			type = "application/octet-stream";
			body = snapshot(path.substring(5), query, dataDir);
		} else if (path.startsWith("/dtmt/")) {
			type = "application/octet-stream";
			body = dtmTile(path.substring(6), roads(dataDir));
		} else if (path.startsWith("/grid/")) {
			type = "application/octet-stream";
			body = grid(path.substring(6));
		} else
			return false;
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return true;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		return true;
	}

	/** Layer 0 zh, 1 en, 2 traffic, 3 pass, 4 hot, 5 gps; see the class comment for each look. */
	static byte[] image(int layer, String format) throws IOException {
		boolean clear = layer >= 2 && layer <= 4;
		BufferedImage img = new BufferedImage(256, 256, clear ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 256; x++) {
				boolean edge = x == 0 || y == 0 || x == 255 || y == 255;
				int c;
				switch (layer) {
				case 0: c = edge ? ZH_BORDER : ZH_FILL; break;
				case 1: c = edge ? EN_BORDER : EN_FILL; break;
				case 2: c = Math.abs(x - y) <= 7 ? 0xFF000000 | TRAFFIC : 0; break;
				case 3: c = y >= 200 && y <= 215 ? 0xFF000000 | PASS : 0; break;
				case 4: c = (x - 192) * (x - 192) + (y - 64) * (y - 64) <= 400 ? 0xFF000000 | HOT : 0; break;
				default: c = GPS; break;
				}
				img.setRGB(x, y, c);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/** A non-negative decimal of at most 9 digits, else -1. */
	static int num(String s) {
		if (s == null || s.isEmpty() || s.length() > 9)
			return -1;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9')
				return -1;
		return Integer.parseInt(s);
	}

	/** Parses "z-x-y" + ext for zoom z; returns {z, x, y} or null when out of range. */
	static int[] zxy(String name, int z, String ext) {
		if (!name.endsWith(ext))
			return null;
		String[] p = name.substring(0, name.length() - ext.length()).split("-", -1);
		if (p.length != 3 || num(p[0]) != z)
			return null;
		int x = num(p[1]), y = num(p[2]);
		return x < 0 || y < 0 || x >= 1 << z || y >= 1 << z ? null : new int[] {z, x, y};
	}

	/** "z/z-x-y.png" for z &lt;= 6, else "z/R{y/2^(z-5)}/C{x/2^(z-5)}/z-x-y.png". */
	static int[] folderTile(String rest) {
		String[] s = rest.split("/", -1);
		int z = num(s[0]);
		if (z < 0 || z > 20 || s.length != (z <= 6 ? 2 : 4))
			return null;
		int[] t = zxy(s[s.length - 1], z, ".png");
		if (t == null || z > 6 && (!s[1].equals("R" + (t[2] >> (z - 5))) || !s[2].equals("C" + (t[1] >> (z - 5)))))
			return null;
		return t;
	}

	/** "level=z&tileX=x&tileY=y" in any order. */
	static int[] hotTile(String query) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		for (String kv : (query == null ? "" : query).split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				q.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		int z = num(q.get("level"));
		return z < 0 || z > 20 ? null : zxy(z + "-" + q.get("tileX") + "-" + q.get("tileY"), z, "");
	}

	/** Reads K from the last segment and checks the rest of the path is the one the SDK builds for it. */
	static boolean gpsTile(String rest) {
		String last = rest.substring(rest.lastIndexOf('/') + 1);
		if (!last.endsWith(".jpg") || last.length() > 20)
			return false;
		long k;
		try {
			k = Long.parseLong(last.substring(0, last.length() - 4));
		} catch (NumberFormatException e) {
			return false;
		}
		int z = (int) (k >> 40), x = (int) (k & 0xfffff), y = (int) (k >> 20 & 0xfffff);
		if (k < 0 || z > 20 || x >= 1 << z || y >= 1 << z)
			return false;
		// the directory levels, four bits of the tile position each, as the SDK's vector engine names them
		int levels = (int) Math.ceil((z - 3.0) / 4.0);
		double prevDiv = 0;
		int tx = 0, ty = 0;
		StringBuilder p = new StringBuilder().append(z).append('/');
		for (int step = 0; step < levels; step++) {
			double div = 1 << 4 * (levels - step);
			tx = (int) Math.floor((x - prevDiv * tx) / div);
			ty = (int) Math.floor((y - prevDiv * ty) / div);
			p.append(String.format("%02d%02d/", tx, ty));
			prevDiv = div;
		}
		return rest.equals(p.append(k).append(".jpg").toString());
	}

	/** One line of roads.txt. */
	static class Road {
		int id;
		String area;
		int state;
		double[] lon;
		double[] lat;
	}

	/** Lines "id|area|name|state|lon,lat lon,lat ..."; blank lines and lines starting with # are skipped. */
	static List<Road> roads(File dataDir) throws IOException {
		List<Road> roads = new ArrayList<Road>();
		for (String line : Files.readAllLines(new File(dataDir, "roads.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			String[] pts = f[4].trim().split("\\s+");
			Road r = new Road();
			r.id = Integer.parseInt(f[0].trim());
			r.area = f[1].trim();
			r.state = Integer.parseInt(f[3].trim());
			r.lon = new double[pts.length];
			r.lat = new double[pts.length];
			for (int i = 0; i < pts.length; i++) {
				r.lon[i] = Double.parseDouble(pts[i].split(",")[0]);
				r.lat[i] = Double.parseDouble(pts[i].split(",")[1]);
			}
			roads.add(r);
		}
		return roads;
	}

	/** Roads grouped by their 4-character area key, in file order. */
	static Map<String, List<Road>> areas(List<Road> roads) {
		Map<String, List<Road>> areas = new LinkedHashMap<String, List<Road>>();
		for (Road r : roads) {
			if (!areas.containsKey(r.area))
				areas.put(r.area, new ArrayList<Road>());
			areas.get(r.area).add(r);
		}
		return areas;
	}

	static void le16(ByteArrayOutputStream o, int v) {
		o.write(v);
		o.write(v >> 8);
	}

	static void le32(ByteArrayOutputStream o, int v) {
		le16(o, v);
		le16(o, v >> 16);
	}

	static void ascii(ByteArrayOutputStream o, String s, int len) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < len; i++)
			o.write(i < b.length ? b[i] : 0);
	}

	/**
	 * The asset dtmt.dat: a 94-byte header (short version 1, then an ASCII note padded with zeros),
	 * a short area count, then per area: 4-byte key, bounds as ints min lon, min lat, max lon, max
	 * lat in 1/460800 degree (roads' box plus 0.002 degree), 32 zero bytes, a short road count, and
	 * per road: int id, short slot count 1, the slot short (level &lt;&lt; 12 | address) = 0.
	 */
	public static byte[] dtmtDat(File dataDir) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le16(o, 1);
		ascii(o, "local stand-in: DTM road table made from stubs/data/roads.txt by localserver.TileAnswers", 92);
		Map<String, List<Road>> areas = areas(roads(dataDir));
		le16(o, areas.size());
		for (Map.Entry<String, List<Road>> a : areas.entrySet()) {
			ascii(o, a.getKey(), 4);
			double[] b = {180, 90, -180, -90};
			for (Road r : a.getValue()) {
				for (int i = 0; i < r.lon.length; i++) {
					b[0] = Math.min(b[0], r.lon[i]);
					b[1] = Math.min(b[1], r.lat[i]);
					b[2] = Math.max(b[2], r.lon[i]);
					b[3] = Math.max(b[3], r.lat[i]);
				}
			}
			for (int i = 0; i < 4; i++)
				le32(o, (int) Math.round((b[i] + (i < 2 ? -0.002 : 0.002)) * 460800));
			ascii(o, "", 32);
			le16(o, a.getValue().size());
			for (Road r : a.getValue()) {
				le32(o, r.id);
				le16(o, 1);
				le16(o, 0);
			}
		}
		return o.toByteArray();
	}

	/**
	 * "{area}/" with query format=bin. Walks the area's table in dtmtDat and answers a 174-byte
	 * header (4-byte area key, "yyyyMMddHHmmss", short road count, zeros), then per road: int id
	 * and its slots' states (2 bits each, four per byte, low bits first) in slots/4 + 1 bytes, the
	 * state being the road's state in roads.txt (0 none, 1 free, 2 slow, 3 jammed).
	 */
	static byte[] snapshot(String rest, String query, File dataDir) throws IOException {
		if (!"format=bin".equals(query) || rest.length() != 5 || rest.charAt(4) != '/')
			return null;
		String key = rest.substring(0, 4);
		List<Road> roads = roads(dataDir);
		ByteBuffer d = ByteBuffer.wrap(dtmtDat(dataDir)).order(ByteOrder.LITTLE_ENDIAN);
		d.position(94);
		int areas = d.getShort();
		for (int a = 0; a < areas; a++) {
			byte[] k = new byte[4];
			d.get(k);
			d.position(d.position() + 48);
			int count = d.getShort();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ascii(o, key + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), 18);
			le16(o, count);
			ascii(o, "", 154);
			for (int i = 0; i < count; i++) {
				int id = d.getInt(), slots = d.getShort() & 0xffff;
				d.position(d.position() + 2 * slots);
				int state = 0;
				for (Road r : roads)
					if (r.id == id && r.area.equals(key))
						state = r.state & 3;
				le32(o, id);
				byte[] states = new byte[slots / 4 + 1];
				for (int j = 0; j < slots; j++)
					states[j / 4] |= state << j % 4 * 2;
				o.write(states, 0, states.length);
			}
			if (key.equals(new String(k, StandardCharsets.US_ASCII)))
				return o.toByteArray();
		}
		return null;
	}

	/** The SDK's world pixel of a point at zoom z (its own constants), y growing south. */
	static double[] worldPixel(double lon, double lat, int z) {
		double f = 256 * Math.pow(2, z - 1) / 3.1415926, la = 0.017453293 * lat;
		return new double[] {f * (0.017453293 * lon + 3.1415926), f * (3.1415926 - 0.5 * Math.log((1 + Math.sin(la)) / (1 - Math.sin(la))))};
	}

	/** Liang-Barsky clip of a-b to the tile plus MARGIN; returns {x0, y0, x1, y1, t1} or null. */
	static double[] clip(double[] a, double[] b) {
		double t0 = 0, t1 = 1, dx = b[0] - a[0], dy = b[1] - a[1];
		double[] p = {-dx, dx, -dy, dy};
		double[] q = {a[0] + MARGIN, 256 + MARGIN - a[0], a[1] + MARGIN, 256 + MARGIN - a[1]};
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0)
					return null;
			} else if (p[i] < 0)
				t0 = Math.max(t0, q[i] / p[i]);
			else
				t1 = Math.min(t1, q[i] / p[i]);
		}
		return t0 > t1 ? null : new double[] {a[0] + t0 * dx, a[1] + t0 * dy, a[0] + t1 * dx, a[1] + t1 * dy, t1};
	}

	/** The road's polyline in tile pixels, cut into the runs that lie on the tile. */
	static List<List<Integer>> tileLines(Road r, int z, int tx, int ty) {
		List<List<Integer>> lines = new ArrayList<List<Integer>>();
		List<Integer> cur = null;
		double[] prev = null;
		for (int i = 0; i < r.lon.length; i++) {
			double[] p = worldPixel(r.lon[i], r.lat[i], z);
			p[0] -= 256.0 * tx;
			p[1] -= 256.0 * ty;
			double[] c = prev == null ? null : clip(prev, p);
			if (c != null) {
				if (cur == null) {
					cur = new ArrayList<Integer>();
					lines.add(cur);
					cur.add((int) Math.round(c[0]));
					cur.add((int) Math.round(c[1]));
				}
				cur.add((int) Math.round(c[2]));
				cur.add((int) Math.round(c[3]));
			}
			// a run ends where the road leaves the tile
			if (c == null || c[4] < 1)
				cur = null;
			prev = p;
		}
		return lines;
	}

	/**
	 * "z/x/z-x-y.dtmt", z 10..17: short area count, then per area with a road on the tile: 4-byte
	 * key, short road count, per road: int id, short region count 1, and the region: short slot
	 * (level &lt;&lt; 12 | address) = 0, byte width code 1, byte type code 0, short sub types 0,
	 * short line count, per line: short point count and short x, short y per point in tile pixels
	 * (0..255 on the tile, top-left origin, clipped MARGIN pixels outside it).
	 */
	static byte[] dtmTile(String rest, List<Road> roads) throws IOException {
		String[] s = rest.split("/", -1);
		int z = num(s[0]);
		if (s.length != 3 || z < 10 || z > 17)
			return null;
		int[] t = zxy(s[2], z, ".dtmt");
		if (t == null || !s[1].equals(String.valueOf(t[1])))
			return null;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int count = 0;
		for (Map.Entry<String, List<Road>> a : areas(roads).entrySet()) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			int n = 0;
			for (Road r : a.getValue()) {
				List<List<Integer>> lines = tileLines(r, z, t[1], t[2]);
				if (lines.isEmpty())
					continue;
				n++;
				le32(o, r.id);
				le16(o, 1);
				le16(o, 0);
				o.write(1);
				o.write(0);
				le16(o, 0);
				le16(o, lines.size());
				for (List<Integer> line : lines) {
					le16(o, line.size() / 2);
					for (int v : line)
						le16(o, v);
				}
			}
			if (n > 0) {
				count++;
				ascii(body, a.getKey(), 4);
				le16(body, n);
				o.writeTo(body);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le16(out, count);
		body.writeTo(out);
		return out.toByteArray();
	}

	/** The public WGS-84 to GCJ-02 formula; points outside China are returned as they are. */
	public static double[] wgsToGcj(double lon, double lat) {
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271)
			return new double[] {lon, lat};
		double a = 6378245.0, ee = 0.00669342162296594323, pi = Math.PI, x = lon - 105, y = lat - 35;
		double wave = (20 * Math.sin(6 * x * pi) + 20 * Math.sin(2 * x * pi)) * 2 / 3;
		double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + wave
				+ (20 * Math.sin(y * pi) + 40 * Math.sin(y / 3 * pi)) * 2 / 3
				+ (160 * Math.sin(y / 12 * pi) + 320 * Math.sin(y * pi / 30)) * 2 / 3;
		double dLon = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + wave
				+ (20 * Math.sin(x * pi) + 40 * Math.sin(x / 3 * pi)) * 2 / 3
				+ (150 * Math.sin(x / 12 * pi) + 300 * Math.sin(x / 30 * pi)) * 2 / 3;
		double rad = lat / 180 * pi, magic = 1 - ee * Math.sin(rad) * Math.sin(rad), sqrt = Math.sqrt(magic);
		dLat = dLat * 180 / (a * (1 - ee) / (magic * sqrt) * pi);
		dLon = dLon * 180 / (a / sqrt * Math.cos(rad) * pi);
		return new double[] {lon + dLon, lat + dLat};
	}

	/** Shifted corner (x2, y2) of the 8x8 grid of key cell (c, r, x1, y1), in degrees * 1e6. */
	static int[] corner(int c, int r, int x1, int y1, int x2, int y2) {
		double[] g = wgsToGcj(180 - c + (x1 + x2 / 8.0) / 8, (135 - r + (y1 + y2 / 8.0) / 8) / 1.5);
		return new int[] {(int) Math.round(g[0] * 1e6), (int) Math.round(g[1] * 1e6)};
	}

	/**
	 * gridKey = x1 + 10*y1 + 100*c + 100000*r names the cell of lon 180-c + x1/8 .. +1/8 and
	 * lat*1.5 135-r + y1/8 .. +1/8. The answer is 1280 bytes: for row y2 0..7 (north-going), column
	 * x2 0..7: int X00, int Y00 (shifted lon, lat * 1e6 of corner (x2, y2)), then short dX, dY to the
	 * corners (x2+1, y2), (x2+1, y2+1) and (x2, y2+1), as CNMKLocationMgr.changePos blends them.
	 */
	static byte[] grid(String rest) {
		int key = num(rest);
		int x1 = key % 10, y1 = key / 10 % 10, c = key / 100 % 1000, r = key / 100000;
		if (key < 0 || x1 > 7 || y1 > 7 || c > 360 || r > 270)
			return null;
		ByteBuffer b = ByteBuffer.allocate(1280).order(ByteOrder.LITTLE_ENDIAN);
		for (int y2 = 0; y2 < 8; y2++) {
			for (int x2 = 0; x2 < 8; x2++) {
				int[] p = corner(c, r, x1, y1, x2, y2);
				b.putInt(p[0]).putInt(p[1]);
				int[][] others = {corner(c, r, x1, y1, x2 + 1, y2), corner(c, r, x1, y1, x2 + 1, y2 + 1), corner(c, r, x1, y1, x2, y2 + 1)};
				for (int[] q : others)
					b.putShort((short) (q[0] - p[0])).putShort((short) (q[1] - p[1]));
			}
		}
		return b.array();
	}
}
