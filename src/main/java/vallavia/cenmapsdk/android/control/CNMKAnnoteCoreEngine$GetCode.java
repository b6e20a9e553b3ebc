/*
 * Parses a semicolon-separated list of rectangular areas, each given as "code,lat,lon,lat,lon",
 * into holders kept in mcodeArea. It then finds which rectangle contains a point, stores that
 * area's code in the engine's static adcode and queues a TitleCheckTask.
 */
package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class CNMKAnnoteCoreEngine$GetCode {
    public final List mcodeArea;

    final CNMKAnnoteCoreEngine engine;

    public CNMKAnnoteCoreEngine$GetCode(CNMKAnnoteCoreEngine engine) {
        this.engine = engine;
        this.mcodeArea = new ArrayList();
    }

    final void parseAreas(String content) {
        String[] areas = content.split(";");
        int i = 0;

        while (i < areas.length) {
            String[] options = areas[i].split(",");
            AnnoteHolder area = new AnnoteHolder(this);

            area.adcode = Integer.valueOf(options[0]);
            area.startPoint = new GeoPoint(Double.valueOf(options[1]), Double.valueOf(options[2]));
            area.endPoint = new GeoPoint(Double.valueOf(options[3]), Double.valueOf(options[4]));

            mcodeArea.add(area);

            ++i;
        }
    }

    public void getCurAdcode(GeoPoint p) {
        int i = 0;

        while (i < mcodeArea.size()) {
            AnnoteHolder area = (AnnoteHolder) mcodeArea.get(i);

            // The bounds are strict, so a point lying on an edge matches nothing. When rectangles
            // overlap, the last match in list order wins, and with no match adcode keeps its
            // earlier value.
            if (p.lat > area.startPoint.lat && p.lat < area.endPoint.lat && p.lon > area.startPoint.lon && p.lon < area.endPoint.lon) {
                CNMKAnnoteCoreEngine.adcode = String.valueOf(area.adcode);
            }

            ++i;
        }

        CNMKAnnoteCoreEngine.manager.getTaskQueue().addTask(new TitleCheckTask(this.engine));
    }
}
