/*
 * Holds the area records read from a config string as PassQuery objects in mcodeArea; the engine
 * creates it and calls parseCodeAreas once while setting up its cache directory.
 */
package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class CNMKIsPassEngine$GetCode
{
	final CNMKIsPassEngine engine;
	public final List mcodeArea;

	public CNMKIsPassEngine$GetCode(CNMKIsPassEngine engine)
	{
		this.engine = engine;
		this.mcodeArea = new ArrayList();
	}

	// Entries are separated by ';', fields by ',': adcode, then two corner points.
	final void parseCodeAreas(String config)
	{
		String[] configArr = config.split(";");
		for (int i = 0; i < configArr.length; i++) {
			String[] pointStr = configArr[i].split(",");
			PassQuery pass = new PassQuery(this);

			// An entry with fewer than five fields or a non-numeric field throws here, leaving the
			// earlier entries already added.
			pass.adcode = Integer.valueOf(pointStr[0]);
            pass.startPoint = new GeoPoint(Double.valueOf(pointStr[1]).doubleValue(), Double.valueOf(pointStr[2]).doubleValue());
            pass.endPoint = new GeoPoint(Double.valueOf(pointStr[3]).doubleValue(), Double.valueOf(pointStr[4]).doubleValue());

            this.mcodeArea.add(pass);
		}
	}

	public void getCurAdcode(GeoPoint geo)
	{
	}
}
