/*
 * Serves traffic overlay tiles: init reads a static table from the asset file dtmt.dat, in which
 * each named area has bounds and segments made of (level, address) slots, and applyTrafficData
 * fills each slot with a 2-bit state. Tile geometry is parsed from downloaded bytes and saved as
 * files under dtmcache, listed in an index of at most 1024 keys ordered by recent use, and also
 * held in memory in a recency list of at most 24 entries. prepareTiles fills a request map from
 * memory and disk and binds slot states into regions by name, segment index, level and address.
 * drawTile paints those regions into one scratch bitmap and swaps it into the entry. init must run
 * before the other calls, and release writes the index and drops the shared buffers.
 */
package vallavia.cenmapsdk.android.control;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.text.format.Time;

import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.GeoRect;
import vallavia.cenmapsdk.android.MapScale;
import vallavia.cenmapsdk.android.map.CNMKMapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class DtmTileCache {

	/**
	 * Prepended by getCurrentPath to the zoom/x/zoom-x-y path of the current key.
	 */
	static String pathPrefix = "";
	
	/**
	 * CacheEntry objects keyed by their 4-character cacheKey, filled by init; applyTrafficData
	 * writes their slot states, and the bind and visibility methods read them.
	 */
	Map tileInfos;
	/**
	 * Parsed tiles keyed by TileKey, held to at most 24 by putMemoryTile and loadFromDisk, with
	 * their recency kept in memoryKeys.
	 */
	private Map memoryTiles;
	/**
	 * Tiles currently shown; applyTrafficData rebinds states into them, addTile replaces only keys
	 * already present, and the cursor methods walk its keys.
	 */
	Map loadedTiles;
	
	private CNMKMapView mapView;
	/**
	 * Scratch drawing surface; drawTile swaps it with the entry's image, so this field points to a
	 * different Bitmap after each draw.
	 */
	private Bitmap bitmap;
	/**
	 * Shared I/O buffer for asset copying, file reads and the index write; it grows to fit a
	 * larger file and is never shrunk.
	 */
	private byte[] buffer;
	private boolean initialized;
	private String cacheDir;
	/**
	 * drawTile walks this from index 5 down to 0, and a region is drawn at the index whose code
	 * equals its widthCode.
	 */
	private final int[] widthCodes = {0, 1, 2, 3, 4, 5};
	/**
	 * The position of a zoom in this list (0..13) is the scale index used by getStrokeWidth, so
	 * zoom 16 gives 11.
	 */
	private final int[] levelCodes = {5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
	/**
	 * Position 0..6 of a region's typeCode here is the type index in getStrokeWidth; a typeCode
	 * missing from the list yields width 0.
	 */
	private final int[] typeCodes = {0, 1, 2, 3, 4, 6, 8};
	/**
	 * Position 0 is the fallback sub type; getStrokeWidth searches positions 1 and 2 first.
	 */
	private final int[] subTypeCodes = {0, 5, 3};
	/**
	 * Flat table read at widthIdx*588 + passIdx*294 + scaleIdx*21 + typeIdx*3 + subIdx, which
	 * gives 6*2*14*7*3 = 3528 slots; slots never assigned stay 0.
	 */
	private int[] widthTable;
	/**
	 * Keys of tile files on disk, most recently used first; saveIndex persists this order and
	 * evictDiskTile deletes the file of the last key once 1024 are held.
	 */
	private ArrayList diskKeys;
	/**
	 * Recency order of memoryTiles, front most recent; the last key is the one evicted.
	 */
	private ArrayList memoryKeys;
	/**
	 * Cursor over loadedTiles used by resetIterator, nextKey, getCurrentKey, hasBitmap and
	 * getCurrentPath.
	 */
	private Iterator keyIterator;
	private TileKey currentKey;
	
	/**
	 * Fills widthTable, creates the empty maps and lists, and allocates the scratch bitmap at 256
	 * pixels times MapScale.scale per side; the view is kept for updateTilePositions.
	 */
	DtmTileCache(CNMKMapView view) {
		widthTable = new int[3528];
		// Worked index: 232 = 0*588 + 0*294 + 11*21 + 0*3 + 1, which is widthIdx 0, the table half
		// read by drawTile pass 1, zoom 16, type index 0 and sub code 5, giving width 2.
		widthTable[232] = 2; widthTable[233] = 2; widthTable[235] = 2;
		widthTable[236] = 2; widthTable[238] = 2; widthTable[239] = 2;
		widthTable[241] = 2; widthTable[242] = 2; widthTable[244] = 2;
		widthTable[245] = 2; widthTable[247] = 2; widthTable[248] = 2;
		widthTable[250] = 2; widthTable[251] = 2;
		widthTable[253] = 4; widthTable[254] = 4; widthTable[256] = 4;
		widthTable[257] = 4; widthTable[259] = 4; widthTable[260] = 4;
		widthTable[262] = 4; widthTable[263] = 4; widthTable[265] = 4;
		widthTable[266] = 4; widthTable[268] = 4; widthTable[269] = 4;
		widthTable[271] = 4; widthTable[272] = 4; widthTable[274] = 4;
		widthTable[275] = 4; widthTable[277] = 4; widthTable[278] = 4;
		widthTable[280] = 4; widthTable[281] = 4; widthTable[283] = 4;
		widthTable[284] = 4; widthTable[286] = 4; widthTable[287] = 4;
		widthTable[289] = 4; widthTable[290] = 4; widthTable[292] = 4;
		widthTable[293] = 4;
		widthTable[526] = 4; widthTable[527] = 4; widthTable[529] = 4;
		widthTable[530] = 4; widthTable[532] = 4; widthTable[533] = 4;
		widthTable[535] = 4; widthTable[536] = 4; widthTable[538] = 4;
		widthTable[539] = 4; widthTable[541] = 4; widthTable[542] = 4;
		widthTable[544] = 4; widthTable[545] = 4;
		widthTable[547] = 6; widthTable[548] = 6; widthTable[550] = 6;
		widthTable[551] = 6; widthTable[553] = 6; widthTable[554] = 6;
		widthTable[556] = 6; widthTable[557] = 6; widthTable[559] = 6;
		widthTable[560] = 6; widthTable[562] = 6; widthTable[563] = 6;
		widthTable[565] = 6; widthTable[566] = 6; widthTable[568] = 6;
		widthTable[569] = 6; widthTable[571] = 6; widthTable[572] = 6;
		widthTable[574] = 6; widthTable[575] = 6; widthTable[577] = 6;
		widthTable[578] = 6; widthTable[580] = 6; widthTable[581] = 6;
		widthTable[583] = 6; widthTable[584] = 6; widthTable[586] = 6;
		widthTable[587] = 6;
		widthTable[693] = 4; widthTable[696] = 4; widthTable[699] = 4;
		widthTable[702] = 4; widthTable[705] = 4; widthTable[708] = 4;
		widthTable[711] = 4; widthTable[714] = 4; widthTable[717] = 4;
		widthTable[720] = 4; widthTable[723] = 4; widthTable[726] = 4;
		widthTable[729] = 4; widthTable[732] = 4; widthTable[735] = 4;
		widthTable[738] = 4; widthTable[741] = 4; widthTable[744] = 4;
		widthTable[747] = 4; widthTable[750] = 4; widthTable[753] = 4;
		widthTable[756] = 6; widthTable[759] = 6; widthTable[762] = 6;
		widthTable[765] = 6; widthTable[768] = 6; widthTable[771] = 6;
		widthTable[774] = 6;
		widthTable[777] = 8; widthTable[780] = 8; widthTable[783] = 8;
		widthTable[786] = 8; widthTable[789] = 8; widthTable[792] = 8;
		widthTable[795] = 8;
		widthTable[798] = 8; widthTable[799] = 2; widthTable[800] = 2;
		widthTable[801] = 8; widthTable[802] = 2; widthTable[803] = 2;
		widthTable[804] = 8; widthTable[805] = 2; widthTable[806] = 2;
		widthTable[807] = 8; widthTable[808] = 2; widthTable[809] = 2;
		widthTable[810] = 8; widthTable[811] = 2; widthTable[812] = 2;
		widthTable[813] = 8; widthTable[814] = 2; widthTable[815] = 2;
		widthTable[816] = 8; widthTable[817] = 2; widthTable[818] = 2;
		widthTable[819] = 10; widthTable[820] = 2; widthTable[821] = 2;
		widthTable[822] = 10; widthTable[823] = 2; widthTable[824] = 2;
		widthTable[825] = 10; widthTable[826] = 2; widthTable[827] = 2;
		widthTable[828] = 10; widthTable[829] = 2; widthTable[830] = 2;
		widthTable[831] = 10; widthTable[832] = 2; widthTable[833] = 2;
		widthTable[834] = 10; widthTable[835] = 2; widthTable[836] = 2;
		widthTable[837] = 10; widthTable[838] = 2; widthTable[839] = 2;
		widthTable[840] = 12; widthTable[841] = 4; widthTable[842] = 4;
		widthTable[843] = 12; widthTable[844] = 4; widthTable[845] = 4;
		widthTable[846] = 12; widthTable[847] = 4; widthTable[848] = 4;
		widthTable[849] = 12; widthTable[850] = 4; widthTable[851] = 4;
		widthTable[852] = 12; widthTable[853] = 4; widthTable[854] = 4;
		widthTable[855] = 12; widthTable[856] = 4; widthTable[857] = 4;
		widthTable[858] = 12; widthTable[859] = 4; widthTable[860] = 4;
		widthTable[861] = 12; widthTable[862] = 4; widthTable[863] = 4;
		widthTable[864] = 12; widthTable[865] = 4; widthTable[866] = 4;
		widthTable[867] = 12; widthTable[868] = 4; widthTable[869] = 4;
		widthTable[870] = 12; widthTable[871] = 4; widthTable[872] = 4;
		widthTable[873] = 12; widthTable[874] = 4; widthTable[875] = 4;
		widthTable[876] = 12; widthTable[877] = 4; widthTable[878] = 4;
		widthTable[879] = 12; widthTable[880] = 4; widthTable[881] = 4;
		widthTable[987] = 10; widthTable[990] = 10; widthTable[993] = 10;
		widthTable[996] = 10; widthTable[999] = 10; widthTable[1002] = 10;
		widthTable[1005] = 10;
		widthTable[1008] = 12; widthTable[1011] = 12; widthTable[1014] = 12;
		widthTable[1017] = 12; widthTable[1020] = 12; widthTable[1023] = 12;
		widthTable[1026] = 12; widthTable[1029] = 12; widthTable[1032] = 12;
		widthTable[1035] = 12; widthTable[1038] = 12; widthTable[1041] = 12;
		widthTable[1044] = 12; widthTable[1047] = 12; widthTable[1050] = 12;
		widthTable[1053] = 12; widthTable[1056] = 12; widthTable[1059] = 12;
		widthTable[1062] = 12; widthTable[1065] = 12; widthTable[1068] = 12;
		widthTable[1071] = 14; widthTable[1074] = 14; widthTable[1077] = 14;
		widthTable[1080] = 14; widthTable[1083] = 14; widthTable[1086] = 14;
		widthTable[1089] = 14;
		// Worked index: 1092 = 1*588 + 1*294 + 10*21, which is widthIdx 1, the half read by
		// drawTile pass 0, zoom 15, type index 0 and sub index 0, giving 16; 1093 differs only in
		// sub index 1 and gives 6.
		widthTable[1092] = 16; widthTable[1093] = 6; widthTable[1094] = 6;
		widthTable[1095] = 16; widthTable[1096] = 6; widthTable[1097] = 6;
		widthTable[1098] = 16; widthTable[1099] = 6; widthTable[1100] = 6;
		widthTable[1101] = 16; widthTable[1102] = 6; widthTable[1103] = 6;
		widthTable[1104] = 16; widthTable[1105] = 6; widthTable[1106] = 6;
		widthTable[1107] = 16; widthTable[1108] = 6; widthTable[1109] = 6;
		widthTable[1110] = 16; widthTable[1111] = 6; widthTable[1112] = 6;
		widthTable[1113] = 18; widthTable[1114] = 6; widthTable[1115] = 6;
		widthTable[1116] = 18; widthTable[1117] = 6; widthTable[1118] = 6;
		widthTable[1119] = 18; widthTable[1120] = 6; widthTable[1121] = 6;
		widthTable[1122] = 18; widthTable[1123] = 6; widthTable[1124] = 6;
		widthTable[1125] = 18; widthTable[1126] = 6; widthTable[1127] = 6;
		widthTable[1128] = 18; widthTable[1129] = 6; widthTable[1130] = 6;
		widthTable[1131] = 18; widthTable[1132] = 6; widthTable[1133] = 6;
		widthTable[1134] = 20; widthTable[1135] = 6; widthTable[1136] = 6;
		widthTable[1137] = 20; widthTable[1138] = 6; widthTable[1139] = 6;
		widthTable[1140] = 20; widthTable[1141] = 6; widthTable[1142] = 6;
		widthTable[1143] = 20; widthTable[1144] = 6; widthTable[1145] = 6;
		widthTable[1146] = 20; widthTable[1147] = 6; widthTable[1148] = 6;
		widthTable[1149] = 20; widthTable[1150] = 6; widthTable[1151] = 6;
		widthTable[1152] = 20; widthTable[1153] = 6; widthTable[1154] = 6;
		widthTable[1155] = 20; widthTable[1156] = 6; widthTable[1157] = 6;
		widthTable[1158] = 20; widthTable[1159] = 6; widthTable[1160] = 6;
		widthTable[1161] = 20; widthTable[1162] = 6; widthTable[1163] = 6;
		widthTable[1164] = 20; widthTable[1165] = 6; widthTable[1166] = 6;
		widthTable[1167] = 20; widthTable[1168] = 6; widthTable[1169] = 6;
		widthTable[1170] = 20; widthTable[1171] = 6; widthTable[1172] = 6;
		widthTable[1173] = 20; widthTable[1174] = 6; widthTable[1175] = 6;
		widthTable[1281] = 4; widthTable[1284] = 4; widthTable[1287] = 4;
		widthTable[1290] = 4; widthTable[1293] = 4; widthTable[1296] = 4;
		widthTable[1299] = 4;
		widthTable[1302] = 4; widthTable[1303] = 2; widthTable[1304] = 2;
		widthTable[1305] = 4; widthTable[1306] = 2; widthTable[1307] = 2;
		widthTable[1308] = 4; widthTable[1309] = 2; widthTable[1310] = 2;
		widthTable[1311] = 4; widthTable[1312] = 2; widthTable[1313] = 2;
		widthTable[1314] = 4; widthTable[1315] = 2; widthTable[1316] = 2;
		widthTable[1317] = 4; widthTable[1318] = 2; widthTable[1319] = 2;
		widthTable[1320] = 4; widthTable[1321] = 2; widthTable[1322] = 2;
		widthTable[1323] = 4; widthTable[1324] = 2; widthTable[1325] = 2;
		widthTable[1326] = 4; widthTable[1327] = 2; widthTable[1328] = 2;
		widthTable[1329] = 4; widthTable[1330] = 2; widthTable[1331] = 2;
		widthTable[1332] = 4; widthTable[1333] = 2; widthTable[1334] = 2;
		widthTable[1335] = 4; widthTable[1336] = 2; widthTable[1337] = 2;
		widthTable[1338] = 4; widthTable[1339] = 2; widthTable[1340] = 2;
		widthTable[1341] = 4; widthTable[1342] = 2; widthTable[1343] = 2;
		widthTable[1344] = 4; widthTable[1345] = 2; widthTable[1346] = 2;
		widthTable[1347] = 4; widthTable[1348] = 2; widthTable[1349] = 2;
		widthTable[1350] = 4; widthTable[1351] = 2; widthTable[1352] = 2;
		widthTable[1353] = 4; widthTable[1354] = 2; widthTable[1355] = 2;
		widthTable[1356] = 4; widthTable[1357] = 2; widthTable[1358] = 2;
		widthTable[1359] = 4; widthTable[1360] = 2; widthTable[1361] = 2;
		widthTable[1362] = 4; widthTable[1363] = 2; widthTable[1364] = 2;
		widthTable[1365] = 4; widthTable[1366] = 2; widthTable[1367] = 2;
		widthTable[1368] = 4; widthTable[1369] = 2; widthTable[1370] = 2;
		widthTable[1371] = 4; widthTable[1372] = 2; widthTable[1373] = 2;
		widthTable[1374] = 4; widthTable[1375] = 2; widthTable[1376] = 2;
		widthTable[1377] = 4; widthTable[1378] = 2; widthTable[1379] = 2;
		widthTable[1380] = 4; widthTable[1381] = 2; widthTable[1382] = 2;
		widthTable[1383] = 4; widthTable[1384] = 2; widthTable[1385] = 2;
		widthTable[1386] = 6; widthTable[1387] = 2; widthTable[1388] = 2;
		widthTable[1389] = 6; widthTable[1390] = 2; widthTable[1391] = 2;
		widthTable[1392] = 6; widthTable[1393] = 2; widthTable[1394] = 2;
		widthTable[1395] = 6; widthTable[1396] = 2; widthTable[1397] = 2;
		widthTable[1398] = 6; widthTable[1399] = 2; widthTable[1400] = 2;
		widthTable[1401] = 6; widthTable[1402] = 2; widthTable[1403] = 2;
		widthTable[1404] = 6; widthTable[1405] = 2; widthTable[1406] = 2;
		widthTable[1407] = 8; widthTable[1408] = 2; widthTable[1409] = 2;
		widthTable[1410] = 8; widthTable[1411] = 2; widthTable[1412] = 2;
		widthTable[1413] = 8; widthTable[1414] = 2; widthTable[1415] = 2;
		widthTable[1416] = 8; widthTable[1417] = 2; widthTable[1418] = 2;
		widthTable[1419] = 8; widthTable[1420] = 2; widthTable[1421] = 2;
		widthTable[1422] = 8; widthTable[1423] = 2; widthTable[1424] = 2;
		widthTable[1425] = 8; widthTable[1426] = 2; widthTable[1427] = 2;
		widthTable[1428] = 10; widthTable[1429] = 6; widthTable[1430] = 6;
		widthTable[1431] = 10; widthTable[1432] = 6; widthTable[1433] = 6;
		widthTable[1434] = 10; widthTable[1435] = 6; widthTable[1436] = 6;
		widthTable[1437] = 10; widthTable[1438] = 6; widthTable[1439] = 6;
		widthTable[1440] = 10; widthTable[1441] = 6; widthTable[1442] = 6;
		widthTable[1443] = 10; widthTable[1444] = 6; widthTable[1445] = 6;
		widthTable[1446] = 10; widthTable[1447] = 6; widthTable[1448] = 6;
		widthTable[1449] = 12; widthTable[1450] = 8; widthTable[1451] = 8;
		widthTable[1452] = 12; widthTable[1453] = 8; widthTable[1454] = 8;
		widthTable[1455] = 12; widthTable[1456] = 8; widthTable[1457] = 8;
		widthTable[1458] = 12; widthTable[1459] = 8; widthTable[1460] = 8;
		widthTable[1461] = 12; widthTable[1462] = 8; widthTable[1463] = 8;
		widthTable[1464] = 12; widthTable[1465] = 8; widthTable[1466] = 8;
		widthTable[1467] = 12; widthTable[1468] = 8; widthTable[1469] = 8;
		widthTable[1575] = 10; widthTable[1578] = 10; widthTable[1581] = 10;
		widthTable[1584] = 10; widthTable[1587] = 10; widthTable[1590] = 10;
		widthTable[1593] = 10;
		widthTable[1596] = 12; widthTable[1597] = 6; widthTable[1598] = 6;
		widthTable[1599] = 12; widthTable[1600] = 6; widthTable[1601] = 6;
		widthTable[1602] = 12; widthTable[1603] = 6; widthTable[1604] = 6;
		widthTable[1605] = 12; widthTable[1606] = 6; widthTable[1607] = 6;
		widthTable[1608] = 12; widthTable[1609] = 6; widthTable[1610] = 6;
		widthTable[1611] = 12; widthTable[1612] = 6; widthTable[1613] = 6;
		widthTable[1614] = 12; widthTable[1615] = 6; widthTable[1616] = 6;
		widthTable[1617] = 12; widthTable[1618] = 6; widthTable[1619] = 6;
		widthTable[1620] = 12; widthTable[1621] = 6; widthTable[1622] = 6;
		widthTable[1623] = 12; widthTable[1624] = 6; widthTable[1625] = 6;
		widthTable[1626] = 12; widthTable[1627] = 6; widthTable[1628] = 6;
		widthTable[1629] = 12; widthTable[1630] = 6; widthTable[1631] = 6;
		widthTable[1632] = 12; widthTable[1633] = 6; widthTable[1634] = 6;
		widthTable[1635] = 12; widthTable[1636] = 6; widthTable[1637] = 6;
		widthTable[1638] = 12; widthTable[1639] = 6; widthTable[1640] = 6;
		widthTable[1641] = 12; widthTable[1642] = 6; widthTable[1643] = 6;
		widthTable[1644] = 12; widthTable[1645] = 6; widthTable[1646] = 6;
		widthTable[1647] = 12; widthTable[1648] = 6; widthTable[1649] = 6;
		widthTable[1650] = 12; widthTable[1651] = 6; widthTable[1652] = 6;
		widthTable[1653] = 12; widthTable[1654] = 6; widthTable[1655] = 6;
		widthTable[1656] = 12; widthTable[1657] = 6; widthTable[1658] = 6;
		widthTable[1659] = 12; widthTable[1660] = 6; widthTable[1661] = 6;
		widthTable[1662] = 12; widthTable[1663] = 6; widthTable[1664] = 6;
		widthTable[1665] = 12; widthTable[1666] = 6; widthTable[1667] = 6;
		widthTable[1668] = 12; widthTable[1669] = 6; widthTable[1670] = 6;
		widthTable[1671] = 12; widthTable[1672] = 6; widthTable[1673] = 6;
		widthTable[1674] = 12; widthTable[1675] = 6; widthTable[1676] = 6;
		widthTable[1677] = 12; widthTable[1678] = 6; widthTable[1679] = 6;
		widthTable[1680] = 14; widthTable[1681] = 6; widthTable[1682] = 6;
		widthTable[1683] = 14; widthTable[1684] = 6; widthTable[1685] = 6;
		widthTable[1686] = 14; widthTable[1687] = 6; widthTable[1688] = 6;
		widthTable[1689] = 14; widthTable[1690] = 6; widthTable[1691] = 6;
		widthTable[1692] = 14; widthTable[1693] = 6; widthTable[1694] = 6;
		widthTable[1695] = 14; widthTable[1696] = 6; widthTable[1697] = 6;
		widthTable[1698] = 14; widthTable[1699] = 6; widthTable[1700] = 6;
		widthTable[1701] = 14; widthTable[1702] = 6; widthTable[1703] = 6;
		widthTable[1704] = 14; widthTable[1705] = 6; widthTable[1706] = 6;
		widthTable[1707] = 14; widthTable[1708] = 6; widthTable[1709] = 6;
		widthTable[1710] = 14; widthTable[1711] = 6; widthTable[1712] = 6;
		widthTable[1713] = 14; widthTable[1714] = 6; widthTable[1715] = 6;
		widthTable[1716] = 14; widthTable[1717] = 6; widthTable[1718] = 6;
		widthTable[1719] = 14; widthTable[1720] = 6; widthTable[1721] = 6;
		widthTable[1722] = 20; widthTable[1723] = 12; widthTable[1724] = 12;
		widthTable[1725] = 20; widthTable[1726] = 12; widthTable[1727] = 12;
		widthTable[1728] = 20; widthTable[1729] = 12; widthTable[1730] = 12;
		widthTable[1731] = 20; widthTable[1732] = 12; widthTable[1733] = 12;
		widthTable[1734] = 20; widthTable[1735] = 12; widthTable[1736] = 12;
		widthTable[1737] = 20; widthTable[1738] = 12; widthTable[1739] = 12;
		widthTable[1740] = 20; widthTable[1741] = 12; widthTable[1742] = 12;
		widthTable[1743] = 20; widthTable[1744] = 16; widthTable[1745] = 10;
		widthTable[1746] = 20; widthTable[1747] = 16; widthTable[1748] = 10;
		widthTable[1749] = 20; widthTable[1750] = 16; widthTable[1751] = 10;
		widthTable[1752] = 20; widthTable[1753] = 16; widthTable[1754] = 10;
		widthTable[1755] = 20; widthTable[1756] = 16; widthTable[1757] = 10;
		widthTable[1758] = 20; widthTable[1759] = 16; widthTable[1760] = 10;
		widthTable[1761] = 20; widthTable[1762] = 16; widthTable[1763] = 10;
		widthTable[1911] = 2; widthTable[1914] = 2; widthTable[1917] = 2;
		widthTable[1920] = 2; widthTable[1923] = 2; widthTable[1926] = 2;
		widthTable[1929] = 2; widthTable[1932] = 2; widthTable[1935] = 2;
		widthTable[1938] = 2; widthTable[1941] = 2; widthTable[1944] = 2;
		widthTable[1947] = 2; widthTable[1950] = 2;
		widthTable[1953] = 4; widthTable[1956] = 4; widthTable[1959] = 4;
		widthTable[1962] = 4; widthTable[1965] = 4; widthTable[1968] = 4;
		widthTable[1971] = 4;
		widthTable[1974] = 6; widthTable[1977] = 6; widthTable[1980] = 6;
		widthTable[1983] = 6; widthTable[1986] = 6; widthTable[1989] = 6;
		widthTable[1992] = 6;
		widthTable[1995] = 6; widthTable[1996] = 2; widthTable[1997] = 2;
		widthTable[1998] = 6; widthTable[1999] = 2; widthTable[2000] = 2;
		widthTable[2001] = 6; widthTable[2002] = 2; widthTable[2003] = 2;
		widthTable[2004] = 6; widthTable[2005] = 2; widthTable[2006] = 2;
		widthTable[2007] = 6; widthTable[2008] = 2; widthTable[2009] = 2;
		widthTable[2010] = 6; widthTable[2011] = 2; widthTable[2012] = 2;
		widthTable[2013] = 6; widthTable[2014] = 2; widthTable[2015] = 2;
		widthTable[2016] = 8; widthTable[2017] = 4; widthTable[2018] = 4;
		widthTable[2019] = 8; widthTable[2020] = 4; widthTable[2021] = 4;
		widthTable[2022] = 8; widthTable[2023] = 4; widthTable[2024] = 4;
		widthTable[2025] = 8; widthTable[2026] = 4; widthTable[2027] = 4;
		widthTable[2028] = 8; widthTable[2029] = 4; widthTable[2030] = 4;
		widthTable[2031] = 8; widthTable[2032] = 4; widthTable[2033] = 4;
		widthTable[2034] = 8; widthTable[2035] = 4; widthTable[2036] = 4;
		widthTable[2037] = 8; widthTable[2038] = 6; widthTable[2039] = 6;
		widthTable[2040] = 8; widthTable[2041] = 6; widthTable[2042] = 6;
		widthTable[2043] = 8; widthTable[2044] = 6; widthTable[2045] = 6;
		widthTable[2046] = 8; widthTable[2047] = 6; widthTable[2048] = 6;
		widthTable[2049] = 8; widthTable[2050] = 6; widthTable[2051] = 6;
		widthTable[2052] = 8; widthTable[2053] = 6; widthTable[2054] = 6;
		widthTable[2055] = 8; widthTable[2056] = 6; widthTable[2057] = 6;
		widthTable[2205] = 6; widthTable[2208] = 6; widthTable[2211] = 6;
		widthTable[2214] = 6; widthTable[2217] = 6; widthTable[2220] = 6;
		widthTable[2223] = 6;
		widthTable[2226] = 10; widthTable[2229] = 10; widthTable[2232] = 10;
		widthTable[2235] = 10; widthTable[2238] = 10; widthTable[2241] = 10;
		widthTable[2244] = 10; widthTable[2247] = 10; widthTable[2250] = 10;
		widthTable[2253] = 10; widthTable[2256] = 10; widthTable[2259] = 10;
		widthTable[2262] = 10; widthTable[2265] = 10; widthTable[2268] = 10;
		widthTable[2271] = 10; widthTable[2274] = 10; widthTable[2277] = 10;
		widthTable[2280] = 10; widthTable[2283] = 10; widthTable[2286] = 10;
		widthTable[2289] = 12; widthTable[2290] = 4; widthTable[2291] = 4;
		widthTable[2292] = 12; widthTable[2293] = 4; widthTable[2294] = 4;
		widthTable[2295] = 12; widthTable[2296] = 4; widthTable[2297] = 4;
		widthTable[2298] = 12; widthTable[2299] = 4; widthTable[2300] = 4;
		widthTable[2301] = 12; widthTable[2302] = 4; widthTable[2303] = 4;
		widthTable[2304] = 12; widthTable[2305] = 4; widthTable[2306] = 4;
		widthTable[2307] = 12; widthTable[2308] = 4; widthTable[2309] = 4;
		widthTable[2310] = 16; widthTable[2311] = 8; widthTable[2312] = 8;
		widthTable[2313] = 16; widthTable[2314] = 8; widthTable[2315] = 8;
		widthTable[2316] = 16; widthTable[2317] = 8; widthTable[2318] = 8;
		widthTable[2319] = 16; widthTable[2320] = 8; widthTable[2321] = 8;
		widthTable[2322] = 16; widthTable[2323] = 8; widthTable[2324] = 8;
		widthTable[2325] = 16; widthTable[2326] = 8; widthTable[2327] = 8;
		widthTable[2328] = 16; widthTable[2329] = 8; widthTable[2330] = 8;
		widthTable[2331] = 20; widthTable[2332] = 12; widthTable[2333] = 12;
		widthTable[2334] = 20; widthTable[2335] = 12; widthTable[2336] = 12;
		widthTable[2337] = 20; widthTable[2338] = 12; widthTable[2339] = 12;
		widthTable[2340] = 20; widthTable[2341] = 12; widthTable[2342] = 12;
		widthTable[2343] = 20; widthTable[2344] = 12; widthTable[2345] = 12;
		widthTable[2346] = 20; widthTable[2347] = 12; widthTable[2348] = 12;
		widthTable[2349] = 20; widthTable[2350] = 12; widthTable[2351] = 12;
		widthTable[2520] = 2; widthTable[2523] = 2; widthTable[2526] = 2;
		widthTable[2529] = 2; widthTable[2532] = 2; widthTable[2535] = 2;
		widthTable[2538] = 2; widthTable[2541] = 2; widthTable[2544] = 2;
		widthTable[2547] = 2; widthTable[2550] = 2; widthTable[2553] = 2;
		widthTable[2556] = 2; widthTable[2559] = 2;
		widthTable[2562] = 4; widthTable[2565] = 4; widthTable[2568] = 4;
		widthTable[2571] = 4; widthTable[2574] = 4; widthTable[2577] = 4;
		widthTable[2580] = 4; widthTable[2583] = 4; widthTable[2586] = 4;
		widthTable[2589] = 4; widthTable[2592] = 4; widthTable[2595] = 4;
		widthTable[2598] = 4; widthTable[2601] = 4;
		widthTable[2604] = 6; widthTable[2605] = 2; widthTable[2606] = 2;
		widthTable[2607] = 6; widthTable[2608] = 2; widthTable[2609] = 2;
		widthTable[2610] = 6; widthTable[2611] = 2; widthTable[2612] = 2;
		widthTable[2613] = 6; widthTable[2614] = 2; widthTable[2615] = 2;
		widthTable[2616] = 6; widthTable[2617] = 2; widthTable[2618] = 2;
		widthTable[2619] = 6; widthTable[2620] = 2; widthTable[2621] = 2;
		widthTable[2622] = 6; widthTable[2623] = 2; widthTable[2624] = 2;
		widthTable[2625] = 6; widthTable[2626] = 4; widthTable[2627] = 4;
		widthTable[2628] = 6; widthTable[2629] = 4; widthTable[2630] = 4;
		widthTable[2631] = 6; widthTable[2632] = 4; widthTable[2633] = 4;
		widthTable[2634] = 6; widthTable[2635] = 4; widthTable[2636] = 4;
		widthTable[2637] = 6; widthTable[2638] = 4; widthTable[2639] = 4;
		widthTable[2640] = 6; widthTable[2641] = 4; widthTable[2642] = 4;
		widthTable[2643] = 6; widthTable[2644] = 4; widthTable[2645] = 4;
		widthTable[2814] = 6; widthTable[2817] = 6; widthTable[2820] = 6;
		widthTable[2823] = 6; widthTable[2826] = 6; widthTable[2829] = 6;
		widthTable[2832] = 6; widthTable[2835] = 6; widthTable[2838] = 6;
		widthTable[2841] = 6; widthTable[2844] = 6; widthTable[2847] = 6;
		widthTable[2850] = 6; widthTable[2853] = 6;
		widthTable[2856] = 8; widthTable[2859] = 8; widthTable[2862] = 8;
		widthTable[2865] = 8; widthTable[2868] = 8; widthTable[2871] = 8;
		widthTable[2874] = 8; widthTable[2877] = 8; widthTable[2880] = 8;
		widthTable[2883] = 8; widthTable[2886] = 8; widthTable[2889] = 8;
		widthTable[2892] = 8; widthTable[2895] = 8;
		widthTable[2898] = 18; widthTable[2899] = 4; widthTable[2900] = 4;
		widthTable[2901] = 18; widthTable[2902] = 4; widthTable[2903] = 4;
		widthTable[2904] = 18; widthTable[2905] = 4; widthTable[2906] = 4;
		widthTable[2907] = 18; widthTable[2908] = 4; widthTable[2909] = 4;
		widthTable[2910] = 18; widthTable[2911] = 4; widthTable[2912] = 4;
		widthTable[2913] = 18; widthTable[2914] = 4; widthTable[2915] = 4;
		widthTable[2916] = 18; widthTable[2917] = 4; widthTable[2918] = 4;
		widthTable[2919] = 20; widthTable[2920] = 8; widthTable[2921] = 8;
		widthTable[2922] = 20; widthTable[2923] = 8; widthTable[2924] = 8;
		widthTable[2925] = 20; widthTable[2926] = 8; widthTable[2927] = 8;
		widthTable[2928] = 20; widthTable[2929] = 8; widthTable[2930] = 8;
		widthTable[2931] = 20; widthTable[2932] = 8; widthTable[2933] = 8;
		widthTable[2934] = 20; widthTable[2935] = 8; widthTable[2936] = 8;
		widthTable[2937] = 20; widthTable[2938] = 8; widthTable[2939] = 8;
		widthTable[3150] = 2; widthTable[3153] = 2; widthTable[3156] = 2;
		widthTable[3159] = 2; widthTable[3162] = 2; widthTable[3165] = 2;
		widthTable[3168] = 2; widthTable[3171] = 2; widthTable[3174] = 2;
		widthTable[3177] = 2; widthTable[3180] = 2; widthTable[3183] = 2;
		widthTable[3186] = 2; widthTable[3189] = 2;
		widthTable[3192] = 4; widthTable[3195] = 4; widthTable[3198] = 4;
		widthTable[3201] = 4; widthTable[3204] = 4; widthTable[3207] = 4;
		widthTable[3210] = 4;
		widthTable[3213] = 4; widthTable[3214] = 4; widthTable[3215] = 4;
		widthTable[3216] = 4; widthTable[3217] = 4; widthTable[3218] = 4;
		widthTable[3219] = 4; widthTable[3220] = 4; widthTable[3221] = 4;
		widthTable[3222] = 4; widthTable[3223] = 4; widthTable[3224] = 4;
		widthTable[3225] = 4; widthTable[3226] = 4; widthTable[3227] = 4;
		widthTable[3228] = 4; widthTable[3229] = 4; widthTable[3230] = 4;
		widthTable[3231] = 4; widthTable[3232] = 4; widthTable[3233] = 4;
		widthTable[3444] = 6; widthTable[3447] = 6; widthTable[3450] = 6;
		widthTable[3453] = 6; widthTable[3456] = 6; widthTable[3459] = 6;
		widthTable[3462] = 6; widthTable[3465] = 6; widthTable[3468] = 6;
		widthTable[3471] = 6; widthTable[3474] = 6; widthTable[3477] = 6;
		widthTable[3480] = 6; widthTable[3483] = 6;
		widthTable[3486] = 12; widthTable[3489] = 12; widthTable[3492] = 12;
		widthTable[3495] = 12; widthTable[3498] = 12; widthTable[3501] = 12;
		widthTable[3504] = 12;
		widthTable[3507] = 16; widthTable[3508] = 6; widthTable[3509] = 6;
		widthTable[3510] = 16; widthTable[3511] = 6; widthTable[3512] = 6;
		widthTable[3513] = 16; widthTable[3514] = 6; widthTable[3515] = 6;
		widthTable[3516] = 16; widthTable[3517] = 6; widthTable[3518] = 6;
		widthTable[3519] = 16; widthTable[3520] = 6; widthTable[3521] = 6;
		widthTable[3522] = 16; widthTable[3523] = 6; widthTable[3524] = 6;
		widthTable[3525] = 16; widthTable[3526] = 6; widthTable[3527] = 6;
		// Everything below starts empty; tileInfos stays empty until init reads the asset table.
		tileInfos = new HashMap();
		diskKeys = new ArrayList(1024);
		memoryKeys = new ArrayList(24);
		memoryTiles = new HashMap();
		loadedTiles = new HashMap();
		keyIterator = null;
		currentKey = null;
		cacheDir = null;
		initialized = false;
		// 32 KiB to begin with; readers replace it with a larger array when a file needs more.
		buffer = new byte[32 * 1024];
		// ARGB_4444 keeps the scratch bitmap at two bytes per pixel; entries get bitmaps of the
		// same size in drawTile so the swap keeps sizes equal.
		bitmap = Bitmap.createBitmap((int) (256.0 * MapScale.scale), (int) (256.0 * MapScale.scale), Bitmap.Config.ARGB_4444);
		mapView = view;
	}
	
	/**
	 * Returns the stroke width for one region. It returns 0 when tile.zoom is not in levelCodes,
	 * or when region.typeCode is not in typeCodes.
	 */
	private int getStrokeWidth(int widthIdx, int pass, TileKey tile, TileRegion region) {
		// region.scaleLevels packs three 5-bit fields, in bits 0-4, 5-9 and 10-14. Sub type codes 5
		// and 3 are tried in that order against all three fields, and the first one that matches
		// any field wins.
		byte ucScaleLv0 = (byte) (0x1f & region.scaleLevels >> 0);
		byte ucScaleLv1 = (byte) (0x1f & region.scaleLevels >> 5);
		byte ucScaleLv2 = (byte) (0x1f & region.scaleLevels >> 10);
		byte ucScTmp = 0;
		boolean bGetWidth = false;
		
		// Starts at 1 so that sub code 0 is never matched here. Example: scaleLevels 0x00A3 splits
		// into fields 3, 5 and 0; code 5 is tried first and matches the second field, so 5 wins
		// although 3 sits in the first field.
		int idx = 1;
		while (idx < subTypeCodes.length) {
			ucScTmp = (byte) subTypeCodes[idx];
			if (ucScaleLv0 == ucScTmp || ucScaleLv1 == ucScTmp || ucScaleLv2 == ucScTmp) {
				bGetWidth = true;
				break;
			}
			idx += 1;
		}
		
		// no matching sub type falls back to sub type 0
		if (!bGetWidth) {
			ucScTmp = 0;
		}
		
		// Finds the scale index, e.g. zoom 16 gives 11; a zoom outside 5..18 leaves -1 and the
		// method returns 0.
		int ucScale = tile.zoom;
		int scaleLvI = -1;
		int iNum = -1;
		int scTmpI = -1;
		int iTmp = 0;
		
		idx = 0;
		while (idx < levelCodes.length) {
			if (ucScale == levelCodes[idx]) {
				scaleLvI = idx;
				break;
			}
			idx += 1;
		}
		
		idx = 0;
		while (idx < typeCodes.length) {
			if (region.typeCode == typeCodes[idx]) {
				iNum = idx;
				break;
			}
			idx += 1;
		}
		
		// ucScTmp is always one of subTypeCodes here (0 is position 0), so this search always
		// succeeds.
		idx = 0;
		while (idx < subTypeCodes.length) {
			if (ucScTmp == subTypeCodes[idx]) {
				scTmpI = idx;
				break;
			}
			idx += 1;
		}
		
		if (scaleLvI >= 0 && iNum >= 0 && scTmpI >= 0) {
			// The pass is inverted: drawTile pass 0 reads the upper half of each 588 block (offset
			// 294), and any other pass reads the lower half.
			iTmp = pass;
			if (iTmp == 0) {
				iTmp = 1;
			} else {
				iTmp = 0;
			}
			
			// 21 is subTypeCodes.length*typeCodes.length; the largest reachable index is 5*588 +
			// 294 + 13*21 + 6*3 + 2 = 3527, the last slot of the table.
			return widthTable[widthIdx * 588 + iTmp * 294 + scaleLvI * subTypeCodes.length * typeCodes.length + iNum * subTypeCodes.length + scTmpI];
		} else {
			return 0;
		}
	}
	
	/**
	 * Copies asset srcName to the file dstName through buffer and returns 0 or RET_FAILED. When
	 * srcName itself can't be opened it concatenates numbered slices srcName0, srcName1, and so
	 * on, stopping at the first index that fails to open.
	 */
	private int copyAsset(AssetManager mgr, String srcName, String dstName) {
		InputStream is = null;
		FileOutputStream fos = null;
		byte[] buff = buffer;
		int len;
		
		try {
			// FileOutputStream then truncates any existing file, so each call rewrites dstName
			// from scratch.
			new File(dstName).createNewFile();
			fos = new FileOutputStream(dstName);
		} catch (Exception ex) {
			return CNMKCommon.RET_FAILED;
		}
		
		boolean useSlice = false;
		
		try {
			is = mgr.open(srcName);
		} catch (Exception ex) {
			useSlice = true;
		}
		
		if (useSlice == true) {
			int index = 0;
			while (true) {
				String sliceName;
				try {
					sliceName = new StringBuilder(String.valueOf(srcName)).append(index).toString();
				} catch (Exception ex) {
					return CNMKCommon.RET_FAILED;
				}
				
				boolean assetbroken = false;
				try {
					is = mgr.open(sliceName);
				} catch (Exception ex) {
					assetbroken = true;
				}
				
				// A missing slice ends the copy; when even slice 0 is missing, the output is left
				// empty and 0 is still returned.
				if (assetbroken) {
					break;
				}
				
				try {
					len = is.read(buff);
					while (len != -1) {
						fos.write(buff, 0, len);
						len = is.read(buff);
					}
					is.close();
				} catch (Exception ex) {
					return CNMKCommon.RET_FAILED;
				}
				
				index += 1;
			}
		} else {
			try {
				len = is.read(buff);
				while (len != -1) {
					fos.write(buff, 0, len);
					len = is.read(buff);
				}
				is.close();
			} catch (Exception ex) {
				return CNMKCommon.RET_FAILED;
			}
		}
		
		try {
			fos.close();
		} catch (Exception ex) {
			return CNMKCommon.RET_FAILED;
		}
		
		return 0;
	}
	
	/**
	 * Layout: 2-byte road count; per road a 4-byte name and a 2-byte segment count; per segment a
	 * 4-byte index and a 2-byte region count; per region 2 bytes of level and address, 1 byte
	 * widthCode, 1 byte typeCode, 2 bytes scaleLevels and a 2-byte polygon count; per polygon a
	 * 2-byte point count and 4 bytes per point. Returns null when the data runs out or a count
	 * exceeds what the remaining bytes could hold.
	 */
	private MapTileEntry parseTile(byte[] data) {
		MapTileEntry entry = null;
		int offset = 0;
		int numType = 0;
		int regionCount = 0;
		int numEl = 0;
		byte[] byIndex = null;
		short sTmp = 0;
		int iTmp = 0;
		
		if (data == null || data.length < 2) {
			return null;
		}
		
		entry = new MapTileEntry(this);
		
		numType = CNMKCommon.byteToshort(data[0], data[1]);
		offset = 2;
		// Each road needs at least 6 bytes, so 14 bytes of data allow at most (14-2)/6 = 2 roads.
		if (numType < 0 || numType > (data.length - offset) / 6) {
			return null;
		}
		entry.roadCount = (short) numType;
		entry.roads = new NamedLinkEntry[numType];
		
		try {
			byIndex = new byte[5];
			byIndex[4] = 0;
			
			int i = 0;
			while (i < numType) {
				if (data.length < offset + 6) {
					return null;
				}
				
				byIndex[0] = data[offset];
				byIndex[1] = data[offset + 1];
				byIndex[2] = data[offset + 2];
				byIndex[3] = data[offset + 3];
				offset += 4;
				entry.roads[i] = new NamedLinkEntry(this);
				// Only the first 4 bytes form the name, decoded with the platform default charset;
				// bindLinkStates looks it up in tileInfos.
				entry.roads[i].name = new String(byIndex, 0, 4);
				entry.roads[i].segmentCount = CNMKCommon.byteToshort(data[offset], data[offset + 1]);
				offset += 2;
				if (entry.roads[i].segmentCount < 0 || entry.roads[i].segmentCount > (data.length - offset) / 6) {
					return null;
				}
				entry.roads[i].segments = new RegionGroup[entry.roads[i].segmentCount];
				
				numEl = entry.roads[i].segmentCount;
				
				int j = 0;
				while (j < numEl) {
					if (data.length < offset + 6) {
						return null;
					}
					
					entry.roads[i].segments[j] = new RegionGroup(this);
					entry.roads[i].segments[j].index = CNMKCommon.byteToint(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
					offset += 4;
					entry.roads[i].segments[j].count = CNMKCommon.byteToshort(data[offset], data[offset + 1]);
					offset += 2;
					// Each region needs at least 8 header bytes, which sets this upper bound.
					if (entry.roads[i].segments[j].count < 0 || entry.roads[i].segments[j].count > (data.length - offset) / 8) {
						return null;
					}
					entry.roads[i].segments[j].regions = new TileRegion[entry.roads[i].segments[j].count];
					
					TileRegion[] regions = entry.roads[i].segments[j].regions;
					regionCount = regions.length;
					
					int k = 0;
					while (k < regionCount) {
						if (data.length < offset + 8) {
							return null;
						}
						
						regions[k] = new TileRegion(this);
						sTmp = CNMKCommon.byteToshort(data[offset], data[offset + 1]);
						offset += 2;
						// Masking makes the signed short 0..65535 before it is split into a 4-bit
						// level and a 12-bit address.
						iTmp = 0xffff & sTmp;
						regions[k].level = 0xf & (iTmp >> 12);
						regions[k].address = 0xfff & iTmp;
						// Only the low 4 bits are kept, so widthCode is 0..15; drawTile draws only
						// codes 0..5.
						regions[k].widthCode = 0xf & data[offset];
						offset += 1;
						regions[k].typeCode = 0xf & data[offset];
						offset += 1;
						sTmp = CNMKCommon.byteToshort(data[offset], data[offset + 1]);
						offset += 2;
						regions[k].scaleLevels = 0xffff & sTmp;
						sTmp = CNMKCommon.byteToshort(data[offset], data[offset + 1]);
						offset += 2;
						regions[k].polygonCount = 0xffff & sTmp;
						// polygonCount is masked to 0..65535, so only the upper bound needs checking.
						if (regions[k].polygonCount > (data.length - offset) / 2) {
							return null;
						}
						regions[k].polygons = new ShortPointGroup[regions[k].polygonCount];
						
						int h = 0;
						while (h < regions[k].polygonCount) {
							if (data.length < offset + 2) {
								return null;
							}
							
							regions[k].polygons[h] = new ShortPointGroup(this);
							// Casting the masked count back to short makes counts above 32767
							// negative, and the next check rejects them.
							regions[k].polygons[h].pointCount = (short) (0xffff & CNMKCommon.byteToshort(data[offset], data[offset + 1]));
							offset += 2;
							// Each point takes 4 bytes, e.g. 10 bytes left allow at most 2 points.
							if (regions[k].polygons[h].pointCount < 0 || regions[k].polygons[h].pointCount > (data.length - offset) / 4) {
								return null;
							}
							regions[k].polygons[h].points = new Point[regions[k].polygons[h].pointCount];
							
							int l = 0;
							while (l < regions[k].polygons[h].pointCount) {
								if (data.length < offset + 4) {
									return null;
								}
								
								regions[k].polygons[h].points[l] = new Point();
								regions[k].polygons[h].points[l].x = CNMKCommon.byteToshort(data[offset], data[offset + 1]);
								offset += 2;
								regions[k].polygons[h].points[l].y = CNMKCommon.byteToshort(data[offset], data[offset + 1]);
								offset += 2;
								l++;
							}
							
							h++;
						}
						
						k++;
					}
					
					j++;
				}
				
				i++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return entry;
	}
	
	/**
	 * Copies the current traffic states into every region of the entry through bindLinkStates. Nothing
	 * is freed. A null entry is ignored.
	 */
	private void bindTileStates(MapTileEntry entry) {
		NamedLinkEntry[] roads = null;
		int count = 0;
		
		if (entry != null) {
			count = entry.roadCount;
			roads = entry.roads;
		} else {
			return;
		}
		
		int i = 0;
		while (i < count) {
			bindLinkStates(roads[i]);
			i += 1;
		}
	}
	
	/**
	 * For each segment of link, looks up the SegmentBuffer with the same index in the CacheEntry
	 * named link.name. It then copies the matching slot's state into each region's state.
	 * Regions without a matching slot keep their previous value. An unknown name or segment leaves
	 * them unchanged, and any exception stops the whole link.
	 */
	private void bindLinkStates(NamedLinkEntry link) {
		int l = 0;
		
		if (link != null) {
			CacheEntry info = (CacheEntry) tileInfos.get(link.name);
			if (info != null) {
				int i = 0;
				while (true) {
					SegmentBuffer entry;
					try {
						if (i >= link.segmentCount) {
							return;
						}
						// entries is keyed by segmentIndex, so this finds the segment through its
						// int index.
						entry = (SegmentBuffer) info.entries.get(link.segments[i].index);
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					
					if (entry != null) {
						int j = 0;
						while (true) {
							int count;
							try {
								count = link.segments[i].count;
							} catch (Exception ex) {
								ex.printStackTrace();
								return;
							}
							
							if (j >= count) {
								break;
							}
							
							l = 0;
							while (true) {
								try {
									if (l >= entry.addresses.length) {
										break;
									}
									
									// The first slot whose level and address both match supplies
									// the state, and the search for this region stops there.
									if (entry.levels[l] == link.segments[i].regions[j].level && entry.addresses[l] == link.segments[i].regions[j].address) {
										link.segments[i].regions[j].state = entry.states[l];
										break;
									}
								} catch (Exception ex) {
									ex.printStackTrace();
									break;
								}
								
								l += 1;
							}
							
							j += 1;
						}
					}
					
					i += 1;
				}
			}
		}
	}
	
	/**
	 * Rebinds every non-null entry in the map; null values, which mark tiles not loaded yet, are
	 * skipped.
	 */
	private void bindAllStates(Map tiles) {
		TileKey ki = null;
		MapTileEntry ei = null;
		
		if (tiles != null) {
			Iterator iterator = tiles.keySet().iterator();
			
			while (iterator.hasNext()) {
				Object tmpKey = iterator.next();
				if (tmpKey != null) {
					ki = (TileKey) tmpKey;
					ei = (MapTileEntry) tiles.get(tmpKey);
					
					if (ei != null) {
						bindTileStates(ei);
					}
				}
			}
		}
	}
	
	/**
	 * The index is 12 bytes per key: zoom, tileX and tileY as 4-byte ints. A trailing partial
	 * record is ignored; for example len 30 reads 24 bytes, which is 2 keys. Keys keep the order
	 * saveIndex wrote them in, most recent first.
	 */
	private void loadIndex(byte[] data, int len) {
		int offset = 0;
		int maxLen = 0;
		TileKey keyTmp = null;
		
		diskKeys.clear();
		
		maxLen = (len / 12) * 12;
		
		while (offset < maxLen) {
			keyTmp = new TileKey();
			keyTmp.zoom = CNMKCommon.byteToint(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
			offset += 4;
			keyTmp.tileX = CNMKCommon.byteToint(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
			offset += 4;
			keyTmp.tileY = CNMKCommon.byteToint(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
			offset += 4;
			
			diskKeys.add(keyTmp);
		}
	}
	
	/**
	 * Reconciles diskKeys with the dtmcache listing in two phases: keys whose file name is missing
	 * from the listing are dropped, and then each readable .dtm file not yet indexed is appended
	 * as least recent, or deleted once the index holds 1024 keys.
	 */
	private void pruneCache(String[] tiles) {
		String sTmp = "";
		FileInputStream fis = null;
		int size = 0;
		
		size = diskKeys.size();
		
		int i = 0;
		while (i < size) {
			sTmp = keyToFileName((TileKey) diskKeys.get(i));
			
			int j = 0;
			while (j < tiles.length) {
				if (tiles[j].equals(sTmp)) {
					break;
				}
				
				j += 1;
			}
			
			if (j == tiles.length) {
				diskKeys.remove(i);
				size -= 1;
				// remove shifts later keys left, so stepping i back keeps the next key from being
				// skipped.
				i -= 1;
			}
			
			i += 1;
		}
		
		// Only the keys left after the first phase are searched for duplicates.
		size = diskKeys.size();
		for (int i3 = 0; i3 < tiles.length; i3++) {
			if (tiles[i3].indexOf(".dtm") == -1) {
				continue;
			}
			
			try {
				sTmp = String.format("%s/%s/%s", cacheDir, "dtmcache", tiles[i3]);
				File file = new File(sTmp);
				if (file.isFile()) {
					fis = new FileInputStream(sTmp);
					// Opening the stream checks that the file can be read; a file that throws goes
					// to the catch and stays out of the index.
					fis.available();
					fis.close();
					
					TileKey key = parseKey(tiles[i3]);
					
					int j = 0;
					while (j < size) {
						if (key.equals(diskKeys.get(j))) {
							break;
						}
						
						j += 1;
					}
					
					if (j == size) {
						if (diskKeys.size() < 1024) {
							// Appending at the end marks a file found only on disk as the least
							// recently used.
							diskKeys.add(diskKeys.size(), key);
						} else {
							file.delete();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Inverse of keyToFileName: "16_100_200.dtm" gives zoom 16, tileX 100 and tileY 200. It
	 * returns null when an underscore or the dot after the second underscore is missing, and
	 * parseInt throws on parts that are not numbers.
	 */
	private TileKey parseKey(String name) {
		int left = name.indexOf("_");
		
		if (left == -1) {
			return null;
		}
		
		int right = name.indexOf("_", left + 1);
		if (right == -1) {
			return null;
		}
		
		int ext = name.indexOf(".", right);
		if (ext == -1) {
			return null;
		}
		
		String zoomText = name.substring(0, left);
		String xText = name.substring(left + 1, right);
		String yText = name.substring(right + 1, ext);
		
		TileKey key = new TileKey();
		key.zoom = Integer.parseInt(zoomText);
		key.tileX = Integer.parseInt(xText);
		key.tileY = Integer.parseInt(yText);
		
		return key;
	}
	
	/**
	 * For each tile position returned by tilesInRange, builds the tile's geographic rectangle and
	 * puts a null placeholder into tiles when any CacheEntry's bounds cross it. Returns the
	 * crossing entries that were stale, or null when none were stale or the zoom is outside
	 * 10..17.
	 */
	private ArrayList collectMissingTiles(int zoom, int x, int y, int w, int h, GeoPoint c, Map tiles) {
		boolean exist = false;
		GeoCoordinate m1 = null;
		ArrayList pending = null;
		ArrayList<Point> xy = null;
		int numxy = 0;
		TileKey key1 = null;
		Point p = null;
		Point p1 = null;
		GeoPoint g1 = null;
		GeoRect tileRect = null;
		Object tmpKey = null;
		CacheEntry info = null;
		long t = 0;
		
		if (!isValidLevel(zoom)) {
			return null;
		}
		
		m1 = MapTileCache.geoToDegrees(c);
		xy = MapTileCache.tilesInRange(m1, zoom, x, y, w, h);
		numxy = xy.size();
		tileRect = new GeoRect(0, 0, 0, 0);
		
		t = SystemClock.uptimeMillis();
		
		int i = 0;
		while (i < numxy) {
			p = xy.get(i);
			key1 = new TileKey();
			key1.zoom = zoom;
			key1.tileX = p.x;
			key1.tileY = p.y;
			
			// The rectangle runs from the tile's top-left pixel offset to a point 256*scale pixels
			// right and down, converted back to geographic coordinates by shiftGeoPoint.
			p1 = MapTileCache.pixelOffset(MapTileCache.geoToDegrees(c), p, zoom, w, h);
			g1 = MapTileCache.shiftGeoPoint(c, zoom, w, h, p1.x, p1.y);
			tileRect.leftLon = g1.lon;
			tileRect.topLat = g1.lat;
			p1.x += 256.0 * MapScale.scale;
			p1.y += 256.0 * MapScale.scale;
			g1 = MapTileCache.shiftGeoPoint(c, zoom, w, h, p1.x, p1.y);
			tileRect.rightLon = g1.lon;
			tileRect.bottomLat = g1.lat;
			
			exist = false;
			
			Iterator iterator = tileInfos.keySet().iterator();
			while (iterator.hasNext()) {
				tmpKey = iterator.next();
				
				info = (CacheEntry) tileInfos.get(tmpKey);
				if (info.bounds.isCrossing(tileRect)) {
					exist = true;
					
					// entries not refreshed within three minutes are queued once for an update
					if (t - info.timestamp > 180000) {
						if (pending == null) {
							pending = new ArrayList();
						}
						
						int j = 0;
						while (j < pending.size()) {
							if (info.equals(pending.get(j))) {
								break;
							}
							
							j += 1;
						}
						
						if (j == pending.size()) {
							// Resetting the timestamp here keeps this entry out of the stale list
							// for the next three minutes, even before any traffic data arrives.
							info.timestamp = t;
							pending.add(info);
						}
					}
					
					// Only the first crossing entry in map iteration order is checked for
					// staleness for this tile.
					break;
				}
			}
			
			if (exist) {
				// A null value marks the key as still to be filled, and any entry already stored
				// under this key is replaced by null.
				tiles.put(key1, null);
			}
			
			i += 1;
		}
		
		return pending;
	}
	
	/**
	 * Replaces the value of each requested key that memoryTiles holds and moves that key to the
	 * front of both recency lists; keys not held keep their current value.
	 */
	private void restoreFromMemory(Map req) {
		TileKey ki = null;
		MapTileEntry ei = null;
		MapTileEntry entryTmp = null;
		Object keyTmp = null;
		Iterator iterator = req.keySet().iterator();
		
		while (iterator.hasNext()) {
			keyTmp = iterator.next();
			
			ki = (TileKey) keyTmp;
			ei = (MapTileEntry) req.get(keyTmp);
			
			entryTmp = (MapTileEntry) memoryTiles.get(ki);
			if (entryTmp != null) {
				req.put(ki, entryTmp);
				touchMemoryKey(ki);
				touchDiskKey(ki);
			}
		}
	}
	
	/**
	 * For example, zoom 16, x 100 and y 200 give "16_100_200.dtm", the form parseKey reads back.
	 */
	private String keyToFileName(TileKey key) {
		String s = String.format("%d_%d_%d", key.zoom, key.tileX, key.tileY);
		s += ".dtm";
		return s;
	}
	
	/**
	 * The cap is checked before the put, so at 24 entries the least recent tile is dropped even
	 * when key is already held.
	 */
	private void putMemoryTile(TileKey key, MapTileEntry entry) {
		if (memoryTiles.size() >= 24) {
			TileKey keyToDel = (TileKey) memoryKeys.get(memoryKeys.size() - 1);
			
			memoryKeys.remove(memoryKeys.size() - 1);
			memoryTiles.remove(keyToDel);
		}
		
		memoryTiles.put(key, entry);
		touchMemoryKey(key);
	}
	
	/**
	 * For each key still mapped to null that appears in diskKeys, reads the whole file into
	 * buffer, parses it and stores the result in memoryTiles. It does not write into tiles itself;
	 * prepareTiles copies the new entries in with a second restoreFromMemory.
	 */
	private void loadFromDisk(Map tiles) {
		String file = "";
		TileKey k0 = null;
		MapTileEntry entry = null;
		FileInputStream fis = null;
		int len = 0;
		
		Iterator iterator = tiles.keySet().iterator();
		
		while (iterator.hasNext()) {
			k0 = (TileKey) iterator.next();
			
			entry = (MapTileEntry) tiles.get(k0);
			
			if (entry != null) {
				continue;
			}
			
			int i = 0;
			while (i < diskKeys.size()) {
				file = String.format("%s/%s/", cacheDir, "dtmcache");
				file += keyToFileName(k0);
				
				if (((TileKey) diskKeys.get(i)).equals(k0)) {
					try {
						fis = new FileInputStream(file);
						
						// available() is taken as the file length and the file is read with a
						// single read call.
						len = fis.available();
						if (len > buffer.length) {
							buffer = new byte[len];
						}
						
						fis.read(buffer, 0, len);
						fis.close();
						
						// The copy trims buffer to the file length, since buffer may be longer
						// from earlier reads.
						entry = parseTile(Arrays.copyOf(buffer, len));
						
						if (entry != null) {
							if (memoryTiles.size() >= 24) {
								int lastIndex = memoryKeys.size() - 1;
								
								if (lastIndex >= 0) {
									TileKey keyToDel = (TileKey) memoryKeys.get(lastIndex);
									Bitmap image = ((MapTileEntry) memoryTiles.get(keyToDel)).image;
									
									memoryTiles.remove(keyToDel);
									memoryKeys.remove(lastIndex);
								}
							}
							
							memoryTiles.put(k0, entry);
							// The new key goes first without a search, since a key whose value was
							// still null was not found in memoryTiles by the preceding
							// restoreFromMemory.
							memoryKeys.add(0, k0);
							touchDiskKey(k0);
							break;
						}
					} catch (Exception ex) {
						entry = null;
						ex.printStackTrace();
						// A read or parse failure abandons only this key; the outer loop moves on
						// to the next one.
						break;
					}
				}
				
				i += 1;
			}
		}
	}
	
	/**
	 * Moves key to the front by shifting each earlier key one place right, e.g. [A,B,C] with C
	 * touched becomes [C,A,B]; an absent key is inserted at the front and nothing is capped here.
	 */
	private void touchMemoryKey(TileKey key) {
		int i = 0;
		while (i < memoryKeys.size()) {
			if (((TileKey) memoryKeys.get(i)).equals(key)) {
				int j = i - 1;
				while (j >= 0) {
					memoryKeys.set(j + 1, (TileKey) memoryKeys.get(j));
					j = j - 1;
				}
				memoryKeys.set(0, key);
				break;
			}
			
			i += 1;
		}
		
		if (i == memoryKeys.size()) {
			memoryKeys.add(0, key);
		}
	}
	
	/**
	 * Same move-to-front as touchMemoryKey but on diskKeys; the 1024 cap is kept by evictDiskTile
	 * and pruneCache, not here.
	 */
	private void touchDiskKey(TileKey key) {
		TileKey keyTmp = null;
		int i = 0;
		while (i < diskKeys.size()) {
			if (((TileKey) diskKeys.get(i)).equals(key)) {
				int j = i - 1;
				while (j >= 0) {
					keyTmp = (TileKey) diskKeys.get(j);
					diskKeys.set(j + 1, keyTmp);
					j = j - 1;
				}
				diskKeys.set(0, key);
				break;
			}
			
			i += 1;
		}
		
		if (i == diskKeys.size()) {
			diskKeys.add(0, key);
		}
	}
	
	/**
	 * Indexes a tile whose file already exists: at 1024 keys the last key and its file are removed
	 * first, then key moves to the front. When the file is missing it returns without indexing.
	 */
	private void evictDiskTile(TileKey key) {
		String sFile = null;
		sFile = String.format("%s/%s/", cacheDir, "dtmcache");
		sFile += keyToFileName(key);
		
		File fileTmp = new File(sFile);
		if (!fileTmp.exists()) {
			return;
		}
		
		if (diskKeys.size() >= 1024) {
			TileKey keyToDel = (TileKey) diskKeys.get(diskKeys.size() - 1);
			diskKeys.remove(diskKeys.size() - 1);
			sFile = String.format("%s/%s/", cacheDir, "dtmcache");
			sFile += keyToFileName(keyToDel);
			File file = new File(sFile);
			file.delete();
		}
		
		touchDiskKey(key);
	}
	
	/**
	 * Writes diskKeys in list order as 12 bytes per key, so 3 keys give 36 bytes, overwriting
	 * dtmtileaccess.info. Nothing is written when a directory stands at that path.
	 */
	private void saveIndex() {
		byte[] data = null;
		int len = 0;
		int offset = 0;
		TileKey keyTmp = null;
		String sFile = "";
		FileOutputStream fos = null;
		
		len = diskKeys.size() * 12;
		
		if (len > buffer.length) {
			buffer = new byte[len];
		}
		data = buffer;
		
		sFile = String.format("%s/%s/%s", cacheDir, "dtmcache", "dtmtileaccess.info");
		
		try {
			File file = new File(sFile);
			if (file.isFile() || !file.exists()) {
				file.createNewFile();
				fos = new FileOutputStream(sFile);
				
				while (offset < len) {
					keyTmp = (TileKey) diskKeys.get(offset / 12);
					
					CNMKCommon.intTobyte(keyTmp.zoom, data, offset);
					CNMKCommon.intTobyte(keyTmp.tileX, data, offset + 4);
					CNMKCommon.intTobyte(keyTmp.tileY, data, offset + 8);
					offset += 12;
				}
				
				fos.write(data, 0, len);
				fos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates dtmcache when it is absent and returns at once with an empty index; otherwise it
	 * loads the saved index and reconciles it with the directory listing. Returns 0 in every shown
	 * path.
	 */
	private int initCacheDir() {
		int iRet = 0;
		String sDir = String.format("%s/%s/", cacheDir, "dtmcache");
		File fileTmp = new File(sDir);
		
		if (!fileTmp.exists()) {
			fileTmp.mkdir();
			return 0;
		}
		
		FileInputStream fis = null;
		String sFile = "";
		sFile = String.format("%s/%s/%s", cacheDir, "dtmcache", "dtmtileaccess.info");
		try {
			File file = new File(sFile);
			if (file.exists()) {
				fis = new FileInputStream(sFile);
				int num = fis.available();
				
				if (num > buffer.length) {
					buffer = new byte[num];
				}
				
				fis.read(buffer, 0, num);
				fis.close();
				
				loadIndex(buffer, num);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Runs even when the index file is missing or fails to load, so the index is then rebuilt
		// from the listing alone.
		pruneCache(fileTmp.list());
		
		return iRet;
	}
	
	/**
	 * Saves the index, clears the slot arrays of every SegmentBuffer, drops tileInfos, recycles
	 * the scratch bitmap and drops widthTable and buffer. Does nothing when not initialized and
	 * always returns 0.
	 */
	int release() {
		Iterator iterator = null;
		String strkey = "";
		CacheEntry cache = null;
		SegmentBuffer buf = null;
		
		if (!initialized) {
			return 0;
		}
		
		// Errors while saving are swallowed so the rest of the cleanup still runs.
		try {
			saveIndex();
		} catch (Exception ex) {
		}
		
		if (tileInfos != null && tileInfos.size() > 0) {
			iterator = tileInfos.keySet().iterator();
			while (iterator.hasNext()) {
				strkey = (String) iterator.next();
				cache = (CacheEntry) tileInfos.get(strkey);
				
				Iterator entryIterator = cache.entries.keySet().iterator();
				while (entryIterator.hasNext()) {
					Integer key = (Integer) entryIterator.next();
					buf = (SegmentBuffer) cache.entries.get(key);
					
					buf.states = null;
					buf.levels = null;
					buf.addresses = null;
				}
				
				cache.entries.clear();
			}
			
			tileInfos.clear();
			tileInfos = null;
		}
		
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		
		if (widthTable != null) {
			widthTable = null;
		}
		
		buffer = null;
		System.gc();
		
		initialized = false;
		
		return 0;
	}
	
	/**
	 * Copies dtmt.dat into dir and reads it: a header, an entry count, then per entry a 4-byte
	 * key, 16 bytes of bounds, 32 skipped bytes and its segments. Each segment holds a 4-byte
	 * index, a 2-byte slot count and 2 bytes per slot. Sets initialized only when everything,
	 * initCacheDir included, ran without an exception, and returns RET_FAILED otherwise.
	 */
	int init(String dir) {
		int iRet = 0;
		String sAsset = "";
		String sDat = "";
		RandomAccessFile raf = null;
		CacheEntry pMapInfo = null;
		SegmentBuffer pInfos = null;
		short sCount = 0;
		int iInfoCnt = 0;
		short sSeg = 0;
		short sTmp = 0;
		int iLv = 0;
		int iAddr = 0;
		
		if (initialized) {
			return 0;
		}
		
		cacheDir = dir;
		sAsset = "dtmt.dat";
		sDat = dir + "/" + sAsset;
		
		AssetManager mgr = CNMKAPImgr.getMgr().getContext().getResources().getAssets();
		// The copy's result is not checked; a failed copy shows up as an exception when the file
		// is opened below.
		copyAsset(mgr, sAsset, sDat);
		
		try {
			raf = new RandomAccessFile(sDat, "r");
			// skip the file header
			raf.readShort();
			raf.skipBytes(12);
			raf.skipBytes(32);
			raf.skipBytes(48);
			// number of entries
			raf.read(buffer, 0, 2);
			sCount = CNMKCommon.byteToshort(buffer[0], buffer[1]);
			
			int j = 0;
			while (j < sCount) {
				pMapInfo = new CacheEntry(this);
				
				raf.read(buffer, 0, 4);
				pMapInfo.cacheKey = new String(buffer, 0, 4);
				
				raf.read(buffer, 0, 16);
				// The four ints are read as bytes 0, 4, 8 and 12 and passed to GeoRect in the
				// order 12, 4, 0, 8, each converted by wgs84ToE6.
				pMapInfo.bounds = new GeoRect(CNMKCommon.wgs84ToE6(CNMKCommon.byteToint(buffer[12], buffer[13], buffer[14], buffer[15])),
						CNMKCommon.wgs84ToE6(CNMKCommon.byteToint(buffer[4], buffer[5], buffer[6], buffer[7])),
						CNMKCommon.wgs84ToE6(CNMKCommon.byteToint(buffer[0], buffer[1], buffer[2], buffer[3])),
						CNMKCommon.wgs84ToE6(CNMKCommon.byteToint(buffer[8], buffer[9], buffer[10], buffer[11])));
				
				raf.skipBytes(32);
				
				raf.read(buffer, 0, 2);
				sSeg = CNMKCommon.byteToshort(buffer[0], buffer[1]);
				
				int seg = 0;
				while (seg < sSeg) {
					pInfos = new SegmentBuffer(this);
					raf.read(buffer, 0, 6);
					pInfos.segmentIndex = CNMKCommon.byteToint(buffer[0], buffer[1], buffer[2], buffer[3]);
					iInfoCnt = CNMKCommon.byteToshort(buffer[4], buffer[5]);
					pInfos.states = new int[iInfoCnt];
					pInfos.addresses = new int[iInfoCnt];
					pInfos.levels = new int[iInfoCnt];
					
					// All slots of a segment are read in one block into buffer, 2 bytes each.
					raf.read(buffer, 0, iInfoCnt * 2);
					for (int inc = 0; inc < iInfoCnt; inc++) {
						sTmp = CNMKCommon.byteToshort(buffer[inc * 2], buffer[inc * 2 + 1]);
						// Example: 0x2ABC gives level 2 and address 0xABC; the 0xf mask drops the
						// sign bits that >> copies in from a negative short.
						iLv = 0xf & (sTmp >> 12);
						iAddr = 0xfff & sTmp;
						
						pInfos.states[inc] = 0;
						pInfos.addresses[inc] = iAddr;
						pInfos.levels[inc] = iLv;
					}
					
					// A repeated segment index replaces the earlier SegmentBuffer, and a repeated
					// cacheKey below replaces the earlier entry.
					pMapInfo.entries.put(pInfos.segmentIndex, pInfos);
					
					seg++;
				}
				
				tileInfos.put(pMapInfo.cacheKey, pMapInfo);
				j++;
			}
			
			raf.close();
			
			iRet = initCacheDir();
			
			initialized = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return CNMKCommon.RET_FAILED;
		}
		
		return iRet;
	}
	
	/**
	 * Decodes a traffic snapshot for the CacheEntry named by cache into the states of its
	 * SegmentBuffers. Always returns 0.
	 */
	int applyTrafficData(String cache, byte[] trafficData, String path) {
		if (trafficData == null) {
			return 0;
		}
		
		try {
			CacheEntry cacheTmp = (CacheEntry) tileInfos.get(cache);
			// An unknown cache name makes cacheTmp null, which ends in the catch and still returns
			// 0.
			cacheTmp.timestamp = SystemClock.uptimeMillis();
			
			// The listener receives the current wall-clock hour, minute and second.
			if ((CNMKMapView.getTrafficUpdateListener() != null)) {
				Time t = new Time();
				t.setToNow();
				CNMKMapView.getTrafficUpdateListener().onUpdate(t.hour, t.minute, t.second);
			}
			
			int countI = 0;
			int unCount = 0;
			int ntCount = 0;
			int smCount = 0;
			int slCount = 0;
			// Records start at byte 174; each holds a 4-byte segment index followed by that
			// segment's states packed four to a byte.
			int pos = 174;
			int unCountTmp = 0;
			int ntCountTmp = 0;
			int smCountTmp = 0;
			int slCountTmp = 0;
			int item = 0;
			int idx = 0;
			int posTmp = 0;
			int shift = 0;
			SegmentBuffer buf = null;
			int iDecode = 0;
			int iArrayLen = 0;
			
			countI = cacheTmp.entries.size();
			
			// One record is read per SegmentBuffer of the entry. The first record with a bad
			// offset or an unknown segment ends the decode with the states written so far and
			// skips the rebind below.
			item = 0;
			while (item < countI) {
				idx = 0;
				unCountTmp = unCount;
				ntCountTmp = ntCount;
				smCountTmp = smCount;
				slCountTmp = slCount;
				posTmp = pos;
				shift = 0;
				if (posTmp < 0 || posTmp + 4 > trafficData.length) {
					return 0;
				}
				idx = CNMKCommon.byteToint(trafficData[posTmp], trafficData[posTmp + 1], trafficData[posTmp + 2], trafficData[posTmp + 3]);
				posTmp += 4;
				buf = (SegmentBuffer) cacheTmp.entries.get(idx);
				if (buf == null || buf.addresses == null || buf.states == null) {
					return 0;
				}
				iArrayLen = buf.addresses.length;
				if (iArrayLen > buf.states.length) {
					return 0;
				}
				// The last state byte is posTmp + (n-1)/4, so 9 slots need bytes posTmp to
				// posTmp+2.
				if (iArrayLen > 0 && posTmp + (iArrayLen - 1) / 4 >= trafficData.length) {
					return 0;
				}
				
				// four 2-bit states per byte
				idx = 0;
				while (idx < iArrayLen) {
					// Example: byte 0xE4 gives states 0, 1, 2 and 3 for shifts 0 to 3; sign
					// extension from >> is removed by the & 3 below.
					iDecode = trafficData[posTmp] >> shift * 2;
					iDecode = 3 & iDecode;
					buf.states[idx] = iDecode;
					
					shift += 1;
					if (shift >= 4) {
						shift = 0;
						posTmp += 1;
					}
					
					switch (iDecode) {
					case 1:
						ntCountTmp += 1;
						break;
					case 2:
						smCountTmp += 1;
						break;
					case 3:
						slCountTmp += 1;
						break;
					default:
						unCountTmp += 1;
						break;
					}
					
					idx += 1;
				}
				
				// With 5 slots the states span 2 bytes, posTmp has advanced once, and the next
				// record begins 2 bytes after the first state byte.
				pos = posTmp + 1;
				
				item += 1;
				unCount = unCountTmp;
				ntCount = ntCountTmp;
				smCount = smCountTmp;
				slCount = slCountTmp;
			}
			
			// Updates the states of shown tiles only; their bitmaps change only when drawTile runs
			// again.
			bindAllStates(loadedTiles);
			return 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Parses the first len bytes, writes those raw bytes to the tile's file, binds current states
	 * and draws the entry. Returns null with nothing written when parsing fails or key is null.
	 * diskKeys is not changed here; addTile does that through evictDiskTile, which needs this file
	 * to exist.
	 */
	MapTileEntry saveTile(TileKey key, byte[] dat, int len, String downloadTime) {
		String sFile = "";
		FileOutputStream fos = null;
		
		// only the first len bytes are the tile: the downloader's buffer is larger
		MapTileEntry entry = parseTile(Arrays.copyOf(dat, len));
		if (entry == null || entry == null || key == null) {
			return null;
		}
		
		sFile = String.format("%s/%s/", cacheDir, "dtmcache");
		sFile += keyToFileName(key);
		
		File file;
		try {
			file = new File(sFile);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// When the file can't be created, the entry is still bound, drawn and returned without
			// a disk copy.
			bindTileStates(entry);
			drawTile(key, entry);
			return entry;
		}
		
		try {
			fos = new FileOutputStream(file);
			fos.write(dat, 0, len);
			fos.close();
		} catch (Exception ex) {
		}
		
		bindTileStates(entry);
		drawTile(key, entry);
		
		return entry;
	}
	
	/**
	 * Builds the same per-tile rectangles as collectMissingTiles and returns a new key for each
	 * tile crossing any CacheEntry bounds, without touching timestamps or any map; null for zooms
	 * outside 10..17.
	 */
	ArrayList getVisibleTiles(int zoom, int x, int y, int width, int height, GeoPoint center) {
		ArrayList list = null;
		Object tmpkey = null;
		if (!isValidLevel(zoom)) {
			return null;
		}
		
		list = new ArrayList();
		
		GeoCoordinate m1 = MapTileCache.geoToDegrees(center);
		ArrayList<Point> xy = MapTileCache.tilesInRange(m1, zoom, x, y, width, height);
		int numxy = xy.size();
		TileKey key1 = null;
		Point p = null;
		Point p1 = null;
		GeoPoint g1 = null;
		GeoRect tileRect = new GeoRect(0, 0, 0, 0);
		
		long t = SystemClock.uptimeMillis();
		boolean exist = false;
		
		int i = 0;
		while (i < numxy) {
			p = xy.get(i);
			key1 = new TileKey();
			key1.zoom = zoom;
			key1.tileX = p.x;
			key1.tileY = p.y;
			
			p1 = MapTileCache.pixelOffset(MapTileCache.geoToDegrees(center), p, zoom, width, height);
			g1 = MapTileCache.shiftGeoPoint(center, zoom, width, height, p1.x, p1.y);
			tileRect.leftLon = g1.lon;
			tileRect.topLat = g1.lat;
			p1.x += 256.0 * MapScale.scale;
			p1.y += 256.0 * MapScale.scale;
			g1 = MapTileCache.shiftGeoPoint(center, zoom, width, height, p1.x, p1.y);
			tileRect.rightLon = g1.lon;
			tileRect.bottomLat = g1.lat;
			
			exist = false;
			Iterator iterator = tileInfos.keySet().iterator();
			while (iterator.hasNext()) {
				tmpkey = iterator.next();
				
				CacheEntry info = (CacheEntry) tileInfos.get(tmpkey);
				if (info.bounds.isCrossing(tileRect)) {
					exist = true;
					break;
				}
			}
			
			if (exist) {
				list.add(key1);
			}
			
			i += 1;
		}
		
		return list;
	}
	
	/**
	 * The order matters: the first restore takes tiles held in memory, loadFromDisk puts the
	 * remaining file-backed tiles into memoryTiles, and the second restore copies them into
	 * needToLoad before states are bound. Returns the stale entries from collectMissingTiles.
	 */
	ArrayList prepareTiles(int zoom, int x, int y, int width, int height, GeoPoint center, Map needToLoad) {
		ArrayList list = collectMissingTiles(zoom, x, y, width, height, center, needToLoad);
		
		restoreFromMemory(needToLoad);
		loadFromDisk(needToLoad);
		restoreFromMemory(needToLoad);
		
		bindAllStates(needToLoad);
		
		return list;
	}
	
	/**
	 * Redraws a shown tile, for example after new traffic states were bound into it; unknown keys
	 * are ignored.
	 */
	void loadTileFromMemory(TileKey key) {
		if (loadedTiles != null) {
			MapTileEntry ei = (MapTileEntry) loadedTiles.get(key);
			
			if (ei != null) {
				drawTile(key, ei);
			}
		}
	}
	
	/**
	 * Renders one tile in a fixed order: pass 0 and then pass 1, widthIdx from 5 down to 0, and
	 * state levels 0 to 3, so at each width higher states paint over lower ones. Each polygon is
	 * drawn as connected line segments between its points. The method is synchronized because
	 * every draw uses the one scratch bitmap.
	 */
	void drawTile(TileKey key, MapTileEntry entry) {
		MapTileEntry ei = null;
		long iTime = -1;
		int pointIdx = 0;
		int pass = 0;
		int typeIdx = 0;
		int state = 0;
		int segIdx = 0;
		int cNum = 0;
		int regionIdx = 0;
		int pointCount = 0;
		int polyIdx = 0;
		int widthIdx = 0;
		int level = 0;
		byte byWidth = 0;
		Canvas canvas = null;
		Paint paint = null;
		Point pt1 = null;
		Point pt2 = null;
		NamedLinkEntry eitype = null;
		RegionGroup eiseg = null;
		TileRegion tiledata = null;
		synchronized (this) {
			if (bitmap == null) {
				return;
			}
			
			if (entry == null || key == null) {
				return;
			}
			
			canvas = new Canvas(bitmap);
			
			// Clearing to transparent removes what the previous draw left on the reused bitmap.
			bitmap.eraseColor(Color.argb(0, 0, 0, 0));
			long t = SystemClock.uptimeMillis();
			
			paint = new Paint();
			paint.setAntiAlias(true);
			
			// first pass draws white casings, second pass the traffic colours
			pass = 0;
			while (pass < 2) {
				widthIdx = 5;
				
				while (widthIdx >= 0) {
					byWidth = (byte) widthCodes[widthIdx];
					
					level = 0;
					while (level <= 3) {
						typeIdx = 0;
						while (typeIdx < entry.roadCount) {
							eitype = entry.roads[typeIdx];
							
							segIdx = 0;
							while (segIdx < eitype.segmentCount) {
								eiseg = eitype.segments[segIdx];
								
								regionIdx = 0;
								while (regionIdx < eiseg.count) {
									tiledata = eiseg.regions[regionIdx];
									state = tiledata.state;
									
									// Level 0 never draws because state 0 is excluded, and regions
									// with widthCode above 5 are never matched.
									if (tiledata.widthCode == byWidth && state == level && state != 0) {
										if (pass == 0) {
											paint.setColor(Color.rgb(255, 255, 255));
										} else {
											switch (state) {
											case 1:
												paint.setColor(Color.rgb(80, 191, 57));
												break;
											case 2:
												paint.setColor(Color.rgb(255, 159, 25));
												break;
											case 3:
												paint.setColor(Color.rgb(242, 48, 48));
												break;
											default:
												paint.setColor(Color.rgb(80, 191, 57));
												break;
											}
										}
										
										// The width depends on pass, width index, zoom and the
										// region's type and scale fields; it is 0 for zooms or
										// types missing from the code lists.
										paint.setStrokeWidth(getStrokeWidth(widthIdx, pass, key, tiledata));
										
										pt1 = new Point();
										pt2 = new Point();
										
										polyIdx = 0;
										while (polyIdx < tiledata.polygonCount) {
											// a polygon without points draws nothing
											if (tiledata.polygons[polyIdx].pointCount > 0) {
												pt1.x = tiledata.polygons[polyIdx].points[0].x;
												pt1.y = tiledata.polygons[polyIdx].points[0].y;
											}
											
											pointCount = tiledata.polygons[polyIdx].pointCount;
											
											pointIdx = 1;
											while (pointIdx < pointCount) {
												pt2.x = tiledata.polygons[polyIdx].points[pointIdx].x;
												pt2.y = tiledata.polygons[polyIdx].points[pointIdx].y;
												
												canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
												
												cNum += 1;
												
												pt1.x = pt2.x;
												pt1.y = pt2.y;
												pointIdx++;
											}
											
											polyIdx++;
										}
									}
									
									regionIdx += 1;
								}
								
								segIdx++;
							}
							
							typeIdx++;
						}
						
						level++;
					}
					
					widthIdx--;
				}
				
				pass++;
			}
			
			// A first draw gives the entry a bitmap of its own, so the swap below always leaves a
			// bitmap for the next draw.
			if (entry.image == null) {
				entry.image = Bitmap.createBitmap((int) (256.0 * MapScale.scale), (int) (256.0 * MapScale.scale), Bitmap.Config.ARGB_4444);
			}
			
			// swap the drawn bitmap into the entry and reuse its old one for the next draw
			ei = entry;
			Bitmap ibpTmp = entry.image;
			ei.image = bitmap;
			bitmap = ibpTmp;
			
			iTime = SystemClock.uptimeMillis() - t;
		}
	}
	
	/**
	 * Accepts zooms 10 through 17 inclusive; getVisibleTiles and collectMissingTiles return null
	 * outside that range.
	 */
	boolean isValidLevel(int level) {
		if (level > 17 || level < 10) {
			return false;
		}
		
		return true;
	}
	
	int getState() {
		return 0;
	}
	
	/**
	 * Registers a tile not yet indexed on disk: it goes into memory, into the disk index when its
	 * file exists, and replaces the shown entry only when the key is already in loadedTiles.
	 * Returns RET_NO_PROC when the key is already in diskKeys.
	 */
	int addTile(TileKey key, MapTileEntry entry) {
		int iRet = 0;
		
		int i = 0;
		while (i < diskKeys.size()) {
			if (key.equals(diskKeys.get(i))) {
				break;
			}
			
			i += 1;
		}
		
		if (i == diskKeys.size()) {
			putMemoryTile(key, entry);
			evictDiskTile(key);
			
			if (loadedTiles.containsKey(key) == true) {
				loadedTiles.put(key, entry);
			}
		} else {
			iRet = CNMKCommon.RET_NO_PROC;
		}
		
		return iRet;
	}
	
	/**
	 * Returns null when the key is not shown or is still mapped to null.
	 */
	MapTileEntry getTile(TileKey key) {
		return (MapTileEntry) loadedTiles.get(key);
	}
	
	int getCode() {
		return 0;
	}
	
	/**
	 * Recomputes each shown tile's anchor as its pixel offset from the map engine's current
	 * center, zoom and originX/originY, so it must run after the view moves or zooms.
	 */
	void updateTilePositions() {
		TileKey ki = null;
		MapTileEntry ei = null;
		MapTileCache tile = mapView.mMgr.getMapMgr().mapEngine;
		Object keyTmp = null;
		Point pt = new Point(0, 0);
		
		Iterator iterator = loadedTiles.keySet().iterator();
		while (iterator.hasNext()) {
			keyTmp = iterator.next();
			ki = (TileKey) keyTmp;
			
			if (ki != null) {
				ei = (MapTileEntry) loadedTiles.get(keyTmp);
				
				pt.x = ki.tileX;
				pt.y = ki.tileY;
				if (ei != null) {
					ei.anchor = MapTileCache.pixelOffset(MapTileCache.geoToDegrees(tile.center), pt, tile.zoom, tile.originX, tile.originY);
				}
			}
		}
	}
	
	/**
	 * Starts the cursor over loadedTiles and returns 0 with the first key current, or
	 * RET_ITER_FINISH when the map is empty. It must run before nextKey, since keyIterator starts
	 * null.
	 */
	int resetIterator() {
		Set keys = loadedTiles.keySet();
		if (keys != null) {
			keyIterator = keys.iterator();
			if (keyIterator.hasNext() == true) {
				currentKey = (TileKey) keyIterator.next();
				if (currentKey == null) {
					return CNMKCommon.RET_ITER_FINISH;
				}
				
				return 0;
			}
			
			return CNMKCommon.RET_ITER_FINISH;
		}
		
		return CNMKCommon.RET_ITER_FINISH;
	}
	
	/**
	 * Advances the cursor; returns RET_ITER_FINISH at the end or at a null key, leaving currentKey
	 * as it was at the end.
	 */
	int nextKey() {
		if (keyIterator.hasNext() == false) {
			return CNMKCommon.RET_ITER_FINISH;
		}
		
		currentKey = (TileKey) keyIterator.next();
		if (currentKey == null) {
			return CNMKCommon.RET_ITER_FINISH;
		}
		
		return 0;
	}
	
	TileKey getCurrentKey() {
		return currentKey;
	}
	
	/**
	 * True only when the current key's entry has been drawn at least once, since drawTile is what
	 * gives an entry its image.
	 */
	boolean hasBitmap() {
		boolean hasMap = false;
		MapTileEntry e = (MapTileEntry) loadedTiles.get(currentKey);
		
		if ((e != null) && (e.image != null)) {
			hasMap = true;
		}
		
		return hasMap;
	}
	
	/**
	 * For zoom 16, x 100 and y 200 this gives pathPrefix followed by "16/100/16-100-200.dtmt"; it
	 * needs a current key from resetIterator or nextKey.
	 */
	String getCurrentPath() {
		String sPath = "";
		sPath += pathPrefix;
		sPath += String.format("%d/%d/%d-%d-%d.dtmt", currentKey.zoom, currentKey.tileX, currentKey.zoom, currentKey.tileX, currentKey.tileY);
		
		return sPath;
	}
}
