/*
 * Drives a running server over a plain socket. Each request is a command line followed by its
 * arguments; the client half-closes the connection and reads the whole reply. Subclasses supply
 * the port and a Base on the same database, which the tests use to reset tables before each test,
 * seed rows and read stored points. Upload replies give the new pids, which the track, rect and
 * delete checks then use. Points go up in millionths of a degree and come back in decimal degrees.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;

import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.GPXParser;

/**
 * Every request as a client sends it, on the database that a subclass serves on port().
 */
public abstract class JobsTest {

    /** A zigzag of four points, in the millionths of a degree that the text format takes. */
    static final String PATH = "52500000:18250000\n52515625:18265625\n52531250:18250000\n52546875:18265625\n";
    /**
     * PATH as the track listing prints it: lat and lng alternate, in degrees, each followed by a
     * space; for example 52500000 / 10^6 = 52.5.
     */
    static final String LISTED = "52.5 18.25 52.515625 18.265625 52.53125 18.25 52.546875 18.265625 ";
    /**
     * A box from 52,18 to 53,19 that holds PATH and the paths near 52.8, 18.8, but not a point at
     * 50.1, 16.1.
     */
    static final String BOX = "latA:52\nlngA:18\nlatB:53\nlngB:19\n";

    /**
     * Port on which the server under test accepts connections.
     */
    abstract int port();

    /**
     * A new connection to the database the server uses; callers end it when done.
     */
    abstract Base base();

    /** The settings of the shipped conf.txt, read as Main reads them. */
    static HashMap conf() throws Exception {
        HashMap hm = new HashMap();
        BufferedReader br = new BufferedReader(new FileReader("conf.txt"));
        String line;
        // Each line is a key and a value separated by a tab. Keys keep their trailing colon, as
        // the lookups such as ip: show.
        while((line = br.readLine()) != null)
            hm.put(line.split("\t")[0], line.split("\t")[1]);
        return hm;
    }

    byte[] requestBytes(String text) throws Exception {
        // try-with-resources closes the socket even when the read throws.
        try(Socket s = new Socket("localhost", port())){
            // A 20 second read timeout makes a hung server fail the test with
            // SocketTimeoutException instead of blocking it.
            s.setSoTimeout(20000);
            OutputStream os = s.getOutputStream();
            os.write(text.getBytes(StandardCharsets.UTF_8));
            os.flush();
            // Half-closing the output tells the server the request is complete. readAllBytes then
            // returns once the server closes its side.
            s.shutdownOutput();
            return s.getInputStream().readAllBytes();
        }
    }

    String request(String text) throws Exception {
        return new String(requestBytes(text), StandardCharsets.UTF_8);
    }

    /**
     * Statements run one after another on a single connection, so the deletes in emptyTables
     * finish before the inserts that follow.
     */
    void sql(String... statements) throws Exception {
        Base b = base();
        for(String st : statements)
            b.con.createStatement().executeUpdate(st);
        b.end();
    }

    /** The rows that the query selects, their numbers joined by '/'. */
    String rows(String query) throws Exception {
        Base b = base();
        ResultSet rs = b.con.createStatement().executeQuery(query);
        String s = "";
        while(rs.next()){
            // Every column is read as a double, so a pid prints as 1.0 and an SQL NULL as 0.0;
            // lat, lng, height give e.g. 52.5/18.25/100.0.
            for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                s += (i > 1 ? "/" : "") + rs.getDouble(i);
            s += " ";
        }
        b.end();
        return s;
    }

    String upload(String body) throws Exception {
        // The header line marks the text format. The body is lat:lng lines in millionths, with
        // optional # marks and & path breaks.
        return request("upload\n<Nabuchodonozor>\n" + body);
    }

    @Before
    public void emptyTables() throws Exception {
        // Tables are emptied so each test's first upload gets pid 1, as the assertions expect. The
        // seed names code 0 and kind 21 and stores one untitled kind 21 mark and two titled kind
        // 20 marks. The Dalej mark at 52.6, 18.3 lies outside PATH's rectangle but inside BOX.
        sql("delete from rect", "delete from points", "delete from semiramis_mark", "delete from names",
            "insert into names values (0, 'asfalt')", "insert into names values (21, 'schronisko')",
            "insert into semiramis_mark values (21, 52.52, 18.26, null)",
            "insert into semiramis_mark values (20, 52.51, 18.255, 'Wawel & Co')",
            "insert into semiramis_mark values (20, 52.6, 18.3, 'Dalej')");
    }

    @Test
    public void uploadTextAnswersPidAndTheMarksNotStoredNearby() throws Exception {
        // Of each pair the first lies within 0.0035 of a stored mark of that kind and title.
        String answer = upload(PATH + "#:52521000:18261000:21\n#:52400000:18400000:21\n"
                + "#:52511000:18256000:20:Wawel & Co\n#:52512000:18257000:20:Sukiennice\n");
        // The reply is the pid, then each uploaded mark with no stored match nearby, as
        // #lat:lng:kind:title in degrees. 52.521, 18.261 is 0.001 from the seeded 52.52, 18.26
        // mark, so it is left out; a kind 21 mark has an empty title.
        assertEquals("1\n#52.4:18.4:21:\n#52.512:18.257:20:Sukiennice\n\n", answer);
        // A listing line is the pid, -1, then the points. Only PATH is listed, so the marks did
        // not become paths.
        assertEquals("1:-1:" + LISTED + "\n", request("track\n" + BOX));
        // The txt export starts each path after the first with '&'.
        assertEquals("2\n3\n\n", upload("52200000:18200000\n52215625:18215625\n52231250:18200000\n52246875:18215625\n"
                + "&52800000:18800000\n52815625:18815625\n52831250:18800000\n52846875:18815625\n"));
    }

    @Test
    public void uploadGpxStoresEachSegmentAndRouteWithHeights() throws Exception {
        // A GPX upload is recognised by its XML prolog without the header line. One trkseg and one
        // rte give pids 1 and 2.
        String answer = request("upload\n<?xml version=\"1.0\"?>\n<gpx><trk><trkseg>\n"
                + "<trkpt lat=\"52.5\" lon=\"18.25\"><ele>120</ele></trkpt>\n<trkpt lat=\"52.515625\" lon=\"18.265625\"/>\n"
                + "<trkpt lat=\"52.53125\" lon=\"18.25\"><ele>130.5</ele></trkpt>\n</trkseg></trk>\n"
                + "<rte><rtept lat=\"52.8\" lon=\"18.8\"/><rtept lat=\"52.815625\" lon=\"18.815625\"/><rtept lat=\"52.83125\" lon=\"18.8\"/></rte></gpx>\n");
        assertEquals("1\n2\n\n", answer);
        // The second trkpt has no ele, so its height is stored as -1000, as GPXParser reads it.
        assertEquals("120.0 -1000.0 130.5 ", rows("select height from points where pid=1 order by nr"));
        // rect answers min lat, min lng, max lat, max lng: lat spans 52.8 to 52.83125 and lng
        // spans 18.8 to 18.815625.
        assertEquals("52.8 18.8 52.83125 18.815625 ", request("rect\n2\n"));
    }

    /**
     * Appends the NMEA checksum: the XOR of every character between $ and *, as two upper-case hex
     * digits.
     */
    static String nmea(String body) {
        int xor = 0;
        for(char c : body.toCharArray())
            xor ^= c;
        return String.format("$%s*%02X\n", body, xor);
    }

    @Test
    public void uploadNmeaStoresEveryFixWithItsOwnAltitude() throws Exception {
        // The fourth GGA has 150.0 changed to 151.0 after its checksum was computed, so the stated
        // checksum no longer matches.
        String answer = request("upload\n"
                + nmea("GPGGA,120000,5230.000,N,01815.000,E,1,08,0.9,100.4,M,46.9,M,,")
                + nmea("GPGLL,5230.5,N,01815.5,E,120000.5")
                + nmea("GPGGA,120001,5230.9375,N,01815.9375,E,1,08,0.9,101.4,M,46.9,M,,")
                + nmea("GPGGA,120002,5240.000,N,01815.000,E,1,08,0.9,150.0,M,46.9,M,,").replace("150.0", "151.0")
                + nmea("GPGGA,120003,5231.875,N,01815.000,E,1,08,0.9,102.4,M,46.9,M,,"));
        // All accepted fixes of one upload form pid 1. 5230.9375 N is 52°30.9375', or 52.515625
        // degrees. Altitudes are kept as whole metres, so 100.4 is stored as 100.0.
        assertEquals("1\n\n", answer);
        // The GLL sentence has no status and the GGA after it fails its checksum: both are left out.
        assertEquals("52.5/18.25/100.0 52.515625/18.265625/101.0 52.53125/18.25/102.0 ",
                rows("select lat, lng, height from points order by nr"));
    }

    @Test
    public void uploadInOtherFormatGetsTheErrorAnswer() throws Exception {
        // A body that is neither the text format, GPX nor NMEA gets a space, newline, space,
        // newline, and no rectangle is stored.
        assertEquals(" \n \n", request("upload\nlat,lng\n52.5,18.25\n"));
        assertEquals("", rows("select pid from rect"));
    }

    @Test
    public void trackListsPathsInTheBoxLeavingOutExcepted() throws Exception {
        // A single point outside the box, with no extent: no other path may be measured by it.
        upload("50100000:16100000\n");
        upload(PATH);
        upload("52800000:18800000\n52815625:18815625\n52831250:18800000\n");
        String third = "3:-1:52.8 18.8 52.815625 18.815625 52.83125 18.8 \n";
        // Pid 1 is not listed because its only point lies outside the box; here pids 2 and 3
        // follow in pid order.
        assertEquals("2:-1:" + LISTED + "\n" + third, request("track\n" + BOX));
        // except:2 drops pid 2 from the listing.
        assertEquals(third, request("track\n" + BOX + "except:2\n"));
        // A box that holds no points gives an empty reply.
        assertEquals("", request("track\nlatA:51\nlngA:17\nlatB:51.5\nlngB:17.5\n"));
        // Points come in their index order, whatever order the table keeps them in.
        sql("insert into rect values (4, 52.9, 18.9, 52.93125, 18.915625)", "insert into points values (4, 2, 52.93125, 18.9, -1000, -1)",
            "insert into points values (4, 0, 52.9, 18.9, -1000, -1)", "insert into points values (4, 1, 52.915625, 18.915625, -1000, -1)");
        // Pid 4's points were inserted as nr 2, 0, 1 and are listed in nr order after pid 3.
        assertEquals(third + "4:-1:52.9 18.9 52.915625 18.915625 52.93125 18.9 \n", request("track\n" + BOX + "except:2\n"));
    }

    @Test
    public void trackMergesANewPathIntoTheStoredOneItTouches() throws Exception {
        upload(PATH);
        // Starts 0.0001 from a stored point, inside the merge tolerance, and takes its place.
        upload("52531350:18250000\n52515625:18250000\n52500000:18218750\n");
        // The new first point 52.53135 is listed as the stored 52.53125, 0.0001 away, so pid 2 now
        // shares that point with pid 1, which is listed before it.
        assertTrue(request("track\n" + BOX).endsWith("\n2:-1:52.53125 18.25 52.515625 18.25 52.5 18.21875 \n"));
    }

    @Test
    public void trackSmoothsTheMiddleOfALongPath() throws Exception {
        // Seven points: PATH's four plus three that carry the zigzag on.
        upload(PATH + "52562500:18250000\n52578125:18265625\n52593750:18250000\n");
        String listed = request("track\n" + BOX);
        // The first three and the last two points stay; those between move towards their neighbours.
        assertTrue(listed.startsWith("1:-1:52.5 18.25 52.515625 18.265625 52.53125 18.25 52.546"));
        assertTrue(listed.endsWith(" 52.578125 18.265625 52.59375 18.25 \n"));
        // split gives 14 number tokens plus the trailing newline, and 15 / 2 = 7 points.
        assertEquals(7, listed.split(" ").length / 2);
        // Token 7 is the fourth point's lng, which the zigzag sets to 18.265625; the assertion
        // requires smoothing to have moved it.
        assertNotEquals(18.265625, Double.parseDouble(listed.split(" ")[7]), 1e-4);
    }

    /**
     * Stores PATH as pid 1 and a three-point path as pid 2, then requests the box in the given
     * format, with an id line only when id is not null.
     */
    String export(String format, String id) throws Exception {
        upload(PATH);
        upload("52800000:18800000\n52815625:18815625\n52831250:18800000\n");
        return request("track\n" + BOX + "format:" + format + "\n" + (id == null ? "" : "id:" + id + "\n"));
    }

    @Test
    public void trackAsTxtWritesPathsAndMarksForEachChoiceOfId() throws Exception {
        String path = "<Nabuchodonozor>\n" + PATH;
        String marks = "#:52520000:18260000:21\n#:52510000:18255000:20:Wawel & Co\n";
        // One pid takes the marks of its own rectangle, several pids and -1 those of the box.
        assertEquals(path + marks, export("txt", "1"));
        // Dalej lies outside pid 1's rectangle but inside the box, so it appears only for several
        // pids or -1.
        String all = marks + "#:52600000:18300000:20:Dalej\n";
        assertEquals(path + "&52800000:18800000\n52815625:18815625\n52831250:18800000\n" + all, request("track\n" + BOX + "format:txt\nid:1 2\n"));
        // With id -1 no path is written, only the header and the box's marks.
        assertEquals("<Nabuchodonozor>\n" + all, request("track\n" + BOX + "format:txt\nid:-1\n"));
    }

    @Test
    public void trackAsPsDrawsPathsMarksAndLegend() throws Exception {
        String ps = export("ps", "1");
        assertTrue(ps.startsWith("%!PS-Adobe-3.0\n"));
        assertTrue(ps.endsWith("showpage\n%%EOF"));
        // Splitting around lineto gives four pieces, so three lineto lines, one per segment of
        // PATH's four points.
        assertEquals(4, ps.split(" lineto\n").length);
        assertTrue(ps.contains("(Wawel & Co) show"));
        assertTrue(ps.contains("(asfalt) show"));
    }

    @Test
    public void trackAsPdfDrawsMarksAndLegend() throws Exception {
        // A mark whose kind has no name comes before the one named schronisko.
        sql("delete from semiramis_mark where kind=21", "insert into semiramis_mark values (22, 52.53, 18.255, null)",
            "insert into semiramis_mark values (21, 52.52, 18.26, null)");
        upload(PATH);
        byte[] pdf = requestBytes("track\nformat:pdf\nid:1\n");
        // Reading the page content as ISO-8859-1 maps each byte to one char, so the text strings
        // can be matched.
        String page = new String(new PdfReader(pdf).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(page.contains("(Wawel & Co)"));
        assertTrue(page.contains("(schronisko)"));
        assertTrue(page.contains("(asfalt)"));
    }

    @Test
    public void trackAsGpxReadsBackThroughTheParser() throws Exception {
        // A single point outside the box comes first, as in the listing.
        upload("50100000:16100000\n");
        String gpx = export("gpx", null);
        // The ampersand in the title is escaped as &amp;. The untitled kind 21 mark is named after
        // its kind.
        assertTrue(gpx.contains("<wpt lat=\"52.51\" lon=\"18.255\"><name>Wawel &amp; Co</name></wpt>"));
        assertTrue(gpx.contains("<wpt lat=\"52.52\" lon=\"18.26\"><name>schronisko</name></wpt>"));
        // GPXParser reads only from a file name, so the export goes through a temporary file.
        File f = File.createTempFile("export", ".gpx");
        try(FileWriter fw = new FileWriter(f, StandardCharsets.UTF_8)){
            fw.write(gpx);
        }
        GPXParser parser = new GPXParser();
        parser.parse(f.getPath());
        f.delete();
        ArrayList pathes = parser.getPoints();
        // Only the two paths inside the box become tracks. The lone point uploaded first is
        // absent, so the first track is PATH.
        assertEquals(2, pathes.size());
        String read = "";
        for(Object p : (ArrayList)pathes.get(0))
            read += ((double[])p)[0] + " " + ((double[])p)[1] + " ";
        assertEquals(LISTED, read);
    }

    @Test
    public void trackAsKmlHasAPlacemarkForEachPathAndMark() throws Exception {
        String kml = export("kml", "1");
        assertTrue(kml.contains("<LineString><coordinates>18.25,52.5 18.265625,52.515625 18.25,52.53125 18.265625,52.546875 </coordinates>"));
        assertTrue(kml.contains("<Placemark><name>schronisko</name><Point><coordinates>18.26,52.52</coordinates></Point></Placemark>"));
        // Splitting gives one piece more than there are placemarks: one path and pid 1's two
        // marks.
        assertEquals(4, kml.split("<Placemark>").length);
    }

    @Test
    public void trackWithUnknownFormatOrEmptyIdGetsTheErrorAnswer() throws Exception {
        upload(PATH);
        // An unknown format gets a space, newline, space, with no trailing newline.
        assertEquals(" \n ", request("track\n" + BOX + "format:svg\n"));
        // An empty id line gets the same error reply, even without a box.
        assertEquals(" \n ", request("track\nformat:txt\nid:\n"));
    }

    @Test
    public void deleteRemovesThePathAndItsPoints() throws Exception {
        upload(PATH);
        // delete answers with nothing, and the box then lists no paths.
        assertEquals("", request("delete\n1\n"));
        assertEquals("", request("track\n" + BOX));
        // The next path takes the freed pid and must not get the old points.
        assertEquals("1\n\n", upload("52800000:18800000\n52815625:18815625\n52831250:18800000\n"));
        // Only the three new points are listed under the reused pid 1.
        assertEquals("1:-1:52.8 18.8 52.815625 18.815625 52.83125 18.8 \n", request("track\n" + BOX));
    }

    @Test
    public void rectAnswersTheBoundsOfAPath() throws Exception {
        upload(PATH);
        // Bounds of PATH: lat from 52.5 to 52.546875, lng from 18.25 to 18.265625.
        assertEquals("52.5 18.25 52.546875 18.265625 ", request("rect\n1\n"));
        // A closed path, whose ends are the same point, keeps the points between them.
        upload("52700000:18700000\n52715625:18715625\n52731250:18700000\n52715625:18684375\n52700000:18700000\n");
        assertEquals("52.7 18.684375 52.73125 18.715625 ", request("rect\n2\n"));
    }

    @Test
    public void everyRequestGivesItsConnectionBack() throws Exception {
        upload(PATH);
        // More requests than PostgreSQL allows connections at once.
        for(int i = 0; i < 160; i++)
            assertEquals("52.5 18.25 52.546875 18.265625 ", request("rect\n1\n"));
    }
}
